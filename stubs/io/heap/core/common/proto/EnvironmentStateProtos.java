// Stand-in for io.heap.core.common.proto.EnvironmentStateProtos (heap-android-core is not served here): the
// protobuf message of an environment's state; the app names the type only.
package io.heap.core.common.proto;

public final class EnvironmentStateProtos {
    private EnvironmentStateProtos() {
    }

    public static final class EnvironmentState {
    }
}
