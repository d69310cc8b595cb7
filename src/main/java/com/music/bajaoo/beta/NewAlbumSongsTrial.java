/*
 * Shows the songs of one album in an expandable list under a collapsing app bar whose header shows
 * the album art. onCreate reads the art path, album id and album number from the launching intent
 * and fills the static songs list and the titles list through loadSongs. It then wires a row click
 * that updates PlaybackState and sends a "songdataforservice" local broadcast with the chosen
 * song's path, name, artist, duration and position. Glide loads the art as a circular drawable and
 * hands its bitmap to AlbumArtTask, which blurs it off the main thread and fades it into the
 * background view. onPause and onResume toggle PlaybackState's running flag, and onResume
 * re-highlights the playing row when a seek is pending for this same album number.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;

import java.util.ArrayList;

public class NewAlbumSongsTrial extends AppCompatActivity {

    /**
     * Static, so every instance shares one list; onCreate replaces it with a fresh list before
     * loadSongs appends to it.
     */
    static ArrayList<AlbumSong> songs;
    static String albumId;
    /**
     * Built with new in the constructor; the row click only calls setSavedPosition on it.
     */
    MainActivity mainActivity;
    LocalBroadcastManager broadcastManager;
    /**
     * Also -1 when the launching intent carries no "album_no"; onResume compares it with
     * PlayListHelper.albumPosition.
     */
    static int albumNo = -1;
    View backgroundView;
    Context context;
    AppBarLayout appBar;
    ImageView scrollableImage;
    NowPlayingAdapter adapter;
    /**
     * Runs parallel to songs: index i holds the display name of songs.get(i).
     */
    ArrayList<String> titles;


    ExpandableHeightListView listView;

    public NewAlbumSongsTrial(){
        mainActivity = new MainActivity();
    }

    /**
     * Appends to songs and titles without clearing them, so both must already exist and be reset
     * by the caller. id must be a decimal integer string: a null or non-numeric id throws
     * NumberFormatException, which the catch below does not handle.
     */
    void loadSongs(Context context, String id){

        try {
            int iid = Integer.parseInt(id);
            // Kept for an id of 0 or below, so "-1" lists every music row; "12" becomes "is_music
            // != 0 and album_id = 12".
            String clause = "is_music != 0";

            // a positive id limits the query to that album
            if (iid > 0) {
                clause = "is_music != 0 and album_id = " + iid;
            }

            // The order of this projection fixes the indexes read below: 0 title through 6 album
            // id as strings (4, the duration, read as an int, 0 when empty), 7 _ID as a long.
            String[] projection = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media._ID,
            };


            // Rows come back sorted by title in ascending order under the device's localized
            // collation.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    clause,
                    null,
                    MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");

            // A null or empty cursor leaves both lists untouched, so the caller sees size 0.
            if (cursor != null && cursor.getCount() != 0) {

                while (cursor.moveToNext()) {
                    Log.d("cx", "size1-----------=");
                    songs.add(new AlbumSong(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            String.valueOf(cursor.getInt(4)),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getLong(7)
                    ));
                    // Stores the display name, not the title, and is added in the same pass as its
                    // song so the indexes stay aligned.
                    titles.add(cursor.getString(3));
                }

                Log.d("cx", "size1=" + songs.size());
                Log.d("cx", "size2=" + titles.size());
            }

            // Closed on the empty path as well, not just after reading rows.
            if (cursor != null) {
                cursor.close();
            }

        }catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_playlist_trial);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // May be null when the extra is absent.
        String getIntentAlbumArt = getIntent().getStringExtra("albumart");
        albumId = getIntent().getStringExtra("albumsId");
        albumNo = getIntent().getIntExtra("album_no", -1);

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        backgroundView = findViewById(R.id.view);
        listView = (ExpandableHeightListView)findViewById(R.id.expandable_listview);

        listView.setAdapter(adapter);
        listView.setExpanded(true);

        try {
            ActionBar ac = getSupportActionBar();
            assert ac != null;
            ac.setTitle(getIntent().getStringExtra("albumName"));
            ac.setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }

        scrollableImage = (ImageView)findViewById(R.id.scrollable_image);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Swaps the toolbar colour as the header scrolls. The total range is cached on the first
        // callback. With a range of 400, an offset of -400 sums to 0, the fully collapsed state,
        // and gives the solid colour; an offset of -200 sums to 200 and keeps the translucent one.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int scrollRange = -1;

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.collapsed));
                } else {
                    toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.black_alpha_40));
                }
            }
        });

        // These must exist before loadSongs below, which appends to them.
        songs = new ArrayList<AlbumSong>();
        titles = new ArrayList<String>();

        // Paired with markStopped in onPause; onResume marks it again.
        PlaybackState.markRunning();

        Glide.with(this)
                .load(getIntentAlbumArt)
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.status_bar_img)
                .skipMemoryCache(true)
                .into(new BitmapImageViewTarget(scrollableImage) {
                    // Runs on the main thread once Glide has the bitmap. The circular drawable is
                    // shown in the header, and the bitmap it wraps goes to the blur task for the
                    // background.
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);
                        Bitmap blurBitmap = circularBitmapDrawable.getBitmap();
                        circularBitmapDrawable.setCornerRadius(5000);
                        scrollableImage.setImageDrawable(circularBitmapDrawable);
                        new AlbumArtTask().execute(blurBitmap);
                    }
                });

        loadSongs(this, albumId);

        // With no songs no adapter or click listener is installed, so the list has nothing to
        // select.
        if(songs.size()!=0) {
            adapter = new NowPlayingAdapter(this, R.layout.custom_adapter_for_songs, titles, songs);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // Clearing choices and notifying redraws the list so the newly set
                    // playingPosition is the highlighted row.
                    listView.clearChoices();
                    adapter.notifyDataSetChanged();
                    NowPlayingAdapter.playingPosition = i;

                    // If another album is current in PlayListHelper, restoreAlbum is called before
                    // playback state is changed.
                    if (!PlayListHelper.isCurrentAlbum(albumId)) {
                        PlayListHelper.restoreAlbum();
                    }

                    PlaybackState.setActiveVideo(false);
                    // Setting a pending seek lets onResume re-highlight this row after the user
                    // returns.
                    PlaybackState.setPendingSeek(true);
                    PlaybackState.setListPlayback(false);
                    PlaybackState.setActiveSong(false);

                    Intent intent = new Intent("songdataforservice");
                    intent.putExtra("selectionVar", 2);
                    intent.putExtra("patha", songs.get(i).path);
                    mainActivity.setSavedPosition(i);
                    intent.putExtra("positionofclickedsong", i);
                    NowPlayingAdapter.playingPosition = i;
                    PlaybackState.setPosition(i);

                    String songPath = songs.get(i).path;
                    String songArtist = songs.get(i).artist;
                    String strSongDuration = songs.get(i).duration;
                    // The duration string was made by String.valueOf of an int in loadSongs, so it
                    // always parses back.
                    int songDuration = Integer.parseInt(strSongDuration);

                    intent.putExtra("location", i);
                    String songName = songs.get(i).name;


                    intent.putExtra("patha", songPath);
                    intent.putExtra("songName", songName);
                    intent.putExtra("artist", songArtist);

                    PlaybackState.setArtist(songArtist);
                    PlaybackState.setTitle(songName);
                    MainActivity.songDuration = songDuration;
                    MainActivity.audioVideoMode = false;

                    intent.putExtra("durationofsong", songDuration);
                    // Sent through the app-local broadcast manager, so only receivers registered
                    // with it in this process get the request.
                    broadcastManager.sendBroadcast(intent);

                }
            });

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method still returns the superclass result after handling the up button.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent on every pause, before the running flag is cleared.
        Intent intent = new Intent("com.notifyTheUser");
        broadcastManager.sendBroadcast(intent);

        PlaybackState.markStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlaybackState.markRunning();

        // Both conditions are needed: a pending seek from a click and an album number that matches
        // the one PlayListHelper holds, so another album's position is not highlighted here.
        if(PlaybackState.isPendingSeek()&& albumNo == PlayListHelper.albumPosition){
            listView.clearChoices();
            listView.setSelection(PlaybackState.getPosition());
            NowPlayingAdapter.playingPosition = PlaybackState.getPosition();
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Blurs the header bitmap on a worker thread and applies it as the background on the main
     * thread.
     */
    private class AlbumArtTask extends AsyncTask<Bitmap, Void, Drawable> {

        protected void onPreExecute() {
        }

        /**
         * Runs on the worker thread with radius 8; any exception is printed and yields null.
         */
        protected Drawable decodeArt(Bitmap... params) {
            Drawable result = null;
            try {
                result = BlurHelper.blur(params[0], getBaseContext(), 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A null drawable changes nothing. With an existing background it cross-fades to the blur
         * over 200 ms; otherwise it sets the blur directly.
         */
        protected void showArt(Drawable resource) {
            if (resource != null) {
                if (backgroundView.getBackground() != null) {
                    TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                            backgroundView.getBackground(),
                            resource
                    });
                    backgroundView.setBackground(transitionDrawable);
                    transitionDrawable.startTransition(200);
                } else {
                    backgroundView.setBackground(resource);
                }
            }
        }

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            return decodeArt(params);
        }

        @Override
        protected void onPostExecute(Drawable resource) {
            showArt(resource);
        }
    }


}
