/*
 * Holds the self-timer choice behind one image button, each state carrying a number: 0, 2, 5 or
 * 10. A tap advances OFF → TWO → FIVE → TEN → OFF, redraws the icon and then notifies the
 * listener. setState, used for values pushed in from outside, only redraws and does not notify, so
 * an outside update does not loop back to its source.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

public class TimerController {

    public interface OnChangeListener {
        void onChange(State state);
    }

    /**
     * The order of the constants matches the tap cycle, but the click handler names each step
     * explicitly, so reordering or adding constants does not change the cycle by itself.
     */
    public enum State {
        OFF(0),
        TWO(2),
        FIVE(5),
        TEN(10);

        /**
         * OFF carries 0, so a caller can treat the duration as "no delay" without first checking
         * for OFF.
         */
        public int duration;

        State(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }
    }

    public ImageButton timerButton;
    public Context context;
    public OnChangeListener onChangeListener;

    public State state;

    public TimerController(ImageButton button, Context context) {
        timerButton = button;
        this.context = context.getApplicationContext();

        state = State.OFF;
        button.setOnClickListener((v) -> {
            if (state == State.OFF) {
                state = State.TWO;

            } else if (state == State.TWO) {
                state = State.FIVE;

            } else if (state == State.FIVE) {
                state = State.TEN;

            } else {
                state = State.OFF;
            }

            updateIcon();

            if (onChangeListener != null)
                onChangeListener.onChange(state);
        });
    }

    public final void updateIcon() {
        if (state == State.OFF) {
            timerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_off));

        } else if (state == State.TWO) {
            timerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_two_sec));

        } else if (state == State.FIVE) {
            timerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_five_sec));

        } else {
            timerButton.setImageDrawable(context.getResources().getDrawable(R.drawable.timer_ten_sec));
        }
    }

    public State getCurrentState() {
        return state;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    /**
     * Redraws only; the listener is skipped so a value coming from the view model is not sent
     * straight back to it.
     */
    public void setState(State timerState) {
        state = timerState;
        updateIcon();
    }
}
