package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

/**
 * Drives the flash button through AUTO, ON and OFF. savedState holds the user's last choice made
 * while flash was available and unlocked, so setModes can restore it later.
 */
public class FlashController {

    public interface OnChangeListener {
        void onChange(State state);
    }

    public enum State {
        AUTO,
        ON,
        OFF
    }

    public ImageButton flashButton;
    public Context context;
    public OnChangeListener onChangeListener;

    public boolean flashLocked;
    public boolean flashAvailable;

    public State state;
    public State savedState;

    public FlashController(ImageButton button, Context context) {
        flashButton = button;
        // Holds the application context rather than the one passed in, so the controller does not
        // keep an Activity alive.
        this.context = context.getApplicationContext();

        state = State.AUTO;
        savedState = state;

        button.setOnClickListener((v) -> {
            cycleState();

            if (onChangeListener != null)
                onChangeListener.onChange(state);
        });
    }

    public final void cycleState() {
        // AUTO is only offered while the flash is available and not locked.
        if (state == State.AUTO || (state == State.OFF && !(flashAvailable && !flashLocked))) {
            state = State.ON;
        } else if (state == State.ON) {
            state = State.OFF;
        } else {
            state = State.AUTO;
        }

        // Choices made while flash is restricted never overwrite savedState. The value restored
        // later is the last unrestricted choice.
        if (flashAvailable && !flashLocked) {
            savedState = state;
        }

        updateIcon();
    }

    public final void updateIcon() {
        if (state == State.AUTO) {
            flashButton.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_auto));

        } else if (state == State.ON) {
            flashButton.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_on));

        } else {
            flashButton.setImageDrawable(context.getResources().getDrawable(R.drawable.flash_off));
        }
    }

    /**
     * Moves the controller onto another button. State is unchanged; the new button is repainted
     * and gets the same cycle-and-notify click handling.
     */
    public void changeFlashButton(ImageButton button){
        flashButton = button;

        updateIcon();

        button.setOnClickListener((v) -> {
            cycleState();

            if (onChangeListener != null)
                onChangeListener.onChange(state);
        });
    }

    public State getCurrentState() {
        return state;
    }

    /**
     * Does nothing unless a flag changes. When locked, AUTO drops to OFF and savedState is kept.
     * When available and unlocked, savedState comes back and the listener is told. When
     * unavailable, the current state is saved before dropping, so AUTO survives a trip through
     * unavailable; coming from locked, the OFF the lock forced is not saved.
     */
    public void setModes(boolean available, boolean locked) {

        if (flashAvailable != available || flashLocked != locked) {

            boolean wasLocked = flashLocked;
            flashAvailable = available;
            flashLocked = locked;

            if (flashLocked) {
                if (state == State.AUTO) {
                    setState(State.OFF);
                }
            } else if (flashAvailable) {
                setState(savedState);
                // The holder learns of the restored choice, as of a tap.
                if (onChangeListener != null)
                    onChangeListener.onChange(state);
            } else {
                if (!wasLocked)
                    savedState = state;

                if (state == State.AUTO) {
                    setState(State.OFF);
                }
            }
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    /**
     * If AUTO is requested while flash is unavailable or locked, OFF is stored and the listener is
     * told, so the holder learns the substituted value. Any other value only repaints, with no
     * callback.
     */
    public void setState(State flashState) {
        state = flashState;

        if (state == State.AUTO && (!flashAvailable || flashLocked)) {
            state = State.OFF;

            updateIcon();

            if (onChangeListener != null)
                onChangeListener.onChange(state);
        } else {
            updateIcon();
        }
    }

    /**
     * INVISIBLE keeps the button's layout space. Clickability follows visibility so a hidden
     * button ignores taps.
     */
    public void setVisibility(boolean visible) {
        if (visible) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setClickable(true);
        } else {
            flashButton.setVisibility(View.INVISIBLE);
            flashButton.setClickable(false);
        }
    }
}
