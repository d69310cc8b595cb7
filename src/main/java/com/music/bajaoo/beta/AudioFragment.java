/*
 * Lists the device's audio files, starts playback on a tap, and offers rename, delete and share
 * from a long-press menu. The song and name lists are the ones held in PlayListHelper; loadSongs
 * fills them from MediaStore only while songs is empty, and rename and delete clear and refill
 * them. A tap updates PlaybackState plus static fields of SongAdapter and MainActivity, then sends
 * a "songdataforservice" local broadcast carrying the song's path, title, artist and duration. A
 * receiver registered from onResume to onPause handles "dataChanged" and "tabactivity" broadcasts
 * to move or toggle the playing-row highlight.
 */
package com.music.bajaoo.beta;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class AudioFragment extends Fragment
        implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {



    private SongAdapter adapter;
    /**
     * Index of the row being shared; the long-press menu sets it just before shareSong reads it.
     */
    private int position;
    ArrayList<AudioItem> songs;
    IntentFilter filter;
    ArrayList<String> names;
    ListView listView;
    /**
     * The long-press menu dialog; rename, delete and share each dismiss it when they finish.
     */
    AlertDialog dialog;
    /**
     * loadSongs reads these columns by index 0 to 5, so their order must not change.
     */
    private String[] projection = new String[] {
            MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media._ID,MediaStore.Audio.Media.ALBUM_ID
    };
    LocalBroadcastManager broadcastManager;

    /**
     * On "dataChanged", the highlight follows PlaybackState's position, or drops to -1 when no
     * song is active. On "tabactivity", the playing flag flips, but only while a song is active.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches check adapter for null because the list and adapter exist only when
            // songs were found.
            if (intent.getAction().equals("dataChanged")) {
                if (PlaybackState.isActiveSong()) {
                    if(adapter != null){
                        listView.clearChoices();
                    }
                    SongAdapter.playingPosition = PlaybackState.getPosition();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    SongAdapter.playingPosition = -1;
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals("tabactivity")) {
                if(PlaybackState.isActiveSong()){
                    SongAdapter.playing = !SongAdapter.playing;
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    };
    /**
     * Kept across onCreateView calls so the layout is inflated and setupList runs only once per
     * fragment instance.
     */
    private  View rootView;




    public AudioFragment() {
        // Required empty public constructor
    }
    /**
     * Sets DISPLAY_NAME on the MediaStore row whose _ID matches and returns the number of rows
     * changed, 0 if none matched. RenameTask calls it on a background thread.
     */
    private int renameSong(Long id, String newName){
        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME,newName);
        String where =  MediaStore.Audio.Media._ID + "=?";
        int result = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,contentValues,where,new String[]{String.valueOf(id)});
        return result;
    }
    private void shareSong(){
        String toShare = songs.get(position).path;
        if(!(toShare.startsWith("file") || toShare.startsWith("content"))
                && !(toShare.startsWith("FILE") || toShare.startsWith("CONTENT"))){
            toShare = "file://" +toShare;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("audio/mp3");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(toShare));
        startActivity(Intent.createChooser(intent, "share with ..."));

    }
    /**
     * The adapter wraps the shared lists directly. With no songs, no adapter is built and listView
     * stays null.
     */
    private void setupList(View rootView){
        names = PlayListHelper.songNames;
        songs = PlayListHelper.songs;
        if(songs.size() != 0) {
             listView = (ListView) rootView.findViewById(R.id.audioListView);
            adapter = new SongAdapter(getActivity(), R.layout.custom_adapter_audio, names, songs);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            Log.d("AudioFragment","oncreateViewCalled");
        }
    }
    /**
     * Returns false without querying when songs already holds items. It returns true once the
     * cursor has at least one row. It appends to both songs and names, so a caller that reloads
     * must empty both first.
     */
    private boolean loadSongs(Context context) {
        boolean success = false;
        if(songs.size() > 0) return false;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Audio.Media.DISPLAY_NAME  + " COLLATE NOCASE ASC");
        Log.d("Mainactivity","cursor called and working");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    success = true;
                    do {
                        String songName = cursor.getString(0);
                        // Drops the last four characters as the extension, e.g. "Song.mp3" becomes
                        // "Song". showRenameDialog appends ".mp3" again. Names of three or fewer
                        // characters are kept as they are.
                        String name = songName.length() > 3 ? songName.substring(0, songName.length()-4) : songName;
                        songs.add(new AudioItem(name, cursor.getString(1),
                                String.valueOf(cursor.getInt(2)), cursor.getString(3),
                                cursor.getLong(4),cursor.getString(5)));

                        names.add(name);
                    }while(cursor.moveToNext());
                }
            }catch (NullPointerException e){
            }finally {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Both buttons close this dialog and also the long-press menu held in the dialog field.
     */
    private void showRenameDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Enter new name");
        final EditText editText = new EditText(getActivity());
        builder.setView(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String s = editText.getText().toString();
                // The row index travels as a string and RenameTask parses it back; the entered
                // text gets ".mp3" appended, so "Intro" becomes "Intro.mp3".
                new RenameTask().execute(String.valueOf(position), s+".mp3");
                d.dismiss();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AudioFragment.this.dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
    /**
     * Deletes the MediaStore row by _ID and reloads both lists only when exactly one row was
     * removed. The menu closes either way.
     */
    private void deleteSong(int position){
        ContentResolver contentResolver = getActivity().getContentResolver();
        String selection = MediaStore.Audio.Media._ID+"=?";
        String[] selectionArgs = {String.valueOf(songs.get(position).id)};
        int result = contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                selection,selectionArgs);
        Log.d("deleteX","deleted?"+result);
        if (result == 1) {
            songs.clear();
            // adapter.clear() empties names, which the adapter wraps, so loadSongs does not
            // duplicate names.
            adapter.clear();
            if(loadSongs(getActivity())) {
                adapter.notifyDataSetChanged();
            }
        }
        dialog.dismiss();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.audio, container, false);
            filter = new IntentFilter();
            filter.addAction("dataChanged");
            filter.addAction("tabactivity");
            // onResume registers the receiver with this manager, so it must be obtained here
            // before onResume runs.
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
            setupList(rootView);
            Log.d("AudioFragment","oncreateViewCalled");
        }
        return rootView;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!PlaybackState.isActiveSong()) {
            if (SongAdapter.playingPosition != -1) {
                SongAdapter.playingPosition = -1;
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                Log.d("UserVisible"," audio setUserVisibleHint");
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("Mainactivity", "onItemClick callealbumd");
        listView.clearChoices();
        adapter.notifyDataSetChanged();

        // PlaybackState is marked as an active single song, not video or list playback, before the
        // row highlight and broadcast are set up.
        PlaybackState.setActiveVideo(false);
        PlaybackState.setPendingSeek(false);
        PlaybackState.setListPlayback(false);
        PlaybackState.setActiveSong(true);
        SongAdapter.playingPosition = position;
        // A new selection starts with playing false; a later "tabactivity" broadcast flips it.
        SongAdapter.playing = false;


        Intent intent = new Intent("songdataforservice");
        Log.d("Mainactivity", "onItemClick called");
        intent.putExtra("positionofclickedsong", position);
        PlaybackState.setPosition(position);
        String loc = songs.get(position).path;
        String artist = songs.get(position).artist;
        // Duration is stored as a string of milliseconds and parsed here; a non-numeric value
        // would throw NumberFormatException.
        int duration = Integer.parseInt(songs.get(position).duration);
        intent.putExtra("selectionVar",0);
        // "location" carries the row index as well, alongside "positionofclickedsong".
        intent.putExtra("location",position);
        String songName = names.get(position);
        intent.putExtra("patha", loc);
        intent.putExtra("songName",songName);
        intent.putExtra("artist",artist);
        PlaybackState.setTitle(songName);
        PlaybackState.setArtist(artist);
        MainActivity.songDuration= duration;
        MainActivity.audioVideoMode = false;
        intent.putExtra("durationofsong", duration);
        broadcastManager.sendBroadcast(intent);

    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View menuView = View.inflate(getActivity(), R.layout.videofragment_menu, null);
        dialogBuilder.setView(menuView);
        Button renamebutton = (Button) menuView.findViewById(R.id.videoRename);
        Button deletebutton = (Button) menuView.findViewById(R.id.videoDelete);
        LinearLayout renameLinearLayout = (LinearLayout) menuView.findViewById(R.id.v_menu_linearlayout1);
        LinearLayout deletelinearlayout = (LinearLayout) menuView.findViewById(R.id.v_menu_linearlayout2);
        LinearLayout sharelinearlayout = (LinearLayout) menuView.findViewById(R.id.v_menu_linearlayout3);
        dialog = dialogBuilder.create();
        dialog.show();
        renamebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(position);
            }
        });
        renameLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(position);
            }
        });
        deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSong(position);

            }
        });
        deletelinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSong(position);
            }
        });
        sharelinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareSong reads the row from the field, so it is set first.
                AudioFragment.this.position = position;
                shareSong();
                AudioFragment.this.dialog.dismiss();
            }
        });


        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(receiver, filter);

    }
    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Shows a progress dialog, updates MediaStore off the main thread, then reloads the lists and
     * reports the outcome on the main thread.
     */
    private class RenameTask extends AsyncTask<String,Void,Boolean>{

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the row index as text and params[1] is the new display name.
            int result = renameSong(songs.get(Integer.valueOf(params[0])).id, params[1]);
            return result > 0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Both lists are emptied and reloaded here, on the main thread, so no frame draws one
            // without the other: loadSongs skips a non-empty songs, and adapter.clear() empties
            // names.
            songs.clear();
            adapter.clear();
            boolean reloaded = AudioFragment.this.loadSongs(getActivity());
            adapter.notifyDataSetChanged();
            // The success toast needs both a changed MediaStore row and a reload that found rows.
            if(aBoolean && reloaded){
                Toast.makeText(getActivity(),"updated successfully",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(),"Something went wrong",Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Refreshing...");
            progressDialog.show();
        }
    }
}
