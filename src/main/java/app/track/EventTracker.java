package app.track;

import io.heap.core.common.proto.EnvironmentStateProtos;
import io.heap.core.common.proto.TrackProtos;

import java.util.Date;

/**
 * Tracks event information.
 */
public interface EventTracker {

    /**
     * Track when a user views a screen.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param screen - String name of screen
     * @param timestamp - Time event occurred
     */
    void trackView(
            String appId,
            String userId,
            String screen,
            Date timestamp
    );

    /**
     * Track an event.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param sessionId - Heap session id
     * @param timestamp - Time event occurred
     * @param event - Protobuf type of event to track
     */
    void trackEvent(
            String appId,
            String userId,
            String sessionId,
            Date timestamp,
            TrackProtos.Message event
    );

    /**
     * Signals the end of a session.
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param sessionId - Heap session id
     */
    void endSession(
            String appId,
            String userId,
            String sessionId
    );

    /**
     * Track environment.
     *
     * @param environmentState - environment state proto
     * @param appId - Heap app id
     * @param userId - Heap user id
     * @param timestamp - Time event occurred
     * @param sessionInfo - session info proto
     */
    void trackEnvironment(
            EnvironmentStateProtos.EnvironmentState environmentState,
            String appId,
            String userId,
            Date timestamp,
            TrackProtos.SessionInfo sessionInfo
    );
    /**
     * Factory that creates an {@link EventTracker}.
     */
    interface Factory {

        /**
         * Creates a {@link EventTracker}.
         * @return - {@link EventTracker}
         */
        EventTracker create();
    }
}
