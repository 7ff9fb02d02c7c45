/*
 * Application subclass that registers three notification channels at startup and warms the
 * DeviceIdentity cache. It holds two static references that other classes read through static
 * getters. The first is the application instance, set in onCreate. The second is the current
 * MainActivity, which MainActivity sets in its onCreate and clears in its onDestroy. sApp must be
 * assigned before DeviceIdentity.warmUp runs, because that lookup returns an empty id while getApp
 * is null.
 */
package com.dratelio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import org.qtproject.qt.android.bindings.QtApplication;

/**
 * 自定义Application类
 *
 * 功能：
 * - 创建通知渠道
 * - 预热设备识别码
 * - 持有 MainActivity 引用供静态入口使用
 */
public class DrateLioApp extends QtApplication {
    // 通知渠道ID（与MainActivity保持一致）
    public static final String CHANNEL_TASK = "dratelio.task";
    public static final String CHANNEL_SYSTEM = "dratelio.system";
    public static final String CHANNEL_ALERT = "dratelio.alert";

    /**
     * Null until onCreate runs; DeviceIdentity and UpgradeInstaller treat null as not ready and
     * return their fallback values.
     */
    private static DrateLioApp sApp;

    public static void setMainActivity(MainActivity activity) {
        sMainActivity = activity;
    }
    public static MainActivity getMainActivity() {
        return sMainActivity;
    }
    /**
     * 静态入口：将 MainActivity 所在任务移到后台（无 Activity 时忽略）。
     */
    public static void minimizeToBackStatic() {
        // Copy the volatile field once, so a concurrent onDestroy clearing it cannot null it
        // between the check and the call.
        MainActivity a = sMainActivity;
        if (a != null) {
            a.moveTaskToBack(true);   // true = 即使不是任务根 Activity 也移到后台
        }
    }

    /**
     * volatile so that a write from the main thread is visible to static callers on any thread.
     */
    private static volatile MainActivity sMainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;

        // 创建通知渠道
        createNotificationChannels();

        // 设备识别预热（ANDROID_ID 探测并缓存）
        DeviceIdentity.warmUp();
    }

    public static DrateLioApp getApp() {
        return sApp;
    }

    // ==================== 通知渠道创建 ====================

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannels() {
        // Below API 26 channels do not exist and nothing is created. MainActivity registers these
        // same three IDs plus a default one, and registering an existing ID again does not throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);

            // 任务通知渠道 - 高优先级（与 MainActivity 一致；已有渠道不能再提高优先级）
            NotificationChannel taskChannel = new NotificationChannel(
                CHANNEL_TASK,
                "任务通知",
                NotificationManager.IMPORTANCE_HIGH
            );
            taskChannel.setDescription("任务执行相关通知");
            taskChannel.enableVibration(true);
            manager.createNotificationChannel(taskChannel);

            // 系统通知渠道 - 低优先级
            NotificationChannel systemChannel = new NotificationChannel(
                CHANNEL_SYSTEM,
                "系统通知",
                NotificationManager.IMPORTANCE_LOW
            );
            systemChannel.setDescription("系统状态相关通知");
            manager.createNotificationChannel(systemChannel);

            // 告警通道 - 高优先级
            NotificationChannel alertChannel = new NotificationChannel(
                CHANNEL_ALERT,
                "告警通知",
                NotificationManager.IMPORTANCE_HIGH
            );
            alertChannel.setDescription("告警相关通知");
            alertChannel.enableVibration(true);
            alertChannel.setBypassDnd(true);  // 告警可穿透勿扰模式
            manager.createNotificationChannel(alertChannel);
        }
    }
}
