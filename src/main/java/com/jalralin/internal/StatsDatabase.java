/*
 * Uses its own file, stats.db, with a single table named speedtest. insertSpeedtest writes one row
 * per call: the timestamp, the end state's name, the average RTT, and the download and upload
 * averages.
 */
package com.jalralin.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database of its own, with one row of summary figures per test.
 */
public class StatsDatabase extends SQLiteOpenHelper {
    public StatsDatabase(Context context) {
        super(context, "stats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE speedtest (timestamp TEXT, end_state TEXT, rtt_avg INTEGER, download_avg REAL, upload_avg REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void insertSpeedtest(SpeedtestResult result) {
        ContentValues values = new ContentValues();
        values.put("timestamp", result.TestTimestamp);
        // SpeedtestEndState must be set before this call, because name() throws on null.
        values.put("end_state", result.SpeedtestEndState.name());
        values.put("rtt_avg", result.LatencyTest.RttAvg);
        // Averages are stored as REAL values in bit/s.
        values.put("download_avg", result.DownloadTest.AvgValue);
        values.put("upload_avg", result.UploadTest.AvgValue);
        getWritableDatabase().insert("speedtest", null, values);
    }
}
