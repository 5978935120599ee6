package com.pelvovel.goldcamera.framepager;

import androidx.recyclerview.widget.PagerSnapHelper;

/**
 * Snaps the carousel to one page at a time; a fling moves at most one page.
 */
public class SinglePagerSnapHelper extends PagerSnapHelper {
}
