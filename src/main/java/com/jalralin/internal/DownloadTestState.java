package com.jalralin.internal;

/**
 * The state of a download or an upload step, in bit/s.
 */
class DownloadTestState extends TestStatus {
}
