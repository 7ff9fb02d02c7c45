/*
 * Runs WorkerService with its real pollers against SignalDispatchStub, a local HTTP server started
 * for each test on a free port with pairing code CODE. Each test queues signals and LAN alerts
 * with post(), configures the service through WorkerService's static setters, and builds it from
 * the intent the app asked to start. The pollers do their network work off the main thread and
 * post results to the main looper, so waitFor alternates short real-time sleeps with draining that
 * looper. Results are read back as notifications by id from the shadow NotificationManager, as
 * ACKs through readCount, and as history entries through ShadowWorkerService. After each test the
 * service is destroyed and the server stopped.
 */
package com.dratelio.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dratelio.stubs.ShadowWorkerService;
import com.dratelio.stubs.SignalDispatchStub;
import com.dratelio.worker.WorkerService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** WorkerService as the app starts it, against the Signal Dispatch / LAN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignalFlowTest {
    /**
     * The server accepts LAN polls only with this code; with "000000" nothing is shown.
     */
    private static final String CODE = "246810";
    /**
     * Lenient JSON with unquoted keys and single quotes; post() re-serialises it through
     * JSONObject, so the server receives standard JSON.
     */
    private static final String XAU_BUY =
            "{user_id:'u1',signal_type:'buy',instrument:'XAU',instrument_name:'黄金',price:2350.5,confidence:80}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private SignalDispatchStub stub;
    private String url;
    private ServiceController<WorkerService> service;

    @Before
    public void startStub() throws IOException {
        // Port 0 lets the system choose a free port, which stub.port() then reports.
        stub = SignalDispatchStub.start(0, CODE);
        url = "http://127.0.0.1:" + stub.port();
    }

    @After
    public void stopAll() {
        if (service != null) service.destroy();
        stub.stop();
    }

    /** Builds and starts the WorkerService that the app asked for, as Android would. */
    private WorkerService startRequestedService() {
        // getNextStartedService takes the intent the app queued with startService, so each test
        // must trigger that start only once.
        service = Robolectric.buildService(WorkerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    private void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any non-200 reply fails the test at the post itself, not later at a wait.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * The condition is checked before any sleep. Each 50 ms of real time, the main looper is
     * drained so that callbacks posted from poller threads run. If the deadline passes, the
     * assertion fails with the named thing being waited for.
     */
    private void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper for a while, for checks that nothing shows. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition becomes true only after millis have passed. The extra 1000 ms keeps the
        // timeout from firing first: settle(1000) returns after about 1 s, and its timeout is 2 s.
        waitFor("", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    private Notification shown(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private static String extra(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private int readCount(String user) {
        // Asks the server for its counts and returns data.read, the number of this user's signals
        // ACKed so far.
        return SignalApiClient.getInstance().fetchSignalCount(user).optJSONObject("data").optInt("read");
    }

    private void restartServerPolling(String user) {
        // Clearing the user and setting it again restarts the server poller, which polls at once
        // on start, so a test need not wait out the poll interval.
        WorkerService.setPollingUserIdStatic("");
        WorkerService.setPollingUserIdStatic(user);
    }

    @Test
    public void serverPollingShowsTheUsersNewSignalsOnceAndAcksThem() throws Exception {
        post("/api/client/signals", XAU_BUY);
        // A signal for u2, which polling as u1 must never show.
        post("/api/client/signals", "{user_id:'u2',signal_type:'sell',instrument:'AG'}");
        WorkerService.setSignalServerUrlStatic(url);
        WorkerService.setPollingUserIdStatic("u1");
        startRequestedService();

        // A single new signal with server id 1 appears under notification id 2001. The price is
        // shown with two decimals and the confidence as a percentage, and the foreground
        // notification's text is updated to name the signal.
        waitFor("the signal", 5000, () -> shown(2001) != null);
        Notification n = shown(2001);
        assertEquals("交易信号", extra(n, Notification.EXTRA_TITLE));
        assertEquals("黄金 买入 @2350.50 (置信度 80%)", extra(n, Notification.EXTRA_TEXT));
        assertEquals("dratelio.alert", n.getChannelId());
        assertEquals("新信号: 黄金 买入 @2350.50", extra(shown(WorkerService.NOTIFICATION_ID), Notification.EXTRA_TEXT));
        // After showing the signal, the service ACKs it, which raises u1's read count to 1.
        waitFor("the ACK", 5000, () -> readCount("u1") == 1);

        // An alert takes its title from the JSON in details. A sell with an empty instrument_name
        // falls back to the instrument "AG".
        post("/api/client/signals", "{user_id:'u1',signal_type:'alert',details:'{\"title\":\"止损\",\"content\":\"跌破\"}'}");
        post("/api/client/signals", "{user_id:'u1',signal_type:'sell',instrument:'AG',instrument_name:''}");
        // Cancelling 2001 lets a re-shown signal 1 be detected below.
        nm.cancel(2001);
        restartServerPolling("u1");
        // Two new signals from one poll become one summary under id 3000, with number 2. The short
        // text joins them with " | ", and the big text lists each on a bulleted line with a
        // bracketed suffix.
        waitFor("the summary", 5000, () -> shown(3000) != null);
        Notification summary = shown(3000);
        assertEquals(2, summary.number);
        assertEquals("AG 卖出 | 止损", extra(summary, Notification.EXTRA_TEXT));
        String big = extra(summary, Notification.EXTRA_BIG_TEXT);
        assertTrue(big, big.startsWith("收到 2 条新信号:\n• AG 卖出 [") && big.contains("\n• 止损 ["));
        assertNull("an ACKed signal shows again", shown(2001));
        assertNull("another user's signal shows", shown(2002));
        // Both new signals are ACKed as well, taking read to 3, and u2's signal is never ACKed.
        waitFor("the ACKs", 5000, () -> readCount("u1") == 3);
        assertEquals(0, readCount("u2"));
    }

    @Test
    public void loginStartsAndLogoutStopsPolling() throws Exception {
        // Polling starts as soon as a user ID is set, and the ID is saved under "notif_user_id" in
        // "tt_settings". Clearing the ID stops polling and saves the empty value.
        WorkerService.setSignalServerUrlStatic(url);
        WorkerService worker = startRequestedService();
        assertFalse(worker.isSignalPollingActive());

        WorkerService.setPollingUserIdStatic("u1");
        assertTrue(worker.isSignalPollingActive());
        assertEquals("u1", app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE).getString("notif_user_id", null));
        WorkerService.setPollingUserIdStatic("");
        assertFalse(worker.isSignalPollingActive());
        assertEquals("", app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE).getString("notif_user_id", null));
    }

    @Test
    public void serverAddressIsKeptForOnCreateOrAppliedAtOnce() {
        // Before the service exists, setSignalServerUrlStatic only keeps the address and the
        // client still holds the earlier one. The service's onCreate then applies it.
        SignalApiClient.getInstance().setServerUrl("http://127.0.0.1:9");
        WorkerService.setSignalServerUrlStatic("http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:9", SignalApiClient.getInstance().getServerUrl());
        startRequestedService();
        assertEquals("http://127.0.0.1:1", SignalApiClient.getInstance().getServerUrl());

        // Once the service runs, a new address reaches the client at once, with its trailing slash
        // removed.
        WorkerService.setSignalServerUrlStatic("http://127.0.0.1:2/");
        assertEquals("http://127.0.0.1:2", SignalApiClient.getInstance().getServerUrl());
    }

    @Test
    public void lanAlertsNeedUrlAndPairingCodeAndMoveTheCursor() throws Exception {
        // The alert is queued before anything is set, so any early poll with no code or a wrong
        // code would find it and show it.
        post("/api/lan/notifications", "{title:'价格预警',content:'XAU 突破 2400',source:'desktop',level:'high'}");
        WorkerService.setLanDesktopUrlStatic(url);
        startRequestedService();
        settle(1000);
        assertNull("polled without a pairing code", shown(2001));
        WorkerService.setLanPairingCodeStatic("000000");
        settle(1000);
        assertNull("shown with a wrong pairing code", shown(2001));

        // With the right code, LAN alert 1 appears as 2001, shown by the same notifier as server
        // signals.
        WorkerService.setLanPairingCodeStatic(CODE);
        waitFor("the LAN alert", 5000, () -> shown(2001) != null);
        assertEquals("价格预警", extra(shown(2001), Notification.EXTRA_TITLE));
        assertEquals("XAU 突破 2400", extra(shown(2001), Notification.EXTRA_TEXT));

        // An empty title is replaced by a default title. The 15 s wait covers the LAN poller's
        // interval of 10 s or more.
        post("/api/lan/notifications", "{title:'',content:'成交量异常'}");
        waitFor("the next LAN poll", 15000, () -> shown(2002) != null);
        assertEquals("预警通知", extra(shown(2002), Notification.EXTRA_TITLE));
        // A summary under 3000 would mean alert 1 was fetched again together with alert 2.
        assertNull("the cursor did not move", shown(3000));
    }

    @Test
    public void localChannelPausesAndResumesBothPollers() throws Exception {
        // While the local channel is active, both pollers stay paused even though every setting is
        // in place. Turning it off resumes them, and turning it on pauses them again.
        WorkerService.setLocalChannelActiveStatic(true);
        WorkerService.setSignalServerUrlStatic(url);
        WorkerService.setPollingUserIdStatic("u1");
        WorkerService.setLanDesktopUrlStatic(url);
        WorkerService.setLanPairingCodeStatic(CODE);
        WorkerService worker = startRequestedService();
        assertFalse(worker.isSignalPollingActive());

        WorkerService.setLocalChannelActiveStatic(false);
        assertTrue(worker.isSignalPollingActive());
        WorkerService.setLocalChannelActiveStatic(true);
        assertFalse(worker.isSignalPollingActive());
        // The u2 signal takes server id 1, so XAU_BUY gets id 2 and appears as 2002, while LAN
        // alert 1 appears as 2001.
        post("/api/client/signals", "{user_id:'u2'}");
        post("/api/client/signals", XAU_BUY);
        post("/api/lan/notifications", "{title:'价格预警',content:'XAU 突破 2400'}");
        // Both pollers poll at once when they start, and not again for 10 s or more.
        WorkerService.setLocalChannelActiveStatic(false);
        waitFor("the resumed pollers", 5000, () -> shown(2001) != null && shown(2002) != null);

        // With no user ID, resuming after the local channel leaves server polling off.
        WorkerService.setPollingUserIdStatic("");
        WorkerService.setLocalChannelActiveStatic(true);
        WorkerService.setLocalChannelActiveStatic(false);
        assertFalse(worker.isSignalPollingActive());
    }

    @Test
    public void taskNotificationGoesOnTheTaskChannel() {
        WorkerService.setSignalServerUrlStatic(url);
        // Task notifications keep the caller's id and go on "dratelio.task".
        startRequestedService().showTaskNotification(42, "任务完成", "导出成功");
        assertEquals("dratelio.task", shown(42).getChannelId());
        assertEquals("导出成功", extra(shown(42), Notification.EXTRA_TEXT));
    }

    @Test
    public void apiClientCountsAcksAndReportsFailuresAsMinusOne() throws Exception {
        post("/api/client/signals", XAU_BUY);
        post("/api/client/signals", "{user_id:'u1',signal_type:'sell'}");
        SignalApiClient api = SignalApiClient.getInstance();
        // A trailing slash on the address still yields working URLs, and the count reports both of
        // u1's signals as total 2.
        api.setServerUrl(url + "/");
        JSONObject counts = api.fetchSignalCount("u1");
        assertEquals(200, counts.getInt("code"));
        assertEquals(2, counts.getJSONObject("data").getInt("total"));

        JSONArray fetched = api.fetchSignals("u1", null, "new", 10).getJSONObject("data").getJSONArray("signals");
        // acknowledgeAll ACKs every signal in the list and returns code 200 when all succeed.
        assertEquals(200, api.acknowledgeAll(SignalData.listFromJson(fetched)).getInt("code"));
        assertEquals(2, readCount("u1"));

        // A failing request returns code -1 and the HTTP status as the message, instead of
        // throwing.
        JSONObject missing = api.acknowledge(99, "read");
        assertEquals(-1, missing.getInt("code"));
        assertEquals("HTTP 404", missing.getString("message"));
        SignalData unknown = SignalData.fromJson(new JSONObject(XAU_BUY).put("id", 99));
        // With one ACK failing in the list, acknowledgeAll returns that failure's message rather
        // than success.
        JSONObject partly = api.acknowledgeAll(Arrays.asList(SignalData.listFromJson(fetched).get(0), unknown));
        assertEquals("a failed ACK reported as success", "HTTP 404", partly.getString("message"));
        // With the server gone, connection failures are also reported as code -1.
        stub.stop();
        assertEquals(-1, api.fetchSignals("u1", null, "new", 10).getInt("code"));
        assertEquals(-1, api.fetchSignalCount("u1").getInt("code"));
    }

    @Test
    public void pollerCallbackAlreadyPostedSurvivesClearingTheListener() throws Exception {
        SignalApiClient.getInstance().setServerUrl(url);
        SignalPollingService poller = new SignalPollingService();
        poller.setUserId("u1");
        int[] calls = {0};
        poller.setListener(new SignalPollingService.OnSignalListener() {
            @Override public void onNewSignals(List<SignalData> signals, int count) { calls[0]++; }
            @Override public void onNoNewSignals(int totalNewCount) { calls[0]++; }
            @Override public void onError(String message) { calls[0]++; }
        });
        poller.start();
        long end = System.currentTimeMillis() + 5000;
        // Busy-waits in real time until the poller's background fetch posts its callback, which
        // leaves the main looper no longer idle.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no callback posted", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The listener is cleared and the poller stopped while the callback is still queued.
        poller.setListener(null);
        poller.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued callback still runs, and exactly one of the three methods is called, so the
        // callback holds the listener it captured when it was posted.
        assertEquals(1, calls[0]);
    }

    @Test
    public void notifierCancelAllLeavesOtherNotifications() throws Exception {
        WorkerService.setSignalServerUrlStatic(url);
        WorkerService worker = startRequestedService();
        worker.showTaskNotification(42, "任务完成", "导出成功");
        SignalNotifier notifier = new SignalNotifier(worker);
        SignalData a = SignalData.fromJson(new JSONObject(XAU_BUY).put("id", 999));
        SignalData b = SignalData.fromJson(new JSONObject(XAU_BUY).put("id", 5));
        // Signal id 999 alone appears as 2999, that is, 2000 plus the id.
        notifier.notifyNewSignals(List.of(a), 1);
        notifier.notifyNewSignals(Arrays.asList(a, b), 7);
        assertNotNull(shown(2999));
        // With several signals, the summary text shows the entries joined by " | " and then "...
        // 共7条". The 7 comes from the count argument, not from the list's size of 2.
        assertEquals("黄金 买入 @2350.50 | 黄金 买入 @2350.50 ... 共7条", extra(shown(3000), Notification.EXTRA_TEXT));

        // cancelAll removes only the signal notifications: the task notification 42 and the
        // service's foreground notification remain.
        notifier.cancelAll();
        assertNull(shown(2999));
        assertNull(shown(3000));
        assertNotNull(shown(42));
        assertNotNull(shown(WorkerService.NOTIFICATION_ID));
    }

    @Test
    public void shownSignalsReachTheHistoryOnlyOnceTheBridgeIsReady() throws Exception {
        ShadowWorkerService.received().clear();
        post("/api/client/signals", XAU_BUY);
        WorkerService.setSignalServerUrlStatic(url);
        WorkerService.setPollingUserIdStatic("u1");
        startRequestedService();
        waitFor("the signal", 5000, () -> shown(2001) != null);
        // A signal shown before markHistoryBridgeReady is not forwarded to the history, and it is
        // not forwarded later either.
        assertTrue(ShadowWorkerService.received().isEmpty());

        WorkerService.markHistoryBridgeReady();
        // Server signal 2 has no signal_type, and the history records it as "hold". Its
        // workflow_id becomes strategyName, and createdAt is a local timestamp with milliseconds.
        post("/api/client/signals", "{user_id:'u1',instrument:'AG',price:5.5,volume:3,workflow_id:'trend',node_id:'n7'}");
        post("/api/lan/notifications", "{title:'',content:'成交量异常',source:'desktop'}");
        restartServerPolling("u1");
        WorkerService.setLanDesktopUrlStatic(url);
        WorkerService.setLanPairingCodeStatic(CODE);
        waitFor("two history entries", 5000, () -> ShadowWorkerService.received().size() == 2);

        JSONObject signal = null;
        JSONObject alert = null;
        for (String json : ShadowWorkerService.received()) {
            JSONObject o = new JSONObject(json);
            // History entries are told apart by type: LAN alerts are forwarded as "alert".
            if (o.getString("type").equals("alert")) alert = o; else signal = o;
        }
        assertEquals("sig_2", signal.getString("signal_id"));
        assertEquals("hold", signal.getString("type"));
        assertEquals("AG", signal.getString("symbol"));
        assertEquals(5.5, signal.getDouble("price"), 0);
        assertEquals(3, signal.getInt("volume"));
        assertEquals("trend", signal.getString("strategyName"));
        assertEquals("n7", signal.getString("node_id"));
        assertEquals("new", signal.getString("status"));
        assertTrue(signal.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertFalse(signal.has("message"));
        // The LAN alert's history entry uses the "lan_alert_" prefix plus its id, takes its symbol
        // from the source, and puts the default title and the content, separated by a newline, in
        // message.
        assertEquals("lan_alert_1", alert.getString("signal_id"));
        assertEquals("desktop", alert.getString("symbol"));
        assertEquals("预警通知\n成交量异常", alert.getString("message"));
    }
}
