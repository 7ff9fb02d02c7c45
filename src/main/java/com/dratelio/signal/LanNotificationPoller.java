/*
 * Polls a desktop HTTP endpoint on a daemon worker thread for new notifications and hands each
 * non-empty batch to a listener. Each request sends a cursor, and the server's reply advances it.
 * Configuration setters take effect on the worker's next cycle, and start() refuses to run without
 * a base URL. pollLoop calls pollOnce repeatedly and sleeps the interval between attempts until
 * stop() clears the running flag and interrupts the thread. The cursor survives stop and start;
 * only resetCursor() sets it back to zero. The listener is invoked on the worker thread, not the
 * main thread.
 */
package com.dratelio.signal;

import android.util.Log;

import com.dratelio.DeviceIdentity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LAN 主动轮询器 —— 手机作为主动方定期向桌面端拉取通知
 *
 * 轮询间隔默认 10 秒，可配置。
 *
 * 使用方式：
 *   LanNotificationPoller poller = new LanNotificationPoller();
 *   poller.setDesktopUrl("http://192.168.43.1:18888");
 *   poller.setListener(notifications -> { ... });
 *   poller.start();   // 开始轮询
 *   poller.stop();    // 停止
 */
public class LanNotificationPoller {
    private static final String TAG = "LanNotificationPoller";
    /**
     * The cursor is appended directly after "since=", so a request looks like the base URL
     * followed by "/api/lan/notifications?since=42".
     */
    private static final String NOTIFICATIONS_PATH = "/api/lan/notifications?since=";

    // ---------- 配置 ----------
    private volatile String baseUrl = "";      // e.g. "http://192.168.43.1:18888"
    private volatile String pairingCode = "";
    /**
     * Read by the worker at every sleep, so a change applies from the next wait onward without
     * restarting.
     */
    private int intervalSeconds = 10;

    // ---------- 状态 ----------
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread workerThread;
    private OnNotificationListener listener;
    private volatile long since = 0;            // 上次拉取的游标

    /** 回调接口 —— 收到通知时调用 */
    public interface OnNotificationListener {
        void onNotifications(List<JSONObject> notifications);
    }

    // ================================================================
    //  公共 API
    // ================================================================

    /** 设置桌面端 HTTP 地址 */
    public void setDesktopUrl(String url) {
        this.baseUrl = url != null ? url.trim() : "";
    }

    /** 设置配对码 */
    public void setPairingCode(String code) {
        this.pairingCode = code != null ? code.trim() : "";
    }

    /** 设置轮询间隔（秒），默认 10 */
    public void setIntervalSeconds(int seconds) {
        // Values below 5 are ignored rather than clamped, so setIntervalSeconds(3) keeps whatever
        // interval was set before.
        if (seconds >= 5) this.intervalSeconds = seconds;
    }

    /** 设置通知回调 */
    public void setListener(OnNotificationListener listener) {
        this.listener = listener;
    }

    /** 是否运行中 */
    public boolean isRunning() { return running.get(); }

    /** 启动轮询 */
    public synchronized void start() {
        // A second call while running returns without creating another thread, and an empty URL
        // makes start a silent no-op, so isRunning() stays false.
        if (running.get()) return;
        if (baseUrl.isEmpty()) return;

        running.set(true);
        workerThread = new Thread(this::pollLoop, TAG);
        // As a daemon thread the poller does not keep the process alive on its own.
        workerThread.setDaemon(true);
        workerThread.start();
        Log.i(TAG, "LAN poller started: " + baseUrl);
    }

    /** 停止轮询 */
    public synchronized void stop() {
        running.set(false);
        if (workerThread != null) {
            // The interrupt wakes the worker from its sleep, so it exits without waiting out the
            // rest of the interval.
            workerThread.interrupt();
            workerThread = null;
        }
        Log.i(TAG, "LAN poller stopped");
    }

    /** 重置 since 游标 */
    public void resetCursor() {
        since = 0;
    }

    // ================================================================
    //  轮询循环
    // ================================================================

    private void pollLoop() {
        while (running.get()) {
            try {
                // Any failure in one poll (connection, non-200 status, malformed JSON) is logged
                // and the loop carries on to the next cycle instead of ending the thread.
                pollOnce();
            } catch (Exception e) {
                Log.w(TAG, "LAN poll error: " + e.getMessage());
            }

            // 等待下一轮
            try {
                // With the default of 10 the thread waits 10000 ms after each poll finishes, so
                // the real period is the interval plus the request time.
                Thread.sleep(intervalSeconds * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** 执行一次轮询 */
    private void pollOnce() throws Exception {
        String urlStr = baseUrl + NOTIFICATIONS_PATH + since;

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");

        // Identity headers are sent only when their values are non-empty.
        String deviceId = DeviceIdentity.get();
        if (!deviceId.isEmpty()) {
            conn.setRequestProperty("X-Mobile-Device-Id", deviceId);
        }
        if (!pairingCode.isEmpty()) {
            conn.setRequestProperty("X-Lan-Pairing-Code", pairingCode);
        }

        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException("HTTP " + code);
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject root = new JSONObject(sb.toString());
            JSONObject data = root.optJSONObject("data");
            if (data == null) return;

            // The cursor advances before the empty-list check, so it moves even when a batch has
            // no items; if next_since is absent the old value is kept and the same range is
            // requested again.
            since = data.optLong("next_since", since);

            JSONArray items = data.optJSONArray("notifications");
            if (items == null || items.length() == 0) return;

            // 转换为 List<JSONObject> 回调
            List<JSONObject> notifications = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Array entries that are not JSON objects are dropped, so the listener can receive
                // fewer items than the array held, and it is not called when none remain.
                if (item != null) notifications.add(item);
            }

            if (listener != null && !notifications.isEmpty()) {
                listener.onNotifications(notifications);
            }

        } finally {
            // Runs on success, early return and exception alike, so every poll releases its
            // connection.
            conn.disconnect();
        }
    }
}
