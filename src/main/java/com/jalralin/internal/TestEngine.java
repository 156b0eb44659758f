/*
 * Each start call sets up a TestStatus and a thread that records device facts, resolves the first
 * host, and runs either a probe loop or a socket transfer. The thread then summarizes the samples
 * into min, max, average, median, jitter and RatShare figures and reports once. The step thread
 * and its callers share the status, the connections list and the volatile released, measuring and
 * failed flags. cancel and release only close and flag; the step thread notices and does the
 * reporting. initialize must run before any start, and setTcpMode before a transfer start.
 */
package com.jalralin.internal;

import android.content.Context;
import android.util.Log;

import com.jalralin.InsightCore;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measures one step of a test on a thread of its own and reports it to the TestCallback: CONNECT,
 * RUN, then END, ERROR when the server can't be reached or the transfer fails, or ABORTED after
 * cancel(). Each step gets a new engine. Time is taken from System.nanoTime().
 */
class TestEngine {

    /**
     * Connect timeout, in ms, for both the latency sockets and the transfer sockets.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Captures the number after "time=" in a ping output line; for example, "time=23.4 ms" gives
     * 23.4.
     */
    private static final Pattern PING_TIME = Pattern.compile("time=([0-9.]+)");

    private final TestCallback callback;
    private final Context context;
    private BatteryProvider batteryProvider;
    private LocationProvider locationProvider;
    private boolean tcpMode;
    private TestStatus status;
    private Thread thread;
    /**
     * nanoTime taken once the CONNECT event has been sent; each sample's Delta and the final
     * elapsed time are measured from it.
     */
    private long begin;
    /**
     * Samples per radio technology, for the RatShare figures.
     */
    private final HashMap<String, Integer> rats = new HashMap<>();
    /**
     * The sockets and ping processes of the step, closed by release().
     */
    private final List<Closeable> connections = Collections.synchronizedList(new ArrayList<>());
    /**
     * Once set, the probe and sampling loops stop at their next check and the step ends as
     * ABORTED.
     */
    private volatile boolean released;
    /**
     * True only while transfer is sampling. Pumps keep writing while it holds, and it tells a
     * broken stream apart from the close at the end.
     */
    private volatile boolean measuring;
    /**
     * Set by a pump whose stream ended while measuring; it stops the sampling loop and makes
     * transfer throw.
     */
    private volatile boolean failed;

    /**
     * Runs on the step thread; any exception it throws is logged in start and leaves the step
     * unsuccessful.
     */
    private interface Step {
        void run() throws Exception;
    }

