/*
 * Declares the three TCP steps in the same order the test runs them.
 */
package com.jalralin.internal;

/**
 * The step a controller runs; routes the engine's events.
 */
enum TestStep {
    TEST_TCPPING, TEST_TCPDOWNLOAD, TEST_TCPUPLOAD
}
