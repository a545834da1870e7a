package app.track;

import java.util.Date;

/**
 * Records sessions with their timestamps.
 */
public interface SessionRecorder {

    /**
     * Record a single session.
     * @param appId - heap app id
     * @param userId - heap user id
     * @param sessionId - heap session id
     * @param start - start timestamp
     * @param end - end timestamp
     */
    void recordSession(
            String appId,
            String userId,
            String sessionId,
            Date start,
            Date end
    );

    /**
     * Factory that creates a {@link SessionRecorder}.
     */
    interface Factory {

        /**
         * Create a {@link SessionRecorder}.
         * @return - {@link SessionRecorder}
         */
        SessionRecorder create();
    }
}