    TestEngine(TestCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Must run before any start, because readFacts reads through these two providers.
     */
    void initialize() {
        batteryProvider = new BatteryProvider(context);
        locationProvider = new LocationProvider(context);
    }

    /**
     * On, transfers speak the raw TCP protocol; off, HTTP.
     */
    void setTcpMode(boolean tcpMode) {
        this.tcpMode = tcpMode;
    }

    TestStatus getTestStatus() {
        return status;
    }

    /**
     * Only the first host is used. Each probe times a TCP connect on the configured port and
     * converts to ms, so 23,400,000 ns gives 23.4.
     */
    void startLatencyTest(PingParams params, MeasurementType type, boolean background, TriggerType trigger) {
        String host = ips(params.server, InsightCore.getInsightConfig().getSpeedtestPingHost())[0];
        start(new LatencyTestState(), type, host, () -> probe(params.count, params.sleep, () -> {
            long sent = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, InsightCore.getInsightConfig().getSpeedtestServerPort()), TIMEOUT);
            }
            return (System.nanoTime() - sent) / 1e6;
        }));
    }

    void startIcmpTest(String host, int count, int sleep, int timeout, int packetSize, boolean background, boolean trace, TriggerType trigger) {
        start(new LatencyTestState(), null, host, () -> probe(count, sleep, () -> {
            // -W takes whole seconds and is at least 1, so a timeout of 2500 gives 2 and a timeout
            // of 300 gives 1.
            Process ping = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(Math.max(1, timeout / 1000)), "-s", String.valueOf(packetSize), host)
                    .redirectErrorStream(true).start();
            // Registered so that release() can kill a ping that is still waiting for a reply.
            connections.add(ping::destroy);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ping.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    Matcher time = PING_TIME.matcher(line);
                    if (time.find()) return Double.parseDouble(time.group(1));
                }
            }
            // Reached when the output ends without a time, such as after a timeout; the probe then
            // counts as lost.
            throw new IOException("no reply from " + host);
        }));
    }

    void startTcpDownloadTest(TcpDownloadParams params, MeasurementType type, boolean background, TriggerType trigger) {
        startTransfer(ips(params.server, InsightCore.getInsightConfig().getSpeedtestDownloadHosts()), params.testSockets, params.measureLength, params.reportingInterval, false, type);
    }

    void startTcpUploadTest(TcpUploadParams params, MeasurementType type, boolean background, TriggerType trigger) {
        startTransfer(ips(params.server, InsightCore.getInsightConfig().getSpeedtestUploadHosts()), params.testSockets, params.measureLength, params.reportingInterval, true, type);
    }

    void startHttpDownloadTest(HttpDownloadParams params, MeasurementType type, boolean background, TriggerType trigger) {
        // HTTP transfers use a single socket and read params.server directly.
        startTransfer(params.server.ips, 1, params.testDuration, params.reportingInterval, false, type);
    }

    void startHttpUploadTest(HttpUploadParams params, MeasurementType type, boolean background, TriggerType trigger) {
        startTransfer(params.server.ips, 1, params.testDuration, params.reportingInterval, true, type);
    }

    /**
     * The addresses the controller set, else the config's comma-separated hosts for the step.
     */
    private static String[] ips(ServerInfo server, String configHosts) {
        return server != null ? server.ips : configHosts.split(",");
    }

    void cancel() {
        release();
        // release runs first so that released is already true when the interrupt wakes
        // Thread.sleep. The resulting InterruptedException is caught in start, which then reports
        // ABORTED.
        if (thread != null) thread.interrupt();
    }

    /**
     * Closes what the step has open. Safe to repeat, and it does not wait for the engine's thread,
     * which may be the caller.
     */
    void release() {
        // The flag is set before the close, so any loop or pump woken by the close already sees
        // it.
        released = true;
        closeConnections();
    }

    private void closeConnections() {
        // Iterating a synchronizedList requires holding its lock, which also keeps transfer's add
        // from interleaving.
        synchronized (connections) {
            for (Closeable connection : connections) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            // Clearing the list means a repeated call closes nothing twice.
            connections.clear();
        }
    }

    private void start(TestStatus state, MeasurementType type, String host, Step step) {
        // Set before the thread starts, so getTestStatus returns the new state at once while the
        // step thread fills it in.
        status = state;
        state.MeasurementType = type;
        thread = new Thread(() -> {
            readFacts(state, true);
            callback.onTestEvent(TestEvent.CONNECT, null, 0);
            begin = System.nanoTime();
            boolean success = false;
            try {
                // An unknown host throws here, before step.run, so the step has no samples and
                // ends in ERROR.
                InetAddress address = InetAddress.getByName(host);
                state.Server = address.getHostAddress();
                state.IpVersion = address instanceof Inet6Address ? 6 : 4;
                step.run();
                // Success needs at least one sample, so ten lost probes give ERROR with no
                // exception. A transfer that throws after sampling skips this line and also ends
                // in ERROR.
                success = !state.MeasurementPoints.isEmpty();
            } catch (Exception e) {
                Log.w(SpeedtestController.TAG, "step failed: " + e);
            }
            // The abort path skips the end facts and the summary, so the state keeps only its
            // start facts and the samples taken so far.
            if (released) {
                callback.onTestEvent(TestEvent.ABORTED, null, 0);
                return;
            }
            readFacts(state, false);
            summarize(state);
            state.Success = success;
            // The event carries the last sample, or null, and the elapsed ms since begin.
            TestSample last = state.MeasurementPoints.isEmpty() ? null : state.MeasurementPoints.get(state.MeasurementPoints.size() - 1);
            callback.onTestEvent(success ? TestEvent.END : TestEvent.ERROR, last, (System.nanoTime() - begin) / 1000000);
        }, "TestEngine");
        thread.start();
    }

    /**
     * count probes, sleep ms apart; a probe that throws is lost.
     */
    private void probe(int count, int sleep, Callable<Double> probe) throws InterruptedException {
        callback.onTestEvent(TestEvent.RUN, null, 0);
        for (int i = 0; i < count && !released; i++) {
            // No pause before the first probe, so 5 probes with sleep 1000 take 4 pauses.
            if (i > 0) Thread.sleep(sleep);
            try {
                double rtt = probe.call();
                addSample(rtt);
                // i + 1 is the probe's number, so a lost probe leaves a gap: if probe 2 is lost,
                // the next report says 3.
                callback.onProgressCount((float) rtt, i + 1);
            } catch (Exception e) {
                Log.w(SpeedtestController.TAG, "probe lost: " + e);
            }
        }
    }

    private void startTransfer(String[] ips, int sockets, int length, int interval, boolean upload, MeasurementType type) {
        // Server and IpVersion describe only ips[0], even though the sockets spread over every
        // address.
        start(new DownloadTestState(), type, ips[0], () -> transfer(ips, sockets, length, interval, upload));
    }

    /**
     * The transfer that the TCP and the HTTP starts share: sockets connections to the ips in turn,
     * each streaming for length ms, and one sample in bit/s over all of them each interval.
     */
    private void transfer(String[] ips, int sockets, int length, int interval, boolean upload) throws Exception {
        AtomicLong bytes = new AtomicLong();
        measuring = true;
        try {
            for (int i = 0; i < sockets; i++) {
                // Round robin over the addresses; for example, 4 sockets over hosts a and b give
                // a, b, a, b.
                String host = ips[i % ips.length];
                Socket socket = new Socket();
                // Added before connect so that release() can also close a socket that is still
                // connecting.
                connections.add(socket);
                socket.connect(new InetSocketAddress(host, InsightCore.getInsightConfig().getSpeedtestServerPort()), TIMEOUT);
                // tcpMode sends a one-line command; otherwise the socket gets an HTTP request line
                // with a Host header. For an upload, the largest possible Content-Length means the
                // body is never complete before the engine closes the socket.
                String request = tcpMode ? (upload ? "UPLOAD\n" : "DOWNLOAD\n")
                        : (upload ? "POST" : "GET") + " / HTTP/1.1\r\nHost: " + host + "\r\n"
                        + (upload ? "Content-Length: " + Long.MAX_VALUE + "\r\n" : "") + "\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                // One pump thread per socket, all adding to the shared byte counter.
                new Thread(() -> pump(socket, upload, bytes), "TestEngine pump").start();
            }
            // RUN is sent only after every socket has connected and sent its request; a failed
            // connect throws before this point and skips sampling.
            callback.onTestEvent(TestEvent.RUN, null, 0);
            long last = System.nanoTime();
            long lastBytes = 0;
            // Takes length / interval samples: 10000 / 250 gives 40. A length below the interval
            // gives none, which ends in ERROR. interval must be positive.
            for (int i = 0; i < length / interval && !released && !failed; i++) {
                Thread.sleep(interval);
                long now = System.nanoTime();
                long moved = bytes.get();
                // Converts bytes to bits over the measured elapsed ns: 1,250,000 bytes in
                // 100,000,000 ns gives 1.25e6 × 8e9 / 1e8 = 1e8 bit/s. Using the measured time
                // rather than interval keeps a late wake-up from inflating the value.
                double value = (moved - lastBytes) * 8e9 / (now - last);
                addSample(value);
                callback.onProgress((float) value, (now - begin) / 1000000);
                last = now;
                lastBytes = moved;
            }
        } finally {
            // Cleared before the close, so pumps stopped by this close do not set failed.
            measuring = false;
            closeConnections();
        }
        // Thrown after the sockets are closed; start logs it and reports ERROR, or ABORTED if
        // released.
        if (failed) throw new IOException("the server ended the transfer");
    }

    private void pump(Socket socket, boolean upload, AtomicLong bytes) {
        byte[] buffer = new byte[65536];
        try {
            if (upload) {
                OutputStream out = socket.getOutputStream();
                // Writes until measuring turns false or a write throws; a buffer is counted only
                // after its write returns.
                while (measuring) {
                    out.write(buffer);
                    bytes.addAndGet(buffer.length);
                }
            } else {
                InputStream in = socket.getInputStream();
                // Reads until end of stream (-1) or until the socket is closed.
                for (int n; (n = in.read(buffer)) >= 0; ) bytes.addAndGet(n);
            }
        } catch (IOException e) {
            // closed at the end or by release(), or broken
        }
        // Every pump reaches this line, but it counts as a failure only when the stream ends while
        // sampling is still running. That includes a close by release(), whose step then reports
        // ABORTED instead.
        if (measuring) failed = true;
    }

    private void addSample(double value) {
        TestSample sample = new TestSample();
        sample.Value = value;
        sample.Delta = (System.nanoTime() - begin) / 1000000;
        status.MeasurementPoints.add(sample);
        // Queries the radio once per sample, so the RatShare figures follow the generation at each
        // sample's time.
        rats.merge(InsightCore.getRadioController().getRadioInfo().NetworkGeneration, 1, Integer::sum);
    }

    private void readFacts(TestStatus state, boolean start) {
        if (start) {
            state.TimeInfoOnStart = TimeUtils.getTimeInfo();
            state.BatteryInfoOnStart = batteryProvider.getBatteryInfo();
            state.LocationInfoOnStart = locationProvider.getLocationInfo();
            state.MemoryInfoOnStart = SystemInfo.getMemoryInfo(context);
            state.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
            state.TrafficInfoOnStart = SystemInfo.getTrafficInfo();
            state.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
        } else {
            state.TimeInfoOnEnd = TimeUtils.getTimeInfo();
            state.BatteryInfoOnEnd = batteryProvider.getBatteryInfo();
            state.LocationInfoOnEnd = locationProvider.getLocationInfo();
            state.MemoryInfoOnEnd = SystemInfo.getMemoryInfo(context);
            state.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
            state.TrafficInfoOnEnd = SystemInfo.getTrafficInfo();
            state.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
        }
    }

    /**
     * With no samples, every summary field is left untouched.
     */
    private void summarize(TestStatus state) {
        int n = state.MeasurementPoints.size();
        if (n == 0) return;
        double[] values = new double[n];
        double sum = 0;
        double jitter = 0;
        for (int i = 0; i < n; i++) {
            values[i] = state.MeasurementPoints.get(i).Value;
            sum += values[i];
            // Jitter uses arrival order, so it must be summed before the sort below.
            if (i > 0) jitter += Math.abs(values[i] - values[i - 1]);
        }
        // The mean absolute change between consecutive samples; for example, 10, 14 and 12 give (4
        // + 2) / 2 = 3.
        if (state instanceof LatencyTestState) ((LatencyTestState) state).Jitter = n > 1 ? jitter / (n - 1) : 0;
        Arrays.sort(values);
        state.MinValue = values[0];
        state.MaxValue = values[n - 1];
        state.AvgValue = sum / n;
        // For even n, [10, 20, 30, 40] gives (20 + 30) / 2 = 25; for odd n, both indexes pick the
        // same middle value.
        state.MedValue = (values[(n - 1) / 2] + values[n / 2]) / 2;
        // Each share is a count over n, so 7 of 10 samples on 4G gives 0.7. rats grows together
        // with MeasurementPoints in addSample.
        state.RatShare2G = rats.getOrDefault("2G", 0) / (double) n;
        state.RatShare3G = rats.getOrDefault("3G", 0) / (double) n;
        state.RatShare4G = rats.getOrDefault("4G", 0) / (double) n;
        state.RatShare4G5G = rats.getOrDefault("4G5G", 0) / (double) n;
        state.RatShare5GSA = rats.getOrDefault("5GSA", 0) / (double) n;
        state.RatShareWiFi = rats.getOrDefault("WiFi", 0) / (double) n;
        state.RatShareUnknown = rats.getOrDefault("Unknown", 0) / (double) n;
    }
}
