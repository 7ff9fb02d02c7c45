// Stand-in for the Qt C++ side's native WorkerService.forwardSignalToHistory (JNI), which cannot be
// had here: a Robolectric shadow of WorkerService that keeps each signal-history JSON it receives.
// It is registered in src/test/resources/robolectric.properties.
package com.dratelio.stubs;

import com.dratelio.worker.WorkerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(WorkerService.class)
public class ShadowWorkerService extends ShadowService {
    /** Signals are forwarded from the main looper and from the LAN poller's thread. */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void forwardSignalToHistory(String json) {
        received.add(json);
    }

    /** Each history JSON received so far, oldest first. */
    public static List<String> received() {
        return received;
    }
}
