package com.talrazo.android.apm;

import android.os.SystemClock;

/**
 * Records data about one of the most common components in Android apps. It can be of any of the
 * following types:
 * <ul>
 *     <li><code>{@link #TYPE_UI}</code> : Components that govern the user interaction.</li>
 *     <li><code>{@link #TYPE_HTTP}</code> : Components that communicate via HTTP.</li>
 *     <li><code>{@link #TYPE_SOCKET}</code> : Components that communicate via sockets.</li>
 *     <li><code>{@link #TYPE_FILESYSTEM}</code> : Components that perform read/write operations.</li>
 *     <li><code>{@link #TYPE_SQLITE}</code> : Components that perform SQLite read/write operations.</li>
 * </ul>
 */
public final class Component {

    /**
     * Indicates a component that communicates via HTTP.
     */
    public static final String TYPE_HTTP = "HTTP";
    /**
     * Indicates a component that communicates via sockets.
     */
    public static final String TYPE_SOCKET = "Socket";
    /**
     * Indicates a component that performs read/write operations.
     */
    public static final String TYPE_FILESYSTEM = "Filesystem";
    /**
     * Indicates a component that performs SQLite read/write operations.
     */
    public static final String TYPE_SQLITE = "SQLite";
    /**
     * Indicates a component that governs the user interaction.
     */
    public static final String TYPE_UI = "UI";

    /**
     * Component does not override equals, so Transaction.stopComponent matches components by
     * identity.
     */
    public final String type;

    /**
     * Both times use SystemClock.uptimeMillis, so wall-clock changes do not affect durations, and
     * time spent in deep sleep is not counted.
     */
    public Long startTime;
    // Holds the elapsed time once stopped
    public volatile Long duration;

    /**
     * Create a new component object of the given type.
     *
     * @param type the type of the component.
     */
    public Component(String type) {
        this.type = type;
    }

    /**
     * @return the type of this component.
     */
    public String getType() {
        return type;
    }

    /**
     * @return the duration of this component, or <code>0</code> if it hasn't been stopped.
     */
    public long getDuration() {
        // duration is volatile, so this unsynchronized read sees a duration written by stop on
        // another thread.
        if (duration != null) {
            return duration;
        }
        return 0;
    }

    /**
     * Start recording this component. Called internally.
     */
    public synchronized void start() {
        // A component can be started only once, so its start time is never reset.
        if (startTime != null) {
            throw new IllegalStateException("Component already started.");
        }
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Stop recording this component. Called internally.
     */
    public synchronized void stop() {
        if (startTime == null) {
            throw new IllegalStateException("Component not started.");
        } else if (duration != null) {
            throw new IllegalStateException("Component already stopped.");
        }
        // Stores the elapsed time, not an end timestamp: started at 1000 and stopped at 1250, this
        // gives 250.
        duration = SystemClock.uptimeMillis() - startTime;
    }
}
