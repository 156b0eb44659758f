/*
 * Runs the library's speed test under Robolectric against a local SpeedtestServer. The library is
 * started through InsightCore.init and a SpeedtestController whose listener records every state
 * event, result and progress call. Each test calls init, starts a test, turns the main looper with
 * await until a closing event arrives, and then reads the JSON rows saved in table ST back through
 * Gson. A new server on a free port opens before each test and closes after it.
 */
package com.jalralin.internal;

import static android.os.Looper.getMainLooper;
import static com.jalralin.internal.ListenerEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.jalralin.InsightCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import stubs.SpeedtestServer;

/**
 * Each job of the library, driven through SpeedtestController as an app calls it. Hosts where
 * nothing listens (127.0.0.2) end a test early with ERROR, which saves it as well.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedtestControllerTest {
    private static final String LIVE = "127.0.0.1";
    private static final String DEAD = "127.0.0.2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every state event in arrival order; await polls this list, and tests compare it with
     * the expected sequence.
     */
    private final List<ListenerEvent> events = new ArrayList<>();
    /**
     * Only its three step-result fields are written, one by each result callback.
     */
    private final SpeedtestResult heard = new SpeedtestResult(null, null, null);
    /**
     * Counts onProgress calls; a full run expects at least 60.
     */
    private int progress;
    /**
     * Counts onProgressCount calls; with ping.count set to 3, a run expects exactly 3.
     */
    private int probes;
    private SpeedtestServer server;
    private SpeedtestController controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which init passes on as speedtest.server.port.
        server = new SpeedtestServer(0);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the ServerSocket makes the stub's accept throw, which ends its acceptor thread.
        server.close();
    }

    /**
     * Starts the library with ping and transfer hosts and key, value pairs of further settings.
     */
    private void init(String pingHost, String transferHost, String... settings) {
        Properties properties = new Properties();
        properties.setProperty("speedtest.ping.hosts", pingHost);
        properties.setProperty("speedtest.download.hosts", transferHost);
        properties.setProperty("speedtest.upload.hosts", transferHost);
        properties.setProperty("speedtest.server.port", String.valueOf(server.getPort()));
        // Three pings keep each run short, and the probe and latency sample counts expect exactly
        // 3.
        properties.setProperty("speedtest.ping.count", "3");
        // Settings are set after the defaults, so they override them; an odd number of settings
        // throws ArrayIndexOutOfBoundsException on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) properties.setProperty(settings[i], settings[i + 1]);
        // Some tests call init again to rerun with other settings; rows saved by earlier runs stay
        // in the database, and the ISP test reads them as rows 0 to 2.
        InsightCore.init(app, new InsightConfig(properties));
        controller = new SpeedtestController(new SpeedtestListener() {
            public void onStateChanged(ListenerEvent event) {
                events.add(event);
            }

            public void onLatencyTestResult(LatencyTestResult result) {
                heard.LatencyTest = result;
            }

            public void onDownloadTestResult(DownloadTestResult result) {
                heard.DownloadTest = result;
            }

            public void onUploadTestResult(UploadTestResult result) {
                heard.UploadTest = result;
            }

            public void onProgress(float value, long elapsed) {
                progress++;
            }

            public void onProgressCount(float value, int count) {
                probes++;
            }
        }, app);
    }

    /**
     * Turns the main looper, with real time passing, until the listener heard the event.
     */
    private void await(ListenerEvent event) throws InterruptedException {
        // Polls for up to 60 s of real time, because transfers run on real sockets. Each round
        // idles the main looper for 50 ms so callbacks posted to it reach the listener, then
        // sleeps 20 ms.
        for (long end = System.nanoTime() + 60_000_000_000L; !events.contains(event); Thread.sleep(20)) {
            // On timeout the message lists the events heard so far, which shows where the run
            // stopped.
            assertTrue("no " + event + " in " + events, System.nanoTime() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private List<SpeedtestResult> saved() {
        List<SpeedtestResult> rows = new ArrayList<>();
        // The ISP test relies on this query returning rows in the order they were saved.
        try (Cursor cursor = InsightCore.getDatabaseHelper().getReadableDatabase().rawQuery("SELECT json FROM ST", null)) {
            while (cursor.moveToNext()) rows.add(new Gson().fromJson(cursor.getString(0), SpeedtestResult.class));
        }
        return rows;
    }

    private SpeedtestResult savedOnce() {
        List<SpeedtestResult> rows = saved();
        // Fails when a run saved twice or not at all.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void tcpSpeedTestMeasuresAllStepsAndSavesOnce() throws Exception {
        init(LIVE, LIVE);
        // All flags false except the last select TPing and the raw TCP transfers, which record
        // MeasurementType.HTTP.
        controller.startTest(false, false, false, true);
        await(FINISH);
        // Each step reports INIT, RUN and END in order, and FINISH comes only after the upload
        // step.
        assertEquals(Arrays.asList(PING_INIT, PING_RUN, PING_END, DOWN_INIT, DOWN_RUN, DOWN_END, UP_INIT, UP_RUN, UP_END, FINISH), events);
        assertEquals(3, probes);
        // The progress count depends on timing, so only a lower bound is checked.
        assertTrue(progress >= 60);
        assertTrue(heard.LatencyTest.Success && heard.LatencyTest.RttAvg > 0);
        assertTrue(heard.DownloadTest.Success && heard.DownloadTest.MinValue > 0);
        assertTrue(heard.UploadTest.Success && heard.UploadTest.MinValue > 0);
        SpeedtestResult row = savedOnce();
        assertEquals(SpeedtestState.UploadTestEnd, row.SpeedtestEndState);
        assertNotNull(row.TimeInfoOnEnd);
        assertNotNull(row.DownloadTest.WifiInfoOnStart);
        assertEquals(LIVE, row.UploadTest.Server);
        assertEquals(MeasurementType.HTTP, row.DownloadTest.MeasurementType);
        // An exact count of 35 means the number of upload samples must not depend on the speed
        // reached.
        assertEquals(35, row.UploadTest.MeasurementPointsUpload.size());
        // Without stats.database set, the stats table exists but stays empty.
        assertEquals(0, countRows(InsightCore.getStatsDatabase()));
    }

    @Test
    public void icmpLatencyPingsTheFirstHostWhereNoTcpServerListens() throws Exception {
        server.close();
        init(LIVE + "," + DEAD, LIVE);
        controller.startTest(true, false, false, true);
        await(ERROR);
        assertEquals(Arrays.asList(PING_INIT, PING_RUN, PING_END, DOWN_INIT, ERROR), events);
        LatencyTestResult latency = savedOnce().LatencyTest;
        assertEquals(PingType.ICMP, latency.PingType);
        assertTrue(latency.Success && latency.RttMin > 0);
        assertEquals(3, latency.MeasurementPointsLatency.size());
    }

    @Test
    public void httpFileTransfersMoveBytes() throws Exception {
        init(LIVE, LIVE);
        // The two middle flags select HTTP file download and upload, served by the stub's GET and
        // POST branches.
        controller.startTest(false, true, true, true);
        await(FINISH);
        SpeedtestResult row = savedOnce();
        assertEquals(MeasurementType.HTTP_FILE_DOWNLOAD, row.DownloadTest.MeasurementType);
        assertEquals(MeasurementType.HTTP_FILE_UPLOAD, row.UploadTest.MeasurementType);
        assertTrue(row.DownloadTest.Success && row.DownloadTest.AvgValue > 0);
        assertTrue(row.UploadTest.Success && row.UploadTest.AvgValue > 0);
    }

    @Test
    public void defaultTestTakesProtocolsFromConfig() throws Exception {
        // No flags are passed here; the http settings choose file transfers, and DEAD as the
        // transfer host ends the run at ERROR.
        init(LIVE, DEAD, "speedtest.download.http", "true", "speedtest.upload.http", "true");
        controller.startDefaultTest();
        await(ERROR);
        SpeedtestResult row = savedOnce();
        assertEquals(PingType.TPing, row.LatencyTest.PingType);
        assertEquals(MeasurementType.HTTP_FILE_DOWNLOAD, row.DownloadTest.MeasurementType);
        // Upload never ran, yet its type is set, so both types are fixed when the test starts.
        assertEquals(MeasurementType.HTTP_FILE_UPLOAD, row.UploadTest.MeasurementType);
    }

    @Test
    public void oneTestAtATimeAndStopAbortsWithoutSaving() throws Exception {
        init(LIVE, LIVE);
        controller.startTest(false, false, false, true);
        SpeedtestResult first = controller.result;
        // A second start while a run is going is ignored: the result object stays the same, and
        // the ICMP flag of this call has no effect.
        controller.startTest(true, false, false, true);
        assertSame(first, controller.result);
        await(DOWN_RUN);
        controller.stopTest();
        await(ABORTED);
        assertEquals(Arrays.asList(PING_INIT, PING_RUN, PING_END, DOWN_INIT, DOWN_RUN, ABORTED), events);
        assertEquals(PingType.TPing, first.LatencyTest.PingType);
        // An aborted run saves nothing.
        assertTrue(saved().isEmpty());

        events.clear();
        // Starting again after a stop checks that the controller accepts a new run and that this
        // run, when stopped, also saves nothing.
        controller.startTest(false, false, false, true);
        await(DOWN_RUN);
        controller.stopTest();
        await(ABORTED);
        assertTrue(saved().isEmpty());
    }

    @Test
    public void setServersOverridesConfigHostsAndIgnoresEmptyArrays() throws Exception {
        init(LIVE, LIVE);
        // Null and empty arrays both leave a host list unchanged, so after both calls only the
        // download host has become DEAD.
        controller.setServers(null, new String[] {DEAD}, null);
        controller.setServers(new String[0], new String[0], null);
        controller.startTest(false, false, false, true);
        await(ERROR);
        SpeedtestResult row = savedOnce();
        assertTrue(row.LatencyTest.Success);
        assertEquals(DEAD, row.DownloadTest.Server);
        assertFalse(row.DownloadTest.Success);
    }

    @Test
    public void questionnaireIsSavedNormalizedAndNumberedFromOne() throws Exception {
        init(LIVE, DEAD);
        controller.startTest(false, false, false, true);
        // The questionnaire is set after startTest and still lands in the saved row, with its name
        // trimmed and lower-cased.
        controller.setQuestionnaireName("  Daily Check ");
        controller.addQuestionAnswer("yes");
        controller.addQuestionAnswer("no");
        await(ERROR);
        SpeedtestResult row = savedOnce();
        assertEquals("daily check", row.QuestionnaireName);
        assertEquals(2, row.QuestionAnswerList.length);
        // Answers are numbered from 1, so the second answer carries Number 2.
        assertEquals(2, row.QuestionAnswerList[1].Number);
        assertEquals("no", row.QuestionAnswerList[1].Answer);
    }

    @Test
    public void getResultIsADeepCopy() throws Exception {
        init(LIVE, DEAD);
        controller.startTest(false, false, false, true);
        // getResult returns a separate object whose nested LatencyTest is also separate, so
        // changing the copy leaves controller.result alone.
        SpeedtestResult copy = controller.getResult();
        assertNotSame(controller.result, copy);
        assertEquals(controller.result.Guid, copy.Guid);
        assertEquals(PingType.TPing, copy.LatencyTest.PingType);
        copy.LatencyTest.PingType = PingType.ICMP;
        assertEquals(PingType.TPing, controller.result.LatencyTest.PingType);
        // Waits for the run to end so it does not carry on after tearDown closes the server.
        await(ERROR);
    }

    @Test
    public void radioAccessFollowsTheTelephonyFeature() {
        init(LIVE, LIVE);
        // The shadow package manager toggles the telephony feature; no test run is started, so no
        // await is needed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(controller.hasRadioAccess());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(controller.hasRadioAccess());
    }

    /**
     * Counts rows in the stats database's speedtest table, which exists even when stats are off,
     * as the first test's count of 0 shows.
     */
    private static int countRows(StatsDatabase stats) {
        try (Cursor cursor = stats.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM speedtest", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void statsDatabaseGetsARowOnlyWhenEnabled() throws Exception {
        init(LIVE, DEAD, "stats.database", "true");
        controller.startTest(false, false, false, true);
        await(ERROR);
        assertEquals(1, countRows(InsightCore.getStatsDatabase()));

        events.clear();
        // Rerunning without stats.database adds no row, so the count stays 1.
        init(LIVE, DEAD);
        controller.startTest(false, false, false, true);
        await(ERROR);
        assertEquals(1, countRows(InsightCore.getStatsDatabase()));
    }

    @Test
    public void unreachableServerGivesErrorAndSavesTheStateReached() throws Exception {
        // With both hosts dead the run stops during ping, so ERROR follows PING_RUN with no
        // PING_END. The saved end state is LatencyTestStart, yet the step's end facts are still
        // filled.
        init(DEAD, DEAD);
        controller.startTest(false, false, false, true);
        await(ERROR);
        assertEquals(Arrays.asList(PING_INIT, PING_RUN, ERROR), events);
        SpeedtestResult row = savedOnce();
        assertEquals(SpeedtestState.LatencyTestStart, row.SpeedtestEndState);
        assertFalse(row.LatencyTest.Success);
        assertNotNull(row.LatencyTest.TimeInfoOnEnd);
    }

    @Test
    public void ispIsLookedUpOnlineWhereAllowedElseFromTheOperator() throws Exception {
        // The stub answers this path with the host name of the client's address, which is what
        // IspName is compared with.
        String lookup = "http://" + LIVE + ":" + server.getPort() + SpeedtestServer.LOOKUP_PATH;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Home Operator");
        init(LIVE, DEAD, "isp.lookup.url", lookup);
        controller.startTest(false, false, false, true);
        // This is checked right after startTest without turning the looper, so the lookup has
        // finished before startTest returns.
        assertTrue(controller.result.IspInfo.SuccessfulIspLookup);
        await(ERROR);
        assertEquals(InetAddress.getByName(LIVE).getHostName(), saved().get(0).IspInfo.IspName);

        // When the online lookup fails, what was found for this network before answers.
        events.clear();
        init(LIVE, DEAD, "isp.lookup.url", "http://" + DEAD + ":" + server.getPort() + SpeedtestServer.LOOKUP_PATH);
        controller.startTest(false, false, false, true);
        await(ERROR);
        assertTrue(saved().get(1).IspInfo.SuccessfulIspLookup);

        // Without a connection no online lookup is made, and a network not seen before gets the operator's name.
        events.clear();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Other Operator");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        init(LIVE, DEAD, "isp.lookup.url", lookup);
        controller.startTest(false, false, false, true);
        await(ERROR);
        // Row 2 carries the new operator name, so names found for earlier networks are not reused
        // here.
        IspInfo offline = saved().get(2).IspInfo;
        assertFalse(offline.SuccessfulIspLookup);
        assertEquals("Other Operator", offline.IspName);
    }
}
