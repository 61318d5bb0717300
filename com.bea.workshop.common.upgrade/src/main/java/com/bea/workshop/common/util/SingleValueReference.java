/*
 * Mutable holder of one value, null until set; the field is volatile, so another thread reads the
 * latest write.
 */
package com.bea.workshop.common.util;

/**
 * Holds one value, so a runnable can hand a result back to the code that runs it.
 */
public final class SingleValueReference<T> {

    private volatile T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return this.value;
    }
}
