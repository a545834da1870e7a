package app.track;

import io.heap.core.common.proto.EnvironmentStateProtos;

/**
 * Datastore used for saving and loading environment state.
 */
public interface EnvironmentStore {

    // Save environment state
    void saveEnvironment(EnvironmentStateProtos.EnvironmentState environmentState);

    // Load the environment state for given appId
    EnvironmentStateProtos.EnvironmentState loadEnvironment(String appId);

    /**
     * Factory that creates an {@link EnvironmentStore}.
     */
    interface Factory {

        /**
         * creates a {@link EnvironmentStore}.
         * @return - {@link EnvironmentStore}
         */
        EnvironmentStore create();
    }
}
