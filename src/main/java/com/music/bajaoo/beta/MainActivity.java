/*
 * Drives the main player screen: it binds to MusicService, shows the current audio or video item's
 * title, artist, duration and round album art over a blurred copy, and forwards play, next,
 * previous, seek and swipe actions to the service. Position, title, artist and path live in the
 * shared PlaybackState, while item data comes from PlayListHelper, indexed by that position and
 * read from its song or video list according to audioVideoMode. onCreate restores the last session
 * from preferences, then starts and binds the service. onResume registers the local broadcast
 * receiver that moves the seek bar and, when needsReload is set, redraws art and labels, and
 * onPause unregisters it. Leaving while idle can pass through an interstitial ad, whose close
 * finishes the activity.
 */
package com.music.bajaoo.beta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener{

    /**
     * Assigned only in onServiceConnected; calls on it are guarded by serviceBound, which becomes
     * true in that same callback.
     */
    private MusicService musicService;
    static boolean debugFlag;
    /**
     * Set in onCreate to the saved seek progress, in milliseconds, when a session is restored.
     */
    static int pendingPosition;
    static String lastSongPath;
    String currentSongName;
    String currentSingerName;
    SharedPreferences prefs;
    /**
     * false selects the song list and true the video list for every PlayListHelper lookup; it is
     * restored from the "audiovideoflag" preference and forced to true when playNext takes an item
     * from the queue.
     */
    static boolean audioVideoMode=false;
    ImageButton playButton,nextButton,prevButton;
    static boolean pendingRestore = false;
    /**
     * Saved seek progress in milliseconds from the "progress" preference; onResume reapplies it to
     * the seek bar while restricted is set.
     */
    int savedProgress = 0;
    /**
     * Set by playNext when it plays a queued video, so the next broadcast reaching
     * playbackReceiver reloads art and labels and then clears it.
     */
    static boolean needsReload=false;
    ImageButton playlistButton;
    /**
     * Duration of the restored item; onResume uses it as the seek bar maximum while restricted is
     * set.
     */
    int savedDuration;
    /**
     * Last progress read from a broadcast's "durationintent" extra, defaulting to 0; onResume puts
     * it back on the seek bar after a pause.
     */
    static int receivedDuration;
    PlayListHelper playList;
    ImageView albumArtView;
    /**
     * Duration of the current item in milliseconds; it also becomes the seek bar maximum, so seek
     * progress shares the same unit.
     */
    static int songDuration;
    String durationLabel;
    TextView runningDurationText;
    TextView durationText;
    SeekBar seekBar;
    TextView songNameView;
    LocalBroadcastManager localBroadcastManager;
    TextView singerNameView;
    ImageView blurredArtView;
    BlurTask blurTask;
    static String firstSongPath;
    String currentDataPath;
    Uri currentUri;
    private GestureDetector gestureDetector;
    View.OnTouchListener touchListener;
    LinearLayout footerLayout;
    /**
     * True when the synchronous song load in onCreate found at least one song; together with
     * MusicService.serviceRunning it gates every playback action.
     */
    boolean hasSongs=false;
    ImageButton repeatButton;
    /**
     * Read from the "restrictionFlag" preference; when true, the next onResume restores the saved
     * progress instead of calling updateControls, then clears it.
     */
    boolean restricted = false;
    InterstitialAd interstitialAd;
    public static boolean repeatEnabled=false;
    /**
     * Static, so it outlives this activity instance; set in the connection callbacks and cleared
     * in onDestroy after unbinding.
     */
    static boolean serviceBound=false;

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the playlist button and the footer layout both open
        // TabbedNavigationActivity.
        int i = v.getId();
        if (i == R.id.playlistbutton) {
            startActivity(new Intent(MainActivity.this, TabbedNavigationActivity.class));
        } else if (i == R.id.btn_repeat) {
            // Toggles the shared static repeat flag and swaps the icon to match, so the icon
            // always shows the flag's current value.
            if (repeatEnabled) {
                repeatEnabled = false;
                Toast.makeText(this, "repeat off", Toast.LENGTH_SHORT).show();
                repeatButton.setImageResource(R.drawable.ic_repeat);
            } else {
                repeatEnabled = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_focused);
                Toast.makeText(this, "repeat on", Toast.LENGTH_SHORT).show();

            }
        } else if (i == R.id.imageButtonPlay) {
            v.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageview_click_animation));
            // Needs songs on the device or a running service, and also a bound service; otherwise
            // the tap only plays the animation.
            if (hasSongs || MusicService.serviceRunning) {
                if (serviceBound) {
                    musicService.togglePlayback();
                    // The icon is chosen from isPlaying after the toggle, so it shows the
                    // resulting state rather than assuming which way the toggle went.
                    if (musicService.isPlaying())
                        playButton.setImageResource(R.drawable.pause);
                    else
                        playButton.setImageResource(R.drawable.play_button_final);
                }
            }
        } else if (i == R.id.imageView) {
            // The album art view acts as a second play/pause button with the same checks as the
            // play button.
            v.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.imageview_click_animation));
            if (hasSongs || MusicService.serviceRunning) {
                if (serviceBound) {
                    musicService.togglePlayback();
                    Log.d("flag", debugFlag + "");
                    if (musicService.isPlaying())
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pause));
                    else
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_button_final));
                }

            }
        } else if (i == R.id.xabcd) {
            startActivity(new Intent(MainActivity.this, TabbedNavigationActivity.class));
        } else if (i == R.id.imageButtonNext) {
            Runnable playR = new Runnable() {
                @Override
                public void run() {
                    playNext();
                }
            };

            // run() executes on the calling (UI) thread
            Thread playTh = new Thread(playR);
            playTh.run();
        } else if (i == R.id.imageButtonPrev) {
            Runnable playR = new Runnable() {
                @Override
                public void run() {
                    playPrevious();
                }
            };

            // run() executes on the calling (UI) thread
            Thread playTh = new Thread(playR);
            playTh.run();
        }
    }
    /**
     * Actions are added in onCreate; the receiver is registered in onResume and unregistered in
     * onPause, so it only reacts while the screen is in the foreground.
     */
    IntentFilter receiverFilter = new IntentFilter();
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "changeButton" refreshes the play icon, and only while bound; the rest of
            // onReceive runs for every registered action.
            if (intent.getAction().equals("changeButton") && serviceBound) {
                    if(musicService.isPlaying())
                        playButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.pause));
                    else
                        playButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,R.drawable.play_button_final));
            }
                // An action sent without a "durationintent" extra yields 0 and sends the seek bar
                // back to the start.
                receivedDuration = intent.getIntExtra("durationintent", 0);
                if(seekBar.getProgress()==0)
                { seekBar.setProgress(0);
                }
                seekBar.setProgress(receivedDuration);
                Log.d("Mainactivity", "mainactivity onreceive called" + receivedDuration);
                Log.d("Mainactivity", "received sir" + intent.getIntExtra("durationintent", 0));

                // Set by playNext's queue branch, so art and labels are redrawn once for the
                // queued item and the flag is then cleared.
                if (needsReload) {

                    Uri uri = playList.getAlbumArtUri(MainActivity.this);
                    // For selection type 0 the art follows audioVideoMode, a video path in video
                    // mode and the MediaStore album art otherwise; any other selection type always
                    // uses the album art URI.
                    switch (MusicService.selectionType) {
                        case 0:
                            if(!audioVideoMode)
                            loadAlbumArtFromUri(uri);
                            else {
                                String path=playList.getVideoPath(PlaybackState.getPosition());
                                loadAlbumArtFromPath(path);
                            }
                            break;

                        default:
                            loadAlbumArtFromUri(uri);
                    }
                    updateControls(true);
                    needsReload = false;
                    Log.d("Mainac", "receiver");
                }
            }

    };

    /**
     * Steps back one item and clamps at 0, so previous on the first item replays it: position 0
     * becomes -1, then 0. Art, title, artist and the adapter highlight change only when the new
     * item has a path, then the bound service plays it and the labels refresh.
     */
    void playPrevious()
    {
        if(!hasSongs && !MusicService.serviceRunning)
        {
            Toast.makeText(MainActivity.this,"No songs found in the device!!",Toast.LENGTH_SHORT).show();
        }
        else {
            PlaybackState.setPosition(PlaybackState.getPosition()-1);
            if (PlaybackState.getPosition()<0) {
                PlaybackState.setPosition(0);
            }
            String path=null;
            int playIndexLocal=PlaybackState.getPosition();
            if(!audioVideoMode) {
                path = playList.getSongPath(PlaybackState.getPosition());
                if(path!=null) {
                    Uri uri = playList.getAlbumArtUri(MainActivity.this);
                    loadAlbumArtFromUri(uri);
                    // Audio mode hands the art URI to FooterFragment and marks the row in
                    // SongAdapter; the video branch below does the same with the path and
                    // VideoAdapter.
                    FooterFragment.currentUri = uri;
                    PlaybackState.setTitle(playList.getSongName(playIndexLocal));
                    PlaybackState.setArtist(playList.getSongTitle(playIndexLocal));
                    SongAdapter.playingPosition = playIndexLocal;
                }
            }
            else {
                path = playList.getVideoPath(playIndexLocal);
                    if(path!=null){
                        loadAlbumArtFromPath(path);
                        FooterFragment.currentSongId = path;
                        PlaybackState.setArtist(playList.getVideoTitle(playIndexLocal));
                        PlaybackState.setTitle(playList.getVideoName(playIndexLocal));
                        PlaybackState.setPath(path);
                        VideoAdapter.selectedPosition = playIndexLocal;
                    }
            }
            if(serviceBound)
                musicService.playFromPath(path);
            updateControls(true);
        }
        // The notification is refreshed whenever the service is bound, even after the no-songs
        // toast.
        if(serviceBound)
            musicService.updateNotification();
    }
    /**
     * Writes straight to the shared PlaybackState, so the next playNext or playPrevious steps from
     * this position.
     */
    public void setSavedPosition(int savedPosition)
    {
        PlaybackState.setPosition(savedPosition);
    }
    /**
     * Blurs a bitmap off the UI thread and crossfades it into blurredArtView's background; a new
     * instance is needed per bitmap.
     */
    private class BlurTask extends AsyncTask {

        /**
         * Uses blur radius 8; any exception is printed and yields null, which showBlurredArt
         * ignores, leaving the previous background in place.
         */
        protected Drawable blurInBackground(Bitmap... params) {
            Drawable drawable = null;
            try {

                    drawable = BlurHelper.blur(params[0], getBaseContext(), 8);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        protected void showBlurredArt(Drawable d) {
            if (d == null) return;
            // With an existing background a TransitionDrawable crossfades old to new over 200 ms;
            // on the first load the blur is set directly.
            if (blurredArtView.getBackground() != null) {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                        blurredArtView.getBackground(),
                        d});
                blurredArtView.setBackground(td);
                td.startTransition(200);
            } else
                blurredArtView.setBackground(d);

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Callers pass one Bitmap[] as the whole varargs array, so its runtime type is
            // Bitmap[] and this cast succeeds.
            return blurInBackground((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBlurredArt((Drawable) result);
        }
    }
    /**
     * A null URI does nothing, leaving the previous art and blur on screen.
     */
    void loadAlbumArtFromUri(Uri uri) {
        if (uri != null) {
            blurTask=null;
            // A fresh task each call, since an AsyncTask instance can be executed only once.
            blurTask = new BlurTask();
            try {
                // The bitmap is decoded on the calling thread; on IOException the blur is skipped,
                // but Glide below still loads the sharp art.
                Bitmap blurytBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                blurTask.execute(new Bitmap[]{blurytBitmap});
            } catch (IOException e) {
            }
            // Glide skips its memory cache, so the same URI is decoded again each time; the
            // placeholder shows while loading.
            Glide.with(MainActivity.this).load(uri).asBitmap().skipMemoryCache(true).centerCrop().placeholder(R.drawable.status_bar_img).into(new BitmapImageViewTarget(albumArtView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    circularBitmapDrawable.setCornerRadius(5000);
                    albumArtView.setImageDrawable(circularBitmapDrawable);
                }

            });

        }
    }
    /**
     * Unlike loadAlbumArtFromUri, the blur starts only after Glide delivers a bitmap, so on
     * failure the error drawable is shown and the old blurred background stays.
     */
    void loadAlbumArtFromPath(String path) {
        Log.d("avplayer","path"+path);
        Glide.with(MainActivity.this).load(path).asBitmap().centerCrop().skipMemoryCache(true).error(R.drawable.status_bar_img).into(new BitmapImageViewTarget(albumArtView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                // getBitmap returns the source bitmap, so the blur works on the square centre crop
                // rather than the circle.
                Bitmap blurytBitmap=circularBitmapDrawable.getBitmap();
                circularBitmapDrawable.setCornerRadius(5000);
                albumArtView.setImageDrawable(circularBitmapDrawable);
                new BlurTask().execute(new Bitmap[]{blurytBitmap});
            }

        });
    }
    /**
     * Reads title, artist and duration of the item at PlaybackState's position, shows them, writes
     * title and artist back to PlaybackState and sizes the seek bar to the duration. transform
     * true also forces the pause icon for callers that just started playback, while onResume
     * passes false and sets the icon from the service state. With neither songs nor a running
     * service it only shows a toast.
     */
    void updateControls(boolean transform) {
        Log.d("MyIndicator", "reconfigure");
        if (hasSongs || MusicService.serviceRunning) {
            // Only selection type 0 honours video mode; any other type reads the song list.
            switch (MusicService.selectionType) {
                case 0:
                    if (!audioVideoMode) {
                        currentSongName = playList.getSongName(PlaybackState.getPosition());
                        currentSingerName = playList.getSongTitle(PlaybackState.getPosition());
                        songDuration = playList.getSongDuration();
                    } else {
                        currentSongName = playList.getVideoName(PlaybackState.getPosition());
                        currentSingerName = playList.getVideoTitle(PlaybackState.getPosition());
                        songDuration = playList.getVideoDuration();
                    }
                    break;
                default:
                    currentSongName = playList.getSongName(PlaybackState.getPosition());
                    currentSingerName = playList.getSongTitle(PlaybackState.getPosition());
                    songDuration = playList.getSongDuration();
                    Log.d("MyIndic","reporting from gigy"+currentSongName+"current position"+PlaybackState.getPosition());
            }

            songNameView.setText(currentSongName);
            singerNameView.setText(currentSingerName);
            PlaybackState.setTitle(currentSongName);
            PlaybackState.setArtist(currentSingerName);

            Log.d("gigyREc","reporting from gigy"+currentSongName);
            Log.d("gigyREc","reporting from gigy"+currentSingerName);

            Log.d("abcd", songDuration + "");

            durationLabel = formatTime(songDuration);
            durationText.setText(durationLabel);
            // Progress values from the service and the user's drags are in milliseconds, the unit
            // formatTime expects.
            seekBar.setMax(songDuration);
            if (transform)
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pause));
        } else
            Toast.makeText(this, "No Songs Found in the device!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Worked example: 3,725,000 ms gives mins = 1, seconds = 2 and extraHours = 5, so "1:2:05";
     * 65,000 ms gives mins = 0 and returns "1:05". Only the last field is zero-padded, and the
     * leading field is dropped when mins is 0.
     */
    String formatTime(int millisec)//formats a time in milliseconds for display
    {
        int mins = millisec / (1000 * 60 * 60);
        int seconds = (millisec % (1000 * 60 * 60)) / (1000 * 60);
        int extraHours = ((millisec % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        //perform formatting operations over here depending upon the hours and minutes
        if (mins > 0)
            if (extraHours < 10)
                return mins + ":" + seconds + ":0" + extraHours;
            else
                return mins + ":" + seconds + ":" + extraHours;
        else if (extraHours < 10)
            return seconds + ":0" + extraHours;
        else
            return seconds + ":" + extraHours;

    }
    void bindMusicService() {
        // Each call builds a new ServiceConnection and stores it in serviceConnection, which
        // onDestroy later passes to unbindService.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Bound: take the service instance from the binder
                MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;


            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The reference is kept while MusicService reports itself running; serviceBound is
                // cleared either way, and that flag gates every later call.
                if (!MusicService.serviceRunning)
                    musicService = null;
                serviceBound = false;
            }
        };
        Intent intent = new Intent(MainActivity.this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; binding is
        // asynchronous, so serviceBound stays false until onServiceConnected runs.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }


    ServiceConnection serviceConnection;

    /**
     * The onAdClosed() override finishes this activity. onBackPressed relies on that after calling
     * interstitialAd.show() instead of finish().
     */
    void setupInterstitialAd()
    {
        // Called at the end of onCreate, so the ad is requested as the screen opens and has time
        // to load before back is pressed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen2));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("interstitial","add loaded successfully");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d("interstitial","add loaded unsuccessful"+i);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                    finish();
            }

        });

    }
    /**
     * Advances one item, or first takes the head of PlayListHelper.queuedSongPositions when the
     * queue is not empty. At the end of the list the position stays on the last item and only the
     * play icon is reset.
     */
    void playNext()
    {
        if(!(hasSongs || MusicService.serviceRunning ))
        {
            Toast.makeText(MainActivity.this,"No songs found in the device!!",Toast.LENGTH_SHORT).show();
        }
        else
        {
            // With an empty queue the position steps forward in the current list; otherwise the
            // queued index wins and is looked up in the video list.
            if(PlayListHelper.queuedSongPositions.isEmpty()) {
                PlaybackState.setPosition(PlaybackState.getPosition() + 1);
                String path;
                int playIndexLocal=PlaybackState.getPosition();
                if(!audioVideoMode) {
                    path=playList.getSongPath(playIndexLocal);
                    // Art, titles and the adapter highlight change only for an item that has a
                    // path.
                    if(path!=null) {
                        Uri uri = playList.getAlbumArtUri(MainActivity.this);
                        PlaybackState.setArtist(playList.getSongTitle(playIndexLocal));
                        PlaybackState.setTitle(playList.getSongName(playIndexLocal));

                        SongAdapter.playingPosition = playIndexLocal;
                        loadAlbumArtFromUri(uri);
                        FooterFragment.currentUri = uri;
                    }

                }
                else{
                    path=playList.getVideoPath(playIndexLocal);
                    if(path!=null){
                        PlaybackState.setPath(path);
                        loadAlbumArtFromPath(path);
                        PlaybackState.setTitle(playList.getVideoName(playIndexLocal));
                        PlaybackState.setArtist(playList.getVideoTitle(playIndexLocal));
                        VideoAdapter.selectedPosition = playIndexLocal;
                    }
                }
                // Without a path the position is set back one step, for example from 10 back to 9,
                // only the play icon is reset and nothing is sent to the service.
                if(path!=null) {
                    PlaybackState.setPosition(PlaybackState.getPosition());
                    if (serviceBound)
                        this.musicService.playFromPath(path);
                    Log.d("Music", "nextButton::" + path);

                    updateControls(true);
                }
                else {
                    PlaybackState.setPosition(playIndexLocal - 1);
                    playButton.setImageResource(R.drawable.play_button_final);
                }
            }
            else{
                // Takes and removes the head of the queue, so each queued index plays once, in the
                // order it was queued.
                int queuePosition=PlayListHelper.queuedSongPositions.get(0);
                PlayListHelper.queuedSongPositions.remove(0);
                PlaybackState.setPosition(queuePosition);
                String path=playList.getVideoPath(queuePosition);
                if(serviceBound)
                    musicService.playFromPath(path);
                // Queued items are looked up as videos, so the mode flips to video; nothing is
                // drawn here, and needsReload lets the next receiver broadcast redraw art and
                // labels.
                audioVideoMode=true;
                needsReload=true;
                PlaybackState.setArtist(playList.getVideoTitle(queuePosition));
                PlaybackState.setTitle(playList.getVideoName(queuePosition));
                PlaybackState.setPath(path);
            }
        }
        // Refreshed on every path, including after the no-songs toast, whenever the service is
        // bound.
        if(serviceBound)
            musicService.updateNotification();
    }
   /**
    * While playing, back only moves the task to the background, so playback continues. Otherwise
    * the exit goes through the interstitial when interstitialAd.isLoaded() is true, else finish(). With a
    * null interstitialAd, nothing happens.
    */
   @Override
    public void onBackPressed()
    {

       try {
           // not bound: jump straight to finish()
           if(!serviceBound)
               throw new Exception("hello");
           // An exception from isPlaying also lands in the catch below and finishes the activity.
           if(musicService.isPlaying())
               moveTaskToBack(true);
           else {
               if (interstitialAd != null)
               {
                   if(interstitialAd.isLoaded())
                       interstitialAd.show();
                   else
                       finish();
               }
           }

       }
        catch (Exception e)
       {
           finish();
       }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These are the actions playbackReceiver handles once onResume registers it.
        receiverFilter.addAction("com.android.myservice");
        receiverFilter.addAction("songdataforservice");
        receiverFilter.addAction("updatingAtRuntime");
        receiverFilter.addAction("changeButton");

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Initial progress; it is replaced by the saved progress below when a session is restored.
        seekBar.setProgress(1000);
        albumArtView = (ImageView) findViewById(R.id.imageView);
        songNameView = (TextView) findViewById(R.id.displaySongName);
        singerNameView = (TextView) findViewById(R.id.displaySingerName);
        durationText = (TextView) findViewById(R.id.textViewForDuration);
        runningDurationText = (TextView) findViewById(R.id.songRunningDuration);
        playList = new PlayListHelper();
        playlistButton = (ImageButton) findViewById(R.id.playlistbutton);
        playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
        nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
        prevButton = (ImageButton) findViewById(R.id.imageButtonPrev);
        repeatButton = (ImageButton) findViewById(R.id.btn_repeat);

        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        prevButton.setOnClickListener(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);



        blurredArtView = (ImageView) findViewById(R.id.mBlurredArt);
        repeatButton.setOnClickListener(this);
        blurredArtView.setCameraDistance(1f);

        playlistButton.setOnClickListener(this);
        footerLayout=(LinearLayout)findViewById(R.id.xabcd);
        footerLayout.setOnClickListener(this);
        blurTask=new BlurTask();
        Log.d("big_tension","creation");

        // This private preference file holds the saved session: mode, position, progress and the
        // restriction flag.
        prefs=getSharedPreferences("secret",MODE_PRIVATE);

        // The last session is restored only while the service shows no notification; otherwise
        // this block is skipped and onResume fills the labels from PlaybackState and
        // updateControls.
        if(!MusicService.notificationVisible) {
            final PlayListHelper playListHelper = new PlayListHelper();
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    playListHelper.loadSongs(MainActivity.this);
                    playListHelper.loadVideos(MainActivity.this);
                    // both runs below are on the main thread, which must keep its priority
                    if (Looper.myLooper() != Looper.getMainLooper())
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            };

            // The runnable is both posted and run at once: the direct run fills the lists before
            // hasSongs is read below, and the posted copy loads them again on a later pass of the
            // main loop.
            handler.post(r);
            r.run();
            hasSongs=PlayListHelper.songs.size()>0;
            audioVideoMode=prefs.getBoolean("audiovideoflag",false);
            PlaybackState.setPosition(prefs.getInt("currentposition", 0));
            savedProgress = prefs.getInt("progress", 0);
            pendingPosition = savedProgress;
            seekBar.setProgress(savedProgress);
            seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            String durValue = formatTime(savedProgress);
            runningDurationText.setText(durValue);
            String mCurrentSongTitle,mCurrentSongName;
            if (!audioVideoMode) {
                // A saved position beyond the list falls back to the first item, for example a
                // saved 12 with 5 songs becomes 0.
                if(PlaybackState.getPosition()>=PlayListHelper.songs.size())
                    PlaybackState.setPosition(0);
                    mCurrentSongTitle = playListHelper.getSongTitle(PlaybackState.getPosition());
                    currentDataPath = playListHelper.getSongPath(PlaybackState.getPosition());
                    mCurrentSongName = playListHelper.getSongName(PlaybackState.getPosition());
                    savedDuration = playListHelper.getSongDuration();
            }
            else {
                if(PlaybackState.getPosition()>=PlayListHelper.videos.size())
                    PlaybackState.setPosition(0);
                mCurrentSongTitle = playListHelper.getVideoTitle(PlaybackState.getPosition());
                currentDataPath = playListHelper.getVideoPath(PlaybackState.getPosition());
                mCurrentSongName = playListHelper.getVideoName(PlaybackState.getPosition());
                savedDuration = playListHelper.getVideoDuration();
            }

            String mSongDuration = formatTime(savedDuration);

            durationText.setText(mSongDuration);
            songNameView.setText(mCurrentSongName);
            singerNameView.setText(mCurrentSongTitle);
            PlaybackState.setTitle(mCurrentSongName);
            PlaybackState.setArtist(mCurrentSongTitle);

            // Tells listeners of "seekbarMoving" which saved progress to seek to.
            Intent intent1 = new Intent("seekbarMoving");
            intent1.putExtra("seekTo", savedProgress);
            localBroadcastManager.sendBroadcast(intent1);
            PlaybackState.setPath(currentDataPath);
            // Consumed by onResume, which restores the saved progress once and then clears the
            // flag.
            restricted = prefs.getBoolean("restrictionFlag", false);
        }
        // Starting before binding makes it a started service, so it survives unbinding until
        // stopService in onDestroy.
        startService(new Intent(this, MusicService.class));
        bindMusicService();
        if(hasSongs)
            firstSongPath=PlayListHelper.songs.get(0).path;
        Log.d("prefsd", "firstSong" + firstSongPath);
        albumArtView.setOnClickListener(this);
       // Swipes are detected only on the blurred background view, through touchListener feeding
       // this detector.
       gestureDetector = new GestureDetector(this, new SwipeListener());
        touchListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        blurredArtView.setOnTouchListener(touchListener);
        Log.d("runner","ccccccxxxxxxxxxxccccccccxxxxxxxxxx");
        setupInterstitialAd();

    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector keep tracking the gesture so onFling can be
            // reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The vertical check below has no braces, so it guards the whole horizontal if/else: a
            // fling that moves more than 250 px vertically does nothing. Any exception is
            // swallowed and the method always returns false.
            try {
                // horizontal swipes only: right to left plays next, left to right plays previous
                if (!(Math.abs(e1.getY() - e2.getY()) > 250))


                if((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200) {
                    // Example: a fling from x = 400 to x = 250 is 150 px leftward, over 120, and
                    // at 300 px/s, over 200, so it plays next.
                    playNext();
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    playPrevious();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
        @Override
        protected void onDestroy() {
            super.onDestroy();


        // Unbinds the connection from the most recent bindMusicService call before stopping the
        // service.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        Intent intent = new Intent(MainActivity.this, MusicService.class);
        // Stopping here ends playback with the activity, unlike back while playing, which only
        // moves the task to the background.
        stopService(intent);

    }

        @Override
        protected void onPause() {
            super.onPause();
            // Sends "com.notifyTheUser" and marks PlaybackState stopped, the counterpart of
            // markRunning in onResume.
            Intent intent=new Intent ("com.notifyTheUser");
            localBroadcastManager.sendBroadcast(intent);
            PlaybackState.markStopped();
            Log.d("cd","sent intent");
            try {

                // The catch covers a receiver that is not currently registered.
                localBroadcastManager.unregisterReceiver(playbackReceiver);
            }
            catch (IllegalArgumentException e)
            {

            }

        }

        @Override
        protected void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so broadcasts only move the seek bar while
            // the screen is visible.
            localBroadcastManager.registerReceiver(playbackReceiver, receiverFilter);
            Log.d("xActivity", "onresume called");
            Log.d("xtesting", "onresume reporting 1");

            PlaybackState.markRunning();

            // Restores the last progress received before pausing.
            seekBar.setProgress(receivedDuration);

            Log.d("prefs", restricted + "");
           // Normally updateControls(false) refreshes labels and duration without touching the
           // icon; with restricted set, the saved max and progress are applied once when no
           // notification is visible, and the flag is cleared.
           if (restricted == false) {

                Log.d("testx2", "---------------------------------------------");
                updateControls(false);
                Log.d("testx2", "-------------------XXXX-------------------------");


            } else {
                Log.d("zpref", "its working from here");
                if (!MusicService.notificationVisible) {
                    seekBar.setMax(savedDuration);
                    seekBar.setProgress(savedProgress);
                    seekBar.setThumbOffset(savedProgress);
                    Log.d("avplayer", "onResume executed");
                    Log.d("zprefs", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                }



                restricted = false;
                Log.d("Activity", "onResume called");

            }
            // On IllegalStateException the service reference is dropped, the service is bound and
            // started again, and the seek bar and icon reset to a stopped state.
            try {
                if (serviceBound && musicService != null) {
                    if (musicService.isPlaying()) {
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pause));

                    } else {
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_button_final));
                    }
                }
            } catch (IllegalStateException e) {
                musicService=null;
                bindMusicService();
                startService(new Intent(this,MusicService.class));
                seekBar.setProgress(0);
                playButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.play_button_final));
            }
            // A title stored in PlaybackState, for example by playNext's queue branch, overrides
            // the labels set above.
            if (PlaybackState.getTitle() != null) {
                singerNameView.setText(PlaybackState.getArtist());
                songNameView.setText(PlaybackState.getTitle());
                Log.d("MyIndicator", "onresume reporting");
            }
            // A new listener each resume replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean userInitiated) {
                    // Only user drags seek the service; programmatic updates from broadcasts just
                    // refresh the running-time label, which a drag sets twice.
                    if (userInitiated) {
                        if (serviceBound) {

                            musicService.seekTo(progress);
                            musicService.seekPosition(progress);
                        }

                        String durationText= formatTime(progress);//to display running duration of the song
                        runningDurationText.setText(durationText);
                        Log.d("prefs", "xxxxxxxxxxx" + progress);
                    }
                    String durationText = formatTime(progress);//to display running duration of the song
                    runningDurationText.setText(durationText);
                    Log.d("prefs", "xxxxxxxxxxx" + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        @Override
        protected void onStart() {
            Log.d("xActivity", "onStart called");
            // Art is loaded only when songs exist; an IndexOutOfBoundsException from the album art
            // lookup is swallowed, leaving the old art in place. Selection type 0 in video mode
            // takes the image from PlaybackState's path.
            if(hasSongs == true) {
                switch (MusicService.selectionType) {
                    case 0:
                        if (!audioVideoMode) {
                            try {
                                currentUri = playList.getAlbumArtUri(MainActivity.this);
                                loadAlbumArtFromUri(currentUri);
                        Log.d("avplayer","not executed");
                            } catch (IndexOutOfBoundsException e) {
                            }
                            break;
                        }
                    else{
                        loadAlbumArtFromPath(PlaybackState.getPath());
                    }
                        break;
                    default:
                        try {

                            currentUri = playList.getAlbumArtUri(MainActivity.this);
                            loadAlbumArtFromUri(currentUri);
                            Log.d("avplayer","not executed++"+currentUri.getPath());

                        } catch (IndexOutOfBoundsException e) {
                        }

                }
            }
            super.onStart();
            Log.d("avplayer","onstart");
        }

        @Override
        protected void onStop() {
            Log.d("Activity", "onstop called");

            super.onStop();
        }

    }
