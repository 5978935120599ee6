/*
 * Collapses and expands a row of child buttons when one toggle button is tapped. The row starts
 * expanded. Each tap flips the expanded flag, spins the toggle by 180 degrees over 300 ms (back by
 * −180 on the next tap), and plays a staggered close or open animation on every child. Collapsed
 * children are made unclickable and expanded ones clickable again, so hidden buttons do not take
 * taps.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class ToggleController {

    public ImageButton toggleButton;
    public List<ImageButton> childButtons;
    public Context context;
    public boolean expanded;

    public ToggleController(ImageButton toggle, List<ImageButton> buttons, Context context) {
        toggleButton = toggle;
        childButtons = buttons;
        this.context = context.getApplicationContext();
        // The row starts out expanded, so the first tap collapses it.
        expanded = true;

        toggle.setOnClickListener((v) -> {
            if (expanded) {
                expanded = false;

                toggleButton.animate().rotationBy(180).setDuration(300).start();

                for (int i = 0; i < childButtons.size(); i++) {
                    Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.fab_close);
                    // The close animation is staggered 25 ms per index, so the first child starts
                    // first: with 8 children the offsets run 0, 25, … 175 ms.
                    animation.setStartOffset(i * 25);
                    childButtons.get(i).startAnimation(animation);
                    childButtons.get(i).setClickable(false);
                }

            } else {
                expanded = true;

                toggleButton.animate().rotationBy(-180).setDuration(300).start();

                for (int i = 0; i < childButtons.size(); i++) {
                    Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.fab_open);
                    // The open animation reverses the stagger, so the last child starts first:
                    // with 8 children, child 0 waits 175 ms and child 7 starts at 0.
                    animation.setStartOffset((childButtons.size() - i - 1) * 25);
                    childButtons.get(i).startAnimation(animation);
                    childButtons.get(i).setClickable(true);
                }
            }
        });
    }
}
