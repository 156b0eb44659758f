/*
 * Runs a speed test as a fixed chain of latency, download and upload steps and gathers everything
 * into one SpeedtestResult. startTest reads hosts and counts from InsightCore config, records
 * device state and starts the latency step. Each step builds its params and posts a task that
 * places a new TestEngine in testEngine. The engine reports back through onTestEvent, and testStep
 * picks the reporter, which copies the engine status into the result and, on END, releases the
 * engine and starts the next step. Upload END, ERROR and ABORTED end the run; END and ERROR also
 * collect end info and save.
 */
package com.jalralin.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalralin.InsightCore;

import java.util.ArrayList;

public class SpeedtestController implements TestCallback {

    public static final String TAG = "SpeedtestController";

    private static final boolean DEBUG = false;

    private static final int HTTP_PORT = 80;

    /**
     * Bound to the main looper, so every step task and every listener callback posted through it
     * runs on the main thread.
     */
    Handler handler;
    /**
     * Package-private so the task classes can build TestEngine instances with it.
     */
    Context context;
    private SpeedtestListener listener;
    private BatteryProvider batteryProvider;
    private LocationProvider locationProvider;
    private ArrayList<QuestionAnswer> questionAnswers;
    private String questionnaireName;
    /**
     * Protocol choices for the current run, copied from the startTest arguments and read when each
     * step starts.
     */
    private boolean useIcmp = false;
    private boolean httpFileDownload = false;
    private boolean httpFileUpload = false;
    /**
     * Set per run by startTest; saveResults writes nothing while it is false.
     */
    private boolean saveResult;
    private boolean ignoreIspLookup = false;
    /**
     * Routes engine events in onTestEvent. It is set before each step's task is posted, so the
     * first event reaches the right reporter. The three values also cover the ICMP and HTTP
     * variants of each step.
     */
    private TestStep testStep;
    /**
     * Blocks overlapping runs in startTest; set there and cleared on FINISH, ABORTED or ERROR.
     */
    private boolean running = false;
    /**
     * Engine of the current step. Each task replaces it, and the controller reads its status and
     * releases it.
     */
    TestEngine testEngine;

    /**
     * Comma-separated ping host string from config; IcmpResolveTask overwrites it with the
     * resolved value.
     */
    String pingHost;
    /**
     * Comma-separated host lists from config, split by the HTTP param builders.
     */
    private String downloadIps;
    private String uploadIps;
    private int socketCount;
    private int pingCount;
    /**
     * Derived from each step's params: a transfer of 7000 reported every 200 gives 35 expected
     * samples.
     */
    private long expectedDuration;
    private int expectedSamples;
    /**
     * Result of the current run. It is replaced on each startTest and filled step by step, and the
     * task classes read its measurement types directly.
     */
    SpeedtestResult result;
    /**
     * Optional overrides from setServers; when non-null they replace the server chosen by the
     * param builders.
     */
    private ServerInfo pingServer;
    private ServerInfo downloadServer;
    private ServerInfo uploadServer;

    /**
     * A null listener is rejected with IllegalArgumentException. Because listener is assigned only
     * here, a constructed controller always has one.
     */
    public SpeedtestController(SpeedtestListener callback, Context context) {
        if (callback != null) {
            listener = callback;
            this.context = context;
            initComponents();
        } else {
            throw new IllegalArgumentException("SpeedtestListener is NULL");
        }
    }

