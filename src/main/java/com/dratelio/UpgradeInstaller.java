/*
 * Static helpers for in-app updates. Every method reads DrateLioApp.getApp() and returns its
 * fallback when that is null: "official" or false. installApk may need two calls when the
 * unknown-sources permission is missing. The first call opens the settings page and returns false.
 * After the user grants access, a second call launches the installer. The installer receives a
 * FileProvider content URI, so the manifest needs a provider whose authority is the package name
 * plus ".fileprovider" and whose paths cover the APK's directory.
 */
package com.dratelio;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 应用内更新：读取分发渠道标识，引导"安装未知来源"授权并调起系统安装器。
 *
 * 设计要点：
 *  · getChannel()：读 manifest meta-data "tt.channel"；缺省 "official"。
 *  · installApk(path)：① 校验文件存在且非空；② Android 8.0+ 校验"安装未知来源"；
 *    ③ 未授权 → 跳设置页授权 + 返 false；
 *    ④ 已授权 → FileProvider URI + ACTION_VIEW 唤起系统安装器 + 返 true。
 *  · openInstallPermissionSettings()：显式跳转授权页。
 */
public final class UpgradeInstaller {
    private UpgradeInstaller() {}

    private static final String TAG = "UpgradeInstaller";
    private static final String META_CHANNEL = "tt.channel";

    /** FileProvider authority = 包名 + ".fileprovider" */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * 分发渠道标识，读自 manifest meta-data tt.channel；缺失或任何异常时回退 "official"。
     */
    public static String getChannel() {
        DrateLioApp app = DrateLioApp.getApp();
        if (app == null) return "official";
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(
                app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // bundle.get accepts any type, so a numeric meta-data value is also returned as its
            // string form; for example, 3 becomes "3".
            Object v = (bundle != null) ? bundle.get(META_CHANNEL) : null;
            return (v != null) ? v.toString() : "official";
        } catch (Exception e) {
            Log.w(TAG, "渠道标识读取失败，回退 official: " + e.getMessage());
            return "official";
        }
    }

    /**
     * 显式跳转"安装未知来源"授权页。返回 true=已跳转，false=失败。
     */
    public static boolean openInstallPermissionSettings() {
        DrateLioApp app = DrateLioApp.getApp();
        if (app == null) return false;
        try {
            Intent i = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + app.getPackageName()));
            // NEW_TASK is needed because the application context, not an activity, starts this
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
            Log.i(TAG, "已打开安装未知应用授权页");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "授权页调起失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 引导安装 APK：校验文件 → 校验未知来源权限 → FileProvider URI → 系统安装器。
     * @return true=已唤起安装器；false=文件缺失/未授权/异常
     */
    public static boolean installApk(String apkPath) {
        DrateLioApp app = DrateLioApp.getApp();
        if (app == null || apkPath == null || apkPath.isEmpty()) return false;

        File apk = new File(apkPath);
        // length() is 0 for a missing file as well as an empty one, so both cases are rejected
        // here before any permission check.
        if (!apk.exists() || apk.length() == 0) {
            Log.w(TAG, "APK 不存在或为空: " + apkPath);
            return false;
        }

        // Android 8.0+ 需先授"安装未知来源"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            && !app.getPackageManager().canRequestPackageInstalls()) {
            // Reached only on API 26+ without the permission. The short-circuit keeps
            // canRequestPackageInstalls from being called on older versions, where the installer
            // is launched directly.
            Log.i(TAG, "缺少安装未知应用权限，引导授权页");
            try {
                Intent i = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + app.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "授权页调起失败: " + e.getMessage());
            }
            return false;   // 授权后需重新调用本方法
        }

        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the catch below then returns false.
            Uri apkUri = FileProvider.getUriForFile(
                app, app.getPackageName() + FILE_PROVIDER_SUFFIX, apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // GRANT_READ_URI_PERMISSION lets the installer read the content URI without the file
            // being world-readable.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            app.startActivity(i);
            Log.i(TAG, "已调起系统安装器: " + apk.getName());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "安装器调起失败: " + e.getMessage());
            return false;
        }
    }
}
