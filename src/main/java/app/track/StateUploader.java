package app.track;

import io.heap.core.common.proto.EnvironmentStateProtos;

import java.net.URI;

/**
 * Uploads state using events from an {@link EventStore}.
 */
public interface StateUploader {

    /**
     * Upload the environment state with the events of the store.
     *
     * @param store Backend to pull events from
     * @param environmentState - environment to upload
     * @return boolean
     */
    boolean uploadState(EventStore store, EnvironmentStateProtos.EnvironmentState environmentState);

    /**
     * Factory that creates a {@link StateUploader}.
     */
    interface Factory {

        /**
         * creates a {@link StateUploader}.
         * @param appInfoProvider - {@link AppInfoProvider} Heap data
         * @param uri - uri
         * @return - {@link StateUploader}
         */
        StateUploader create(AppInfoProvider appInfoProvider, URI uri);
    }
}
