/*
 * Shows the device's audio playlists from MediaStore in a list and lets the user open, create,
 * rename and delete them. loadPlaylists() fills two parallel lists, playlistIds and playlistNames,
 * in name order. The adapter displays playlistNames, and every click handler maps a list position
 * to a playlist through the same index of playlistIds. Each change made through the content
 * resolver is followed by clearing the adapter, reloading both lists and notifying the adapter.
 * Separately, static fields on PlaylistAdapter are reset or toggled from the visibility hint, from
 * onResume and from a local "tabactivity" broadcast that is registered only between onResume and
 * onPause.
 */
package com.music.bajaoo.beta;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment whose view is inflated once and cached in playlistView, so its lists, adapter and
 * listeners survive later onCreateView calls.
 */
public class PlaylistFragment extends Fragment {
    /**
     * Holds the last name typed into the create dialog; each OK press overwrites it.
     */
    String newPlaylistName="";
    View playlistView;
    ListView playlistListView;
    ImageButton addButton;
    ImageView playingIndicator;
    /**
     * Parallel to playlistNames: index i here holds the MediaStore _ID of the name at index i
     * there. Both objects are created once in onCreateView, and loadPlaylists() refills those same
     * objects.
     */
    ArrayList<String> playlistIds;
    ArrayList<String> playlistNames;
    PlaylistAdapter adapter;

    IntentFilter intentFilter;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Rows of the long-press menu. They are looked up again on every long press, so they always
     * belong to the latest menu dialog.
     */
    LinearLayout linearLayout1,linearLayout2;

