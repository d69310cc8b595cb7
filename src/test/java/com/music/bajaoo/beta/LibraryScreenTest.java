/*
 * Robolectric tests that start the app with the sample library, open the library screen from the
 * player's playlist button, and check what that screen offers: its four tabs and the now-playing
 * footer, every navigation-drawer item, and the banner's reaction to connectivity. Each test gets
 * a fresh screen from the @Before method and is torn down by the @After method. The helpers stand
 * in for the user and the device. pick opens the drawer and fires one menu item. handles registers
 * another app in the shadow package manager so an intent can resolve. network swaps the active
 * network and broadcasts the change.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The library screen's tabs and footer, its drawer, its banner. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    /**
     * Set before every test and read by every helper, so helpers may only run after setup.
     */
    private TabbedNavigationActivity lib;

    @Before
    public void openFromThePlayer() throws IOException {
        MainActivity player = AppHost.startApp(AppHost.SAMPLE);
        player.findViewById(R.id.playlistbutton).performClick();
        // The playlist click starts the library activity, and AppHost.follow hands it back so the
        // tests can drive it directly.
        lib = AppHost.follow();
    }

    @After
    public void stop() {
        // Runs after each test so the next @Before starts the app anew.
        AppHost.stop();
    }

    @Test
    public void fourTabsAndAFooterThatPlaysAndGoesBack() {
        TabLayout tabs = (TabLayout) lib.findViewById(R.id.tabs);
        // The pager's page count must equal the four tab titles checked next.
        assertEquals(4, ((ViewPager) lib.findViewById(R.id.container)).getAdapter().getCount());
        String[] titles = {"playlist", "audio", "video", "albums"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
        // Index 1 is "audio" in the titles above, so the screen opens on the audio tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("Amber Road", text(R.id.songName2z1));
        assertEquals("Mira Sol", text(R.id.singerNamez1));

        View play = lib.findViewById(R.id.imageButtonz1);
        play.performClick();
        // Lets the click's queued work run before the service is asked whether it plays.
        AppHost.settle();
        assertTrue(AppHost.service().isPlaying());
        // The play button's background is swapped to the pause drawable; getCreatedFromResId tells
        // which resource built it.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getBackground()).getCreatedFromResId());

        // Tapping the footer body finishes the library, which returns to the player.
        lib.findViewById(R.id.vieOfFragment).performClick();
        assertTrue(lib.isFinishing());
    }

    @Test
    public void footerFollowsTheSongsAfterAScreenCoveredIt() {
        lib.findViewById(R.id.imageButtonz1).performClick();
        AppHost.controller(lib).pause().resume(); // a chooser or dialog screen came and went
        AppHost.idleFor(187000);
        // The footer must show the following song within 15000 ms of settling, which proves it
        // still listens after the pause and resume.
        assertTrue(AppHost.settleUntil(() -> "Blue Harbour".equals(text(R.id.songName2z1)), 15000));
    }

    @Test
    public void everyDrawerItem() {
        ShadowPackageManager pm = shadowOf(lib.getPackageManager());
        // With no app handling the equaliser action, the item only shows a toast.
        pick(R.id.equilizer_navigation);
        assertEquals("No Equilizer Found", ShadowToast.getTextOfLatestToast());
        handles(pm, "com.example.eq", new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), null);
        pick(R.id.equilizer_navigation);
        // Once an app handles the action, the item starts it for a result and passes this
        // package's name.
        Intent eq = shadowOf(lib).getNextStartedActivityForResult().intent;
        assertEquals(lib.getPackageName(), eq.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));

        pick(R.id.feedback_navigation);
        Intent mail = chosen(Intent.ACTION_SEND);
        assertEquals("support@player.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        pick(R.id.nav_send);
        // Sharing from nav_send offers the file through a file-scheme Uri.
        assertEquals("file", ((Uri) chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // From here on, an intent that no registered app handles does not start. The browser is
        // registered first, so the market intent fails and the web address is opened. After the
        // store is added, the market address wins.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // only what resolves starts
        handles(pm, "com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "http");
        pick(R.id.nav_rating); // no store app: the web page
        assertEquals("http://play.google.com/store/apps/details?id=com.music.bajaoo.beta",
                shadowOf(lib).getNextStartedActivity().getDataString());
        handles(pm, "com.example.store", new IntentFilter(Intent.ACTION_VIEW), "market");
        pick(R.id.nav_rating);
        assertEquals("market://details?id=com.music.bajaoo.beta", shadowOf(lib).getNextStartedActivity().getDataString());

        pick(R.id.nav_about);
        // The about item shows an AlertDialog; its title view is read through the framework's
        // alertTitle id.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Bajaoo!", ((TextView) about.findViewById(R.id.alertTitle)).getText().toString());

        // Now playing returns to the player by finishing the library.
        pick(R.id.now_playing_navigation);
        assertTrue(lib.isFinishing());
    }

    @Test
    public void bannerShowsWhileTheNetworkIsUp() {
        View ad = lib.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        network(false);
        assertEquals(View.GONE, ad.getVisibility());
        network(true);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) lib.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Up installs a connected Wi-Fi NetworkInfo; down leaves no active network at all.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast makes the screen recheck the network, and settle runs its receiver before
        // the caller asserts visibility.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
    }

    /** The user opens the drawer and taps the item. */
    private void pick(int item) {
        ((DrawerLayout) lib.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) lib.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Lets the menu action and anything it posts finish before the caller checks toasts,
        // dialogs or started intents.
        AppHost.settle();
    }

    private Intent chosen(String action) {
        // Takes the next started activity from the queue, so calls must come in the same order as
        // the picks that started them.
        Intent chooser = shadowOf(lib).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    /** Another app on the device handles the action (and scheme). */
    private static void handles(ShadowPackageManager pm, String pkg, IntentFilter filter, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        // Implicit intents passed to startActivity carry the default category, so a filter without
        // it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme leaves the filter without data, which fits the equaliser intent; this
        // intent has no Uri.
        if (scheme != null) filter.addDataScheme(scheme);
        // The activity is registered before its filter, which refers to it by ComponentName.
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    private String text(int id) {
        return ((TextView) lib.findViewById(id)).getText().toString();
    }
}
