// Stand-in for io.heap.core.common.proto.TrackProtos (heap-android-core is not served here): the protobuf messages
// of a tracked event and of a session; the app names the types only.
package io.heap.core.common.proto;

public final class TrackProtos {
    private TrackProtos() {
    }

    public static final class Message {
    }

    public static final class SessionInfo {
    }
}
