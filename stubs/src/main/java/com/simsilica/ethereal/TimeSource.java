// Stand-in for the ethereal library's TimeSource: a clock in nanoseconds, written from its callers.
package com.simsilica.ethereal;

/**
 * A source of time in nanoseconds.
 */
public interface TimeSource {
    public long getTime();
}
