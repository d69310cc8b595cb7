/*
 * Sends a broadcast addressed to MyReceiver by component and reads ShadowLog to show that the
 * receiver ran exactly once.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    // The manifest-registered receiver logs a broadcast sent to it by component.
    @Test
    public void logsBroadcastDeliveredToIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MyReceiver.class);
        app.sendBroadcast(intent);
        // Delivery is posted to the main looper, which is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyReceiver");
        // Exactly one entry: a second delivery, or none at all, fails the size check.
        assertEquals(1, logs.size());
        assertEquals("received sir", logs.get(0).msg);
    }
}
