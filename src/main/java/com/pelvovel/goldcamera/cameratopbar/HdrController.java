/*
 * Holds the three-way HDR choice behind one image button. Each tap steps the state OFF → ON → AUTO
 * → OFF, redraws the icon and then reports the new state to the listener. State set from outside
 * through setState only redraws the icon and never calls the listener, so an externally pushed
 * value is not echoed back to whoever pushed it.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class HdrController {

    public interface OnChangeListener {
        void onChange(State state);
    }

    public enum State {
        OFF,
        ON,
        AUTO
    }

    public ImageButton hdrButton;
    public Context context;
    public OnChangeListener onChangeListener;

    /**
     * Starts as OFF in the constructor, so the first tap yields ON.
     */
    public State state;

    public HdrController(ImageButton button, Context context) {
        hdrButton = button;
        this.context = context.getApplicationContext();

        state = State.OFF;
        button.setOnClickListener((v) -> {
            if (state == State.OFF) {
                state = State.ON;
            } else if (state == State.ON) {
                state = State.AUTO;
            } else {
                state = State.OFF;
            }

            // The icon is redrawn before the listener runs, so a listener that reads the button
            // already sees the new state's drawable.
            updateIcon();

            if (onChangeListener != null)
                onChangeListener.onChange(state);
        });
    }

    public final void updateIcon() {
        if (state == State.ON) {
            hdrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_on));

        } else if (state == State.AUTO) {
            hdrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_auto));

        } else {
            hdrButton.setImageDrawable(context.getResources().getDrawable(R.drawable.hdr_off));
        }
    }

    public State getCurrentState() {
        return state;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    /**
     * Unlike a tap, this path skips the listener; it is the entry point for values that come from
     * the shared view model.
     */
    public void setState(State hdrState) {
        state = hdrState;
        updateIcon();
    }
}
