/*
 * The example treats FINISH or ERROR as the end of a test.
 */
package com.jalralin.internal;

/**
 * The test's progress as the listener hears it, one event per step phase.
 */
public enum ListenerEvent {
    PING_INIT, PING_RUN, PING_END, DOWN_INIT, DOWN_RUN, DOWN_END, UP_INIT, UP_RUN, UP_END, FINISH, ABORTED, ERROR
}