    /**
     * Renames the playlist row whose _ID equals id and returns how many rows the resolver updated.
     * The rename dialog treats any count above zero as success, and the lists are rebuilt even
     * when the count is zero.
     */
    int renamePlaylist(String id,String newName)
    {
        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME,newName);
        // The id is bound through the "=?" placeholder rather than joined into the selection text.
        int i = resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,values,MediaStore.Audio.Playlists._ID+"=?",new String[]{id});
        adapter.clear();
        // loadPlaylists() clears and refills both lists itself and already inserts names in sorted
        // order, so no sort is needed here, unlike the other refresh paths.
        loadPlaylists();
        adapter.notifyDataSetChanged();
        return i;
    }

    // Builds the playlist panel once and reuses it afterwards
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once playlistView is set, later calls skip everything below and return the cached view
        // with its lists, adapter and listeners intact.
        if(playlistView==null) {
            playlistView= inflater.inflate(R.layout.playlistpanel, container, false);
            // Matches only broadcasts whose action is "tabactivity"; the registration in
            // onResume() uses this filter.
            intentFilter = new IntentFilter("tabactivity");

            playlistListView=(ListView) playlistView.findViewById(R.id.playlist_panel_lv);
            addButton=(ImageButton) playlistView.findViewById(R.id.addNewPlaylist);
            playlistIds=new ArrayList<>();
            playlistNames=new ArrayList<>();
            // loadPlaylists() fills the field lists in place and returns playlistNames itself, so
            // this first call already loads the data. The assignment below only runs a second load
            // into the same object when something was found.
            if(loadPlaylists().size()!=0)
                playlistNames=loadPlaylists();
            playingIndicator=(ImageView) playlistView.findViewById(R.id.playlist_playing_indicator);

            // The adapter receives the playlistNames object, which later refreshes refill in place
            // rather than replace, so notifyDataSetChanged() is enough to redraw.
            adapter=new PlaylistAdapter(getActivity(),R.layout.adapter_for_play_lists,playlistNames);
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

            playlistListView.setAdapter(adapter);

            playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // One Intent is created with the listener and reused for every click; each click
                // overwrites its three extras before starting NewPlaylistTrial.
                Intent intent1=new Intent(getContext(),NewPlaylistTrial.class);
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final  int position, long id) {
                    try{
                        // getPlaylistId and getPlaylistName throw IndexOutOfBoundsException when
                        // position is past the end of the lists. The catch below then only prints
                        // the trace, and no activity starts.
                        intent1.putExtra("id",getPlaylistId(position));
                        intent1.putExtra("Name",getPlaylistName(position));
                        intent1.putExtra("playlist_no",position);
                        startActivity(intent1);
                        Log.d("xed","abcxxx"+getPlaylistName(position));
                    }catch (IndexOutOfBoundsException exp){
                        exp.printStackTrace();
                    }
                }
            });
            playlistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    // Each long press builds a fresh menu dialog b. The rename and delete handlers
                    // below capture position and b, so they act on the pressed row and close this
                    // menu.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View view1 = View.inflate(getActivity(),R.layout.playlist_menu, null);
                    builder.setView(view1);
                    Button button1 = (Button) view1.findViewById(R.id.btnRename);
                    Button button2 = (Button) view1.findViewById(R.id.btnDelete);
                    linearLayout1=(LinearLayout) view1.findViewById(R.id.linearlayout1);
                    linearLayout2=(LinearLayout) view1.findViewById(R.id.linearlayout2);
                    final AlertDialog b = builder.create();
                    b.show();
                    // The rename button and its row (linearLayout1 below) open the same name
                    // prompt. OK renames the playlist at playlistIds[position] to the typed text
                    // and closes both dialogs; cancel closes both dialogs with no change.
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            builder1.setTitle("Enter new name");
                            final EditText editText = new EditText(getActivity());
                            builder1.setView(editText);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newName = editText.getText().toString();
                                    // position indexes playlistIds, which loadPlaylists keeps
                                    // aligned with the displayed names, so the pressed row's id is
                                    // the one renamed.
                                    if(renamePlaylist(playlistIds.get(position),newName)>0)
                                        Toast.makeText(getActivity(),"updated successfully",Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(getActivity(),"Something went wrong",Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                    b.dismiss();
                                }
                            });
                            builder1.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    b.dismiss();
                                }
                            });
                            builder1.create().show();
                        }
                    });
                    linearLayout1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            builder1.setTitle("Enter new name");
                            final EditText editText = new EditText(getActivity());
                            builder1.setView(editText);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newName = editText.getText().toString();
                                    if(renamePlaylist(playlistIds.get(position),newName)>0)
                                        Toast.makeText(getActivity(),"updated successfully",Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(getActivity(),"Something went wrong",Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                    b.dismiss();
                                }
                            });
                            builder1.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    b.dismiss();
                                }
                            });
                            builder1.create().show();
                        }
                    });
                    // This row and the delete button below do the same thing: they delete the
                    // pressed playlist, rebuild the lists and close the menu, with no confirmation
                    // step.
                    linearLayout2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deletePlaylist(playlistIds.get(position));
                            adapter.clear();
                            // playlistIds is emptied before reloading, as the loader also does, so
                            // ids of deleted rows never stay ahead of the new ones.
                            playlistIds.clear();
                            // loadPlaylists() fills playlistNames in place whether or not rows are
                            // found. When no playlists remain, the list stays empty and the
                            // adapter shows nothing.
                            if(loadPlaylists().size()!=0)
                                playlistNames=loadPlaylists();
                            Collections.sort(playlistNames);
                            adapter.notifyDataSetChanged();
                            b.dismiss();
                        }
                    });
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deletePlaylist(playlistIds.get(position));
                            adapter.clear();
                            playlistIds.clear();
                            if(loadPlaylists().size()!=0)
                                playlistNames=loadPlaylists();
                            Collections.sort(playlistNames);
                            adapter.notifyDataSetChanged();
                            b.dismiss();
                        }
                    });
                    // Returning true consumes the long press, so the item's ordinary click does
                    // not also fire.
                    return true;
                }
            });
        }
        return playlistView;
    }

    /**
     * Refills both lists (the same objects, so the adapter keeps seeing them) and returns the
     * playlistNames object itself.
     */
    public  ArrayList loadPlaylists(){
        // Both lists are cleared first, so a reload never keeps entries from an earlier one, even
        // when the query below returns null.
        playlistIds.clear();
        playlistNames.clear();
        String[] projection={MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME};
        String sort=MediaStore.Audio.Playlists.NAME+" ASC";
        // Only _ID and NAME are requested, so column 0 is the id and column 1 is the name in the
        // loop below.
        Cursor cursor = getContext().getContentResolver()
                .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null,
                null, sort);
         // On a null or empty cursor nothing is added. Both lists stay empty, an empty cursor is
         // closed, and the current playlistNames is returned.
         if(cursor==null || cursor.getCount()==0) {
             if(cursor!=null)
                 cursor.close();
             return playlistNames;
         }
        Log.d("xed","successfull"+cursor.getCount());
        // A CursorIndexOutOfBoundsException ends the loop and is swallowed, leaving the lists with
        // the rows read before it.
        try{
            while (cursor.moveToNext()){
                Log.d("x2","id"+cursor.getString(0));
                    Log.d("x2","name"+cursor.getString(1));
                // Each id goes in at its name's index, the name's place in the order that
                // Collections.sort gives (not always SQLite's NAME ASC, e.g. for emoji), so the
                // handlers' sorts move no name. Index i of playlistIds is therefore the id of the
                // row shown at list position i, and every handler below relies on that pairing.
                int i = Collections.binarySearch(playlistNames, cursor.getString(1));
                // binarySearch returns the match index, or -(insertion point)-1 when the name is
                // absent, and this turns both cases into an insertion index. For example, with
                // names arriving as "b","a","c": "b" gives -1 → 0, "a" in [b] gives -1 → 0, and
                // "c" in [a,b] gives -3 → 2, leaving [a,b,c].
                i = i < 0 ? -i - 1 : i;
                // Id and name go in at the same i. A duplicate name (found at index i ≥ 0) is
                // therefore placed before its twin, and both lists stay aligned.
                playlistIds.add(i, cursor.getString(0));
                playlistNames.add(i, cursor.getString(1));
            }
            Log.d("xed","array id"+playlistIds.size());
            Log.d("xed","array idhjvj"+playlistNames.size());
            cursor.close();
        }catch (CursorIndexOutOfBoundsException exp){
        }

        return  playlistNames;
    }

    void deletePlaylist(String id){
        ContentResolver resolver = getActivity().getContentResolver();
        int i =resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,MediaStore.Audio.Playlists._ID+"=?",new String[]{id});
        Log.d("deleteX","deleted?"+i);
    }

    /**
     * Returns the id of the row at list position i; a position past the end throws
     * IndexOutOfBoundsException, which the item-click handler catches.
     */
    String getPlaylistId(int i){
        String t =playlistIds.get(i);
        return t;
    }

    // Attaches the dialog that creates a new playlist to the add button
    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, and setOnClickListener replaces the earlier listener, so only
        // one is attached at a time. addButton is set in onCreateView, which the fragment
        // lifecycle runs before onStart.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                final EditText editText = new EditText(getActivity());
                mBuilder.setTitle("Playlist name");
                editText.setHint("  Enter name here ");
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                mBuilder.setView(editText);
                mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newPlaylistName = editText.getText().toString();
                        // On success the lists are rebuilt from MediaStore, so the new name
                        // appears at its sorted place; on failure the lists are left as they were.
                        if(createPlaylist(newPlaylistName)==true) {
                            Toast.makeText(getActivity(), "Added Successfully", Toast.LENGTH_SHORT).show();
                            adapter.clear();
                            playlistIds.clear();
                            if(loadPlaylists().size()!=0)
                                playlistNames=loadPlaylists();
                            Collections.sort(playlistNames);
                            adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(getActivity(), "Error Occured", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                mBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
                mBuilder.show();

            }
        });

    }
    /**
     * Creates a playlist named playlist_ and returns whether the insert gave back a row URI. The
     * first existing playlist whose name matches ignoring case (e.g. "Rock" for "rock") is deleted
     * first, and the new row takes the typed spelling.
     */
    public boolean createPlaylist(String playlist_) {
        ContentResolver resolver = getActivity().getContentResolver();
        Uri base=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] projection={"*"};
        Cursor cursor = resolver.query(base, projection, null, null, null);
        // 0 marks "no match"; the scan stores a real _ID here only when a name matches.
        long playlist_id = 0;
        // A null or empty cursor skips the scan, so the playlist is simply inserted.
        if(cursor!=null && cursor.getCount()!=0) {
            cursor.moveToFirst();
            do {
                if(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)).equalsIgnoreCase(playlist_)) {
                    playlist_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }
            }while(cursor.moveToNext());
        }
        // A playlist with the same name is replaced
        if(playlist_id!=0) {
            // Deletes through the row's own URI (base plus the _ID) instead of a selection string.
            Uri playlistUri = ContentUris.withAppendedId(base, playlist_id);
            Log.d("x2", "REMOVING Existing Playlist: " + playlist_id);
            resolver.delete(playlistUri, null, null);
        }
        Log.d("x2", "CREATING PLAYLIST: " + playlist_);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, playlist_);
        // DATE_MODIFIED is stored in seconds, so milliseconds are divided by 1000; for example,
        // 12345 ms gives 12 after integer division.
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis()/1000);
        Uri newPlaylistUri = resolver.insert(base, values);
        Log.d("x2", "Added PlayLIst: " + newPlaylistUri);
        // The cursor stays open through the delete and the insert and is closed only here, at the
        // single exit.
        if(cursor!=null)
            cursor.close();
        return newPlaylistUri!=null;
    }
    /**
     * Returns the name shown at a list position; the same index rules apply as for getPlaylistId.
     */
    String getPlaylistName(int position) {
        return playlistNames.get(position);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When PlaybackState.isActiveVideo() is false, a playingPosition other than -1 is reset to
        // -1 and the list is redrawn; otherwise the hint changes nothing here.
        if(!PlaybackState.isActiveVideo()){
            if(PlaylistAdapter.playingPosition!=-1){
                PlaylistAdapter.playingPosition=-1;
                // The hint can arrive before onCreateView has created the adapter, so the redraw
                // is skipped while the adapter is null. The static field is still reset.
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                    Log.d("UserVisible","Audio setUserVisibleHint");
                }
            }
        }
        Log.d("kon","set user visible");
    }
    /**
     * Listens for the local "tabactivity" broadcast. While PlaybackState.isActiveVideo() is true,
     * each broadcast flips the static PlaylistAdapter.playing flag and redraws the list.
     */
    BroadcastReceiver tabReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("tabactivity")) {
                if(PlaybackState.isActiveVideo()) {
                    PlaylistAdapter.playing=!PlaylistAdapter.playing;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        // This registration is undone in onPause(). The two calls must stay paired so that
        // tabReceiver is never registered twice or left registered.
        localBroadcastManager.registerReceiver(tabReceiver,intentFilter);
        // When isActiveVideo() is true, scrolls to PlayListHelper.playlistPosition and copies it
        // into the static playingPosition; otherwise sets playingPosition to -1. Both branches
        // redraw, so the rows reflect the new value.
        if(PlaybackState.isActiveVideo()){
            playlistListView.clearChoices();
            playlistListView.setSelection(PlayListHelper.playlistPosition);
            PlaylistAdapter.playingPosition=PlayListHelper.playlistPosition;
            adapter.notifyDataSetChanged();
            Log.d("x2n", "on resume reporting from changeListItem 2");
        }else{
            PlaylistAdapter.playingPosition=-1;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume().
        localBroadcastManager.unregisterReceiver(tabReceiver);
    }
}
