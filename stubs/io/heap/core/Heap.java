// Stand-in for io.heap.core.Heap (heap-android-core is not served here): analytics with no network; the identity
// is only kept.
package io.heap.core;

public final class Heap {
    private static volatile String identity;

    private Heap() {
    }

    public static void identify(String identity) {
        Heap.identity = identity;
    }
}
