/*
 * Runs audio and video-track playback in an Android background service built around a single
 * MediaPlayer. It is driven by local broadcasts from the UI, by notification button intents
 * arriving in onStartCommand, and by bound clients calling through LocalBinder. Tracks come from
 * PlayListHelper at the index held in PlaybackState, and a queue of positions in
 * PlayListHelper.queuedSongPositions takes precedence when a track completes or next is requested.
 * playFromPath, togglePlayback and loadSongAsync change the shared player under this service's
 * lock, and onPrepared starts a prepared track only when the static autoStart flag is set. A
 * one-second timer broadcasts the playback position, while the phone-state and audio-focus
 * listeners pause, resume or duck the player.
 */
package com.music.bajaoo.beta;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Static so it survives the instance. togglePlayback sets it true on start and false on pause,
     * and savePlaybackState stores it as "notificationIsOn" before clearing it.
     */
    static boolean notificationVisible = false;
    /**
     * Read by onPrepared. When false, the next completed prepare does not start playback and only
     * sets the flag back to true. onCreate and loadSong clear it so that restoring a saved track
     * and position stays silent.
     */
    private static boolean autoStart = true;
    /**
     * Session id of the most recently created player, recorded by getOrCreatePlayer. It stays 0
     * until the first player exists.
     */
    private static int audioSessionId = 0;
    private final IBinder binder = new LocalBinder();
    /**
     * One Intent instance is reused for every "dataChanged" broadcast and its extras are never
     * removed. A "songPath" or "artist" extra put on an earlier send is still present on later
     * sends unless it is overwritten.
     */
    private final Intent dataChangedIntent = new Intent("dataChanged");
    /**
     * A single worker thread runs queued loads one at a time, in the order loadSongAsync submits
     * them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One builder is shared by every notification update. Each startForeground(7, build()) call
     * posts under the same id, so it replaces the previous notification instead of adding another.
     */
    private final NotificationCompat.Builder notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this);
    /**
     * This listener is registered whenever this service starts playback (togglePlayback and
     * PlaybackTask) and is removed on pause. Call-state changes therefore only affect audio this
     * service started.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Reacts only while registered, between a start in togglePlayback or PlaybackTask and the
        // next pause. Every branch swallows exceptions, so a player in an invalid state cannot
        // crash the telephony callback.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        // Resumes only a paused player that still exists. If the player is already
                        // playing, the idle report changes nothing.
                        if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            Log.d("call_state", "idle should play");
                            if (bigNotificationViews != null && smallNotificationViews != null) {
                                bigNotificationViews.setImageViewResource(R.id.status_bar_play,
                                        android.R.drawable.ic_media_pause);
                                smallNotificationViews.setImageViewResource(R.id.status_bar_play,
                                        android.R.drawable.ic_media_pause);
                            }

                            // RemoteViews edits appear only when the notification is posted again.
                            // It is re-posted here only when PlaybackState reports not running;
                            // otherwise the new icon shows on the next post made elsewhere.
                            if (!PlaybackState.isRunning()) {
                                notificationBuilder.setCustomBigContentView(bigNotificationViews);
                                startForeground(7, notificationBuilder.build());
                            }
                        }
                    } catch (Exception e) {
                        // silently fail and dont show messages
                    }
                    break;
                case 1:// call is ringing
                    try {
                        Log.d("call_state", "should pause ringing");
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            if (bigNotificationViews != null && smallNotificationViews != null) {
                                bigNotificationViews.setImageViewResource(R.id.status_bar_play,
                                        android.R.drawable.ic_media_play);
                                smallNotificationViews.setImageViewResource(R.id.status_bar_play,
                                        android.R.drawable.ic_media_play);
                            }

                            if (!PlaybackState.isRunning()) {
                                notificationBuilder.setCustomBigContentView(bigNotificationViews);
                                startForeground(7, notificationBuilder.build());
                            }
                        }
                    } catch (Exception e) {
                        // silently fail and dont show messages
                    }
                    break;

                // Off-hook pauses without touching the notification icons. It is the last case, so
                // no break is needed.
                case TelephonyManager.CALL_STATE_OFFHOOK://stop playing
                    try {
                        Log.d("call_state", "offhook should pause");
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (Exception e) {
                        // silently fail and dont show messages
                    }
            }
        }
    };
    /**
     * Handles focus granted by requestAudioFocus. A transient loss pauses, a duckable loss lowers
     * the volume to 0.2, and a regain restores full volume only if the player is still playing.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("audiofoc", "got it");
                    Log.d("call_state", "audiofocus gain");
                    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                        // Undoes the 0.2 duck volume. A player paused by a transient loss is not
                        // restarted here.
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("call_state", "audiofocus losss ");
                    if (null != mediaPlayer) {
                        // A permanent loss stops the player rather than pausing it, so it must be
                        // prepared again before it can play. stopForeground(true) also removes the
                        // notification.
                        mediaPlayer.stop();
                    }
                    stopForeground(true);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("call_state", "audiofocus losss transient");
                    if (null != mediaPlayer) {
                        mediaPlayer.pause();
                        if (bigNotificationViews != null && smallNotificationViews != null) {
                            bigNotificationViews.setImageViewResource(R.id.status_bar_play,
                                    android.R.drawable.ic_media_play);
                            smallNotificationViews.setImageViewResource(R.id.status_bar_play,
                                    android.R.drawable.ic_media_play);
                            // Both content views are set again before posting, so the small and
                            // big layouts show the play icon together.
                            notificationBuilder.setCustomContentView(smallNotificationViews);
                            notificationBuilder.setCustomBigContentView(bigNotificationViews);
                            startForeground(7, notificationBuilder.build());
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (null != mediaPlayer) {
                        mediaPlayer.setVolume(0.2f, 0.2f);
                        Log.d("call_state", "audiofocus losss transient duck");

                    }
                    break;

                default:
            }
        }
    };
    /**
     * Mirrored by isPlaying(). Set by togglePlayback and PlaybackTask, and cleared when
     * onCompletion runs past the end of the list.
     */
    static boolean playing;
    /**
     * Set from the "selectionVar" extra of "songdataforservice", defaulting to -1. onCompletion
     * and playNextAndNotify branch on 0, 1 and 2; any other value matches no case and leaves the
     * path null.
     */
    static int selectionType = 0;
    static boolean serviceRunning = false;
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    /**
     * Starts as the first song path known to MainActivity and is replaced by the "patha" extra of
     * each "songdataforservice" broadcast.
     */
    private String currentPath = MainActivity.firstSongPath;
    /**
     * Registered with LocalBroadcastManager in onCreate and, for the noisy intent, with the system
     * as well. savePlaybackState unregisters both.
     */
    private BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The notification is updated from PlaybackState before the load, so the sender is
                // expected to have set the title and artist already. The load only prepares the
                // track; it is started by onPrepared when autoStart is set.
                if (intent.getAction().equals("songdataforservice")) {
                    selectionType = intent.getIntExtra("selectionVar", -1);
                    try {
                        currentPath = intent.getStringExtra("patha");
                        updateNotification();
                        playFromPath(currentPath);
                        Log.d("prefs", "intent received" + currentPath);
                    } catch (IllegalStateException exc) {
                        Log.d("prefs", "intent received illegal error");
                        String path = playListHelper.getSongPath(PlaybackState.getPosition());
                        if (path != null) {
                            Uri path2parse = Uri.parse(path);
                            if (mediaPlayer != null) {
                                // The field is nulled after release so that getOrCreatePlayer
                                // builds a new, fully wired player instead of returning the
                                // released one.
                                releasePlayer();
                                mediaPlayer = null;
                                mediaPlayer = getOrCreatePlayer();
                                try {
                                    mediaPlayer.setDataSource(MusicService.this, path2parse);
                                    mediaPlayer.prepare();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }

                    Log.d("MusicService", "received");
                } else if (intent.getAction().equals("tabactivity")) {
                    togglePlayback();
                    Log.d("MusicService1", "received under");
                } else if (intent.getAction().equals("tabactivitynext")) {
                    playNextAndNotify();
                } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    }
                } else if (intent.getAction().equals("android.intent.action.Media_EJECT")) {
                    Toast.makeText(getBaseContext(), "SD Card Removed Unexpectedly,Refresh the Song List"
                            , Toast.LENGTH_LONG).show();
                } else if (intent.getAction().equals("com.notifyTheUser")) {
                    Log.d("cd", "notifying");
                    try {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) buildNotification();
                        }
                    } catch (IllegalStateException exc) {

                    }
                } else if (intent.getAction().equals("com.stopNotification")) {
                    stopForeground(true);
                } else if (intent.getAction().equals("seekbarMoving")) {
                    if (mediaPlayer != null) {
                        int seekTo = intent.getIntExtra("seekTo", 0);
                        mediaPlayer.seekTo(seekTo);
                    }
                }


            }
        }
    };
    private PlayListHelper playListHelper;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * Both are null until buildNotification runs, and that is the only place that assigns them.
     * Most notification updates check both for null and do nothing before then.
     */
    private RemoteViews smallNotificationViews, bigNotificationViews;
    /**
     * Holds the last video thumbnail. If creating a new one throws, loadThumbnail returns this
     * previous value.
     */
    private Bitmap thumbnail;
    /**
     * Created in buildNotification and reused by updateNotification to load album art into the big
     * view.
     */
    private NotificationTarget notificationTarget;
    private Timer timer;
    /**
     * durationIntent carries the position ticks. changeButtonIntent tells the UI which play/pause
     * state to show: 0 after a start, 1 after a pause.
     */
    private Intent durationIntent, changeButtonIntent;

    /**
     * Returns the session of the latest player, or 0 before any exists. After the player is
     * recreated, callers get the new id on their next call.
     */
    static int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * Replaces the current data source off the main thread. The load holds this service's lock, as
     * togglePlayback, playFromPath and PlaybackTask do, so no other thread changes the player
     * midway. Once prepare returns, onPrepared starts the track if autoStart is set, which is how
     * onCompletion continues into the next song.
     */
    private synchronized void loadSongAsync(final String path) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MusicService.this) {
                    try {

                        mediaPlayer = getOrCreatePlayer();
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                    }
                }
            }

        });
    }


    /**
     * Same-process clients cast the result to LocalBinder and call getService() to reach this
     * instance directly.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Runs on player completion. In repeat mode the same track replays; start() after completion
     * plays it again from the beginning. Otherwise the position advances first and the next track
     * comes from the queue or the current list. For example, at position 4 in audio list mode, the
     * position becomes 5. If getSongPath(5) exists, it is loaded asynchronously and a
     * "dataChanged" broadcast with selectionArg "0" goes out. If it is null, a toast appears,
     * playing becomes false and the position is left at 5.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // set when the list has ended, so the notification is not refreshed with a new song
        boolean stopPosition = false;
        if (MainActivity.repeatEnabled) {
            player.start();
        } else {
            PlaybackState.setPosition(PlaybackState.getPosition() + 1);
            String path = null;
            if (PlayListHelper.queuedSongPositions.isEmpty()) {
                switch (selectionType) {
                    case 0:
                        if (!MainActivity.audioVideoMode) {
                            path = playListHelper.getSongPath(PlaybackState.getPosition());
                            if (path != null) {
                                SongAdapter.playingPosition = PlaybackState.getPosition();
                                PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                                PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                                dataChangedIntent.putExtra("selectionArg", "0");
                                Log.d("robin", "checkpost1");
                            }
                        } else {
                            path = playListHelper.getVideoPath(PlaybackState.getPosition());
                            if (path != null) {
                                VideoAdapter.selectedPosition = PlaybackState.getPosition();
                                PlaybackState.setArtist(playListHelper.getVideoTitle(PlaybackState.getPosition()));
                                PlaybackState.setTitle(playListHelper.getVideoName(PlaybackState.getPosition()));
                                PlaybackState.setPath(path);
                                dataChangedIntent.putExtra("songPath", playListHelper.getVideoPath(PlaybackState.getPosition()));
                                dataChangedIntent.putExtra("selectionArg", "0");
                                Log.d("robin", "checkpost2");
                            }

                        }
                        if (null != path) {
                            // The async load is started but not waited for. PlaybackState is
                            // already updated, so the UI can read the new track before it has been
                            // prepared.
                            MainActivity.needsReload = true;
                            loadSongAsync(path);
                            Log.d("rt", path);
                        } else {
                            Toast.makeText(this, "No next song in list:",
                                    Toast.LENGTH_SHORT).show();
                            // End of list: the UI is told to switch its button, and
                            // refreshNotification shows the play icon because playing was just
                            // cleared. stopPosition then skips updateNotification, which would put
                            // the pause icon back.
                            playing = false;
                            Intent changeButtonIntent = new Intent("changeButton2");
                            broadcastManager.sendBroadcast(changeButtonIntent);
                            refreshNotification();
                            stopPosition = true;
                        }

                        break;
                    case 1:
                        path = playListHelper.getSongPath(PlaybackState.getPosition());
                        if (null != path) {
                            if (!PlaybackState.isRunning()) {
                                path = playListHelper.getSongPath(PlaybackState.getPosition());
                            }
                            MainActivity.needsReload = true;
                            loadSongAsync(path);

                            PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                            PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));

                            dataChangedIntent.putExtra("artist", playListHelper.getSongTitle(PlaybackState.getPosition()));
                            dataChangedIntent.putExtra("songName", playListHelper.getSongName(PlaybackState.getPosition()));
                            dataChangedIntent.putExtra("selectionArg", "1");

                        } else {
                            Toast.makeText(this, "No next song in Playlists:",
                                    Toast.LENGTH_SHORT).show();
                            playing = false;
                            Intent changeButtonIntent = new Intent("changeButton2");
                            broadcastManager.sendBroadcast(changeButtonIntent);
                            refreshNotification();
                            stopPosition = true;
                        }
                        break;
                    case 2:
                        path = playListHelper.getSongPath(PlaybackState.getPosition());
                        if (null != path) {
                            if (!PlaybackState.isRunning()) {
                                path = playListHelper.getSongPath(PlaybackState.getPosition());
                            }
                            MainActivity.needsReload = true;
                            PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                            PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                            loadSongAsync(path);
                            dataChangedIntent.putExtra("artist", playListHelper.getSongTitle(PlaybackState.getPosition()));
                            dataChangedIntent.putExtra("songName", playListHelper.getSongName(PlaybackState.getPosition()));
                            dataChangedIntent.putExtra("selectionArg", "2");
                        } else {
                            playing = false;
                            Toast.makeText(this, "Album Finished:",
                                    Toast.LENGTH_SHORT).show();
                            Intent changeButtonIntent = new Intent("changeButton2");
                            broadcastManager.sendBroadcast(changeButtonIntent);
                            refreshNotification();
                            stopPosition = true;
                        }
                        break;
                }
                // Sent for every non-queue completion, including end of list and unmatched
                // selection types, carrying whatever extras the reused intent holds.
                broadcastManager.sendBroadcast(dataChangedIntent);
            } else {
                // The queue overrides the position advanced above, because playQueuedSong sets
                // PlaybackState to the queued index.
                playQueuedSong();
            }
        }
        if (!stopPosition) {
            updateNotification();
        }
    }

    /**
     * Runs once per instance, guarded by the player being null. autoStart is cleared before any
     * prepare, so the restored or first song is loaded and positioned but not played until the
     * user asks.
     */
    @Override
    public void onCreate() {
        if (mediaPlayer == null) {
            timer = new Timer();
            mediaPlayer = getOrCreatePlayer();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            autoStart = false;
            serviceRunning = true;
            playListHelper = new PlayListHelper();
            broadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter getDataIntent = new IntentFilter();
            getDataIntent.addAction("songdataforservice");
            getDataIntent.addAction("testingX");
            getDataIntent.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getDataIntent.addAction("tabactivity");
            getDataIntent.addAction("tabactivitynext");
            getDataIntent.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            getDataIntent.addAction("android.intent.action.Media_EJECT");
            getDataIntent.addAction("com.notifyTheUser");
            getDataIntent.addAction("com.stopNotification");
            getDataIntent.addAction("com.destroy");
            getDataIntent.addAction("seekbarMoving");
            broadcastManager.registerReceiver(songReceiver, getDataIntent);
            // the system sends this one app-wide, never through LocalBroadcastManager
            registerReceiver(songReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            durationIntent = new Intent("com.android.myservice");
            // If a previous path is known, it is reloaded and moved to the position MainActivity
            // saved. Otherwise the first song is prepared, and a null path or I/O failure is only
            // logged.
            if (PlaybackState.getPath() != null) {
                loadSong(PlaybackState.getPath());
                seekPosition(MainActivity.pendingPosition);
            } else {
                try {
                    if (MainActivity.firstSongPath != null) {
                        Uri path = Uri.parse(MainActivity.firstSongPath);
                        mediaPlayer.setDataSource(this, path);
                        autoStart = false;
                        mediaPlayer.prepare();
                        Log.d("dontplay", "i on it" + autoStart);
                    }
                } catch (NullPointerException | IOException ex) {
                    Log.d("error", "null pointer exception");
                }

            }

            // The ticker starts now but sends nothing until the player is playing.
            scheduleDurationUpdates();


            // super.onCreate runs only inside the guard, after all setup.
            super.onCreate();
        }
    }

    /**
     * Teardown order matters. The timer is cancelled first so no tick reads the player while it is
     * being released. The executor accepts no new loads but may finish a queued one. The call
     * listener is removed so calls no longer touch the player. savePlaybackState runs last because
     * it reads the position before releasing the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        timer.purge();
        timer = null;
        System.gc();
        serviceRunning = false;
        executor.shutdown();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Also abandons audio focus, unregisters the receiver and releases the player once the
        // progress is read.
        savePlaybackState();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion. A failed track therefore does not advance the list.
     */
    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        Toast.makeText(this, "Error with the media !",
                Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("dontplay", "onprepared reporting=" + autoStart);
        // a prepare made with autoStart off does not start playback, it only re-arms the flag
        if (autoStart) {
            // start runs on the AsyncTask pool instead of the calling thread. PlaybackTask then
            // copies the player's real state into playing. As in togglePlayback, only with focus.
            if (requestAudioFocus()) {
                new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            Log.d("dontplay", "i am playing=" + autoStart);
        } else {
            autoStart = true;
        }
        Log.d("dontplay", "i dont know=" + autoStart);
    }

    /**
     * Calls start only when the player is already playing, so a seek while paused leaves it
     * paused.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Receives the PendingIntents created in buildNotification. START_STICKY asks the system to
     * recreate the service after it is killed; such a restart can deliver a null intent, which the
     * first check ignores. Any exception from a button becomes a toast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                if (Objects.equals(intent.getAction(), "com.action_close")) {
                    // Close releases the player and nulls the field. A later togglePlayback then
                    // goes through its null branch, which rebuilds the player from the current
                    // PlaybackState position.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        Intent changeButtonIntent = new Intent("changeButton");
                        changeButtonIntent.putExtra("changeButton", 1);
                        broadcastManager.sendBroadcast(changeButtonIntent);
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    stopForeground(true);
                    Log.d("noty", "close clicked");
                } else if (Objects.equals(intent.getAction(), "com.action_play")) {
                    Log.d("noty", "play clicked");
                    MainActivity.pendingRestore = true;
                    if (mediaPlayer != null) {
                        int myMediaButton;
                        if (mediaPlayer.isPlaying()) {
                            smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
                            bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
                            myMediaButton = 1;
                        } else {
                            smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
                            bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
                            myMediaButton = 0;
                        }
                        changeButtonIntent = new Intent("changeButton");
                        changeButtonIntent.putExtra("changeButton", myMediaButton);
                        broadcastManager.sendBroadcast(changeButtonIntent);
                        notificationBuilder.setCustomBigContentView(bigNotificationViews);
                        startForeground(7, notificationBuilder.build());
                        togglePlayback();
                    }

                } else if (Objects.equals(intent.getAction(), "com.action_next")) {
                    if (mediaPlayer != null) {
                        playNext();
                    }
                } else if (Objects.equals(intent.getAction(), "com.action_prev")) {
                    if (mediaPlayer != null) {
                        playPrevious();
                    }
                }
            }
        } catch (Exception exc) {
            Toast.makeText(this, "Error Occured. Kindly restart ", Toast.LENGTH_SHORT).show();
        }
        return START_STICKY;
    }

    /**
     * Reset, source and synchronous prepare, swallowing any failure. A null path does nothing.
     * Clearing autoStart keeps the prepared track from being started by onPrepared.
     */
    private void loadSong(String path) {
        if (path != null) {
            try {
                Uri path2parse = Uri.parse(path);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(this, path2parse);
                mediaPlayer.prepare();
                autoStart = false;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fires on the Timer thread immediately and then every 1000 ms. It sends the current position
     * in milliseconds under "durationintent" only while the player is playing and PlaybackState
     * reports running. An IllegalStateException from a player changed between checks is logged and
     * the tick is skipped.
     */
    private void scheduleDurationUpdates() {
        Log.d("durationintent", "ddddddddsdsdsdsd");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        if (PlaybackState.isRunning()) {
                            if (mediaPlayer != null) {
                                int duration = mediaPlayer.getCurrentPosition();
                                durationIntent.putExtra("durationintent", duration);
                                broadcastManager.sendBroadcast(durationIntent);
                            }
                        }
                    }
                } catch (IllegalStateException ex) {
                    Log.d("q", "exception caught");
                }
            }
        }, 0, 1000);
    }

    /**
     * Decrements and clamps the position at 0. For example, at position 0 it becomes -1, is reset
     * to 0, and the first track is reloaded. The queue and selectionType are ignored; only
     * audioVideoMode chooses between the song and video lists.
     */
    private void playPrevious() {
        int position = PlaybackState.getPosition() - 1;
        PlaybackState.setPosition(position);
        if (PlaybackState.getPosition() < 0) {
            PlaybackState.setPosition(0);
        }
        String path = null;
        if (MainActivity.audioVideoMode) {
            path = playListHelper.getVideoPath(PlaybackState.getPosition());
            if (path != null) {
                PlaybackState.setArtist(playListHelper.getVideoTitle(PlaybackState.getPosition()));
                PlaybackState.setTitle(playListHelper.getVideoName(PlaybackState.getPosition()));
                PlaybackState.setPath(path);
                VideoAdapter.selectedPosition = PlaybackState.getPosition();
                dataChangedIntent.putExtra("songPath", playListHelper.getVideoPath(PlaybackState.getPosition()));
                dataChangedIntent.putExtra("selectionArg", "0");
                updateNotification();
            }

        } else {
            path = playListHelper.getSongPath(PlaybackState.getPosition());
            if (path != null) {
                PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                SongAdapter.playingPosition = PlaybackState.getPosition();
                dataChangedIntent.putExtra("selectionArg", "0");
                updateNotification();
            }
        }
        MainActivity.needsReload = true;
        // playFromPath only prepares the track; it is started by onPrepared when autoStart is set.
        // The "dataChanged" broadcast is sent even when no path was found.
        playFromPath(path);
        broadcastManager.sendBroadcast(dataChangedIntent);
    }

    /**
     * Reached from the notification's next button. It checks the queue first like onCompletion,
     * but uses only audioVideoMode and not selectionType to pick the list.
     */
    private void playNext() {

        PlaybackState.setPosition(PlaybackState.getPosition() + 1);
        if (PlayListHelper.queuedSongPositions.isEmpty()) {
            String path = null;
            if (!MainActivity.audioVideoMode) {
                path = playListHelper.getSongPath(PlaybackState.getPosition());
                if (path != null) {
                    PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                    PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                    SongAdapter.playingPosition = PlaybackState.getPosition();
                    dataChangedIntent.putExtra("selectionArg", "0");
                }
            } else {
                path = playListHelper.getVideoPath(PlaybackState.getPosition());
                if (path != null) {
                    PlaybackState.setArtist(playListHelper.getVideoTitle(PlaybackState.getPosition()));
                    PlaybackState.setTitle(playListHelper.getVideoName(PlaybackState.getPosition()));
                    PlaybackState.setPath(path);
                    VideoAdapter.selectedPosition = PlaybackState.getPosition();
                    dataChangedIntent.putExtra("songPath", playListHelper.getVideoPath(PlaybackState.getPosition()));
                    dataChangedIntent.putExtra("selectionArg", "0");
                }
            }
            MainActivity.needsReload = true;
            playFromPath(path);
        } else {
            playQueuedSong();
        }

        broadcastManager.sendBroadcast(dataChangedIntent);
        // Runs after both branches. In the queue branch it repeats text that playQueuedSong has
        // already written.
        updateNotification();
    }

    /**
     * Reached from the "tabactivitynext" broadcast. Unlike playNext, it branches on selectionType
     * and writes the new title, artist and artwork into the big view itself. It uses
     * bigNotificationViews and smallNotificationViews directly, so buildNotification must already
     * have run.
     */
    private void playNextAndNotify() {
        String path = null;
        PlaybackState.setPosition(PlaybackState.getPosition() + 1);
        if (PlayListHelper.queuedSongPositions.isEmpty()) {
            switch (selectionType) {
                case 0:
                    if (MainActivity.audioVideoMode) {
                        String songName = playListHelper.getVideoName(PlaybackState.getPosition());
                        String artistName = playListHelper.getVideoTitle(PlaybackState.getPosition());
                        // In video mode the text is written before the path is checked, so it
                        // changes even when no next video exists.
                        bigNotificationViews.setTextViewText(R.id.notiSongName, songName);
                        bigNotificationViews.setTextViewText(R.id.notiSingerName, artistName);
                        path = playListHelper.getVideoPath(PlaybackState.getPosition());
                        if (path != null) {
                            PlaybackState.setArtist(playListHelper.getVideoTitle(PlaybackState.getPosition()));
                            PlaybackState.setTitle(playListHelper.getVideoName(PlaybackState.getPosition()));
                            PlaybackState.setPath(path);
                            VideoAdapter.selectedPosition = PlaybackState.getPosition();
                            dataChangedIntent.putExtra("songPath", playListHelper.getVideoPath(PlaybackState.getPosition()));
                            dataChangedIntent.putExtra("selectionArg", "0");
                        }
                    } else {
                        path = playListHelper.getSongPath(PlaybackState.getPosition());
                        if (path != null) {
                            bigNotificationViews.setTextViewText(R.id.notiSongName, playListHelper.getSongName(PlaybackState.getPosition()));
                            bigNotificationViews.setTextViewText(R.id.notiSingerName, playListHelper.getSongTitle(PlaybackState.getPosition()));
                            PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                            PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                            SongAdapter.playingPosition = PlaybackState.getPosition();
                            dataChangedIntent.putExtra("selectionArg", "0");
                        }
                    }

                    // The pause icon is shown in advance because the new track is expected to
                    // start once prepared.
                    bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
                    smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);

                    // Audio shows album art by URI. Video uses a thumbnail read from
                    // PlaybackState's path, which was set to the new path above, so the order of
                    // those two steps matters.
                    if (!MainActivity.audioVideoMode) {
                        bigNotificationViews.setImageViewResource(R.id.notiImage, R.drawable.status_bar_img);
                        Uri albumUri = playListHelper.getAlbumArtUri(this);
                        bigNotificationViews.setImageViewUri(R.id.notiImage, albumUri);
                    } else {
                        Bitmap movieBitmap = loadThumbnail();
                        bigNotificationViews.setImageViewBitmap(R.id.notiImage, movieBitmap);
                    }
                    Log.d("Mainactivity", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                    break;
                // Playlist and album selections update only PlaybackState; their notification text
                // stays as it was until the next full update.
                case 1:
                    path = playListHelper.getSongPath(PlaybackState.getPosition());
                    if (path != null) {

                        PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                        PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                        dataChangedIntent.putExtra("selectionArg", "1");
                    }
                    break;
                case 2:
                    path = playListHelper.getSongPath(PlaybackState.getPosition());
                    if (path != null) {
                        PlaybackState.setArtist(playListHelper.getSongTitle(PlaybackState.getPosition()));
                        PlaybackState.setTitle(playListHelper.getSongName(PlaybackState.getPosition()));
                        dataChangedIntent.putExtra("selectionArg", "2");
                    }
                    break;
            }
            notificationBuilder.setCustomBigContentView(bigNotificationViews);
            startForeground(7, notificationBuilder.build());
            MainActivity.needsReload = true;
            playFromPath(path);
        } else {
            playQueuedSong();
        }
        broadcastManager.sendBroadcast(dataChangedIntent);
    }

    /**
     * Callers check that the queue is non-empty first. It takes the head of the queue, and
     * remove(0) with an int argument removes by index rather than by value. For example, a queue
     * of [7, 2] plays position 7 and leaves [2]. Queued entries are always treated as videos, so
     * video mode is switched on.
     */
    private void playQueuedSong() {
        int queuedPosition = PlayListHelper.queuedSongPositions.get(0);
        PlayListHelper.queuedSongPositions.remove(0);
        PlaybackState.setPosition(queuedPosition);
        Log.d("newSystem", "executed here");
        String path = playListHelper.getVideoPath(queuedPosition);
        playFromPath(path);
        MainActivity.audioVideoMode = true;
        MainActivity.needsReload = true;
        // The path is stored before loadThumbnail runs below, because the thumbnail is built from
        // PlaybackState's path.
        PlaybackState.setPath(path);
        PlaybackState.setTitle(playListHelper.getVideoName(queuedPosition));
        PlaybackState.setArtist(playListHelper.getVideoTitle(queuedPosition));
        if (bigNotificationViews != null && smallNotificationViews != null) {
            bigNotificationViews.setTextViewText(R.id.notiSongName, PlaybackState.getTitle());
            bigNotificationViews.setTextViewText(R.id.notiSingerName, PlaybackState.getArtist());
            bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
            Bitmap movieBitmap = loadThumbnail();
            bigNotificationViews.setImageViewBitmap(R.id.notiImage, movieBitmap);
            notificationBuilder.setCustomBigContentView(bigNotificationViews);
            startForeground(7, notificationBuilder.build());
        }
    }

    /**
     * The Callable runs synchronously on the calling thread. It returns a micro-size video
     * thumbnail of the current PlaybackState path. createVideoThumbnail can return null for an
     * unreadable video, and that null becomes the stored value.
     */
    private Bitmap loadThumbnail() {
        Callable<Bitmap> callable = new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                String path;
                path = PlaybackState.getPath();
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
        };
        try {
            thumbnail = callable.call();
        } catch (Exception ignored) {

        }

        return thumbnail;
    }

    /**
     * Sets the play/pause icon from the playing flag rather than from the player, then re-posts
     * the notification. Called at the end of togglePlayback, after the flag has been updated.
     */
    private void updateNotificationState() {
        if (bigNotificationViews != null && smallNotificationViews != null) {
            if (isPlaying()) {
                bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
                smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
            } else {
                bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
                smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
            }
            notificationBuilder.setCustomBigContentView(bigNotificationViews);
            startForeground(7, notificationBuilder.build());
            Log.d("MusicService1", "received under");
        }
    }

    /**
     * Requests permanent music-stream focus with audioFocusListener. Any result other than granted
     * counts as refused, and callers then skip starting playback.
     */
    private boolean requestAudioFocus() {
        int res = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Errors are swallowed so teardown continues when the player is null or in a state where stop
     * is invalid. The field is not nulled here; callers that need a new player must null it
     * themselves.
     */
    private void releasePlayer() {
        try {
            mediaPlayer.stop();
            mediaPlayer.release();

        } catch (IllegalStateException ignored) {

        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Returns the existing player whenever the field is non-null, even if it has been released. A
     * new player gets this service as all four listeners, uses the music stream, holds a partial
     * wake lock so the CPU keeps running during playback, and records its audio session id.
     */
    private MediaPlayer getOrCreatePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            audioSessionId = mediaPlayer.getAudioSessionId();
            return mediaPlayer;
        } else {
            return mediaPlayer;
        }

    }

    /**
     * Creates both RemoteViews and the NotificationTarget, and connects the buttons to
     * onStartCommand. PendingIntents that differ by action are distinct even with the same request
     * code, so play and close both use 0, and next and prev both use 7. The small layout has no
     * close button.
     */
    private void buildNotification() {
        smallNotificationViews = new RemoteViews(getPackageName(), R.layout.small_notification);
        bigNotificationViews = new RemoteViews(getPackageName(), R.layout.big_notification);
        PendingIntent play_pauseIntent = PendingIntent.getService(this, 0,
                new Intent("com.action_play"), 0);
        PendingIntent closeIntent = PendingIntent.getService(this, 0,
                new Intent("com.action_close"), 0);
        PendingIntent nextIntent = PendingIntent.getService(this, 7,
                new Intent("com.action_next"), 0);
        PendingIntent previousIntent = PendingIntent.getService(this, 7,
                new Intent("com.action_prev"), 0);
        smallNotificationViews.setViewVisibility(R.id.notiImage, View.VISIBLE);
        smallNotificationViews.setViewVisibility(R.id.notiImage, View.GONE);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_play, play_pauseIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_next, nextIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_prev, previousIntent);
        bigNotificationViews.setOnClickPendingIntent(R.id.status_bar_close, closeIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_play, play_pauseIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_next, nextIntent);
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_prev, previousIntent);
        // Tapping the notification body opens SplashScreen the way the launcher would.
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with this intent.
        Intent notificationIntent = new Intent(this, SplashScreen.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!MainActivity.audioVideoMode) {
            bigNotificationViews.setTextViewText(R.id.notiSongName, playListHelper.getSongName(PlaybackState.getPosition()));
            bigNotificationViews.setTextViewText(R.id.notiSingerName, playListHelper.getSongTitle(PlaybackState.getPosition()));

        } else {
            bigNotificationViews.setTextViewText(R.id.notiSongName, playListHelper.getVideoName(PlaybackState.getPosition()));
            bigNotificationViews.setTextViewText(R.id.notiSingerName, playListHelper.getVideoTitle(PlaybackState.getPosition()));
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_bajaoo)
                .setContent(smallNotificationViews)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 7,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setCustomBigContentView(bigNotificationViews);
        notificationBuilder.build();

        // The target holds a built notification and id 7. When Glide delivers the bitmap, it sets
        // it into notiImage and posts that notification.
        notificationTarget = new NotificationTarget(this,
                bigNotificationViews,
                R.id.notiImage,
                notificationBuilder.build(),
                7
        );
        // Audio loads the album art URI from PlayListHelper. Video passes the file path from
        // PlaybackState to Glide directly.
        if (MainActivity.audioVideoMode == false) {

            Uri album_art = playListHelper.getAlbumArtUri(this);
            Glide.with(getApplicationContext())
                    .load(album_art)
                    .asBitmap()
                    .centerCrop()
                    .into(notificationTarget);
        } else {
            String path = PlaybackState.getPath();
            Glide.with(getApplicationContext())
                    .load(path)
                    .asBitmap()
                    .centerCrop()
                    .into(notificationTarget);
        }


    }

    /**
     * Called from onDestroy. The "secret" preferences are cleared and then rewritten with mode,
     * position, progress and flags; commit writes them synchronously before the player is
     * released. Progress is the player position in milliseconds, or 0 when the player is null or
     * in an invalid state.
     */
    private void savePlaybackState() {
        audioManager.abandonAudioFocus(audioFocusListener);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("secret", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        editor.putString("checking", "on your service sir..shared preferences");
        editor.putBoolean("audiovideoflag", MainActivity.audioVideoMode);
        editor.putInt("currentposition", PlaybackState.getPosition());
        editor.putBoolean("restrictionFlag", true);
        editor.putBoolean("notificationIsOn", notificationVisible);
        try {
            editor.putInt("progress", mediaPlayer.getCurrentPosition());
        } catch (IllegalStateException e) {
            editor.putInt("progress", 0);
        } catch (NullPointerException ex) {
            editor.putInt("progress", 0);
        }
        editor.putBoolean("flag", true);
        notificationVisible = false;
        editor.commit();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // exception is ignored, so the player release below still runs.
        try {
            broadcastManager.unregisterReceiver(songReceiver);
            unregisterReceiver(songReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        releasePlayer();
    }

    /**
     * Called when the list ends, after playing has been cleared, so the notification switches to
     * the play icon.
     */
    private void refreshNotification() {
        if (bigNotificationViews != null && smallNotificationViews != null) {
            if (isPlaying()) {
                bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
                smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
            } else {
                bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
                smallNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
            }
            notificationBuilder.setCustomBigContentView(bigNotificationViews);
            startForeground(7, notificationBuilder.build());
        }
    }

    /**
     * Writes PlaybackState's title and artist, a pause icon and artwork into the big view, then
     * re-posts. The views are only assigned in buildNotification, which also creates
     * notificationTarget, so that target is available for the album-art load. With a null title
     * only the re-post happens.
     */
    void updateNotification() {
        Log.d("prefs", "intent received notification 1 " + notificationVisible);
        if (bigNotificationViews != null && smallNotificationViews != null) {
            Log.d("prefs", "intent received notification 2");
            if (PlaybackState.getTitle() != null) {
                Log.d("fragmentcj", "nextnotification::" + PlaybackState.getTitle() + "----" + PlaybackState.getArtist());
                Log.d("prefs2", "intent received notification");
                bigNotificationViews.setTextViewText(R.id.notiSongName, PlaybackState.getTitle());
                bigNotificationViews.setTextViewText(R.id.notiSingerName, PlaybackState.getArtist());
                bigNotificationViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);

                // The default image is set first so the previous track's art does not stay while
                // the new art loads.
                bigNotificationViews.setImageViewResource(R.id.notiImage, R.drawable.status_bar_img);

                if (!MainActivity.audioVideoMode) {
                    Uri album_art = playListHelper.getAlbumArtUri(this);
                    Glide.with(getApplicationContext())
                            .load(album_art)
                            .asBitmap()
                            .placeholder(R.drawable.status_bar_img)
                            .into(notificationTarget);
                } else {
                    Bitmap movieBitmap = loadThumbnail();
                    bigNotificationViews.setImageViewBitmap(R.id.notiImage, movieBitmap);
                }
            }
            notificationBuilder.setCustomBigContentView(bigNotificationViews);
            startForeground(7, notificationBuilder.build());
        }
    }

    /**
     * Used by onCreate to restore a saved position. If seeking throws IllegalStateException, the
     * player is rebuilt from the song path at the current PlaybackState position, prepared without
     * being started, and the seek is tried again.
     */
    void seekPosition(int progress) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
                Log.d("seekTo", "seeking");
            }
        } catch (IllegalStateException ex) {
            Uri path2parse = null;
            path2parse = Uri.parse(playListHelper.getSongPath(PlaybackState.getPosition()));
            Log.d("seekTo", "Not seeking");
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = getOrCreatePlayer();
            try {
                mediaPlayer.setDataSource(this, path2parse);
                mediaPlayer.prepare();
            } catch (IOException e) {
            }
            mediaPlayer.seekTo(progress);


        }
    }

    /**
     * Under the service lock, it stops and resets the existing player, or creates one, then loads
     * and prepares the path synchronously. Playback then starts from onPrepared when autoStart is
     * set. A NullPointerException or IOException leaves the player reset with no source.
     */
    public synchronized void playFromPath(String path) {
        try {
            Uri path2Parse;
            try {
                if (mediaPlayer != null) {
                    Log.d("robin", "checkpost2");
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    Log.d("robin", "checkpost3");
                } else {
                    mediaPlayer = getOrCreatePlayer();
                    mediaPlayer.reset();
                }

                path2Parse = Uri.parse(path);

                mediaPlayer.setDataSource(this, path2Parse);
                mediaPlayer.prepare();


                Log.d("robin", "checkpost4");

            } catch (NullPointerException e) {
            } catch (IOException error) {
            }
        } catch (IllegalStateException ignore) {
            // the player was in a bad state; rebuild it from the current list position
            if (!MainActivity.audioVideoMode) {
                mediaPlayer = getOrCreatePlayer();
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(this, Uri.parse(playListHelper.getSongPath(PlaybackState.getPosition())));
                    mediaPlayer.prepare();
                } catch (IOException exp) {
                }
                togglePlayback();

                Log.d("robin", "settingmediasource xxx1");
            } else {
                mediaPlayer = getOrCreatePlayer();
                try {
                    mediaPlayer.setDataSource(this, Uri.parse(playListHelper.getVideoPath(PlaybackState.getPosition())));
                    mediaPlayer.prepare();
                } catch (IOException exp) {
                }
                togglePlayback();
                Log.d("robin", "settingmediasource xxx2");
            }
            Log.d("robin", "settingmediasource xxx5");

        }
    }

    /**
     * Synchronized with the other player operations. A playing player is paused, the call listener
     * is removed and the flags are cleared. Otherwise it starts only when focus is granted,
     * registering the call listener first. The notification icons are then refreshed from the
     * playing flag.
     */
    public synchronized void togglePlayback() {
        try {
            if (null != mediaPlayer) {
                MainActivity.pendingRestore = true;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    MainActivity.debugFlag = false;
                    notificationVisible = false;
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    Log.d("prefs2", "pausing music=" + notificationVisible);
                    playing = false;
                } else {
                    if (requestAudioFocus()) {
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        mediaPlayer.start();
                        Log.d("zMainactivity", "playmusic called");
                        MainActivity.debugFlag = true;
                        notificationVisible = true;
                        playing = true;
                    }

                }
                updateNotificationState();

            } else {
                // With no player, for example after close, it builds one, prepares the current
                // PlaybackState position from the song or video list, tells the UI to show the
                // playing state, and starts it if focus is granted.
                mediaPlayer = getOrCreatePlayer();
                Uri path2parse;
                if (!MainActivity.audioVideoMode) {
                    path2parse = Uri.parse(playListHelper.getSongPath(PlaybackState.getPosition()));
                    Log.d("checkPoint", "1");
                } else
                    path2parse = Uri.parse(playListHelper.getVideoPath(PlaybackState.getPosition()));
                try {

                    mediaPlayer.setDataSource(this, path2parse);
                    mediaPlayer.prepare();
                    changeButtonIntent = new Intent("changeButton");
                    changeButtonIntent.putExtra("changeButton", 0);
                    broadcastManager.sendBroadcast(changeButtonIntent);
                    if (requestAudioFocus()) {
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        mediaPlayer.start();
                        playing = true;
                    }
                    Log.d("checkPoint", "3");
                } catch (Exception e) {
                    Log.d("checkPoint", "4  " + e.getMessage());
                }

            }

        } catch (IllegalStateException ignore) {
            Uri path2parse;
            if (!MainActivity.audioVideoMode) {
                path2parse = Uri.parse(playListHelper.getSongPath(PlaybackState.getPosition()));
                Log.d("checkPoint", "1");
            } else
                path2parse = Uri.parse(playListHelper.getVideoPath(PlaybackState.getPosition()));
            if (mediaPlayer == null) {
                mediaPlayer = getOrCreatePlayer();
                Log.d("checkPoint", "2");
            } else {
                mediaPlayer.reset();
            }
            try {
                mediaPlayer.setDataSource(this, path2parse);
                mediaPlayer.prepare();
                Log.d("checkPoint", "3");
            } catch (Exception e) {
                Log.d("checkPoint", "4  " + e.getMessage());
            }
        }
    }

    /**
     * For bound clients. An IllegalStateException is swallowed and the player is left as it is,
     * unlike seekPosition, which rebuilds the player.
     */
    void seekTo(int progress) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(progress);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Returns the cached flag, not the player's live state. A pause made by the call or focus
     * listeners does not change it.
     */
    boolean isPlaying() {
        return (playing);
    }

    /**
     * Works only in the same process, because getService hands back this instance directly.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * A new instance is created for each prepared track, because an AsyncTask can be executed only
     * once.
     */
    private class PlaybackTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (MusicService.this) {
                mediaPlayer.start();
                // registered once started, so its first report (call idle) starts nothing
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                playing = mediaPlayer.isPlaying();
            }
            return null;
        }
    }
}
