/*
 * Pairs a frame with the kind of page it shows in the pager and defines page identity for list
 * diffing: pages of different types never match, menu and empty pages match only the same
 * instance, and other pages match when their frames' keys are equal.
 */
package com.pelvovel.goldcamera.framepager;

import com.pelvovel.cameraplus.sdk.frame.Frame;

public class FramePage {
    public enum FrameType {
        MENU,
        EMPTY,
        IMAGE,
        STICKER,
        AR,
    }

    public FrameType frameType;
    public Frame frame;

    public FramePage(Frame frame, FrameType frameType) {
        this.frameType = frameType;
        this.frame = frame;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FramePage)) {
            return false;
        }
        FramePage otherFramePage = (FramePage) obj;

        if (otherFramePage.getFrameType() != frameType) {
            return false;
        }

        // Menu and empty pages are only equal to themselves
        if (frameType == FrameType.MENU) {
            return this == otherFramePage;
        } else if (frameType == FrameType.EMPTY) {
            return this == otherFramePage;
        }

        // Reached only for IMAGE, STICKER and AR pages; both frames are dereferenced here, so they
        // must be non-null.
        return frame.getKey().equals(otherFramePage.frame.getKey());
    }

    public Frame getFrame() {
        return frame;
    }

    public FrameType getFrameType() {
        return frameType;
    }
}
