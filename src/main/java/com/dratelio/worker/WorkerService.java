/*
 * Keeps the app alive as a foreground service that runs two pollers: a server signal poller and a
 * LAN HTTP poller that reads from a paired desktop. Every batch of new signals goes to
 * SignalNotifier, then to native signal history through the JNI method, which only happens once
 * the bridge is marked ready. Settings live in the "tt_settings" SharedPreferences. Static setters
 * call the running instance through sInstance; when no instance exists, they save the value and
 * start the service so that onCreate and startLanPolling can read it back. While the static
 * local-channel flag is set, both pollers stay paused, and clearing the flag resumes them from the
 * saved settings.
 */
package com.dratelio.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dratelio.MainActivity;
import com.dratelio.DrateLioApp;
import com.dratelio.signal.LanNotificationPoller;
import com.dratelio.signal.SignalApiClient;
import com.dratelio.signal.SignalData;
import com.dratelio.signal.SignalNotifier;
import com.dratelio.signal.SignalPollingService;

/**
 * 工作服务，以前台服务维持应用在后台运行。
 * 负责信号轮询、LAN HTTP 通知轮询及通知管理。
 *
 * <ul>
 *   <li>启动时自动启动 SignalPollingService（信号轮询）</li>
 *   <li>收到新信号时通过 SignalNotifier 发送通知</li>
 *   <li>setPollingUserId() 用于设置真实用户 ID</li>
 * </ul>
 */
public class WorkerService extends Service {

    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * ongoing service notification; a task notification posted with this id would replace it too.
     */
    public static final int NOTIFICATION_ID = 1001;
    private NotificationManager notificationManager;

    /** 信号通知管理器 */
    private SignalNotifier mSignalNotifier;
    /** 信号轮询服务 */
    private SignalPollingService mSignalPoller;

    /** LAN HTTP 通知轮询服务 */
    private LanNotificationPoller mLanPoller;

    /** 当前运行实例，供静态方法在服务运行时转发调用 */
    private static WorkerService sInstance;

    /** 原生侧信号历史桥就绪标志（由 markHistoryBridgeReady() 置 true） */
    private static volatile boolean sHistoryBridgeReady = false;

    /** 局域网通道是否激活（激活时暂停服务器/LAN HTTP 轮询） */
    private static volatile boolean sLocalChannelActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so the static setters reach this instance once it exists; onDestroy
        // clears it again.
        sInstance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 初始化信号通知管理器
        mSignalNotifier = new SignalNotifier(this);

        // 初始化信号轮询服务
        mSignalPoller = new SignalPollingService();
        // 默认 userId 为空，由 setPollingUserId() 传入真实值
        mSignalPoller.setUserId("");
        // The default interval is 15 seconds, and setPollingInterval can change it later.
        mSignalPoller.setIntervalSeconds(15);

        // 从 SharedPreferences 读取之前保存的 userId（应用重启后保持）
        android.content.SharedPreferences prefs = getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
        // A saved id replaces the empty default, so after the process restarts the poller keeps
        // the last logged-in user without waiting for setPollingUserId.
        String savedUserId = prefs.getString("notif_user_id", "");
        if (savedUserId != null && !savedUserId.isEmpty()) {
            mSignalPoller.setUserId(savedUserId);
        }

        // 从 SharedPreferences 读取已保存的信号服务器地址
        String savedServerUrl = prefs.getString("signal_server_url", "");
        if (savedServerUrl != null && !savedServerUrl.isEmpty()) {
            // The saved address is pushed into the shared client before onStartCommand can start
            // any poll; an empty value leaves the client's current address unchanged.
            SignalApiClient.getInstance().setServerUrl(savedServerUrl);
        }

