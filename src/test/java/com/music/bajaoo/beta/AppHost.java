package com.music.bajaoo.beta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.music.bajaoo.beta.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The host's part of running the app under Robolectric, shared by the start program and the
 * tests: the device's media library (the stand-in provider, filled from a media list), the
 * permissions a user allows, MediaPlayer told each item's duration, MusicService created when the
 * app starts or binds it (its binder handed to bindService) and destroyed when the app stops it,
 * the activities the app starts, and the app's static state reset between runs.
 */
public final class AppHost {

    /** The sample media list (paths are relative to the project root). */
    public static final String SAMPLE = "stubs/media/sample.tsv";
    /** What a user allows when the splash asks. */
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static MediaPlayer player;
    private static MediaProvider library;
    private static ServiceController<MusicService> service;
    private static boolean serviceCreated;
    private static int startId;

    private AppHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh device for one run: the app's static state reset, the "secret" preferences cleared,
     * the media library registered and filled from the list (null: an empty library) and
     * MusicService ready for the app to start and bind. Permissions are not yet granted.
     */
    public static void start(String mediaList) throws IOException {
        resetApp();
        activities.clear();
        startId = 0;
        app().getSharedPreferences("secret", 0).edit().clear().commit();
        library = Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        if (mediaList != null) {
            fill(Files.readAllLines(Paths.get(mediaList), StandardCharsets.UTF_8));
        }
        prepareService();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /**
     * The app started from its launcher on the media list, the user allowing the permissions:
     * the splash's 2 s pass and the player screen it opens.
     */
    public static MainActivity startApp(String mediaList) throws IOException {
        start(mediaList);
        grantPermissions();
        launch(SplashScreen.class);
        idleFor(2000);
        return follow();
    }

    /** Grants the permissions a user allows (storage and phone). */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** The user answers the activity's last permission request: allow or deny all of it. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app()).grantPermissions(asked);
        } else {
            shadowOf(app()).denyPermissions(asked);
        }
        activity.onRequestPermissionsResult(request.requestCode, asked, results);
        settle();
    }

    /** The permission request is interrupted: the answer holds no permissions and no results. */
    public static void dismissPermissions(Activity activity) {
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        settle();
    }

    /** Opens a screen as the launcher (or another app) would: created, started, resumed, shown. */
    public static <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(app(), screen);
        if (screen == SplashScreen.class) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return launch(screen, intent);
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        activities.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** Opens the next of the app's own screens that the app started (others are passed over). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() {
        settle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith(app().getPackageName())) {
                try {
                    return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new AssertionError("the app started none of its screens");
    }

    /** The controller of a screen opened by launch or follow, to drive its lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity) return (ActivityController<T>) c;
        }
        throw new IllegalArgumentException("not opened by the host: " + activity);
    }

    /**
     * Runs what is due on the main looper and serves the app's service calls: a started or bound
     * MusicService is created (a start also runs onStartCommand with the intent, the notification's
     * actions included), a stopped one is destroyed and a new one made ready, until nothing is left.
     */
    public static void settle() {
        ShadowApplication shadowApp = shadowOf(app());
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                if (isMusicService(intent)) {
                    createService();
                    service.withIntent(intent).startCommand(0, ++startId);
                    more = true;
                }
            }
            if (!serviceCreated && !shadowApp.getBoundServiceConnections().isEmpty()) {
                createService();
                more = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                if (isMusicService(intent) && serviceCreated) {
                    service.destroy();
                    prepareService();
                    more = true;
                }
            }
        }
    }

    /**
     * The system sends a pending intent (a notification's button or body tapped). A service
     * intent reaches MusicService's onStartCommand as the system delivers it, implicit ones
     * included (Robolectric's own send refuses those); others go through PendingIntent.send.
     */
    public static void send(PendingIntent pending) throws PendingIntent.CanceledException {
        Intent intent = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isServiceIntent() && isMusicService(intent)) {
            createService();
            service.withIntent(intent).startCommand(0, ++startId);
        } else {
            pending.send();
        }
        settle();
    }

    /** Lets the given time pass on the device's clock, settling as it goes. */
    public static void idleFor(long millis) {
        // a start on the service's background thread marks the player started before it schedules
        // the track's end (message 1 on its handler): the clock waits for that
        long end = System.currentTimeMillis() + 15000;
        while (player != null && shadowOf(player).isReallyPlaying()
                && !shadowOf(player).getHandler().hasMessages(1) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Settles and lets time pass (10 ms of device time a step, the app's background threads
     * running meanwhile) until the condition holds or the real time runs out; returns whether it
     * holds.
     */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            idleFor(10);
        }
    }

    /** The media player the app created last: what the device plays. */
    public static MediaPlayer player() {
        return player;
    }

    /**
     * Waits until the device really plays the file at path, its clock running (the service
     * starts the player in the background); returns whether it does.
     */
    public static boolean playing(String path) {
        DataSource source = DataSource.toDataSource(path);
        return settleUntil(() -> player != null && source.equals(shadowOf(player).getDataSource())
                && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(player).isReallyPlaying(), 15000);
    }

    /** The created MusicService, or null while the app has not started or bound one. */
    public static MusicService service() {
        return serviceCreated ? service.get() : null;
    }

    /**
     * Ends the run: destroys the screens still open, then the service (cancelling its timer),
     * and closes the media library.
     */
    public static void stop() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isDestroyed()) {
                activities.get(i).pause();
                settle(); // what was sent to it before its pause arrives while it lives
                activities.get(i).stop().destroy();
            }
        }
        activities.clear();
        settle();
        if (serviceCreated) {
            service.destroy();
            serviceCreated = false;
        }
        if (library != null) {
            library.shutdown();
            library = null;
        }
    }

    private static boolean isMusicService(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName().equals(MusicService.class.getName());
        }
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return info != null && info.serviceInfo.name.equals(MusicService.class.getName());
    }

    private static void prepareService() {
        service = Robolectric.buildService(MusicService.class);
        serviceCreated = false;
        Intent bind = new Intent(app(), MusicService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.get().onBind(bind));
    }

    private static void createService() {
        if (!serviceCreated) {
            serviceCreated = true;
            service.create();
        }
    }

    /** Fills the media library from the list's lines (format: see stubs/media/sample.tsv). */
    private static void fill(List<String> lines) throws IOException {
        ContentResolver resolver = app().getContentResolver();
        Map<String, Long> albums = new HashMap<>();
        Map<String, Long> artists = new HashMap<>();
        Map<String, Long> audioIds = new HashMap<>();
        File artDir = new File(app().getExternalCacheDir(), "albumthumbs");
        artDir.mkdirs();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            ContentValues v = new ContentValues();
            switch (f[0]) {
                case "audio": {
                    String path = "/sdcard/Music/" + f[1];
                    v.put("_data", path);
                    v.put("_display_name", f[1]);
                    v.put("title", f[1].replaceFirst("\\.[^.]*$", ""));
                    v.put("artist", f[2]);
                    v.put("artist_id", id(artists, f[2]));
                    v.put("album", f[3]);
                    v.put("album_id", id(albums, f[3]));
                    v.put("duration", Integer.parseInt(f[4]));
                    v.put("mime_type", "audio/mpeg");
                    Uri row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                    audioIds.put(f[1], ContentUris.parseId(row));
                    tellMediaPlayer(path, Integer.parseInt(f[4]));
                    break;
                }
                case "video": {
                    String path = "/sdcard/Movies/" + f[1];
                    v.put("_data", path);
                    v.put("_display_name", f[1]);
                    v.put("title", f[1].replaceFirst("\\.[^.]*$", ""));
                    v.put("artist", f[2]);
                    v.put("duration", Integer.parseInt(f[3]));
                    v.put("mime_type", "video/mp4");
                    resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
                    tellMediaPlayer(path, Integer.parseInt(f[3]));
                    break;
                }
                case "art": {
                    long albumId = id(albums, f[1]);
                    File png = new File(artDir, "album" + albumId + ".png");
                    BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                    int rgb = Integer.parseInt(f[2].substring(1), 16);
                    for (int y = 0; y < 96; y++) {
                        for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
                    }
                    ImageIO.write(image, "png", png);
                    v.put("album_id", albumId);
                    v.put("_data", png.getAbsolutePath());
                    resolver.insert(Uri.parse("content://media/external/audio/albumart"), v);
                    break;
                }
                case "playlist": {
                    v.put("name", f[1]);
                    Uri playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
                    ContentValues[] members = new ContentValues[f.length - 2];
                    for (int i = 2; i < f.length; i++) {
                        Long audioId = audioIds.get(f[i]);
                        if (audioId == null) throw new IllegalArgumentException("playlist member not listed before: " + f[i]);
                        members[i - 2] = new ContentValues();
                        members[i - 2].put("audio_id", audioId);
                        members[i - 2].put("play_order", i - 1);
                    }
                    resolver.bulkInsert(MediaStore.Audio.Playlists.Members.getContentUri(
                            "external", ContentUris.parseId(playlist)), members);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown media list line: " + line);
            }
        }
    }

    private static long id(Map<String, Long> ids, String name) {
        return ids.computeIfAbsent(name, k -> (long) ids.size() + 1);
    }

    private static void tellMediaPlayer(String path, int duration) {
        // setDataSource(String) and setDataSource(Context, Uri.parse(path)) both resolve to this
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The app's static fields back to the values their declarations give. */
    private static void resetApp() {
        PlaybackState.markStopped();
        PlaybackState.setPosition(0);
        PlaybackState.setTitle(null);
        PlaybackState.setArtist(null);
        PlaybackState.setPath(null);
        PlaybackState.setActiveVideo(false);
        PlaybackState.setActiveSong(false);
        PlaybackState.setListPlayback(false);
        PlaybackState.setPendingSeek(false);

        PlayListHelper.queuedSongPositions = new ArrayList<>();
        PlayListHelper.songNames = new ArrayList<>();
        PlayListHelper.songs = new ArrayList<>();
        PlayListHelper.videos = new ArrayList<>();
        PlayListHelper.videoNames = new ArrayList<>();
        PlayListHelper.currentPlaylistName = null;
        PlayListHelper.currentAlbumName = null;
        PlayListHelper.playlistSongs = null;
        PlayListHelper.albumSongs = null;
        PlayListHelper.songDuration = 0;
        PlayListHelper.albumArtUri = null;
        PlayListHelper.playlistPosition = -1;
        PlayListHelper.albumPosition = -1;
        PlayListHelper.videoDuration = 0;

        MainActivity.debugFlag = false;
        MainActivity.pendingPosition = 0;
        MainActivity.lastSongPath = null;
        MainActivity.audioVideoMode = false;
        MainActivity.pendingRestore = false;
        MainActivity.needsReload = false;
        MainActivity.receivedDuration = 0;
        MainActivity.songDuration = 0;
        MainActivity.firstSongPath = null;
        MainActivity.repeatEnabled = false;
        MainActivity.serviceBound = false;

        MusicService.notificationVisible = false;
        MusicService.playing = false;
        MusicService.selectionType = 0;
        MusicService.serviceRunning = false;
        ReflectionHelpers.setStaticField(MusicService.class, "autoStart", true);
        ReflectionHelpers.setStaticField(MusicService.class, "audioSessionId", 0);

        FooterFragment.currentUri = null;
        FooterFragment.currentSongId = null;
        FooterFragment.broadcastManager = null;
        ReflectionHelpers.setStaticField(FooterFragment.class, "musicService", null);

        NewAlbumSongsTrial.songs = null;
        NewAlbumSongsTrial.albumId = null;
        NewAlbumSongsTrial.albumNo = -1;
        NewPlaylistTrial.playlistId = "105";
        NewPlaylistTrial.playlistName = "wretttttttt";
        NewPlaylistTrial.playlistNo = -1;
        NewPlaylistTrial.songs = null;
        PlaylistPopulate.selectedPositions = null;
        PlaylistPopulate.playlistId = 0;
        PlaylistPopulate.playlistName = null;
        PlaylistPopulateAdapter.selectedPositions = null;
        SongsInsideAlbum.albumSongs = null;
        SongsInsideAlbum.albumId = null;
        TabbedNavigationActivity.selectedTab = 1;

        AlbumAdapter.playingPosition = -1;
        AlbumAdapter.playing = false;
        NowPlayingAdapter.playingPosition = -1;
        PlaylistAdapter.playingPosition = 0;
        PlaylistAdapter.playing = false;
        SongAdapter.playingPosition = -1;
        SongAdapter.playing = false;
        VideoAdapter.selectedPosition = -1;

        // Glide keeps one instance per process, bound to the previous run's application, and the
        // application's RequestManager (Glide.with(applicationContext)) holds on to that instance
        ReflectionHelpers.callStaticMethod(com.bumptech.glide.Glide.class, "tearDown");
        ReflectionHelpers.setField(com.bumptech.glide.manager.RequestManagerRetriever.get(), "applicationManager", null);
    }

    /**
     * MediaStore.Images.Media.getBitmap as the device runs it (Robolectric's own shadow hands
     * back a blank bitmap without asking the media library): decoded from openInputStream.
     * Named in robolectric.properties (shadows=...).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
