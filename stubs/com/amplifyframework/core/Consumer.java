// Stand-in for com.amplifyframework.core.Consumer (Amplify core): a result callback.
package com.amplifyframework.core;

public interface Consumer<T> {
    void accept(T value);
}
