/*
 * Qt host activity that also serves as the app's Android-side control surface. It registers itself
 * with DrateLioApp while alive, creates four notification channels, and prompts once for
 * battery-optimization exemption. Its public methods toggle keep-screen-on, start and stop
 * WorkerService, post and cancel notifications, and return channel IDs. Window and notification
 * work is wrapped in runOnUiThread, so these methods can be called from a non-UI thread.
 * notificationManagerCompat is assigned in onCreate, so the notification methods depend on
 * onCreate having run.
 */
package com.dratelio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.dratelio.worker.WorkerService;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Hosts the Qt UI and registers itself with DrateLioApp so static entry points can reach it
 * while it is alive.
 */
public class MainActivity extends QtActivity {

    private NotificationManagerCompat notificationManagerCompat;

    // 通知渠道常量（与DrateLioApp保持一致）
    private static final String CHANNEL_DEFAULT = "dratelio.default";
    private static final String CHANNEL_TASK = "dratelio.task";
    private static final String CHANNEL_SYSTEM = "dratelio.system";
    private static final String CHANNEL_ALERT = "dratelio.alert";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The battery prompt below is posted 800 ms later on the main looper, so it runs after
        // onCreate has returned rather than inline.
        super.onCreate(savedInstanceState);

        // 注册当前 Activity，供 DrateLioApp 的静态入口使用
        DrateLioApp.setMainActivity(this);

        // 初始化通知管理
        notificationManagerCompat = NotificationManagerCompat.from(this);

        // 初始化通知渠道
        initializeNotificationChannels();

        // ★ 阻止系统杀后台：延迟后仅引导一次电池优化白名单
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(this::promptBatteryOptimizationOnce, 800);
    }

    @Override
    public void onDestroy() {
        // Clear the static reference before teardown, so getMainActivity and minimizeToBackStatic
        // stop returning a destroyed activity.
        DrateLioApp.setMainActivity(null);
        super.onDestroy();
    }

    // ==== 阻止后台被杀：电池白名单引导（仅首次）====

    /** 首次启动引导：电池优化白名单（仅一次）。 */
    private void promptBatteryOptimizationOnce() {
        // The flag is saved before the dialog is launched. The prompt is therefore attempted at
        // most once until app data is cleared, even if the user dismisses it or startActivity
        // fails.
        android.content.SharedPreferences sp = getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("battery_prompted", false)) return;
        sp.edit().putBoolean("battery_prompted", true).apply();

        // 电池优化白名单（系统对话框，一次）
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoreBatteryOptimization();
        }
    }

    /** 是否已豁免电池优化。 */
    public boolean isIgnoringBatteryOptimizations() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    public boolean requestIgnoreBatteryOptimization() {
        // Returns true when the app is already exempt or the system dialog was launched. True does
        // not mean the user granted the exemption.
        if (isIgnoringBatteryOptimizations()) return true;
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 跳华为「启动管理」页；失败时退回应用详情页。 */
    public boolean openHuaweiStartupManager() {
        // Tries a hard-coded system-manager component first; if that activity is absent,
        // startActivity throws and the app's details settings page opens instead. Returns false
        // only when both launches fail.
        try {
            Intent i = new Intent().setComponent(new android.content.ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            startActivity(i);
            return true;
        } catch (Exception e) {
            try {
                // 兜底：应用详情页
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.fromParts("package", getPackageName(), null)));
                return true;
            } catch (Exception ignored) { return false; }
        }
    }

    /**
     * 初始化通知渠道（Android 8.0+），返回是否已创建。
     */
    public boolean initializeNotificationChannels() {
        // Returns false below API 26, where channels do not exist. All four channels are
        // registered in one createNotificationChannels call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // 默认通知渠道（普通消息）
            NotificationChannel defaultChannel = new NotificationChannel(
                CHANNEL_DEFAULT,
                "默认通知",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            defaultChannel.setDescription("默认通知渠道");

            // 任务通知渠道 - 高优先级（重要任务提醒）
            NotificationChannel taskChannel = new NotificationChannel(
                CHANNEL_TASK,
                "任务通知",
                NotificationManager.IMPORTANCE_HIGH
            );
            taskChannel.setDescription("任务执行相关通知");
            taskChannel.enableVibration(true);

            // 系统通知渠道 - 低优先级
            NotificationChannel systemChannel = new NotificationChannel(
                CHANNEL_SYSTEM,
                "系统通知",
                NotificationManager.IMPORTANCE_LOW
            );
            systemChannel.setDescription("系统状态相关通知");

            // 告警通知渠道 - 最高优先级
            NotificationChannel alertChannel = new NotificationChannel(
                CHANNEL_ALERT,
                "告警通知",
                NotificationManager.IMPORTANCE_HIGH
            );
            alertChannel.setDescription("重要告警通知");
            alertChannel.enableVibration(true);
            alertChannel.setBypassDnd(true);  // 告警可穿透勿扰模式

            java.util.List<NotificationChannel> channels = java.util.Arrays.asList(
                defaultChannel, taskChannel, systemChannel, alertChannel
            );
            manager.createNotificationChannels(channels);
            return true;
        }
        return false;
    }

    // ==== 服务控制方法 ====

    /**
     * 启用屏幕常亮
     */
    public void setKeepScreenOn() {
        // Window flags must be changed on the UI thread. The flag stays set until
        // clearKeepScreenOn removes it.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * 清除屏幕常亮
     */
    public void clearKeepScreenOn() {
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * 开启后台模式（启动WorkerService）
     */
    public void enableBackgroundMode() {
        Intent serviceIntent = new Intent(this, WorkerService.class);
        // From API 26 a service started while the app may be in the background must use
        // startForegroundService. The service is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * 禁用后台模式（停止WorkerService）
     */
    public void disableBackgroundMode() {
        // If the service is not running, stopService does nothing and returns false; that result
        // is ignored here.
        stopService(new Intent(this, WorkerService.class));
    }

    /**
     * 显示通知
     * @param id 通知ID
     * @param title 标题
     * @param content 内容
     * @param channel 渠道ID
     */
    public void showNotification(int id, String title, String content, String channel) {
        runOnUiThread(() -> {
            // 创建点击意图
            Intent intent = new Intent(this, MainActivity.class);
            // When the notification is tapped, CLEAR_TOP removes activities above an existing
            // MainActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with an equal intent means every notification shares the same
            // PendingIntent. FLAG_IMMUTABLE is required from API 31.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // 构建通知
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, channel);
            builder.setContentTitle(title)
                   .setContentText(content)
                   .setSmallIcon(android.R.drawable.ic_dialog_info)
                   .setContentIntent(pendingIntent)
                   .setAutoCancel(true);

            // 发送通知
            notificationManagerCompat.notify(id, builder.build());
        });
    }

    /**
     * 取消通知
     */
    public void cancelNotification(int id) {
        runOnUiThread(() -> notificationManagerCompat.cancel(id));
    }

    /**
     * 取消所有通知
     */
    public void cancelAllNotifications() {
        runOnUiThread(() -> notificationManagerCompat.cancelAll());
    }

    /**
     * 获取渠道ID
     */
    public String getChannelIdDefault() {
        // These getters let callers obtain the IDs to pass as the channel argument of
        // showNotification.
        return CHANNEL_DEFAULT;
    }

    public String getChannelIdTask() {
        return CHANNEL_TASK;
    }

    public String getChannelIdSystem() {
        return CHANNEL_SYSTEM;
    }

    public String getChannelIdAlert() {
        return CHANNEL_ALERT;
    }
}
