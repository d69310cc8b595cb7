/*
 * Lets the user pick songs from PlayListHelper's shared list and appends them to an existing
 * MediaStore playlist. onCreate points songNames and songs at PlayListHelper's static lists and
 * takes the playlist id and name from the launching intent. onStart binds the list and the save
 * button. A click reads the adapter's selected positions and calls addSongsToPlaylist when any
 * exist. It then returns RESULT_OK with "result" set to true and finishes.
 */
package com.music.bajaoo.beta;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

public class PlaylistPopulate extends AppCompatActivity {

    ArrayList<String> songNames;
    ArrayList<AudioItem> songs;
    /**
     * Indices into songs. The button click replaces this list with PlaylistPopulateAdapter's.
     */
    static LinkedList<Integer> selectedPositions;
    static long playlistId;
    static String playlistName;

    /**
     * Counts the playlist's current members and numbers the new rows after them. Example: a
     * playlist with 4 members and 2 selected songs gets PLAY_ORDER 5 and 6. Each AUDIO_ID is the
     * id of songs at the selected index, and all rows go in through one bulkInsert. A null
     * selectedPositions or songs is caught as a NullPointerException and shown as a toast.
     */
    public void addSongsToPlaylist(long playlistId) {

        final ContentResolver resolver = getContentResolver();
        long base;
        ContentValues values;
        long ids;
        final String[] projection = {"count(*)"};
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        final Cursor cursor = resolver.query(uri, projection, null, null, null);
        Log.d("x2n","clickedItems size1="+selectedPositions.size());
        try {
            if (cursor != null) {
                // A count(*) query yields one row, so zero rows means the provider gave no count.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    base = cursor.getInt(0);
                    Log.d("x2n", "checkpoint 1");
                    cursor.close();

                    final ContentValues[] valuesArray = new ContentValues[selectedPositions.size()];
                    Log.d("x2n","base value"+base);
                    if (selectedPositions.size()!=0 && songs.size()!=0){
                        Log.d("x2n", "checkpoint 10");
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            Log.d("x2n","checkpoint 11");
                            values = new ContentValues();
                            Log.d("x2n", "checkpoint 111 base="+(base + i + 1));
                            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
                            ids = songs.get(selectedPositions.get(i)).id;
                            Log.d("x2n","ids="+songs.get(selectedPositions.get(i)).id);
                            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids);
                            valuesArray[i] = values;
                        }
                        Log.d("x2n", "checkpoint 1");
                        resolver.bulkInsert(uri, valuesArray);
                        Log.d("x2n", "checkpoint 3");
                    }else{
                        Toast.makeText(this,"no songs selected",Toast.LENGTH_SHORT).show();
                    }
                    resolver.notifyChange(Uri.parse("content://media"), null);
                } else {
                    Toast.makeText(PlaylistPopulate.this, "Internal error gcghcOccured", Toast.LENGTH_SHORT).show();
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            Toast.makeText(this,"Internal error Occured",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songNames=PlayListHelper.songNames;
        songs = PlayListHelper.songs;

        setContentView(R.layout.activity_playlist_populate);
        selectedPositions = new LinkedList<>();
        // A missing "id" extra gives 0.
        playlistId = getIntent().getLongExtra("id",0);
        playlistName = getIntent().getStringExtra("name");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ListView populateList = (ListView) findViewById(R.id.playlistpopulate);
        Button populateButton = (Button) findViewById(R.id.buttonPopulate);
        PlaylistPopulateAdapter playlistPopulateAdapter =
                new PlaylistPopulateAdapter(this, R.layout.custom_adapter_playlistpopulate, songNames);
        populateList.setAdapter(playlistPopulateAdapter);

        populateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the adapter's static selection at click time, the list created in
                // onCreate.
                selectedPositions = PlaylistPopulateAdapter.selectedPositions;
                if (selectedPositions.size()!=0){
                    Log.d("x2n", "clickedItemSizexxxxxxx="+selectedPositions.size());
                    addSongsToPlaylist(playlistId);
                    Toast.makeText(getBaseContext(), "Playlist saved", Toast.LENGTH_SHORT).show();
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }
}
