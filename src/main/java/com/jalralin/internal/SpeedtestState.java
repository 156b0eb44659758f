/*
 * Stored in SpeedtestResult.SpeedtestEndState and, by name, in the stats table's end_state column.
 */
package com.jalralin.internal;

/**
 * How far a test got; saved with the result.
 */
public enum SpeedtestState {
    ConnectingToControlServer, LatencyTestStart, LatencyTestEnd, DownloadTestStart, DownloadTestEnd, UploadTestStart, UploadTestEnd
}
