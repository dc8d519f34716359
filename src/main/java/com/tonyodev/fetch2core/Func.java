package com.tonyodev.fetch2core;

/**
 * This interface denotes a method to be used as a callback
 *
 * @param <R> Type of the first input parameter
 */
@FunctionalInterface
public interface Func<R> {
    /**
     * Called with the callback's single value; no result is returned.
     */
    void call(R r);
}
