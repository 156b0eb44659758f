/*
 * For example, 12.1 becomes 13, 0.2 becomes 1, and 12.0 stays 12.
 */
package com.jalralin.internal;

/**
 * Turns an RTT in milliseconds into whole milliseconds, rounding up so that a reply is never 0.
 */
class RttConverter {
    static int convert(double rtt) {
        return (int) Math.ceil(rtt);
    }
}
