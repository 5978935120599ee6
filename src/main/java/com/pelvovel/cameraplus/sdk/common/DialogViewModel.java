/*
 * Holds a dialog's content as plain data: title, message, whether it can be cancelled, and an
 * ordered list of buttons. Each button pairs a label with a DialogInterface click listener. It
 * creates no dialog itself.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class DialogViewModel {
    /**
     * Starts empty, so addButton works without setButtons; setButtons replaces the list object
     * itself, so later addButton calls append to the caller's list.
     */
    public List<Button> buttons = new ArrayList<>();
    public boolean cancelable;
    public String message;
    public String title;

    public void addButton(Button button) {
        buttons.add(button);
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class Button {
        public DialogInterface.OnClickListener onClickListener;
        public String text;
        /**
         * Stored unchecked, and addButton does not reject two buttons with the same value.
         */
        public int whichButton;

        public Button(int whichButton, String text, DialogInterface.OnClickListener onClickListener) {
            this.whichButton = whichButton;
            this.text = text;
            this.onClickListener = onClickListener;
        }

        public DialogInterface.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public String getText() {
            return text;
        }

        public int getWhichButton() {
            return whichButton;
        }
    }
}
