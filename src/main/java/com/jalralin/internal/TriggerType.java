/*
 * A single trigger exists: Manual.
 */
package com.jalralin.internal;

/**
 * What started a test.
 */
enum TriggerType {
    Manual
}
