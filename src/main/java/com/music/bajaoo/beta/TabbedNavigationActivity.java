/*
 * Hosts a four-page tab pager (playlist, audio, video, albums), a navigation drawer and a banner
 * ad. onCreate wires the drawer toggle, ad, drawer listener and pager. onResume marks
 * PlaybackState running, resumes the ad, registers the connectivity receiver and reselects the tab
 * saved in the static selectedTab. onPause mirrors this: it pauses the ad, marks playback stopped,
 * saves the tab, sends a local "com.notifyTheUser" broadcast and unregisters the receiver.
 * Connectivity changes load and show the ad, or hide it when offline.
 */
package com.music.bajaoo.beta;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class TabbedNavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    LocalBroadcastManager broadcastManager;
    Context context;
    TabLayout.Tab currentTab;
    /**
     * Static, so the last selected tab survives recreation of this activity within the same
     * process. The default of 1 selects the audio tab.
     */
    static int selectedTab = 1;
    private AdView adView;


    /**
     * Active only between onResume and onPause. On each connectivity change it requests a fresh ad
     * when online and hides the banner when offline.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isNetworkConnected(context)) {
                adView.setVisibility(View.GONE);
            } else {
                if (adView != null) {
                    loadBannerAd();
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Tries the store app's market: link first. If no app handles it, the
     * ActivityNotFoundException falls back to the store's web page in a browser.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off this task's back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Opens a chooser of send apps. The subject carries the device model, base OS and release
     * string so reports identify the device.
     */
    private void sendFeedback() {

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/html");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@player.example"});

        send.putExtra(Intent.EXTRA_SUBJECT, "Report from " + Build.MODEL + " " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE);
        send.putExtra(Intent.EXTRA_TEXT, "I wish to/I was having problem ...");
        startActivity(Intent.createChooser(send, "Help us get better : "));
    }

    private void shareApp() {
        String filePath = getApplicationContext().getApplicationInfo().sourceDir;

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("*/*");

        // Append file and send Intent
        File originalApk = new File(filePath);

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(originalApk));
        startActivity(Intent.createChooser(intent, "Share app via"));
    }

    /**
     * Ignores its context parameter and uses this activity's connectivity service. Returns true
     * only when an active network exists and is connected.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * Every branch falls through to closing the drawer. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.now_playing_navigation) {
            // Calls the base back behaviour directly, bypassing the drawer check in this class's
            // onBackPressed, so it leaves this screen.
            super.onBackPressed();

        } else if (id == R.id.equilizer_navigation) {


            Intent eqIntent = new Intent();
            // Passes the music service's audio session id and this package name so the system
            // effect panel applies to this app's playback.
            eqIntent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            eqIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicService.getAudioSessionId());

            // Starts the panel only if some activity resolves the intent (request code 100);
            // otherwise shows a toast.
            if (eqIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(eqIntent, 100);
            } else {
                Toast.makeText(this, "No Equilizer Found", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.feedback_navigation) {

            sendFeedback();

        } else if (id == R.id.nav_send) {
            shareApp();

        } else if (id == R.id.nav_rating) {
            rateApp();
        } else if (id == R.id.nav_about) {
            showAboutDialog();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each call builds a new request and replaces the listener. A loaded ad shows the banner and a
     * failed load hides it.
     */
    void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
    }

    void showAboutDialog() {

        AlertDialog.Builder title = new AlertDialog.Builder(this).setTitle("About Bajaoo!")
                .setMessage("Bajaoo music player version 1.0 ");
        title.show();
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it perform the default
     * back action.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed_navigation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Initializes the ads SDK before any ad request is made below.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = (AdView) findViewById(R.id.adView);

        // Applies the same online/offline rule as connectivityReceiver at startup.
        if (!isNetworkConnected(context)) {
            adView.setVisibility(View.GONE);
        } else {
            if (adView != null) {
                loadBannerAd();
                adView.setVisibility(View.VISIBLE);
            }
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors.
        navigationView.setItemIconTintList(null);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per pager page, titled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();

        // Paired with markRunning in onResume, so PlaybackState reflects whether this screen is in
        // the foreground.
        PlaybackState.markStopped();

        try {
            // Saves the current tab for onResume; any exception is only logged.
            selectedTab = tabLayout.getSelectedTabPosition();
            Log.d("errorsx", "" + selectedTab);
        } catch (Exception e) {
            Log.d("errorsx", "" + e.getMessage());
        }

        // Sent on every pause through the local broadcast manager, so only receivers in this app
        // see it.
        Intent intent = new Intent("com.notifyTheUser");
        broadcastManager.sendBroadcast(intent);
        // Paired with the registerReceiver call in onResume.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlaybackState.markRunning();

        if (adView != null)
            adView.resume();

        // System connectivity-change action that drives connectivityReceiver.
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);

        try {
            // getTabAt returns null for an out-of-range index, in which case no tab is reselected.
            currentTab = tabLayout.getTabAt(selectedTab);
            if (currentTab != null)
                currentTab.select();
        } catch (NullPointerException ex) {
        }

    }

    /**
     * Maps pager positions 0 to 3 to the playlist, audio, video and albums fragments.
     * FragmentPagerAdapter calls getItem only when that page's fragment does not already exist.
     * getCount limits positions to these four.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment frag = null;
            if (position == 0)
                frag = new PlaylistFragment();
            else if (position == 1) {
                frag = new AudioFragment();
            } else if (position == 2) {
                frag = new VideoFragment();
            } else if (position == 3) {
                frag = new AlbumsFragment();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] tabs = new String[]{"playlist", "audio", "video", "albums"};
            // Titles follow the same index order as getItem, and a position outside 0 to 3 gets a
            // null title.
            return position >= 0 && position < tabs.length ? tabs[position] : null;

        }
    }
}
