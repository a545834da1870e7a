package app.track;

/**
 * Processes the stored events of a session.
 */
public interface EventProcessor {

    /**
     * Process the events of a session.
     *
     * @param sessionId - Heap session id
     * @param stateUploader - uploader used for the events
     * @param eventStore - store holding the events
     * @param result Result
     * @return boolean
     */
    boolean processEvents(
            String sessionId,
            StateUploader stateUploader,
            EventStore eventStore,
            a2.a_2 result
    );

    /**
     * Factory that creates a {@link EventProcessor}.
     */
    interface Factory {

        /**
         * creates a {@link EventProcessor}.
         * @return - {@link EventProcessor}
         */
        EventProcessor create();
    }
}
