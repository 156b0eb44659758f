package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.jalralin.InsightCore;
import com.jalralin.internal.DownloadTestResult;
import com.jalralin.internal.InsightConfig;
import com.jalralin.internal.LatencyTestResult;
import com.jalralin.internal.ListenerEvent;
import com.jalralin.internal.SpeedtestController;
import com.jalralin.internal.SpeedtestListener;
import com.jalralin.internal.UploadTestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Properties;

import stubs.SpeedtestServer;

/**
 * What an app does: start the library with a config that points at the stand-in server, run a TCP
 * test through SpeedtestController, print what the listener hears and the saved row. Robolectric
 * plays the device. Run it with: mvn test -Dtest=SpeedtestExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedtestExample {
    /**
     * Written by onStateChanged and read by the polling loop below; only a FINISH or ERROR event
     * leaves it true.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        // The port matches speedtest.server.port below. Try-with-resources closes the server only
        // after the saved rows have been printed.
        try (SpeedtestServer server = new SpeedtestServer(20000)) {
            Properties properties = new Properties();
            properties.setProperty("speedtest.ping.hosts", "127.0.0.1");
            properties.setProperty("speedtest.download.hosts", "127.0.0.1");
            properties.setProperty("speedtest.upload.hosts", "127.0.0.1");
            properties.setProperty("speedtest.server.port", "20000");
            // The URL is built from the server's own LOOKUP_PATH, so IspLookup's GET reaches the
            // same local server as the test sockets.
            properties.setProperty("isp.lookup.url", "http://127.0.0.1:20000" + SpeedtestServer.LOOKUP_PATH);
            Context context = RuntimeEnvironment.getApplication();
            // Must run before the controller is built, because TestEngine reads the config and the
            // radio and WiFi controllers through InsightCore's getters.
            InsightCore.init(context, new InsightConfig(properties));

            SpeedtestController controller = new SpeedtestController(new SpeedtestListener() {
                public void onStateChanged(ListenerEvent event) {
                    System.out.println("event: " + event);
                    // Each event overwrites the flag, so a later non-final event would set it back
                    // to false.
                    done = event == ListenerEvent.FINISH || event == ListenerEvent.ERROR;
                }

                public void onLatencyTestResult(LatencyTestResult result) {
                    System.out.println("latency: " + result.RttAvg + " ms avg, " + result.RttMin + " ms min, jitter " + result.Jitter + " ms, success " + result.Success);
                }

                public void onDownloadTestResult(DownloadTestResult result) {
                    // AvgValue is a double in bit/s; the cast drops the fraction for printing
                    // only.
                    System.out.println("download: " + (long) result.AvgValue + " bit/s avg, success " + result.Success);
                }

                public void onUploadTestResult(UploadTestResult result) {
                    System.out.println("upload: " + (long) result.AvgValue + " bit/s avg, success " + result.Success);
                }

                public void onProgress(float value, long elapsed) {
                    System.out.println("  " + (long) value + " bit/s at " + elapsed + " ms");
                }

                public void onProgressCount(float value, int count) {
                    System.out.println("  ping " + count + ": " + value + " ms");
                }
            }, context);
            controller.startTest(false, false, false, true);
            while (!done) {
                // idleFor runs the main-looper tasks due within 100 ms of looper time, and the
                // real sleep gives the engine's own threads time to move on.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // Each row was written by DatabaseHelper.insert, with the json column holding one
            // object serialized by Gson.
            try (Cursor row = InsightCore.getDatabaseHelper().getReadableDatabase().rawQuery("SELECT json FROM ST", null)) {
                while (row.moveToNext()) System.out.println("saved: " + row.getString(0));
            }
        }
    }
}
