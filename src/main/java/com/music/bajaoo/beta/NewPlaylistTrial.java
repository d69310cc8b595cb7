/*
 * Lists the members of one MediaStore playlist and lets the user play a member, remove one through
 * a long-press dialog, or open PlaylistPopulate to add songs. onCreate reads the playlist id, name
 * and number from the intent, fills songs and titles through loadPlaylistSongs, loads header art
 * from the first song's album and installs the click listeners. A click updates PlaybackState and
 * sends the "songdataforservice" local broadcast, and a RESULT_OK return from PlaylistPopulate
 * reloads the lists in place. The receiver, registered in onResume and unregistered in onPause,
 * moves the selection to PlaybackState's position when this playlist is current in PlayListHelper;
 * onResume does the same. PlaylistArtTask blurs the art off the main thread and fades it into the
 * background.
 */
package com.music.bajaoo.beta;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Objects;

public class NewPlaylistTrial extends AppCompatActivity {

    /**
     * Built once in onCreate, aimed at PlaylistPopulate, and reused for each add-songs request
     * with its extras overwritten.
     */
    Intent intent;
    MainActivity mainActivity;
    /**
     * Static initial values, replaced in onCreate by the intent's "id" and "Name" extras.
     */
    static String playlistId = "105";
    static String playlistName = "wretttttttt";
    /**
     * Stays -1 when the intent carries no "playlist_no".
     */
    static int playlistNo = -1;

    View backgroundView;

    ImageView scrollableImage;

    /**
     * Static, so all instances share it; each reload fills the same list object the adapter was
     * built with.
     */
    static ArrayList<AlbumSong> songs;
    ArrayList<Integer> ids = null;
    ArrayList<String> entryNames = null;

    SongAdapter2 adapter;
    ArrayList<String> titles;
    Context context;
    IntentFilter filter;

    ExpandableHeightListView listView;
    AppBarLayout appBar;
    LocalBroadcastManager broadcastManager;

    /**
     * Appends rows to songsL and titlesL and returns songsL itself, so "songs =
     * loadPlaylistSongs(..., songs, ...)" keeps the adapter's reference. A null xyz returns the
     * list unchanged. Otherwise xyz must parse as a long, or Long.valueOf throws
     * NumberFormatException, which is not caught here. Rows are sorted by display name, ignoring
     * case.
     */
    ArrayList<AlbumSong> loadPlaylistSongs(String xyz,ArrayList<AlbumSong> songsL,ArrayList<String> titlesL){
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

        Log.d("x2","bbbbbbbbbb"+xyz);
        ContentResolver resolver = getContentResolver();

        Cursor cursor = null;
        if (xyz != null) {
            // The members URI is scoped to this playlist, so no selection clause is needed.
            cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(xyz)),
                    projection,null,null,MediaStore.Audio.Media.DISPLAY_NAME+" COLLATE NOCASE ASC");
            if (cursor != null) {
                if (cursor.getCount() != 0) {

                    // The row count is nonzero here, so moveToFirst succeeds and the do-while
                    // reads the first row before advancing.
                    cursor.moveToFirst();
                    do{
                        Log.d("x2","AUDiO ID:"+cursor.getString(7));
                        Log.d("x2","Display name:"+cursor.getString(1));
                        Log.d("x2","Display name:"+cursor.getString(2));

                        songsL.add(new AlbumSong(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                String.valueOf(cursor.getInt(4)),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getLong(7)
                        ));
                        // Same index as the song just added, keeping titles parallel to songs.
                        titlesL.add(cursor.getString(3));

                    }while (cursor.moveToNext());

                } else {
                    // An empty playlist shows a short toast and leaves both lists as they were.
                    Toast.makeText(getBaseContext(), "no Songs found,Add the songs", Toast.LENGTH_SHORT).show();
                }
            }else{
                Log.d("x2","count:");
            }

