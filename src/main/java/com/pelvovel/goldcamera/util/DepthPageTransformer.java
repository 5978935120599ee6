package com.pelvovel.goldcamera.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages leaving to the left slide away as usual; pages leaving to the right stay in place,
 * fading out and shrinking, so the next page seems to come up from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    public static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            view.setAlpha(0f);
        } else if (position <= 0) {
            // The default slide for the page moving left.
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1) {
            // Fade the page out and counter the slide so it stays put while it shrinks.
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
