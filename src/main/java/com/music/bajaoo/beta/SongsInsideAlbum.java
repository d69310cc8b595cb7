/*
 * Shows the songs of one album, chosen by the "albumsId" extra, with round album art over a
 * blurred copy of it. Tapping a song starts it through a local broadcast. onCreate creates
 * albumSongs and songDisplayNames before loadAlbumSongs fills them, and both lists keep the same
 * order. A tap records the position in NowPlayingAdapter, MainActivity and PlaybackState, and
 * hands this album to PlayListHelper when it is not already current. It then sends
 * "songdataforservice" with selectionVar 2 and the song's path, name, artist and duration.
 * BlurAlbumArtTask blurs the art off the main thread.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;

public class SongsInsideAlbum extends AppCompatActivity {

    ListView songListView;
    ArrayList<String> songDisplayNames;
    /**
     * Static and handed to PlayListHelper.albumSongs by reference, so both see the same list.
     */
    static ArrayList<AlbumSong> albumSongs;
    static String albumId;
    NowPlayingAdapter songAdapter;
    MusicService musicService;
    MainActivity mainActivity = new MainActivity();
    ImageView blurredArtView;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Appends to the lists without clearing them. An id above 0 narrows the selection, so "12"
     * gives "is_music != 0 and album_id = 12". An id of 0 or less lists all music. Rows are sorted
     * by TITLE using the device locale.
     */
    void loadAlbumSongs(Context mContext,String mAlbumId){

        int albumId = Integer.parseInt(mAlbumId);
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (albumId>0) {
            selection = selection+ " and " + MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
        }

        String[] AlbumSongProjection = new String[] {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media._ID};

        try {
            Uri music = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor albumcursor = mContext.getContentResolver().query(music, AlbumSongProjection, selection, null, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
            if (albumcursor != null) {
                if (albumcursor.getCount() != 0) {
                    // A new cursor sits before the first row, so moveToNext starts at row 0.
                    while (albumcursor.moveToNext()) {
                        Log.d("cx","size1-----------=");
                        // Argument order is title, artist, data, display name, duration as a
                        // string, album, album id and _ID.
                        albumSongs.add(new AlbumSong(albumcursor.getString(0),
                                albumcursor.getString(1), albumcursor.getString(2),
                                albumcursor.getString(3),String.valueOf(albumcursor.getInt(4)), albumcursor.getString(5),
                                albumcursor.getString(6), albumcursor.getLong(7)));
                        songDisplayNames.add(albumcursor.getString(3));
                    }
                    Log.d("cx","size1="+albumSongs.size());
                    Log.d("cx","size2="+songDisplayNames.size());
                }
            }
            if (albumcursor != null) {
                albumcursor.close();
            }
        }catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicService = new MusicService();
        setContentView(R.layout.activity_songs_inside_album);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(NullPointerException ignored){}
        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final ImageView albumArtView = (ImageView) findViewById(R.id.imageViewSOngsInsideAlbum);
        final Intent tabIntent = new Intent("tabactivity");
        blurredArtView = (ImageView) findViewById(R.id.mBlurredArtAlbumSongs);
        // Both lists must exist before loadAlbumSongs runs at the end of onCreate.
        albumSongs = new ArrayList<>();
        songDisplayNames = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final String albumArtPath = getIntent().getStringExtra("albumart");
        // The "changeButton" extra is 2 while MusicService.playing is true and 0 otherwise. That
        // intent and tabIntent are both passed to localBroadcastManager.sendBroadcast.
        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Intent buttonChangeIntent = new Intent("changeButton");
                view.startAnimation(AnimationUtils.loadAnimation(SongsInsideAlbum.this, R.anim.imageview_click_animation));
                if (MusicService.playing) {
                    buttonChangeIntent.putExtra("changeButton", 2);
                }else{
                    buttonChangeIntent.putExtra("changeButton", 0);
                }
                localBroadcastManager.sendBroadcast(buttonChangeIntent);
                localBroadcastManager.sendBroadcast(tabIntent);
            }
        });
        albumId=getIntent().getStringExtra("albumsId");
        PlaybackState.markRunning();
        // The placeholder shows until the bitmap loads. setResource makes the art circular and
        // passes the source bitmap to BlurAlbumArtTask.
        Glide.with(this).load(albumArtPath).asBitmap().centerCrop().placeholder(R.drawable.adele).skipMemoryCache(true).into(new BitmapImageViewTarget(albumArtView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable roundedArt = RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), resource);
                roundedArt.setCircular(true);
                Bitmap bitmap = roundedArt.getBitmap();
                roundedArt.setCornerRadius(5000);
                albumArtView.setImageDrawable(roundedArt);
                new BlurAlbumArtTask().execute(bitmap);
            }
        });

        loadAlbumSongs(this,albumId);
        // The list and its click handling are set up only when the album has songs.
        if (albumSongs.size() != 0) {
            songAdapter = new NowPlayingAdapter(this, R.layout.custom_adapter_for_songs, songDisplayNames,albumSongs);
            songListView = (ListView) findViewById(R.id.songsInsideAlbumListview);
            songListView.setAdapter(songAdapter);

            songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    songListView.clearChoices();
                    songAdapter.notifyDataSetChanged();
                    // The position is stored in NowPlayingAdapter, MainActivity and PlaybackState
                    // before the broadcast, so any receiver reads the new position.
                    NowPlayingAdapter.playingPosition=position;
                    // Album state in PlayListHelper is refreshed from this screen only when
                    // isCurrentAlbum returns false.
                    if (!PlayListHelper.isCurrentAlbum(albumId)) {
                        PlayListHelper.albumSongs = albumSongs;
                        PlayListHelper.currentAlbumName = albumId;
                    }
                    Intent sharedPref = new Intent("songdataforservice");
                    sharedPref.putExtra("selectionVar", 2);
                    String path = albumSongs.get(position).path;
                    sharedPref.putExtra("patha", path);
                    mainActivity.setSavedPosition(position);
                    sharedPref.putExtra("positionofclickedsong", position);
                    NowPlayingAdapter.playingPosition = position;
                    PlaybackState.setPosition(position);
                    String songPath = albumSongs.get(position).path;
                    String artist = albumSongs.get(position).artist;
                    // The duration string came from getInt, so it parses as a number.
                    int duration = Integer.parseInt(albumSongs.get(position).duration);
                    sharedPref.putExtra("location", position);
                    String songName = albumSongs.get(position).displayName;
                    sharedPref.putExtra("patha", songPath);
                    sharedPref.putExtra("songName", songName);
                    sharedPref.putExtra("artist", artist);
                    PlaybackState.setArtist(artist);
                    PlaybackState.setTitle(songName);
                    MainActivity.songDuration = duration;
                    MainActivity.audioVideoMode = false;
                    sharedPref.putExtra("durationofsong", duration);
                    localBroadcastManager.sendBroadcast(sharedPref);
                }
            });
        }
    }

    /**
     * Sends "com.notifyTheUser" each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent("com.notifyTheUser");
        localBroadcastManager.sendBroadcast(intent);
        // Pairs with markRunning in onCreate and onResume.
        PlaybackState.markStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState.markRunning();
    }

    /**
     * doInBackground blurs off the main thread, and onPostExecute applies the result on the main
     * thread.
     */
    private class BlurAlbumArtTask extends AsyncTask<Bitmap,Void,Drawable> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Passes 8 to BlurHelper.blur. Any exception is printed and gives null, and a null result
         * leaves the background unchanged.
         */
        protected Drawable blurArt(Bitmap... bitmaps) {

            Drawable drawable = null;
            try {
                drawable = BlurHelper.blur(bitmaps[0],SongsInsideAlbum.this.getBaseContext(),8);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return drawable;
        }


        /**
         * When a background already exists it cross-fades from it to the new drawable over 200 ms;
         * otherwise it sets the drawable directly.
         */
        protected void showBlurredArt(Drawable drawable) {
            if (drawable != null) {
                if(blurredArtView.getBackground()!=null) {
                    TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{blurredArtView.getBackground(), drawable});
                    blurredArtView.setBackground(transitionDrawable);
                    transitionDrawable.startTransition(200);
                }else{
                    blurredArtView.setBackground(drawable);
                }
            }
        }

        @Override
        protected Drawable doInBackground(Bitmap... bitmaps){
            return blurArt(bitmaps);
        }

        @Override
        protected void onPostExecute(Drawable blurredArt) {
            showBlurredArt(blurredArt);
        }


    }


}
