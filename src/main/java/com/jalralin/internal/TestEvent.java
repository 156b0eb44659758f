/*
 * Names the stages a TestEngine reports, including two failure endings.
 */
package com.jalralin.internal;

/**
 * What a TestEngine reports of its step.
 */
enum TestEvent {
    CONNECT, RUN, END, ERROR, ABORTED
}
