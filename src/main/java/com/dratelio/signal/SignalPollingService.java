/*
 * Runs a background thread that repeatedly fetches the configured user's signals with status "new"
 * through SignalApiClient, turns them into SignalData, and reports each result to a listener on
 * the main thread through a Handler. Each cycle advances a time cursor from the batch, delivers
 * the batch, then acknowledges each signal as read. start() requires a non-empty user id and
 * resets the cursor; stop() clears the running flag and interrupts the thread. An exception
 * escaping a cycle is reported through onError and followed by a 30-second pause instead of the
 * normal interval.
 */
package com.dratelio.signal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信号轮询服务
 *
 * 核心机制：
 * 1. 在后台线程定期（默认 15s）调用 Signal Dispatch REST API 拉取完整信号数据
 * 2. 检测新信号 → 通过回调通知 UI
 * 3. ACK 已读标记，防止重复通知
 */
public class SignalPollingService {

    /** 信号事件回调 */
    public interface OnSignalListener {
        /** 收到新信号 */
        void onNewSignals(List<SignalData> newSignals, int totalNewCount);
        /** 没有新信号 */
        void onNoNewSignals(int totalNewCount);
        /** 错误 */
        void onError(String message);
    }

    private String userId = "";
    private int intervalSeconds = 15;
    private int fetchLimit = 20;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread pollingThread;
    private OnSignalListener listener;
    /**
     * Null means no since filter, so the first poll after start() asks for all matching signals.
     */
    private String lastPollTime = null;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread created the
     * service.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ==================== 配置 ====================

    public void setUserId(String userId) {
        this.userId = userId != null ? userId : "";
    }

    /** 获取当前用户ID */
    public String getUserId() { return userId; }

    public void setIntervalSeconds(int seconds) {
        // Clamped to 5..300 seconds: 1 becomes 5 and 600 becomes 300.
        this.intervalSeconds = Math.max(5, Math.min(seconds, 300));
    }

    public void setFetchLimit(int limit) {
        // Clamped to 1..100: 0 becomes 1 and 500 becomes 100.
        this.fetchLimit = Math.max(1, Math.min(limit, 100));
    }

    public void setListener(OnSignalListener listener) {
        this.listener = listener;
    }

    // ==================== 控制 ====================

    public boolean start() {
        // getAndSet claims the flag atomically, so a service that is already running returns true
        // without starting a second thread.
        if (running.getAndSet(true)) return true;

        // 防护：userId 为空时不启动轮询
        if (userId == null || userId.isEmpty()) {
            // The flag is released so a later start() can proceed once a user id has been set.
            running.set(false);
            Log.d("SignalPolling", "未配置用户ID（未登录），信号轮询不启动");
            return false;
        }

        // Each start begins without a cursor, so the first poll of a new run is unfiltered by
        // time.
        lastPollTime = null;

        pollingThread = new Thread(() -> {
            Log.d("SignalPolling", "信号轮询已启动 (interval=" + intervalSeconds + "s)");

            while (running.get()) {
                try {
                    doPoll();
                    // stop() interrupts this sleep, which ends the loop through the
                    // InterruptedException branch.
                    Thread.sleep(intervalSeconds * 1000L);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    notifyError("轮询异常: " + e.getMessage());
                    // The longer back-off applies only to exceptions that escape doPoll; an
                    // interrupt during this pause also ends the loop.
                    try { Thread.sleep(30000); } catch (InterruptedException ie) { break; }
                }
            }

            Log.d("SignalPolling", "信号轮询已停止");
        }, "SignalPollingThread");

        pollingThread.start();
        return true;
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (pollingThread != null) {
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    public boolean isRunning() { return running.get(); }

    // ==================== 轮询执行逻辑 ====================

    private void doPoll() {
        // 防护：userId 为空时不执行任何网络操作（未登录状态）
        if (userId == null || userId.isEmpty()) return;

        SignalApiClient api = SignalApiClient.getInstance();
        JSONObject resp = api.fetchSignals(userId, lastPollTime, "new", fetchLimit);

        // fetchSignals does not throw, so API failures arrive here as code -1 and use the normal
        // interval. A 2xx reply whose body lacks "code": 200 is reported as an error too.
        int code = resp.optInt("code", -1);
        if (code != 200) {
            String msg = resp.optString("message", "未知错误");
            notifyError("API 返回错误 (" + code + "): " + msg);
            return;
        }

        JSONObject data = resp.optJSONObject("data");
        if (data == null) {
            notifyNoSignals(0);
            return;
        }

        JSONArray arr = data.optJSONArray("signals");
        boolean hasMore = data.optBoolean("has_more", false);
        // new_count is the server's total of new signals; it is passed through as totalNewCount
        // and can exceed the batch size.
        int newCount = data.optInt("new_count", 0);

        List<SignalData> signals = new ArrayList<>();
        if (arr != null && arr.length() > 0) {
            try {
                signals = SignalData.listFromJson(arr);
            } catch (JSONException e) {
                notifyError("解析信号数据失败: " + e.getMessage());
                return;
            }
        }

        // 更新 cursor
        if (!signals.isEmpty()) {
            // The cursor is taken from the first element as the server ordered the list; an empty
            // createdAt keeps the previous cursor.
            String lastTime = signals.get(0).createdAt;
            if (lastTime != null && !lastTime.isEmpty()) {
                lastPollTime = lastTime;
            }

            // 通知 UI
            notifyNewSignals(signals, newCount);

            // 自动 ACK（标记已读）
            for (SignalData s : signals) {
                // ACKs are sent after the batch is posted to the listener, and their responses are
                // not checked.
                api.acknowledge(s.id, "read");
            }
        } else {
            notifyNoSignals(newCount);
        }
    }

    // ==================== 通知主线程 ====================

    private void notifyNewSignals(List<SignalData> signals, int newCount) {
        // The listener is read once, so clearing it before the posted call runs cannot null it.
        final OnSignalListener l = listener;
        if (l != null) {
            // 复制列表以避免线程安全问题
            final List<SignalData> copy = new ArrayList<>(signals);
            mainHandler.post(() -> l.onNewSignals(copy, newCount));
        }
    }

    private void notifyNoSignals(int totalNewCount) {
        final OnSignalListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onNoNewSignals(totalNewCount));
        }
    }

    private void notifyError(String message) {
        // Errors are logged even when no listener is set.
        Log.w("SignalPolling", message);
        final OnSignalListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onError(message));
        }
    }
}
