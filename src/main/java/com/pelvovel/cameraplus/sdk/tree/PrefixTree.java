/*
 * A Timber tree whose automatic tags carry a fixed prefix.
 */
package com.pelvovel.cameraplus.sdk.tree;

import android.os.Build;

import timber.log.Timber;

public class PrefixTree extends Timber.DebugTree {
    public String prefix;

    public PrefixTree(String prefix) {
        super();

        this.prefix = prefix;
    }

    @Override
    public String createStackElementTag(StackTraceElement element) {
        String tag = super.createStackElementTag(element);
        String prefixTag = this.prefix + tag;
        // Some TAGs cannot be longer than 23 characters.
        if (prefixTag.length() > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            // Below API 24 the prefixed tag is cut to 23 characters; e.g. prefix "SDK-" plus
            // "TimeTravelController" is 24 characters and loses its last one.
            return prefixTag.substring(0,23);
        } else {
            return prefixTag;
        }
    }
}
