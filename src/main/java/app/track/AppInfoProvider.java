package app.track;

import io.heap.core.common.proto.CommonProtos;

import kotlin.jvm.functions.Function0;

/**
 * Provides device, application and library information.
 */
public interface AppInfoProvider {

    /**
     * Executes the given block when the provider is ready
     * @param block to execute
     */
    public void runWhenReady(Function0 block);

    /**
     * Get the DeviceInfo.
     * @return - device info proto
     */
    public CommonProtos.DeviceInfo getDeviceInfo();

    /**
     * Get the ApplicationInfo.
     * @return - application info proto
     */
    public CommonProtos.ApplicationInfo getApplicationInfo();

    /**
     * Get the LibraryInfo.
     * @return - library info proto
     */
    public CommonProtos.LibraryInfo getLibraryInfo();

    /**
     * Factory that creates a {@link AppInfoProvider}.
     */
    interface Factory {

        /**
         * creates a {@link AppInfoProvider}.
         * @return - {@link AppInfoProvider}
         */
        AppInfoProvider create();
    }

}
