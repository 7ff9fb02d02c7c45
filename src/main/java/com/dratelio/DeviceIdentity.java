/*
 * Produces one device identifier per process and caches it in a volatile static field. It uses the
 * ANDROID_ID from Settings.Secure, prefixed "aid_", when that is readable. Otherwise it uses a
 * random UUID prefixed "uid_", stored in private SharedPreferences and reused on later launches.
 * get uses double-checked locking, so concurrent first calls probe only once. It needs
 * DrateLioApp.getApp() to be set, which DrateLioApp.onCreate does just before calling warmUp.
 */
package com.dratelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * 设备识别：优先取 ANDROID_ID；为空或读取失败时退化为存于 SharedPreferences 的 UUID。
 */
public final class DeviceIdentity {
    private DeviceIdentity() {}

    private static final String TAG = "DeviceIdentity";
    private static final String PREFS = "tt_device_identity";
    private static final String KEY_FALLBACK_UUID = "fallback_device_id";

    /**
     * An empty string means not yet resolved. A failed lookup leaves it empty, so the next get
     * call tries again instead of caching the failure.
     */
    private static volatile String sDeviceId = "";

    /**
     * 启动期预热（由 DrateLioApp.onCreate 调用一次）。
     */
    public static void warmUp() {
        get();
    }

    /**
     * 取设备识别码（探测 + 缓存）。ANDROID_ID 不可用时退化为 UUID。
     */
    public static String get() {
        String cached = sDeviceId;
        if (!cached.isEmpty()) return cached;
        synchronized (DeviceIdentity.class) {
            // Check again under the lock, because another thread may have resolved the id while
            // this one waited.
            if (!sDeviceId.isEmpty()) return sDeviceId;

            DrateLioApp app = DrateLioApp.getApp();
            if (app == null) {
                Log.w(TAG, "Application 尚未初始化，识别码不可用");
                return "";
            }

            // 优先级 1：ANDROID_ID
            try {
                String aid = Settings.Secure.getString(
                    app.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (aid != null && !aid.isEmpty() && !"9774d56d682e549c".equals(aid)) {
                    // "9774d56d682e549c" 是已知的非唯一 ANDROID_ID 值，过滤掉
                    sDeviceId = "aid_" + aid;
                    return sDeviceId;
                }
            } catch (Exception e) {
                Log.w(TAG, "ANDROID_ID 读取失败，走 UUID 兜底: " + e.getMessage());
            }

            // 优先级 2：UUID 存在 SharedPreferences（重装丢失；兜底）
            try {
                SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String uuid = sp.getString(KEY_FALLBACK_UUID, "");
                if (uuid == null || uuid.isEmpty()) {
                    uuid = "uid_" + UUID.randomUUID().toString();
                    // apply writes asynchronously, but sDeviceId is assigned right after, so this
                    // process uses the new UUID even before the write reaches disk.
                    sp.edit().putString(KEY_FALLBACK_UUID, uuid).apply();
                }
                sDeviceId = uuid;
            } catch (Exception e) {
                Log.e(TAG, "兜底识别码生成失败: " + e.getMessage());
            }
            return sDeviceId;
        }
    }
}
