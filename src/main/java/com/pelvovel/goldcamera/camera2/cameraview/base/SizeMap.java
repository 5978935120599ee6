package com.pelvovel.goldcamera.camera2.cameraview.base;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sizes grouped by their reduced aspect ratio, each group sorted from smallest to largest.
 */
public class SizeMap {

    public final LinkedHashMap<AspectRatio, SortedSet<Size>> ratios = new LinkedHashMap<>();

    /**
     * Adds a size to the group of its ratio.
     *
     * @return false if the size was already there.
     */
    public boolean add(Size size) {
        AspectRatio ratio = new AspectRatio(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = ratios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            ratios.put(ratio, sizes);
        }
        return sizes.add(size);
    }

    public void remove(AspectRatio ratio) {
        ratios.remove(ratio);
    }

    /**
     * A copy of the ratios, in the order they were first added; callers remove ratios from the
     * map while iterating it.
     */
    public Set<AspectRatio> ratios() {
        return new LinkedHashSet<>(ratios.keySet());
    }

    /**
     * @return the sizes of this ratio, or null if there are none.
     */
    public SortedSet<Size> sizes(AspectRatio ratio) {
        return ratios.get(ratio);
    }

    public void clear() {
        ratios.clear();
    }

    public boolean isEmpty() {
        return ratios.isEmpty();
    }
}
