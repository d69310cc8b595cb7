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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class VideoFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * This class deals with everything that is related to the video tab of the main activity
     */

    //A list which will hold  all the video files from location
    ArrayList<VideoEntry> videos;
    ArrayList<String> titles;
    //indicates an adapter which will display list in listview
    VideoAdapter adapter;
    View rootView;
    //list showing the videos
    ListView listView;
    /**
     * Row index read by shareVideo. The share menu item sets it just before the call.
     */
    int selectedIndex;
    LocalBroadcastManager localBroadcastManager;
    IntentFilter filter;
    MainActivity activity;
    EditText nameInput;
    /**
     * receives "dataChanged" broadcasts and highlights the video that is playing
     */
    BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("dataChanged")) {

                // Acts only during list playback. It scrolls to the old selection first, then to
                // the playing position when audioVideoMode is set, and updates the highlight index
                // last before redrawing.
                if (PlaybackState.isListPlayback()) {
                    listView.clearChoices();
                    if (VideoAdapter.selectedPosition != -1) {
                        listView.setSelection(VideoAdapter.selectedPosition);
                    }
                    if (MainActivity.audioVideoMode) {
                        listView.setSelection(PlaybackState.getPosition());
                    }
                    VideoAdapter.selectedPosition = PlaybackState.getPosition();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * @param videoId id of the video row in the media store
     * @param newName updated name of the video file
     * @return number of rows updated
     */
    int renameVideo(String videoId,String newName) {
        // Only DISPLAY_NAME changes. The row is matched by _ID through a bound "?" argument, and 0
        // is returned when no row has that id.
        ContentResolver resolver = getActivity().getContentResolver();
        //update the fields to update
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, newName);

        // where to peform
        return resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Video.Media._ID + "=?", new String[]{videoId});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built once and kept in rootView, so later calls return the same view with
        // its adapter and listeners already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.video, container, false);

            //initializing the class variables
            activity = new MainActivity();
            filter = new IntentFilter();
            //sets the filter for the receiver
            filter.addAction("dataChanged");
            localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

            listView = ((ListView) rootView.findViewById(R.id.videoListView));

            setupList(rootView);

            Log.d("VideoFragment", "oncreateViewCalled");

            Log.d("kon", "oncreateView called");
        }
        return rootView;
    }
    /**
     *Shares the current video with all applications installed on the device
     */
    public void shareVideo()
    {
        String path = videos.get(selectedIndex).path;

        if(path.startsWith("file") || path.startsWith("content") || path.startsWith("FILE") || path.startsWith("CONTENT"))
        {
            //this is fine..
        }
        else
        {
            path  = "file://" + path;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        startActivity(Intent.createChooser(shareIntent, "Share with..."));
    }

    /**
     * sets up the list view with the videos held by PlayListHelper
     */
    void setupList(View rootView)
    {
        // These are the same list objects PlayListHelper holds, so clearing or refilling them here
        // changes PlayListHelper's lists too.
        videos = PlayListHelper.videos;
        titles = PlayListHelper.videoNames;

        // With no titles the adapter stays null and no click listeners are set.
        if (titles.size() != 0)
        {
            adapter = new VideoAdapter(getContext(), R.layout.custom_listview, titles, videos);
            listView.setAdapter(adapter);
            Log.d("VideoFragment", "oncreateViewCalled");
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

        }
    }
    /**
     * loads the videos of at least two minutes from the media store into the lists,
     * if the lists are empty
     *
     * @param context   to access the content resolver
     *
     * @return true, if videos were loaded
     */
    boolean loadVideos(Context context) {

        boolean success = true;
        String[] projection = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media._ID
        };
        // Returns false without querying while videos has entries, so callers must clear videos
        // before reloading.
        if (videos.size() > 0) {
            return false;
        } else
        {

            // Sorted case-insensitively by name. Both lists are appended in that order and share
            // indexes.
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Video.Media.DISPLAY_NAME + " COLLATE NOCASE ASC");

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        try {
                            do {
                                // Column indexes follow the projection order: 0 name, 1 path, 2
                                // duration, 3 artist, 4 id.
                                int durationInMillis = cursor.getInt(2);

                                // Videos shorter than two minutes (120000 ms) are left out of both
                                // lists.
                                if (durationInMillis >= 120000) {
                                    String title = cursor.getString(0);
                                    String containerPath = cursor.getString(1);
                                    int len = title.length();
                                    // Drops the last four characters, e.g. "clip.mp4" becomes
                                    // "clip". Names of three or fewer characters are kept as they
                                    // are.
                                    if (len > 3) {
                                        title = title.substring(0, len - 4);
                                    }

                                    String artist = cursor.getString(3);
                                    titles.add(title);
                                    videos.add(new VideoEntry(title, artist, durationInMillis, containerPath, cursor.getString(4)));
                                }

                            } while (cursor.moveToNext());
                        } catch (NullPointerException e) {
                            // a row with missing values ends the scan; the rows read so far are kept
                        }

                    } else
                        success = false;
                } catch (NullPointerException e) {
                    success = false;
                }
            } else
                success = false;

            if (cursor != null)
                cursor.close();

        }
        // true whenever the cursor had rows, even if none passed the duration filter. false when
        // the query returned nothing or threw while reading.
        return success;
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("kon", "onstart called");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Outside list playback a leftover highlight is cleared. adapter is null when setupList
        // found no titles.
        if (!PlaybackState.isListPlayback())
        {
            if (VideoAdapter.selectedPosition != -1) {
                VideoAdapter.selectedPosition = -1;
                if(adapter != null)
                adapter.notifyDataSetChanged();
            }

            Log.d("UserVisible", "VideoFragent setUserVisibleHint");
        }
    }
    /**
     * function is called when the user clicks on any of the records listed in the list view
     *
     * the function fetches the data of the clicked video and sends it in a local
     * "songdataforservice" broadcast
     */

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
        listView.clearChoices();
        adapter.notifyDataSetChanged();
        // The clicked index is stored before the broadcast so the adapter and dataChangedReceiver
        // highlight this row.
        VideoAdapter.selectedPosition = position;
        Log.d("xMainactivity", "onItemClick called");

        // Marks list playback of a video with no pending seek. The "dataChanged" receiver only
        // acts while list playback is set.
        PlaybackState.setActiveVideo(false);
        PlaybackState.setPendingSeek(false);
        PlaybackState.setListPlayback(true);
        PlaybackState.setActiveSong(false);

        Intent intent = new Intent("songdataforservice");

        Log.d("Mainactivity", "onItemClick called1");
        intent.putExtra("positionofclickedsong", position);
        Log.d("Mainactivity", "onItemClick called2");
        PlaybackState.setPosition(position);
        Log.d("Mainactivity", "onItemClick called3");
        String path = videos.get(position).path;
        Log.d("Mainactivity", "onItemClick called4");
        String artist = videos.get(position).artist;
        Log.d("xmainactivity", "path value" + path);
        Log.d("Mainactivity", "onItemClick called6");
        Log.d("glide","video fragment");
        // "positionofclickedsong" and "location" both carry the same row index.
        intent.putExtra("location", position);

        String s = titles.get(position);

        PlaybackState.setTitle(s);
        PlaybackState.setArtist(artist);
        PlaybackState.setPath(path);

        intent.putExtra("patha", path);
        intent.putExtra("songName", s);
        intent.putExtra("artist", artist);


        PlaybackState.setTitle(s);
        PlaybackState.setArtist(artist);

        int duration = videos.get(position).duration;


        MainActivity.songDuration = duration;
        // Setting audioVideoMode stops SongAdapter2 and NowPlayingAdapter from highlighting song
        // rows.
        MainActivity.audioVideoMode = true;
        intent.putExtra("durationofsong", duration);

        intent.putExtra("selectionVar",0);

        PlaybackState.setPath(path);
        Log.d("xmainactivity", "path value" + PlaybackState.getPath());
        localBroadcastManager.sendBroadcast(intent);

        Log.d("Mainactivity", "onItemClick called7");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        //shows a menu to rename, delete or share the video

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // create view from layout to get access to the menu layout items
        View vv = View.inflate(getActivity(), R.layout.videofragment_menu, null);

        builder.setView(vv);
        /**
         * initialize the widgets.  3 widgets representing 3 menuItems
         */
        LinearLayout linearLayout = (LinearLayout) vv.findViewById(R.id.v_menu_linearlayout1);
        LinearLayout linearLayout2 = (LinearLayout) vv.findViewById(R.id.v_menu_linearlayout2);
        LinearLayout linearLayout3 = (LinearLayout) vv.findViewById(R.id.v_menu_linearlayout3);

        final AlertDialog d = builder.create();
        d.show();

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*renaming a video involves 3 steps.
                1 - get an edittext dialog box from user
                2 - use an async task to perform the operation
                3 - handle onclick method : here the click is either ok or cancel

                 */

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Enter new name");


                nameInput = new EditText(getActivity());
                builder.setView(nameInput);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameInput.getText().toString();
                        // The new name always gets ".mp4" appended, whatever the original
                        // extension was.
                        new RenameTask().execute(new String[]{videos.get(position).id, newName + ".mp4", videos.get(position).path});
                        dialog.dismiss();
                        d.dismiss();
                    }
                });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        d.dismiss();
                    }
                });

                // show dialog
                AlertDialog firstDialog = builder.create();
                firstDialog.show();

            }
        });
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver1 = getActivity().getContentResolver();
                String[] ids = {videos.get(position).id};
                int isDeleted = resolver1.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=?", ids);
                Log.d("deleteX", "deleted?" + isDeleted);
                // Reloads only when exactly one row was deleted. videos is cleared first because
                // loadVideos skips a non-empty list.
                if (isDeleted == 1)
                {
                    videos.clear();
                    adapter.clear();
                    if (loadVideos(getActivity())) {
                        adapter.notifyDataSetChanged();
                    }
                }
                d.dismiss();
            }
        });
        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareVideo reads selectedIndex, so it must be set first.
                selectedIndex = position;
                shareVideo();
                d.dismiss();
            }
        });

        // Returning true consumes the long click so it is not also handled as an item click.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // dataChangedReceiver is passed to localBroadcastManager here and again in onPause(), so
        // the two calls must stay paired.
        localBroadcastManager.registerReceiver(dataChangedReceiver,filter);
        Log.d("kon", "onresume called");
        if (!PlaybackState.isListPlayback())
        {
            if (VideoAdapter.selectedPosition != -1)
            {
                VideoAdapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(dataChangedReceiver);
    }

    /**
     * Renames a video on a background thread and reloads the video list
     */
    class RenameTask extends AsyncTask {
        private ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Refreshing...");
            progressDialog.show();
        }

        /*the task is to rename the file, i.e., update the corresponding rows associated */
        protected Boolean rename(String ...params) {
            return renameVideo(params[0],params[1]) > 0;
        }

        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The list is cleared and reloaded here, on the main thread, even when no row was
            // renamed, so titles and videos change together; the result is false then.
            videos.clear();
            adapter.clear();
            result = loadVideos(getActivity()) && result;
            adapter.notifyDataSetChanged();

            if(result)
            Toast.makeText(getActivity(), "updated successfully", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute receives a String[] itself, which becomes the varargs
            // array.
            return rename((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }
    }
}