            if (cursor != null) {
                cursor.close();
            }
            Log.d("x2","size is-"+songsL.size());
        }
        return songsL;
    }

    /**
     * Deletes the member rows of the given playlist whose _id equals songId and reports success
     * only when at least one row was removed. Any exception, such as a non-numeric playlistId, is
     * printed and returns false.
     */
    public boolean removeSongFromPlaylist(Context context, long songId, String playlistId) {
        try {
            // songId is the playlist member row id
            int rowsDeleted = getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId)), "_id=?",
                    new String[]{Long.toString(songId)});
            Log.d("TAG", "tracks deleted=" + rowsDeleted);
            if (rowsDeleted > 0) {
                return true;
            }
            } catch (Exception e) {
             e.printStackTrace();
             }
              return false;
            }


    void loadAlbumArt() {

        if(songs.size()!=0){

            String getIntentAlbumArt = songs.get(0).albumId;
            Uri particularAlbum = null;

            if (Integer.parseInt(getIntentAlbumArt) != -1) {

                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                particularAlbum = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(getIntentAlbumArt));
                Log.d("sexy", "uri" + particularAlbum.getPath());
                Log.d("sexy", "check point 3");
            }


            Glide.with(NewPlaylistTrial.this)
                    .load(particularAlbum)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.adele)
                    .skipMemoryCache(true)
                    .into(new BitmapImageViewTarget(scrollableImage) {
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getBaseContext().getResources(), bitmap);
                            circularBitmapDrawable.setCircular(true);
                            Bitmap blurBitmap = circularBitmapDrawable.getBitmap();
                            circularBitmapDrawable.setCornerRadius(5000);
                            scrollableImage.setImageDrawable(circularBitmapDrawable);
                            new PlaylistArtTask().execute(blurBitmap);
                        }
                    });
        }
    }


    /**
     * Handles any request code. On RESULT_OK it builds the adapter when onCreate found no songs,
     * then empties both lists in place and reloads them so the adapter's references stay valid.
     * The art is reloaded whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {

        if(resultCode==RESULT_OK){

            if(adapter == null){
                adapter = new SongAdapter2(this,R.layout.custom_adapter_audio,titles,songs);
                listView.setAdapter(adapter);
            }
            titles.clear();
            songs.clear();
            songs = loadPlaylistSongs(playlistId,songs,titles);
            adapter.notifyDataSetChanged();
        }

        loadAlbumArt();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_playlist_trial);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Built here so the menu handler can reuse it.
        intent = new Intent(this,PlaylistPopulate.class);

        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        // Same collapse check as the album screen: an offset equal to minus the cached range means
        // fully collapsed and gives the solid colour.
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

        ActionBar ac = getSupportActionBar();
        if(ac != null)
            ac.setDisplayHomeAsUpEnabled(true);

        scrollableImage = (ImageView)findViewById(R.id.scrollable_image);
        songs = new ArrayList<AlbumSong>();

        PlaybackState.markRunning();
        titles = new ArrayList<String>();

        backgroundView = findViewById(R.id.view);

        Intent intent1 = getIntent();
        // These overwrite the static defaults; the id must be numeric for the loads and deletes
        // that parse it.
        playlistId = intent1.getStringExtra("id");
        playlistName = intent1.getStringExtra("Name");
        playlistNo = intent1.getIntExtra("playlist_no", -1);

        // Both actions are delivered to the receiver, but it only acts on "dataChanged".
        filter = new IntentFilter();
        filter.addAction("dataChanged");
        filter.addAction("changeListItem");

        broadcastManager = LocalBroadcastManager.getInstance(this);

        Log.d("x2n","xxxxxxxxxxxxxx"+playlistId+"name "+ playlistName);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(playlistName);

        }catch (NullPointerException e){
        }
        ids = new ArrayList<Integer>();
        entryNames = new ArrayList<String>();

        mainActivity = new MainActivity();


        // songs and titles are created above, since the loader appends to the lists it is given.
        songs = loadPlaylistSongs(playlistId, songs,titles);

        loadAlbumArt();

        // Runs after the art load, so only titles gets the placeholder entry; songs stays empty
        // and no adapter is built.
        if(titles.size() == 0 ){
            titles.add("empty list");
        }

        if(songs.size()!=0) {
            adapter = new SongAdapter2(this, R.layout.custom_adapter_for_songs, titles, songs);
        }

        listView = (ExpandableHeightListView)findViewById(R.id.expandable_listview);
        listView.setAdapter(adapter);
        listView.setExpanded(true);

        // listView may hold a null adapter when the playlist was empty at creation;
        // onActivityResult attaches one later.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.clearChoices();
                adapter.notifyDataSetChanged();
                // selectedPosition marks the tapped row as highlighted in SongAdapter2.
                adapter.selectedPosition = position;
                PlaylistAdapter.playing = false;

                // When another playlist is current in PlayListHelper, restorePlaylist is called
                // first.
                if(!(PlayListHelper.isCurrentPlaylist(playlistId))){
                    PlayListHelper.restorePlaylist();
                }

                // The receiver and onResume read this flag to decide whether playlist playback is
                // active and the selection should follow PlaybackState.
                PlaybackState.setActiveVideo(true);
                PlaybackState.setPendingSeek(false);
                PlaybackState.setListPlayback(false);
                PlaybackState.setActiveSong(false);

                Intent intent = new Intent("songdataforservice");
                intent.putExtra("selectionVar", 1);
                intent.putExtra("patha",songs.get(position).path);
                intent.putExtra("positionofclickedsong", position);
                PlaybackState.setPosition(position);

                String songPath = songs.get(position).path;
                String songArtist = songs.get(position).artist;
                String strSongDuration = songs.get(position).duration;
                // The duration string came from String.valueOf of an int in the loader, so it
                // always parses.
                final int songDuration = Integer.parseInt(strSongDuration);

                intent.putExtra("location",position);
                final String songName = songs.get(position).name;

                intent.putExtra("patha",songPath);
                intent.putExtra("songName",songName);
                intent.putExtra("artist", songArtist);

                // Set alongside the selectionVar extra of 1 in the broadcast.
                MusicService.selectionType = 1;

                PlaybackState.setTitle(songName);
                PlaybackState.setArtist(songArtist);
                MainActivity.songDuration = songDuration;



                MainActivity.audioVideoMode = false;

                intent.putExtra("durationofsong", songDuration);
                broadcastManager.sendBroadcast(intent);
            }

        });

        // Returning true consumes the long press, so the row click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(NewPlaylistTrial.this);
                View customView = getLayoutInflater().inflate(R.layout.playlist_menu_backup,parent,false);

                builder.setView(customView);

                final AlertDialog dialog = builder.create();

                dialog.show();

                Button btnDeletePlaylistSong = (Button)customView.findViewById(R.id.btnDeletePlaylistSong);
                btnDeletePlaylistSong.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Passes the stored id of the pressed row together with the current
                        // playlistId.
                        boolean isRemoved = removeSongFromPlaylist(context,songs.get(position).id,playlistId);

                        // Only a successful delete reloads the list from MediaStore; the dialog is
                        // dismissed either way.
                        if(isRemoved){
                            songs.clear();
                            adapter.clear();
                            songs = loadPlaylistSongs(playlistId,songs,titles);
                            adapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }
                });

                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addsongs, menu);

        return true;
    }

    /**
     * Add songs starts PlaylistPopulate with request code 123, and its result lands in
     * onActivityResult. playlistId is sent as a Long, so a non-numeric id throws here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()){
            case R.id.addSongsActionBar:{
                intent.putExtra("id",Long.valueOf(playlistId));
                intent.putExtra("name",playlistName);
                startActivityForResult(intent,123);
                break;
            }

            // Up navigation acts like the back button; the superclass result is still returned.
            case android.R.id.home:{
                onBackPressed();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * Unregistering here pairs with the registration in onResume, so the receiver is only live
     * while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent("com.notifyTheUser");
        broadcastManager.sendBroadcast(intent);
        broadcastManager.unregisterReceiver(receiver);

        PlaybackState.markStopped();
    }

    /**
     * Acts only on "dataChanged". When playlist playback is active and this playlist's id matches
     * PlayListHelper.currentPlaylistName, it selects and highlights PlaybackState's position.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "dataChanged")) {
                if(PlaybackState.isActiveVideo()) {
                    Log.d("x2n", "reporting from changeListItem" + PlaybackState.isActiveVideo());
                }

                if (PlaybackState.isActiveVideo()) {
                    Log.d("x2n", "reporting from changeListItem 1");
                    Log.d("x2n", "id1:" + playlistId + " id2:" + PlayListHelper.currentPlaylistName);
                    if (playlistId.equals(PlayListHelper.currentPlaylistName)) {
                        listView.clearChoices();
                        listView.setSelection(PlaybackState.getPosition());
                        adapter.selectedPosition = PlaybackState.getPosition();
                        adapter.notifyDataSetChanged();
                        Log.d("x2n", "reporting from changeListItem 2");
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
         // Registered again on each resume because onPause unregisters it.
         broadcastManager.registerReceiver(receiver, filter);
        // Undoes the markStopped of onPause.
        PlaybackState.markRunning();

        // Catches up on any position change that happened while the receiver was unregistered.
        if(PlaybackState.isActiveVideo() && playlistId.equals(PlayListHelper.currentPlaylistName)){
            listView.clearChoices();
            listView.setSelection(PlaybackState.getPosition());
            adapter.selectedPosition = PlaybackState.getPosition();
            adapter.notifyDataSetChanged();
            Log.d("x2n", "on resume reporting from changeListItem 2");
        }
    }

    /**
     * Same blur-and-fade as the album screen: blur at radius 8 on a worker thread, with a null
     * result on error. On the main thread it then cross-fades over 200 ms from the existing
     * background, or sets the blur directly if there is none.
     */
    private class PlaylistArtTask extends AsyncTask<Bitmap, Void, Drawable> {

        protected void onPreExecute() {
        }

        protected Drawable decodeArt(Bitmap... params) {
            Drawable result = null;
            try {
                result = BlurHelper.blur(params[0], getBaseContext(), 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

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
