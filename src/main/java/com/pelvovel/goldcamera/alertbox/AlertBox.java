/*
 * Holds the text, colour and icon name for one alert banner along with the AlertType it was built
 * for, and forwards taps to an optional listener. Fields are public and set at construction, while
 * the listener can be attached later.
 */
package com.pelvovel.goldcamera.alertbox;

import android.text.Spanned;

public class AlertBox {

    public interface OnTapListener {
        void onTap(AlertType alertType);
    }

    public AlertType alertType;
    public String title;
    public int titleColor;
    public Spanned description;
    public String icon;
    public OnTapListener onTapListener;

    public AlertBox(AlertType alertType, String title, int titleColor, Spanned description, String icon) {
        this.alertType = alertType;
        this.title = title;
        this.titleColor = titleColor;
        this.description = description;
        this.icon = icon;
    }

    public Spanned getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    /**
     * Passes the stored type so one listener can tell which alert was tapped; with no listener set
     * the tap is ignored.
     */
    public void onTapped() {
       if(onTapListener != null) {
           onTapListener.onTap(alertType);
       }
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }
}
