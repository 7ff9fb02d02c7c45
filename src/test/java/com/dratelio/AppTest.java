/*
 * Robolectric tests of the app's start-up and of the Java helpers MainActivity and DrateLioApp
 * offer: channel creation, the choice of device ID, the delayed battery prompt, screen-on flags,
 * notifications, minimising, background mode, the update channel and APK install. Activities and
 * services are built through Robolectric controllers. What the app starts is read from the shadow
 * application's queues, and each getNextStartedActivity or getNextStartedService call takes one
 * intent off its queue. DeviceIdentity caches its ID in a static field across tests, so any test
 * that checks its choice resets that field first.
 */
package com.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.dratelio.worker.WorkerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The cast needs the manifest to name DrateLioApp as the application; nm is used to read back
     * the channels and notifications it creates.
     */
    private final DrateLioApp app = (DrateLioApp) RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** DeviceIdentity keeps its ID for the process; tests that look at its choice start afresh. */
    private static void forgetDeviceId() {
        // The private field is written by name, so renaming it in DeviceIdentity breaks this
        // helper at run time, not at compile time.
        ReflectionHelpers.setStaticField(DeviceIdentity.class, "sDeviceId", "");
    }

    private void setAndroidId(String id) {
        // Robolectric's settings provider stores whatever is put here, null included, so each test
        // can give DeviceIdentity any ANDROID_ID it needs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void appStartCreatesChannelsAndWarmsDeviceIdentity() {
        assertSame(app, DrateLioApp.getApp());
        // These three channels exist as soon as the application is created, before any activity
        // runs.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(DrateLioApp.CHANNEL_TASK).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(DrateLioApp.CHANNEL_SYSTEM).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(DrateLioApp.CHANNEL_ALERT).getImportance());

        // Clearing the cache and re-running onCreate shows that onCreate reads the ID eagerly:
        // "a1b2c3" becomes "aid_a1b2c3", and changing the setting afterwards no longer changes the
        // result.
        forgetDeviceId();
        setAndroidId("a1b2c3");
        app.onCreate();
        setAndroidId("changed");
        assertEquals("aid_a1b2c3", DeviceIdentity.get());
    }

    @Test
    public void deviceIdentityFallsBackToAKeptUuid() {
        forgetDeviceId();
        // DeviceIdentity does not use this ANDROID_ID; it produces "uid_" followed by a
        // 36-character UUID instead.
        setAndroidId("9774d56d682e549c");
        String first = DeviceIdentity.get();
        assertTrue(first, first.matches("uid_[0-9a-f-]{36}"));
        // The same UUID comes back after both the static cache and ANDROID_ID are gone, so it must
        // be stored persistently and not only in memory.
        forgetDeviceId();
        setAndroidId(null);
        assertEquals(first, DeviceIdentity.get());
    }

    @Test
    public void mainScreenStartRegistersAndPromptsForBatteryOnce() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = first.get();
        assertSame(a, DrateLioApp.getMainActivity());
        assertNotNull(nm.getNotificationChannel("dratelio.default"));
        // Four channels: the three made by the application plus "dratelio.default", added when
        // MainActivity starts.
        assertEquals(4, nm.getNotificationChannels().size());

        // The battery prompt is posted with a delay. Running only the tasks already due starts
        // nothing, and the prompt appears once 800 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.dratelio.app", prompt.getDataString());

        // Destroying the activity clears DrateLioApp's reference to it. A second MainActivity then
        // shows no prompt even after 2 s, so "prompted already" is remembered beyond the first
        // instance.
        first.pause().stop().destroy();
        assertNull(DrateLioApp.getMainActivity());
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryAndStartupHelpers() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // requestIgnoreBatteryOptimization returns true both when it opens the request page and,
        // below, when the app is already exempt and nothing is started.
        assertFalse(a.isIgnoringBatteryOptimizations());
        assertTrue(a.requestIgnoreBatteryOptimization());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(a.isIgnoringBatteryOptimizations());
        assertTrue(a.requestIgnoreBatteryOptimization());
        assertNull(shadowOf(app).getNextStartedActivity());

        // No Huawei page here: the app details page is opened instead.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertTrue(a.openHuaweiStartupManager());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.dratelio.app", opened.getDataString());
    }

    @Test
    public void keepScreenOnAndClearIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The window's FLAG_KEEP_SCREEN_ON bit is set, then cleared, without touching other flags.
        a.setKeepScreenOn();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.clearKeepScreenOn();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void notificationsFromTheQtSide() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[] {a.getChannelIdDefault(), a.getChannelIdTask(),
                a.getChannelIdSystem(), a.getChannelIdAlert()}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        // Two notifications are posted so that cancelling id 7 can be shown to leave id 8 behind
        // (size 1).
        a.showNotification(7, "到价提醒", "XAU 2400", a.getChannelIdAlert());
        a.showNotification(8, "任务", "完成", a.getChannelIdTask());
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("到价提醒", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("XAU 2400", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("dratelio.alert", n.getChannelId());
        // Tapping the notification opens MainActivity through its content PendingIntent.
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(n.contentIntent).getSavedIntent().getComponent());

        a.cancelNotification(7);
        assertNull(shadowOf(nm).getNotification(7));
        assertEquals(1, shadowOf(nm).size());
        a.cancelAllNotifications();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void minimizeMovesTheTaskBackOnlyWhileMainActivityLives() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // minimizeToBackStatic acts on DrateLioApp's current main activity. Once d is destroyed
        // that reference is null, so d's task is not moved.
        DrateLioApp.minimizeToBackStatic();
        assertTrue(shadowOf(c.get()).isTaskMovedToBack());

        ActivityController<MainActivity> d = Robolectric.buildActivity(MainActivity.class).setup();
        d.pause().stop().destroy();
        DrateLioApp.minimizeToBackStatic();
        assertFalse(shadowOf(d.get()).isTaskMovedToBack());
    }

    @Test
    public void backgroundModeStartsAndStopsWorkerService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.enableBackgroundMode();
        // enableBackgroundMode only requests the service, and Robolectric does not create it. The
        // service is therefore built from the requested intent, and onStartCommand is run, which
        // puts it in the foreground on the system channel.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, WorkerService.class), started.getComponent());
        ServiceController<WorkerService> service =
                Robolectric.buildService(WorkerService.class, started).create().startCommand(0, 1);
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(WorkerService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("正在后台运行...", fg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DrateLioApp.CHANNEL_SYSTEM, fg.getChannelId());

        a.disableBackgroundMode();
        // disableBackgroundMode stops the same component it started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // The controller runs onDestroy itself, because Robolectric does not run it when a service
        // is stopped.
        service.destroy();
    }

    @Test
    public void updateChannelAndInstallApk() throws IOException {
        // "official" is returned when there is no "tt.channel" metadata. An int 1001 comes back as
        // "1001", so getChannel reads the metadata on each call and turns the value into text.
        assertEquals("official", UpgradeInstaller.getChannel());
        Bundle meta = new Bundle();
        meta.putInt("tt.channel", 1001);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("1001", UpgradeInstaller.getChannel());

        assertTrue(UpgradeInstaller.openInstallPermissionSettings());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dratelio.app", settings.getDataString());

        File apk = new File(app.getCacheDir(), "update.apk");
        // A missing file and an empty file are both refused, and no page is opened.
        assertFalse(UpgradeInstaller.installApk(apk.getPath()));
        assertTrue(apk.createNewFile());
        assertFalse(UpgradeInstaller.installApk(apk.getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With these four bytes the file is accepted as content. Installing from unknown sources
        // is not yet allowed, though, so installApk returns false and opens that settings page
        // instead.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        assertFalse(UpgradeInstaller.installApk(apk.getPath()));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        // Once installs may be requested, the APK is served through the FileProvider authority
        // "com.dratelio.app.fileprovider" under "cache/update.apk". It is typed as an Android
        // package archive, and the installer is granted read access.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(UpgradeInstaller.installApk(apk.getPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.dratelio.app.fileprovider/cache/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
