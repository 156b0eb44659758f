/*
 * TestEngine stores the value it is given on the step's state unchanged.
 */
package com.jalralin.internal;

/**
 * The protocol a step was measured with.
 */
public enum MeasurementType {
    HTTP, TCP20000, HTTP_FILE_DOWNLOAD, HTTP_FILE_UPLOAD
}
