// Stand-in for the Qt C++ side's start-up, which cannot be had here. Under Robolectric it starts
// the app (DrateLioApp, then MainActivity), turns background mode on, starts the WorkerService
// that this asks for, marks the history bridge ready and passes the command line's settings through
// WorkerService's static setters, as the Qt side does. Then it runs the main looper for the given
// seconds and prints each notification posted and each history JSON received. Not a test.
//
//   java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
//       com.dratelio.stubs.QtSideLauncher SERVER_URL USER_ID LAN_URL PAIRING_CODE SECONDS
package com.dratelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.dratelio.MainActivity;
import com.dratelio.worker.WorkerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QtSideLauncher {
    /** The arguments cross into Robolectric's sandbox, which loads this class anew, as a property. */
    private static final String ARGS = "qtside.args";

    public static void main(String[] args) {
        if (args.length != 5) {
            System.err.println("usage: QtSideLauncher SERVER_URL USER_ID LAN_URL PAIRING_CODE SECONDS");
            System.exit(2);
        }
        System.setProperty(ARGS, String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(QtSideLauncher.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        String[] a = System.getProperty(ARGS).split("\n", -1);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.enableBackgroundMode();
        Intent requested = shadowOf(app).getNextStartedService();
        ServiceController<WorkerService> service =
                Robolectric.buildService(WorkerService.class, requested).create().startCommand(0, 1);

        WorkerService.markHistoryBridgeReady();
        WorkerService.setSignalServerUrlStatic(a[0]);
        WorkerService.setPollingUserIdStatic(a[1]);
        WorkerService.setLanDesktopUrlStatic(a[2]);
        WorkerService.setLanPairingCodeStatic(a[3]);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, String> shown = new HashMap<>();
        List<String> history = ShadowWorkerService.received();
        int printed = 0;
        long end = System.currentTimeMillis() + Long.parseLong(a[4]) * 1000L;
        while (System.currentTimeMillis() < end) {
            // The LAN poller posts from its own thread and the server poller on the main looper;
            // both share one id space, so look before and after the looper runs.
            printNew(nm, shown);
            shadowOf(Looper.getMainLooper()).idle();
            printNew(nm, shown);
            for (; printed < history.size(); printed++) {
                System.out.println("history: " + history.get(printed));
            }
            Thread.sleep(100);
        }
        service.destroy();
    }

    private static void printNew(NotificationManager nm, Map<Integer, String> shown) {
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!line.equals(shown.put(sbn.getId(), line))) {
                System.out.println("notification #" + sbn.getId() + ": " + line);
            }
        }
    }
}
