package com.talrazo.android.apm;

import android.os.SystemClock;

import com.talrazo.android.apm.util.Args;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records data about one distinct interaction between the user and the connected app, e.g. tapping
 * a button, or taking a photo. Once this is done, it can then be stopped and sent to the server
 * using {@link Apm#stopTransaction(Transaction)}.
 * <p>
 * A transaction will have a name and, by virtue of being created and started, a start time.
 * When that transaction involves one or more components,
 * {@link #startComponent(String) startComponent} can be invoked.
 * <p>
 * Attempts to start an already started component or stop an already stopped one result
 * in an <code>IllegalStateException</code> being thrown.
 *
 * @see Component
 */
public final class Transaction {

    /**
     * Stopping a transaction does not stop its components. Any still running report a duration of
     * 0.
     */
    public final String name;
    /**
     * A concurrent queue lets getComponents be iterated while other threads add components,
     * without a ConcurrentModificationException.
     */
    public final ConcurrentLinkedQueue<Component> components = new ConcurrentLinkedQueue<>();

    /**
     * duration holds the elapsed time, as in Component. For example, a start at 500 and a stop at
     * 800 give 300.
     */
    public Long startTime;
    // Holds the elapsed time once stopped
    public volatile Long duration;

    /**
     * Create a new transaction object with the given name.
     *
     * @param name the name of the transaction.
     */
    public Transaction(String name) {
        this.name = name;
    }

    /**
     * @return the name of this transaction.
     */
    public String getName() {
        return name;
    }

    /**
     * @return a collection of the components of this transaction.
     */
    public Iterable<Component> getComponents() {
        return components;
    }

    /**
     * @return the duration of this transaction, or <code>0</code> if it hasn't been stopped.
     */
    public long getDuration() {
        if (duration != null) {
            return duration;
        }
        return 0;
    }

    /**
     * Start recording this transaction. Called internally.
     */
    public synchronized void start() {
        if (startTime != null) {
            throw new IllegalStateException("Transaction already started.");
        }
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Stop recording this transaction. Called internally.
     */
    public synchronized void stop() {
        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        } else if (duration != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }
        duration = SystemClock.uptimeMillis() - startTime;
    }

    /**
     * Start recording a component of the given type. The component will be associated with this
     * transaction.
     *
     * @param type the type of the component. Must not be <code>null</code> or
     *             empty. Some recommended constants are provided in the {@link Component} class.
     *
     * @return the new component.
     *
     * @throws IllegalStateException if the transaction hasn't begun or has already stopped.
     */
    public synchronized Component startComponent(String type) throws IllegalStateException {
        Args.notEmpty(type, "type");
        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        } else if (duration != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }

        // The component is added before it is started. Since it is new, start cannot throw here.
        Component component = new Component(type);
        components.add(component);
        component.start();

        return component;
    }

    /**
     * Stop recording the given component. Calling this method with a component that has already
     * been stopped will result in an <code>IllegalStateException</code> being thrown.
     *
     * @param component the component to stop.
     *
     * @throws IllegalStateException if the transaction hasn't begun or has already stopped, or if
     *                               the component was already stopped.
     * @throws IllegalArgumentException if the component doesn't belong to this transaction.
     */
    public synchronized void stopComponent(
            Component component
    ) throws IllegalStateException, IllegalArgumentException {
        Args.notNull(component, "component");
        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        } else if (duration != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }

        // contains relies on equals, which Component does not override, so an equal-looking
        // component from another transaction is still rejected.
        if (!components.contains(component)) {
            throw new IllegalArgumentException("Component doesn't belong to this transaction.");
        }

        component.stop();
    }
}
