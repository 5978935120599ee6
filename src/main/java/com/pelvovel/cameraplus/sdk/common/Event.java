/*
 * Wraps a value so it is consumed once: getDataIfNotHandled returns it on the first call and null
 * after that, while peek always returns it.
 */
package com.pelvovel.cameraplus.sdk.common;

public class Event<T> {
    public T data;
    public boolean handled;

    public Event(T data) {
        this.data = data;
    }

    public synchronized T getDataIfNotHandled() {
        if (handled) {
            return null;
        } else {
            handled = true;
            return data;
        }
    }

    public T peek() {
        return data;
    }
}
