// Stand-in for io.heap.core.common.proto.CommonProtos (heap-android-core is not served here): the protobuf
// messages that describe the device, the application and the library; the app names the types only.
package io.heap.core.common.proto;

public final class CommonProtos {
    private CommonProtos() {
    }

    public static final class DeviceInfo {
    }

    public static final class ApplicationInfo {
    }

    public static final class LibraryInfo {
    }
}
