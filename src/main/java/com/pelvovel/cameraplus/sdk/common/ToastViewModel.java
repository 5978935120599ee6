/*
 * Pairs a toast's text with its duration, both set in the constructor, with no setters.
 */
package com.pelvovel.cameraplus.sdk.common;

public class ToastViewModel {
    public int duration;
    public String message;

    public ToastViewModel(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }
}