        // 设置信号监听器：收到新信号后发送系统通知
        mSignalPoller.setListener(new SignalPollingService.OnSignalListener() {
            // Runs in this order: system notification, native history, then the foreground text,
            // which shows the short description of the first signal in the batch.
            @Override
            public void onNewSignals(java.util.List<SignalData> signals, int count) {
                // 发送系统通知
                mSignalNotifier.notifyNewSignals(signals, count);
                // 同步写入信号历史
                recordSignalHistory(signals);
                // 更新前台服务通知，显示最新信号摘要
                updateNotification("DrateLio", "新信号: " + signals.get(0).getShortDescription());
            }

            @Override
            public void onNoNewSignals(int totalNewCount) {
                // 无新信号，不做特殊处理
            }

            @Override
            public void onError(String message) {
                // 轮询出错，记录日志即可，不中断前台服务
                android.util.Log.w("WorkerService", "信号轮询错误: " + message);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, because a service started through startForegroundService
        // on Android 8+ must enter the foreground soon after starting.
        startForeground(NOTIFICATION_ID, createNotification());

        // 启动信号轮询服务
        if (mSignalPoller != null && !mSignalPoller.isRunning()) {
            // start() reports success as a boolean, and the log is written only when it returns
            // true.
            if (mSignalPoller.start()) {
                android.util.Log.d("WorkerService", "信号轮询已启动");
            }
        }

        // 启动 LAN HTTP 轮询
        startLanPolling();

        // 局域网通道已被激活（sLocalChannelActive=true）时，暂停服务器/LAN HTTP 轮询。
        // 恢复由 setLocalChannelActiveStatic 处理。
        if (sLocalChannelActive) {
            // Both pollers were just started above, so this stops them again right away when the
            // local channel was activated earlier, possibly before the service existed.
            applyLocalChannelActive(true);
        }

        // With START_STICKY the system recreates the service after killing it, and onCreate then
        // reloads the saved user id and server address.
        return START_STICKY;
    }

    /**
     * 标记信号历史桥就绪。
     */
    public static void markHistoryBridgeReady() {
        // Signals that arrive before this call are dropped, not queued; recordSignalHistory checks
        // the flag on every batch.
        sHistoryBridgeReady = true;
        android.util.Log.d("WorkerService", "信号历史桥已就绪");
    }

    /**
     * 将收到的信号序列化后转发到原生侧信号历史。
     * 桥未就绪时跳过；序列化失败的信号跳过。
     */
    private static void recordSignalHistory(java.util.List<SignalData> signals) {
        // Both the server listener and the LAN listener call this. Without the ready flag, or with
        // a null list, nothing reaches native history.
        if (!sHistoryBridgeReady || signals == null) return;
        for (SignalData signal : signals) {
            // Signals are serialized one at a time, so when toHistoryJson returns null only that
            // signal is skipped and the rest of the batch is still forwarded.
            String json = toHistoryJson(signal);
            if (json != null) {
                forwardSignalToHistory(json);
            }
        }
    }

    /**
     * 将单条 SignalData 序列化为信号历史 JSON。
     * 字段缺失时补齐非空默认值。
     */
    private static String toHistoryJson(SignalData s) {
        // Any JSONException from the puts below is caught, and null is returned instead.
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("signal_id", s.signalId != null ? s.signalId : "");
            // 无交易类型时统一到 hold
            o.put("type", s.signalType != null && !s.signalType.isEmpty() ? s.signalType : "hold");
            o.put("symbol", s.instrument != null ? s.instrument : "");
            o.put("symbolName", s.instrumentName != null ? s.instrumentName : "");
            o.put("direction", s.direction);
            o.put("price", s.price);
            o.put("volume", s.volume);
            // The history record stores workflowId under the strategyName key, with "" when it is
            // missing.
            o.put("strategyName", s.workflowId != null ? s.workflowId : "");
            o.put("confidence", s.confidence);
            // 通知类 / 通道字段
            o.put("node_id", s.nodeId != null ? s.nodeId : "");
            o.put("status", s.status != null ? s.status : "");
            // 通知类信号：把标题+内容拼入 message
            if (s.isAlert()) {
                String title = s.getAlertTitle();
                String content = s.getAlertContent();
                String msg = (title.isEmpty() ? "预警通知" : title)
                        + "\n" + content;
                o.put("message", msg);
            }
            o.put("createdAt", s.createdAt != null ? s.createdAt : "");
            return o.toString();
        } catch (org.json.JSONException e) {
            android.util.Log.w("WorkerService", "信号历史序列化失败: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the pollers stop, so static setters called during teardown save their
        // values instead of calling into this instance.
        sInstance = null;
        // 停止信号轮询
        if (mSignalPoller != null) {
            mSignalPoller.stop();
        }
        // 停止 LAN HTTP 轮询
        if (mLanPoller != null) {
            mLanPoller.stop();
            // The LAN poller reference is dropped, while mSignalPoller is kept and only stopped.
            mLanPoller = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * 创建前台服务通知。
     */
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed when starting an activity from a service context; CLEAR_TOP brings an
        // existing MainActivity forward by removing the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12+ requires each PendingIntent to declare whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        // Low priority, ongoing, and service category, so the user cannot swipe the notification
        // away while the service runs.
        return new NotificationCompat.Builder(this, DrateLioApp.CHANNEL_SYSTEM)
            .setContentTitle("DrateLio")
            .setContentText("正在后台运行...")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    /**
     * 更新前台服务通知内容。
     *
     * @param title   通知标题
     * @param message 通知内容
     */
    public void updateNotification(String title, String message) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        // Built with the same channel and flags as createNotification; only the title and text
        // differ.
        Notification notification = new NotificationCompat.Builder(this, DrateLioApp.CHANNEL_SYSTEM)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();

        // Posting under NOTIFICATION_ID replaces the foreground notification in place instead of
        // adding a new one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 显示一条任务通知。
     *
     * @param notificationId 通知 ID（每个任务一个独立 ID）
     * @param title          通知标题
     * @param message        通知内容
     */
    public void showTaskNotification(int notificationId, String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        // Task notifications use their own channel at default priority and are removed when
        // tapped.
        Notification notification = new NotificationCompat.Builder(this, DrateLioApp.CHANNEL_TASK)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();

        // Posting the same notificationId again replaces that task's earlier notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * 设置信号轮询用户 ID。
     *
     * <p>如果 userId 为空字符串，则停止轮询；非空则启动/更新轮询（局域网通道激活时保持暂停）。
     * 同时持久化到 SharedPreferences，应用重启后自动恢复。</p>
     *
     * @param userId 用户 ID，为空时停止轮询
     */
    public void setPollingUserId(String userId) {
        // 持久化到 SharedPreferences，重启后自动恢复
        getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
            .edit().putString("notif_user_id", userId != null ? userId : "").apply();

        // The value is saved before this check, so it is kept even when the poller does not exist.
        if (mSignalPoller == null) return;

        mSignalPoller.setUserId(userId);

        // A non-empty id starts polling, unless the local channel is active; in that case
        // applyLocalChannelActive(false) later reads the saved id and resumes.
        if (userId != null && !userId.isEmpty()) {
            // 登录成功，确保轮询已启动（局域网通道激活时保持暂停，由 applyLocalChannelActive 恢复）
            if (!mSignalPoller.isRunning() && !sLocalChannelActive) {
                mSignalPoller.start();
                android.util.Log.d("WorkerService", "登录态就绪，信号轮询已启动");
            }
        } else {
            // 登出，停止轮询
            if (mSignalPoller.isRunning()) {
                // An empty or null id means logout, so a running poller is stopped.
                mSignalPoller.stop();
                android.util.Log.d("WorkerService", "已登出，信号轮询已停止");
            }
        }
    }

    /**
     * 静态方法：设置轮询用户 ID。
     *
     * <p>服务运行时直接生效；否则先持久化，再确保服务已启动。</p>
     *
     * @param userId 用户 ID，为空时停止轮询
     */
    public static void setPollingUserIdStatic(String userId) {
        // The running instance applies and saves the id itself; otherwise the id is saved here and
        // the new service's onCreate picks it up.
        if (sInstance != null) {
            sInstance.setPollingUserId(userId);
            return;
        }
        // 服务未启动，先记到 SharedPreferences
        DrateLioApp app = DrateLioApp.getApp();
        // When getApp returns null, nothing is saved, and ensureServiceRunning returns early as
        // well.
        if (app != null) {
            app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
                .edit().putString("notif_user_id", userId != null ? userId : "").apply();
        }
        ensureServiceRunning();
    }

    /**
     * 静态方法：设置信号服务器地址。
     *
     * <p>服务运行时立即写入 SignalApiClient 并持久化；否则持久化到
     * SharedPreferences（"signal_server_url"），再确保服务已启动，由 onCreate() 恢复。</p>
     *
     * @param url 信号服务器根地址；传 null 或空串清除已保存地址
     */
    public static void setSignalServerUrlStatic(String url) {
        // Same pattern as setPollingUserIdStatic, but with the "signal_server_url" key, which
        // onCreate reads back.
        if (sInstance != null) {
            sInstance.setSignalServerUrl(url);
            return;
        }
        // 服务未启动，先持久化（服务启动时 onCreate 会读取并生效）
        DrateLioApp app = DrateLioApp.getApp();
        if (app != null) {
            app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
                .edit().putString("signal_server_url", url != null ? url : "").apply();
        }
        ensureServiceRunning();
    }

    /**
     * 静态方法：设置局域网通道的桌面端地址。
     *
     * <p>写入 SharedPreferences "lan_desktop_url"；服务运行时重启 LAN HTTP 轮询，
     * 否则确保服务已启动。URL 为空时不启动 LAN 轮询。</p>
     *
     * @param url 桌面端 LAN HTTP 根地址；传 null/空停止
     */
    public static void setLanDesktopUrlStatic(String url) {
        // The URL is trimmed before saving, just as setLanDesktopUrl does, so both paths store the
        // same form.
        if (sInstance != null) {
            sInstance.setLanDesktopUrl(url);
            return;
        }
        DrateLioApp app = DrateLioApp.getApp();
        if (app != null) {
            app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
                .edit().putString("lan_desktop_url", url != null ? url.trim() : "").apply();
        }
        ensureServiceRunning();
    }

    /**
     * 静态方法：设置局域网配对识别码。
     *
     * <p>写入 SharedPreferences "lan_pairing_code"；服务运行时重启 LAN HTTP 轮询。</p>
     *
     * @param code 配对识别码；传 null/空串清除
     */
    public static void setLanPairingCodeStatic(String code) {
        // Unlike the other static setters, this one does not start the service; the saved code
        // waits until startLanPolling runs.
        if (sInstance != null) {
            sInstance.setLanPairingCode(code);
            return;
        }
        DrateLioApp app = DrateLioApp.getApp();
        if (app != null) {
            app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
                .edit().putString("lan_pairing_code", code != null ? code.trim() : "").apply();
        }
    }

    /**
     * 静态方法：设置局域网通道激活状态。
     *
     * <p>激活（true）时暂停服务器/LAN HTTP 轮询；取消激活（false）时恢复轮询。</p>
     *
     * @param active true = 局域网通道活跃，暂停服务器轮询；false = 恢复服务器轮询
     */
    public static void setLocalChannelActiveStatic(boolean active) {
        // The flag is set before the instance check, so a service that starts later still honours
        // it in onStartCommand.
        sLocalChannelActive = active;
        if (sInstance != null) {
            sInstance.applyLocalChannelActive(active);
        }
    }

    /**
     * 应用局域网通道激活状态：激活时暂停轮询（服务器 + LAN HTTP），取消时恢复。
     */
    private void applyLocalChannelActive(boolean active) {
        // Activation pauses each poller only if it is running. The poller objects are kept so that
        // they can be resumed later.
        if (active) {
            if (mSignalPoller != null && mSignalPoller.isRunning()) {
                mSignalPoller.stop();
                android.util.Log.d("WorkerService", "局域网通道激活，暂停服务器信号轮询");
            }
            if (mLanPoller != null && mLanPoller.isRunning()) {
                mLanPoller.stop();
                android.util.Log.d("WorkerService", "局域网通道激活，暂停LAN HTTP轮询");
            }
        } else {
            // 取消激活：恢复轮询
            android.content.SharedPreferences prefs =
                getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
            // Resuming depends on the saved user id rather than on earlier poller state, so a
            // logout during the pause keeps server polling stopped.
            String savedUserId = prefs.getString("notif_user_id", "");
            if (mSignalPoller != null && savedUserId != null && !savedUserId.isEmpty()
                    && !mSignalPoller.isRunning()) {
                if (mSignalPoller.start()) {
                    android.util.Log.d("WorkerService", "局域网断开，恢复服务器信号轮询");
                }
            }
            // startLanPolling checks the URL and pairing code again, so the LAN poller resumes
            // only if both are still set.
            startLanPolling();
        }
    }

    /**
     * 确保 WorkerService 已启动：未启动时以前台服务形式启动（Android 8+ 用 startForegroundService）。
     */
    private static void ensureServiceRunning() {
        DrateLioApp app = DrateLioApp.getApp();
        // Without the Application instance, no Intent can be built, and the service is not
        // started.
        if (app == null) return;
        Intent intent = new Intent(app, WorkerService.class);
        // On Android 8+ this requires the service to call startForeground, which onStartCommand
        // does on every start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            app.startForegroundService(intent);
        } else {
            app.startService(intent);
        }
    }

    /**
     * 设置信号轮询间隔（秒）。
     *
     * @param seconds 轮询间隔（秒）
     */
    public void setPollingInterval(int seconds) {
        if (mSignalPoller != null) {
            // Only the poller's setting changes here; whether a running poll picks up the new
            // interval depends on SignalPollingService.
            mSignalPoller.setIntervalSeconds(seconds);
        }
    }

    /**
     * 设置信号服务器地址，并持久化到本地存储（SharedPreferences "signal_server_url"）。
     *
     * <p>同时写入全局单例 SignalApiClient，使当前轮询立即使用新地址。</p>
     *
     * @param url 信号服务器根地址；传 null 或空串清除已保存地址
     */
    public void setSignalServerUrl(String url) {
        // The pref stores "" for null, while the client receives the raw value, including null.
        getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
            .edit().putString("signal_server_url", url != null ? url : "").apply();
        SignalApiClient.getInstance().setServerUrl(url);
    }

    /**
     * 判断信号轮询是否正在运行。
     */
    public boolean isSignalPollingActive() {
        // Returns false before onCreate, when the poller does not exist yet.
        return mSignalPoller != null && mSignalPoller.isRunning();
    }

    // ======================== LAN HTTP 轮询管理 ========================

    /**
     * 启动 LAN HTTP 轮询（从 SharedPreferences 读取桌面端地址）
     */
    private void startLanPolling() {
        android.content.SharedPreferences prefs = getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
        String lanUrl = prefs.getString("lan_desktop_url", "");
        // Both the desktop URL and the pairing code must be non-blank; if either is missing, the
        // method returns without creating a poller.
        if (lanUrl == null || lanUrl.trim().isEmpty()) {
            android.util.Log.d("WorkerService", "未配置局域网桌面端地址，LAN通道不启动");
            return;
        }
        // 只有配置了配对识别码（完成局域网配对）才启动 LAN HTTP 轮询。
        String pairingCode = prefs.getString("lan_pairing_code", "");
        if (pairingCode == null || pairingCode.trim().isEmpty()) {
            android.util.Log.d("WorkerService", "未配置局域网配对识别码，LAN通道不启动");
            return;
        }
        // A running poller is kept, so callers that want new settings must stop it and set it to
        // null first, as the two LAN setters do.
        if (mLanPoller != null && mLanPoller.isRunning()) {
            return; // 已在运行
        }
        // Each start builds a fresh poller from the current prefs; the pairing code is trimmed
        // again before use.
        mLanPoller = new LanNotificationPoller();
        mLanPoller.setDesktopUrl(lanUrl);
        mLanPoller.setPairingCode(pairingCode.trim());
        // Each LAN JSON notification becomes a SignalData, and the batch count is the list size.
        // Unlike the server path, this path leaves the foreground notification unchanged.
        mLanPoller.setListener(notifications -> {
            // LAN 通知转换为 SignalData 并通过通知系统展示
            java.util.List<SignalData> signals = new java.util.ArrayList<>();
            for (org.json.JSONObject notif : notifications) {
                signals.add(SignalData.fromLanNotification(notif));
            }
            mSignalNotifier.notifyNewSignals(signals, signals.size());
            recordSignalHistory(signals);
        });
        mLanPoller.start();
    }

    /**
     * 设置局域网桌面端地址并重启 LAN HTTP 轮询。
     *
     * <p>地址持久化到 SharedPreferences，应用重启后自动恢复。URL 为空时停止 LAN 轮询。</p>
     *
     * @param url 桌面端 LAN HTTP 根地址，为空时停止 LAN 轮询
     */
    public void setLanDesktopUrl(String url) {
        // Saving comes first, because startLanPolling reads the URL back from prefs rather than
        // from the argument.
        getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
            .edit().putString("lan_desktop_url", url != null ? url.trim() : "").apply();
        // 重启 LAN 轮询（无地址时 startLanPolling 内部会跳过；局域网通道激活时保持暂停）
        if (mLanPoller != null) {
            mLanPoller.stop();
            mLanPoller = null;
        }
        // While the local channel is active, the new URL is only saved;
        // applyLocalChannelActive(false) starts the poller with it later.
        if (!sLocalChannelActive) startLanPolling();
    }

    /**
     * 设置局域网配对识别码并重启 LAN HTTP 轮询。
     *
     * <p>写入 SharedPreferences "lan_pairing_code" 并重启 LAN HTTP 轮询，无需重启服务即生效。</p>
     *
     * @param code 配对识别码；null/空串清除（清除后 LAN 轮询不再请求桌面端）
     */
    public void setLanPairingCode(String code) {
        // The code is trimmed before saving, so a code made only of whitespace counts as cleared
        // and keeps LAN polling off.
        getSharedPreferences("tt_settings", Context.MODE_PRIVATE)
            .edit().putString("lan_pairing_code", code != null ? code.trim() : "").apply();
        // 重启 LAN 轮询（无识别码时 startLanPolling 内部会跳过、不请求桌面端；局域网通道激活时保持暂停）
        if (mLanPoller != null) {
            mLanPoller.stop();
            mLanPoller = null;
        }
        // As with the URL setter, the restart is deferred while the local channel is active.
        if (!sLocalChannelActive) startLanPolling();
    }

    // JNI 方法：将序列化后的信号历史 JSON 转发给原生侧写入历史
    public static native void forwardSignalToHistory(String json);
}
