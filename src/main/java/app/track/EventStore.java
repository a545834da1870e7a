package app.track;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * Datastore used for saving and retrieving events.
 */
public interface EventStore {

    /**
     * get events from store.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param sessionId - Heap session id
     * @param limit - max number of events to return
     * @return - the loaded events
     */
    List loadEvents(
            String appId,
            String userId,
            String sessionId,
            int limit
    ) throws InvalidProtocolBufferException;

    /**
     * delete events from the store.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param sessionId - Heap session id
     */
    void deleteEvents(
            String appId,
            String userId,
            String sessionId
    );

    /**
     * save a list of events to the store.
     * @param proto - proto representation of the events
     */
    void saveEvents(List proto);

    /**
     * saves a single event to the store.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param sessionId - Heap session id
     * @param event - single event to save to the store
     */
    void insertEvent(
            String appId,
            String userId,
            String sessionId,
            String event
    );

    /**
     * get all pending events from the store.
     */
    List getPendingEvents();

    /**
     * updates the status of a single event.
     * @param id - event id
     * @param status - status of the event
     */
    void updateStatus(String id, String status);

    /**
     * removes events from the store based on a timestamp cutoff.
     * @param appId - Heap app id
     * @param cutoff - epoch timestamp used to remove events
     */
    void removeEvents(
            String appId,
            String cutoff
    );

    /**
     * delete all records of a session.
     * @param appId - Heap app id
     * @param sessionId - heap session id
     */
    void deleteSession(
            String appId,
            String sessionId
    );

    /**
     * Factory that creates an {@link EventStore}.
     */
    interface Factory {

        /**
         * creates a {@link EventStore}.
         * @return - {@link EventStore}
         */
        EventStore create();
    }
}
