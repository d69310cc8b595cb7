/*
 * Tests how the splash screen reacts to the storage and phone-state permission prompt. Each test
 * starts AppHost on the sample media list and stops it afterwards. The tests launch SplashScreen,
 * answer or skip its permission request through AppHost, and then check whether the splash
 * finishes and MainActivity comes next.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The splash opens the player once storage and phone are allowed. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void start() throws IOException {
        AppHost.start(AppHost.SAMPLE);
    }

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void grantedOpensThePlayerAfterTwoSeconds() {
        AppHost.grantPermissions();
        SplashScreen splash = AppHost.launch(SplashScreen.class);
        // Nothing has started at 1800 and the splash finishes by 2000, so the delay must be over
        // 1800 and at most 2000.
        AppHost.idleFor(1800);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        AppHost.idleFor(200);
        assertTrue(splash.isFinishing());
        assertTrue(AppHost.follow() instanceof MainActivity);
    }

    @Test
    public void askedAndGrantedOpensThePlayerAtOnce() {
        SplashScreen splash = AppHost.launch(SplashScreen.class);
        // assertArrayEquals checks order, so storage must be requested before phone state.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        AppHost.answerPermissions(splash, true);
        assertTrue(splash.isFinishing());
        assertTrue(AppHost.follow() instanceof MainActivity);
    }

    @Test
    public void deniedExplainsAndGrantAsksAgain() {
        SplashScreen splash = AppHost.launch(SplashScreen.class);
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        AppHost.answerPermissions(splash, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // Compared by identity, so this passes only if the dialog's button made a new request
        // object, not if the first was kept.
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void anEmptyAnswerAsksForAllPermissions() {
        SplashScreen splash = AppHost.launch(SplashScreen.class);
        // Dismissing gives the result callback an empty answer, which is neither a grant nor a
        // denial, so the splash stays open with a toast.
        AppHost.dismissPermissions(splash);
        assertEquals("I need all permissions to work properly", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }
}
