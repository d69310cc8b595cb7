/*
 * Shows the device's albums in a ListView and opens a per-album screen when a row is tapped.
 * onCreateView builds the view once and starts LoadAlbumsTask. That task fills the albums and
 * albumNames lists on a worker thread through loadAlbums, then builds AlbumAdapter on the UI
 * thread. Row highlighting goes through AlbumAdapter's static playingPosition and playing fields.
 * setUserVisibleHint, onResume and a local broadcast receiver each update those fields, and the
 * receiver is registered only between onResume and onPause.
 */
package com.music.bajaoo.beta;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {


    private ListView listView;
    /**
     * albums and albumNames are parallel lists: index i in both comes from the same cursor row,
     * and a tapped list position indexes albums directly.
     */
    private ArrayList<AlbumItem> albums;
    private ArrayList<String> albumNames;
    private View rootView;
    private AlbumAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private IntentFilter tabIntentFilter;

    /**
     * Runs on the worker thread and only appends to the two lists, never clearing them first.
     */
    private void loadAlbums() {

        ContentResolver musicResolver = getActivity().getContentResolver();

        // The order of this projection fixes the column indexes 0 to 3 that the getString calls
        // below rely on.
        String[] proiection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST
        };


        // Sorts by album title ignoring case, so "abba" comes before "Beatles".
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proiection, null, null, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");

        try {
            // A null cursor or zero rows leaves both lists empty, and the adapter is then built
            // with no rows.
            if (musicCursor != null && musicCursor.getCount() != 0) {
                while (musicCursor.moveToNext()) {
                    albums.add(new AlbumItem(musicCursor.getString(0), musicCursor.getString(1), musicCursor.getString(2), musicCursor.getString(3)));

                    albumNames.add(musicCursor.getString(1));

                }
            }
        } catch (NullPointerException e) {

        }
        // Closed after the loop whether or not any rows were read.
        if (musicCursor != null) {
            musicCursor.close();
        }
        if (albums.size() != 0) {
            for (int i = 0; i < albums.size(); i++) {
                Log.d("testingNew", "id=" + albums.get(i).id);
                Log.d("testingNew", "album=" + albums.get(i).album);
                Log.d("testingNew", "albumArt=" + albums.get(i).albumArt);
                Log.d("testingNew", "artist=" + albums.get(i).artist);
            }
        }
    }

    /**
     * doInBackground hands off to loadAlbumsInBackground on a worker thread, and onPostExecute
     * hands off to onAlbumsLoaded on the UI thread. As a result, the adapter is created only after
     * both lists are filled.
     */
    private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {


        protected Void loadAlbumsInBackground(Void... params) {

            loadAlbums();
            return null;

        }


        protected void onAlbumsLoaded(Void result) {
            super.onPostExecute(result);
            // The adapter is given the fragment's own list instances, so it displays albums in the
            // same order that the click handler indexes.
            adapter = new AlbumAdapter(getActivity(), R.layout.custom_adapter_albums, albumNames, albums);
            listView.setAdapter(adapter);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAlbumsInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onAlbumsLoaded(result);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {

            // rootView is cached, so this setup runs only on the first call. Later view
            // recreations reuse the same view, lists and click listener, and the load task starts
            // only once.
            rootView = inflater.inflate(R.layout.albums, container, false);
            listView = (ListView) rootView.findViewById(R.id.listViewAlbum);
            albums = new ArrayList<AlbumItem>();
            albumNames = new ArrayList<String>();
            broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            tabIntentFilter = new IntentFilter("tabactivity");
            new LoadAlbumsTask().execute();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The album's id, art path, title and list position are passed as extras to
                    // the opened screen.
                    Intent intent = new Intent(getContext(), NewAlbumSongsTrial.class);
                    intent.putExtra("albumsId", albums.get(position).id);
                    intent.putExtra("albumart", albums.get(position).albumArt);
                    intent.putExtra("albumName", albums.get(position).album);
                    intent.putExtra("album_no", position);
                    startActivity(intent);
                }
            });
        }


        return rootView;

    }


    /**
     * Unless PlaybackState reports a pending seek, clears the shared highlight to -1 whenever
     * visibility changes. The adapter is null until loading finishes, hence the null check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!PlaybackState.isPendingSeek() && AlbumAdapter.playingPosition != -1) {
            AlbumAdapter.playingPosition = -1;
            if (adapter != null)
                adapter.notifyDataSetChanged();
            Log.d("UserVisible", "Albums setUserVisibleHint");
        }
        Log.d("kon", "set user visible");
    }

    /**
     * Flips AlbumAdapter.playing on each matching broadcast, but only while a seek is pending, so
     * two broadcasts in a row restore the original value.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (PlaybackState.isPendingSeek()) {
                //update the adapter's play status
                AlbumAdapter.playing = !AlbumAdapter.playing;
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    };


    /**
     * Registration here pairs with unregistration in onPause. With a pending seek the highlight
     * follows PlayListHelper.albumPosition; otherwise it is cleared to -1.
     */
    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(refreshReceiver, tabIntentFilter);

        if (PlaybackState.isPendingSeek()) {
            AlbumAdapter.playingPosition = PlayListHelper.albumPosition;
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            AlbumAdapter.playingPosition = -1;
            if (adapter != null)
                adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(refreshReceiver);
    }
}