    /**
     * Create instances of object dependencies
     */
    private void initComponents() {
        locationProvider = new LocationProvider(context);
        batteryProvider = new BatteryProvider(context);
        questionAnswers = new ArrayList<>();
        // Uses the main looper whatever thread constructs the controller, so posts from the
        // background DNS thread still land on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Snapshot of device and network state before the latency step. It must run after result is
     * created, since every line writes into it.
     */
    private void collectStartInfo() {
        result.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
        result.WifiInfoOnStart  = InsightCore.getWifiController().getWifiInfo();
        // Whether an online ISP lookup is allowed depends on the start connection type;
        // collectEndInfo retries if this lookup did not succeed.
        result.IspInfo = IspLookup.getInstance(context).getIspInfo(result.RadioInfoOnStart, result.WifiInfoOnStart, IspLookup.isOnlineLookupAllowed(result.RadioInfoOnStart.ConnectionType));
        result.TimeInfoOnStart      = TimeUtils.getTimeInfo();
        // TestTimestamp reuses the start time info's TimestampTableau, so the two values match.
        result.TestTimestamp        = result.TimeInfoOnStart.TimestampTableau;
        result.DeviceInfo           = SystemInfo.getDeviceInfo(context);
        result.StorageInfo          = SystemInfo.getStorageInfo(context);
        result.BatteryInfoOnStart   = batteryProvider.getBatteryInfo();
        result.MemoryInfoOnStart    = SystemInfo.getMemoryInfo(context);
        result.TrafficInfoOnStart   = SystemInfo.getTrafficInfo();
        result.LocationInfoOnStart  = locationProvider.getLocationInfo();
    }

    /**
     * Taken when a run finishes or fails; ABORTED skips it.
     */
    private void collectEndInfo() {
        result.TimeInfoOnEnd        = TimeUtils.getTimeInfo();
        result.BatteryInfoOnEnd     = batteryProvider.getBatteryInfo();
        result.LocationInfoOnEnd    = locationProvider.getLocationInfo();
        result.MemoryInfoOnEnd      = SystemInfo.getMemoryInfo(context);
        result.RadioInfoOnEnd       = InsightCore.getRadioController().getRadioInfo();
        result.TrafficInfoOnEnd     = SystemInfo.getTrafficInfo();
        result.WifiInfoOnEnd        = InsightCore.getWifiController().getWifiInfo();
        // The retry reuses the start radio and Wi-Fi info and passes false for the online flag.
        if (!result.IspInfo.SuccessfulIspLookup) {
            result.IspInfo = IspLookup.getInstance(context).getIspInfo(result.RadioInfoOnStart, result.WifiInfoOnStart, false);
        }
    }

    /**
     * startTest calls this, so answers added before a run starts are dropped; add them during the
     * run, before it saves.
     */
    private void resetQuestions() {
        questionAnswers = new ArrayList<>();
    }

    /**
     * Sleep is 200 for ICMP and 50 for TCP, so a count of 10 gives a duration of 2000 or 500. A
     * count of 0 gives duration 0, and both expectations are then raised to 1.
     */
    private PingParams buildPingParams() {
        PingParams params = new PingParams();
        params.count = pingCount;
        if (useIcmp) params.sleep = 200;
        else params.sleep = 50;

        // load ping host
        if (useIcmp) {
            params.server = new ServerInfo();
            // For ICMP the server list comes from splitting pingHost on commas. For TCP ping the
            // server stays as PingParams creates it unless an override is set.
            params.server.ips = pingHost.split(",");
        }
        // A setServers override wins over the configured ICMP host list.
        if (pingServer != null) {
            params.server = pingServer;
        }

        long duration = params.count * params.sleep;
        expectedDuration = duration;
        expectedSamples = params.count;
        if (duration < 1) expectedDuration = 1;
        if (params.count < 1) expectedSamples = 1;

        return params;
    }

    /**
     * Uses the configured socket count, measures for 7000 and reports every 200. Without an
     * override, the server stays as TcpDownloadParams creates it.
     */
    private TcpDownloadParams buildTcpDownloadParams() {
        TcpDownloadParams params = new TcpDownloadParams();
        params.testSockets = socketCount;
        params.measureLength = 7000;
        params.reportingInterval = 200;

        if (downloadServer != null) {
            params.server = downloadServer;
        }

        return params;
    }

    private HttpDownloadParams buildHttpDownloadParams() {
        HttpDownloadParams params = new HttpDownloadParams();
        params.testDuration = 7000;
        params.reportingInterval = 200;
        // load download hosts
        params.server = new ServerInfo();
        // downloadIps is split before the override check, so it must be non-null even when
        // setServers supplied a download server.
        params.server.ips = downloadIps.split(",");

        if (downloadServer != null) {
            params.server = downloadServer;
        }

        return params;
    }

    private TcpUploadParams buildTcpUploadParams() {
        TcpUploadParams params = new TcpUploadParams();
        // Same shape as the TCP download params, using the upload override.
        params.testSockets = socketCount;
        params.measureLength = 7000;
        params.reportingInterval = 200;

        if (uploadServer != null) {
            params.server = uploadServer;
        }

        return params;
    }

    private HttpUploadParams buildHttpUploadParams() {
        HttpUploadParams params = new HttpUploadParams();
        params.testDuration = 7000;
        params.reportingInterval = 200;
        // load upload server
        params.server = new ServerInfo();
        // As with download, uploadIps must be non-null even when an upload override exists.
        params.server.ips = uploadIps.split(",");

        if (uploadServer != null) {
            params.server = uploadServer;
        }

        return params;
    }

    private void startLatencyTest(){
        // The step marker is set before anything is posted, so the engine's events route to
        // reportLatencyState for either ping type.
        testStep = TestStep.TEST_TCPPING;
        if (useIcmp) {
            startIcmpPing(buildPingParams());
        } else {
            startTcpPing(buildPingParams());
        }
    }

    private void startTcpPing(PingParams pingParams) {
        result.LatencyTest.PingType = PingType.TPing;
        // The TCP ping task is posted with no delay and runs on the main thread.
        handler.post(new TcpPingTask(this, pingParams));
    }

    private void startIcmpPing(PingParams pingParams) {
        // The ping type is recorded before resolution starts; IcmpResolveTask later posts the ICMP
        // start back to the handler.
        result.LatencyTest.PingType = PingType.ICMP;

        // host resolution runs off the main thread
        ExecutorHolder.getInstance().getBackgroundExecutor().execute(new IcmpResolveTask(this, pingParams));
    }

    private void startDownloadTest() {
        // Reached from reportLatencyState on latency END. The HTTP flag picks the transport, while
        // the step marker stays TEST_TCPDOWNLOAD.
        testStep = TestStep.TEST_TCPDOWNLOAD;
        if (httpFileDownload) {
            startHttpDownload();
        } else {
            startTcpDownload();
        }
    }

    private void startUploadTest() {
        // Reached from reportDownloadState on download END; the marker stays TEST_TCPUPLOAD for
        // both transports.
        testStep = TestStep.TEST_TCPUPLOAD;
        if (httpFileUpload) {
            startHttpUpload();
        } else {
            startTcpUpload();
        }
    }

    private void startHttpDownload() {
        HttpDownloadParams downloadParams = buildHttpDownloadParams();
        expectedDuration = downloadParams.testDuration;
        // Duration divided by the report interval: 7000 / 200 = 35. The task runs 500 ms later,
        // after the latency engine has been released.
        expectedSamples = (int)(expectedDuration / downloadParams.reportingInterval);
        handler.postDelayed(new HttpDownloadTask(this, downloadParams), 500);
    }

    private void startTcpDownload() {
        TcpDownloadParams downloadParams = buildTcpDownloadParams();
        expectedDuration = downloadParams.measureLength;
        expectedSamples = (int)(expectedDuration / downloadParams.reportingInterval);
        // Same timing as the HTTP path; the TCP task also switches the engine to TCP mode.
        handler.postDelayed(new TcpDownloadTask(this, downloadParams), 500);
    }

    private void startHttpUpload() {
        HttpUploadParams uploadParams = buildHttpUploadParams();
        expectedDuration = uploadParams.testDuration;
        expectedSamples = (int)(expectedDuration / uploadParams.reportingInterval);
        handler.postDelayed(new HttpUploadTask(this, uploadParams), 500);
    }

    private void startTcpUpload() {
        TcpUploadParams uploadParams = buildTcpUploadParams();
        expectedDuration = uploadParams.measureLength;
        expectedSamples = (int)(expectedDuration / uploadParams.reportingInterval);
        handler.postDelayed(new TcpUploadTask(this, uploadParams), 500);
    }

    private void saveResults() {
        // Writes only when a result exists and the run asked to save. Answers keep their insertion
        // order, the questionnaire name is normalized, and the result goes to the ST table and, if
        // enabled in config, also to the stats database.
        if (result != null && saveResult) {
            result.QuestionAnswerList   = questionAnswers.toArray(new QuestionAnswer[questionAnswers.size()]);
            result.QuestionnaireName    = QuestionnaireUtils.normalizeName(questionnaireName);
            InsightCore.getDatabaseHelper().insert(DatabaseTable.ST, result);
            if (InsightCore.getInsightConfig().isStatsDatabaseEnabled()) {
                InsightCore.getStatsDatabase().insertSpeedtest(result);
            }
        }
    }

    /**
     * The step's reporter runs first, so on ERROR that step's partial results are copied into
     * result before saving. Every ending clears running, so a new startTest is accepted.
     */
    private void onTestStepChanged(TestStep step, TestEvent event) {
        if (step == TestStep.TEST_TCPPING) {
            reportLatencyState(event);
        } else if (step == TestStep.TEST_TCPDOWNLOAD) {
            reportDownloadState(event);
        } else if (step == TestStep.TEST_TCPUPLOAD) {
            reportUploadState(event);
        }

        // Only upload END finishes the run; latency and download END are chained to the next step
        // inside their reporters.
        if (step == TestStep.TEST_TCPUPLOAD && event == TestEvent.END) {
            collectEndInfo();
            saveResults();
            notifyState(ListenerEvent.FINISH);
            running = false;
            testEngine.release();
        } else if (event == TestEvent.ABORTED) {
            notifyState(ListenerEvent.ABORTED);
            running = false;
            testEngine.release();
        } else if (event == TestEvent.ERROR) {
            collectEndInfo();
            saveResults();
            notifyState(ListenerEvent.ERROR);
            running = false;
            testEngine.release();
        }
    }

    /**
     * CONNECT and RUN only notify, and RUN also marks LatencyTestStart. END and ERROR copy the
     * engine status into result.LatencyTest, and only END moves on to the download step.
     */
    private void reportLatencyState(TestEvent event) {
        if (event == TestEvent.CONNECT) {
            notifyState(ListenerEvent.PING_INIT);
        } else if (event == TestEvent.RUN) {
            result.SpeedtestEndState = SpeedtestState.LatencyTestStart;
            notifyState(ListenerEvent.PING_RUN);
        } else if (event == TestEvent.END || event == TestEvent.ERROR) {
            TestStatus testStatus = testEngine.getTestStatus();
            if (testStatus instanceof LatencyTestState) {
                LatencyTestState latencyTestState;
                try {
                    // Copying from a clone keeps later changes to the engine's status object out
                    // of the stored values; if cloning is refused, the live status is used.
                    latencyTestState = (LatencyTestState) testStatus.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e(TAG, "reportLatencyState: " + e.getClass().getName());
                    latencyTestState = (LatencyTestState) testStatus;
                }
                result.LatencyTest.TimeInfoOnStart = latencyTestState.TimeInfoOnStart;
                result.LatencyTest.TimestampOnStart = latencyTestState.TimeInfoOnStart.TimestampTableau;
                result.LatencyTest.BatteryInfoOnStart = latencyTestState.BatteryInfoOnStart;
                result.LatencyTest.LocationInfoOnStart = latencyTestState.LocationInfoOnStart;
                result.LatencyTest.MemoryInfoOnStart = latencyTestState.MemoryInfoOnStart;
                result.LatencyTest.RadioInfoOnStart = latencyTestState.RadioInfoOnStart;
                result.LatencyTest.TrafficInfoOnStart = latencyTestState.TrafficInfoOnStart;
                result.LatencyTest.WifiInfoOnStart = latencyTestState.WifiInfoOnStart;

                result.LatencyTest.TimeInfoOnEnd = latencyTestState.TimeInfoOnEnd;
                result.LatencyTest.TimestampOnEnd = latencyTestState.TimeInfoOnEnd.TimestampTableau;
                result.LatencyTest.BatteryInfoOnEnd = latencyTestState.BatteryInfoOnEnd;
                result.LatencyTest.LocationInfoOnEnd = latencyTestState.LocationInfoOnEnd;
                result.LatencyTest.MemoryInfoOnEnd = latencyTestState.MemoryInfoOnEnd;
                result.LatencyTest.RadioInfoOnEnd = latencyTestState.RadioInfoOnEnd;
                result.LatencyTest.TrafficInfoOnEnd = latencyTestState.TrafficInfoOnEnd;
                result.LatencyTest.WifiInfoOnEnd = latencyTestState.WifiInfoOnEnd;

                result.LatencyTest.RatShare2G = latencyTestState.RatShare2G;
                result.LatencyTest.RatShare3G = latencyTestState.RatShare3G;
                result.LatencyTest.RatShare4G = latencyTestState.RatShare4G;
                result.LatencyTest.RatShare4G5G = latencyTestState.RatShare4G5G;
                result.LatencyTest.RatShare5GSA = latencyTestState.RatShare5GSA;
                result.LatencyTest.RatShareWiFi = latencyTestState.RatShareWiFi;
                result.LatencyTest.RatShareUnknown = latencyTestState.RatShareUnknown;

                result.LatencyTest.Server = latencyTestState.Server;
                result.LatencyTest.IpVersion = latencyTestState.IpVersion;
                result.LatencyTest.MeasurementType = latencyTestState.MeasurementType;
                result.LatencyTest.Jitter = latencyTestState.Jitter;
                // Min, max, average and median RTT pass through RttConverter, while jitter is
                // stored as reported.
                result.LatencyTest.RttMin = RttConverter.convert(latencyTestState.MinValue);
                result.LatencyTest.RttMax = RttConverter.convert(latencyTestState.MaxValue);
                result.LatencyTest.RttAvg = RttConverter.convert(latencyTestState.AvgValue);
                result.LatencyTest.RttMed = RttConverter.convert(latencyTestState.MedValue);
                result.LatencyTest.MeasurementPointsLatency = latencyTestState.MeasurementPoints;
                result.LatencyTest.Success = latencyTestState.Success;

                // The listener receives the object held in result, not a clone, posted to the main
                // thread.
                notifyLatencyResult(result.LatencyTest);
            }

            if (event == TestEvent.END) {
                notifyState(ListenerEvent.PING_END);
                result.SpeedtestEndState = SpeedtestState.LatencyTestEnd;
                // The latency engine is released before the download task replaces testEngine.
                testEngine.release();
                startDownloadTest();
            }
        }
    }

     /**
      * Same pattern as the latency reporter, but DownloadTestStart is set on CONNECT rather than
      * RUN, and throughput values are stored without conversion.
      */
     private void reportDownloadState(TestEvent event) {
        if (event == TestEvent.CONNECT) {
            result.SpeedtestEndState = SpeedtestState.DownloadTestStart;
            notifyState(ListenerEvent.DOWN_INIT);
        } else if (event == TestEvent.RUN) {
            notifyState(ListenerEvent.DOWN_RUN);
        } else if (event == TestEvent.END || event == TestEvent.ERROR) {
            TestStatus testStatus = testEngine.getTestStatus();
            if (testStatus instanceof DownloadTestState) {
                DownloadTestState downloadTestState;
                try {
                    downloadTestState = (DownloadTestState) testStatus.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e(TAG, "reportDownloadState: " + e.getClass().getName());
                    downloadTestState = (DownloadTestState) testStatus;
                }
                result.DownloadTest.TimeInfoOnStart = downloadTestState.TimeInfoOnStart;
                result.DownloadTest.TimestampOnStart = downloadTestState.TimeInfoOnStart.TimestampTableau;
                result.DownloadTest.BatteryInfoOnStart = downloadTestState.BatteryInfoOnStart;
                result.DownloadTest.LocationInfoOnStart = downloadTestState.LocationInfoOnStart;
                result.DownloadTest.MemoryInfoOnStart = downloadTestState.MemoryInfoOnStart;
                result.DownloadTest.RadioInfoOnStart = downloadTestState.RadioInfoOnStart;
                result.DownloadTest.TrafficInfoOnStart = downloadTestState.TrafficInfoOnStart;
                result.DownloadTest.WifiInfoOnStart = downloadTestState.WifiInfoOnStart;

                result.DownloadTest.TimeInfoOnEnd = downloadTestState.TimeInfoOnEnd;
                result.DownloadTest.TimestampOnEnd = downloadTestState.TimeInfoOnEnd.TimestampTableau;
                result.DownloadTest.BatteryInfoOnEnd = downloadTestState.BatteryInfoOnEnd;
                result.DownloadTest.LocationInfoOnEnd = downloadTestState.LocationInfoOnEnd;
                result.DownloadTest.MemoryInfoOnEnd = downloadTestState.MemoryInfoOnEnd;
                result.DownloadTest.RadioInfoOnEnd = downloadTestState.RadioInfoOnEnd;
                result.DownloadTest.TrafficInfoOnEnd = downloadTestState.TrafficInfoOnEnd;
                result.DownloadTest.WifiInfoOnEnd = downloadTestState.WifiInfoOnEnd;

                result.DownloadTest.RatShare2G = downloadTestState.RatShare2G;
                result.DownloadTest.RatShare3G = downloadTestState.RatShare3G;
                result.DownloadTest.RatShare4G = downloadTestState.RatShare4G;
                result.DownloadTest.RatShare5GSA = downloadTestState.RatShare5GSA;
                result.DownloadTest.RatShare4G5G = downloadTestState.RatShare4G5G;
                result.DownloadTest.RatShareWiFi = downloadTestState.RatShareWiFi;
                result.DownloadTest.RatShareUnknown = downloadTestState.RatShareUnknown;

                result.DownloadTest.Server = downloadTestState.Server;
                result.DownloadTest.IpVersion = downloadTestState.IpVersion;
                result.DownloadTest.MeasurementType = downloadTestState.MeasurementType;
                result.DownloadTest.MinValue = downloadTestState.MinValue;
                result.DownloadTest.MaxValue = downloadTestState.MaxValue;
                result.DownloadTest.AvgValue = downloadTestState.AvgValue;
                result.DownloadTest.MedValue = downloadTestState.MedValue;
                result.DownloadTest.MeasurementPointsDownload = downloadTestState.MeasurementPoints;
                result.DownloadTest.Success = downloadTestState.Success;

                notifyDownloadResult(result.DownloadTest);
            }

            if (event == TestEvent.END) {
                notifyState(ListenerEvent.DOWN_END);
                result.SpeedtestEndState = SpeedtestState.DownloadTestEnd;
                // Released before the upload task, posted 500 ms later, replaces testEngine.
                testEngine.release();
                startUploadTest();
            }
        }
    }

    /**
     * Mirrors the download reporter: the upload status is read as a DownloadTestState and its
     * fields go into result.UploadTest. END here only notifies and marks UploadTestEnd;
     * onTestStepChanged then finishes the run.
     */
    private void reportUploadState(TestEvent event) {
        if (event == TestEvent.CONNECT) {
            result.SpeedtestEndState = SpeedtestState.UploadTestStart;
            notifyState(ListenerEvent.UP_INIT);
        } else if (event == TestEvent.RUN) {
            notifyState(ListenerEvent.UP_RUN);
        } else if (event == TestEvent.END || event == TestEvent.ERROR) {
            TestStatus testStatus = testEngine.getTestStatus();
            if (testStatus instanceof DownloadTestState) {
                DownloadTestState uploadTestState;
                try {
                    uploadTestState = (DownloadTestState) testStatus.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e(TAG, "reportUploadState: " + e.getClass().getName());
                    uploadTestState = (DownloadTestState) testStatus;
                }
                result.UploadTest.TimeInfoOnStart = uploadTestState.TimeInfoOnStart;
                result.UploadTest.TimestampOnStart = uploadTestState.TimeInfoOnStart.TimestampTableau;
                result.UploadTest.BatteryInfoOnStart = uploadTestState.BatteryInfoOnStart;
                result.UploadTest.LocationInfoOnStart = uploadTestState.LocationInfoOnStart;
                result.UploadTest.MemoryInfoOnStart = uploadTestState.MemoryInfoOnStart;
                result.UploadTest.RadioInfoOnStart = uploadTestState.RadioInfoOnStart;
                result.UploadTest.TrafficInfoOnStart = uploadTestState.TrafficInfoOnStart;
                result.UploadTest.WifiInfoOnStart = uploadTestState.WifiInfoOnStart;

                result.UploadTest.TimeInfoOnEnd = uploadTestState.TimeInfoOnEnd;
                result.UploadTest.TimestampOnEnd = uploadTestState.TimeInfoOnEnd.TimestampTableau;
                result.UploadTest.BatteryInfoOnEnd = uploadTestState.BatteryInfoOnEnd;
                result.UploadTest.LocationInfoOnEnd = uploadTestState.LocationInfoOnEnd;
                result.UploadTest.MemoryInfoOnEnd = uploadTestState.MemoryInfoOnEnd;
                result.UploadTest.RadioInfoOnEnd = uploadTestState.RadioInfoOnEnd;
                result.UploadTest.TrafficInfoOnEnd = uploadTestState.TrafficInfoOnEnd;
                result.UploadTest.WifiInfoOnEnd = uploadTestState.WifiInfoOnEnd;

                result.UploadTest.RatShare2G = uploadTestState.RatShare2G;
                result.UploadTest.RatShare3G = uploadTestState.RatShare3G;
                result.UploadTest.RatShare4G = uploadTestState.RatShare4G;
                result.UploadTest.RatShare5GSA = uploadTestState.RatShare5GSA;
                result.UploadTest.RatShare4G5G = uploadTestState.RatShare4G5G;
                result.UploadTest.RatShareWiFi = uploadTestState.RatShareWiFi;
                result.UploadTest.RatShareUnknown = uploadTestState.RatShareUnknown;

                result.UploadTest.Server = uploadTestState.Server;
                result.UploadTest.IpVersion = uploadTestState.IpVersion;
                result.UploadTest.MeasurementType = uploadTestState.MeasurementType;
                result.UploadTest.MinValue = uploadTestState.MinValue;
                result.UploadTest.MaxValue = uploadTestState.MaxValue;
                result.UploadTest.AvgValue = uploadTestState.AvgValue;
                result.UploadTest.MedValue = uploadTestState.MedValue;
                result.UploadTest.MeasurementPointsUpload = uploadTestState.MeasurementPoints;
                result.UploadTest.Success = uploadTestState.Success;

                notifyUploadResult(result.UploadTest);
            }

            if (event == TestEvent.END) {
                notifyState(ListenerEvent.UP_END);
                result.SpeedtestEndState = SpeedtestState.UploadTestEnd;
                testEngine.release();
            }
        }
    }

    /**
     * Every notify method posts to the main-looper handler, so the listener gets callbacks on the
     * main thread in posting order, whatever thread the engine reports from.
     */
    private void notifyState(final ListenerEvent event) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(event);
                }
            });
        }
    }

    private void notifyLatencyResult(final LatencyTestResult result) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLatencyTestResult(result);
                }
            });
        }
    }

    private void notifyDownloadResult(final DownloadTestResult result) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadTestResult(result);
                }
            });
        }
    }

    private void notifyUploadResult(final UploadTestResult result) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUploadTestResult(result);
                }
            });
        }
    }

    @Override
    public void onProgress(float value, long progress) {
        // Progress values from the engine are forwarded unchanged to the listener on the main
        // thread.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(value, progress);
                }
            });
        }
    }

    @Override
    public void onIntermediateProgress(float value, long progress) {

    }

    @Override
    public void onProgressCount(float value, int progress) {
        // Sample-count progress is forwarded the same way as onProgress.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressCount(value, progress);
                }
            });
        }
    }

    @Override
    public void onStatusMessage(float value, String message, int addr, int port) {

    }

    @Override
    public void onTestEvent(TestEvent event, TestSample sample, long time) {
        // Routing depends only on the current testStep and the event type.
        onTestStepChanged(testStep, event);
    }

    @Deprecated
    public void onStopCompat() {
    }

    @Deprecated
    public void onDestroyCompat() {
    }

    public void setQuestionnaireName(String name) {
        questionnaireName = name;
    }

    public void addQuestionAnswer(String answer) {
        // Numbers start at 1 and follow the list size, so the third answer added gets 3.
        questionAnswers.add(new QuestionAnswer(questionAnswers.size() + 1, answer));
    }

    public SpeedtestResult getResult() {
        SpeedtestResult safeResult;
        try {
            // Callers get a clone when the result supports it, otherwise the live object. result
            // is null until the first startTest, so call this only after starting a run.
            safeResult = (SpeedtestResult) result.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "getResult: " + e.getClass().getName());
            safeResult = result;
        }
        return safeResult;
    }

    @Deprecated
    public void setIgnoreIspLookup(boolean ignoreIspLookup) {
        this.ignoreIspLookup = ignoreIspLookup;
    }

    @Deprecated
    public boolean isIgnoreIspLookup() {
        return ignoreIspLookup;
    }

    public void startDefaultTest(){
        // Starts a run with the protocol choices from InsightCore config and saving turned on.
        startTest(
                InsightCore.getInsightConfig().useSpeedtestIcmpPing(),
                InsightCore.getInsightConfig().useSpeedtestHttpFileDownload(),
                InsightCore.getInsightConfig().useSpeedtestHttpFileUpload(),
                true
        );
    }

    /**
     * Start the speed test. Does nothing if a test is already running.
     * @param icmp If true uses ICMP protocol for the latency measurement
     * @param httpDownload If true, uses HTTP file download for the download test, otherwise uses TCP download
     * @param httpUpload If true, uses HTTP file upload for the upload test, otherwise uses TCP upload
     * @param saveResults If true saves the results into the database.
     */
    public void startTest(boolean icmp, boolean httpDownload, boolean httpUpload, boolean saveResults) {
        // A second call while a run is active is ignored, so that run's settings and result stay
        // intact.
        if (running) return;

        // Hosts and counts are reread from config on every start, so config changes apply from the
        // next run.
        socketCount = InsightCore.getInsightConfig().getSpeedtestSocketCount();
        pingHost = InsightCore.getInsightConfig().getSpeedtestPingHost();
        downloadIps = InsightCore.getInsightConfig().getSpeedtestDownloadHosts();
        uploadIps = InsightCore.getInsightConfig().getSpeedtestUploadHosts();
        pingCount = InsightCore.getInsightConfig().getSpeedtestPingCount();

        useIcmp = icmp;
        httpFileDownload = httpDownload;
        httpFileUpload = httpUpload;
        saveResult = saveResults;
        resetQuestions();

        running = true;

        // A new result for each run; it must exist before collectStartInfo and before any task
        // reads its measurement types.
        result = new SpeedtestResult(InsightCore.getProjectID(), InsightCore.getGUID(), InsightCore.getInsightSettings().getSessionId());
        collectStartInfo();

        MeasurementType measurementType = MeasurementType.HTTP;
        // Port 20000 selects TCP20000 for all three steps, and any other port selects HTTP. The
        // HTTP file flags then override download and upload: port 20000 with httpUpload gives
        // TCP20000 for latency and download and HTTP_FILE_UPLOAD for upload.
        if (InsightCore.getInsightConfig().getSpeedtestServerPort() == 20000) {
            measurementType = MeasurementType.TCP20000;
        }
        result.LatencyTest.MeasurementType = measurementType;
        result.DownloadTest.MeasurementType = measurementType;
        result.UploadTest.MeasurementType = measurementType;

        if (httpFileDownload) {
            result.DownloadTest.MeasurementType = MeasurementType.HTTP_FILE_DOWNLOAD;
        }
        if (httpFileUpload) {
            result.UploadTest.MeasurementType = MeasurementType.HTTP_FILE_UPLOAD;
        }

        // Each step advances this state, so a run that stops early keeps the last step it reached.
        result.SpeedtestEndState = SpeedtestState.ConnectingToControlServer;

        startLatencyTest();
    }

    /**
     * Interrupts the test if it is running.
     */
    public void stopTest() {
        // Before the first run there is no engine and nothing happens; during a run this cancels
        // the current step's engine.
        if (testEngine != null) {
            testEngine.cancel();
        }
    }

    public void setServers(String[] pingIps, String[] downloadIps, String[] uploadIps) {
        // Null or empty arrays leave that step's current override unchanged. These fields are
        // assigned only here, so an override lasts for every later run of this controller.
        if (pingIps != null && pingIps.length > 0) {
            pingServer = new ServerInfo();
            pingServer.ips = pingIps;
        }
        if (downloadIps != null && downloadIps.length > 0) {
            downloadServer = new ServerInfo();
            downloadServer.ips = downloadIps;
        }
        if (uploadIps != null && uploadIps.length > 0) {
            uploadServer = new ServerInfo();
            uploadServer.ips = uploadIps;
        }
    }

    public boolean hasRadioAccess() {
        // Reads no state of this controller and only delegates to the radio controller.
        return InsightCore.getRadioController().isRadioAccessAvailable();
    }

}
