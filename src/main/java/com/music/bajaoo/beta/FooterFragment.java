/*
 * Fragment for a footer that shows the current track's title, artist and artwork with a play/pause
 * button. onCreateView inflates the layout only once and stores a LocalBroadcastManager in a
 * static field. When the song list is not empty, onActivityCreated binds the views, builds the
 * intent filter and seeds the duration. onStart fills the views from PlaybackState and registers
 * updateReceiver, which refreshes the footer on four local broadcast actions. A button tap sends a
 * "tabactivity" broadcast and changes the button icon.
 */
package com.music.bajaoo.beta;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class FooterFragment extends Fragment implements View.OnClickListener {
    /**
     * Static fields like this one are shared by every instance of the fragment. currentUri is
     * rewritten both in onActivityCreated and on data broadcasts.
     */
    static Uri currentUri;
    static String currentSongId;
    /**
     * Replaced with a new MusicService in onActivityCreated. The play/pause icon logic reads
     * isPlaying from it.
     */
    private static MusicService musicService;
    static LocalBroadcastManager broadcastManager;
    private View clickTargetView;
    private ImageView albumArtView;
    private TextView songNameView;
    private TextView singerNameView;
    private ImageButton playButton;
    private IntentFilter intentFilter;
    private PlayListHelper playListHelper;
    private View rootView;
    /**
     * Holds the video duration in audio/video mode and the song duration otherwise.
     */
    private int playbackTime;
    /**
     * Registered in onStart and unregistered in onStop and onDestroy, so broadcasts arrive only
     * while the fragment is started.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action strings checked here must match the ones added to intentFilter in
            // onActivityCreated, or the broadcast never arrives.
            if (intent.getAction().equals("changeButton")) {
                updatePlayStateFlag();
                Log.d("fragmentIntent", "fragmentc changeButton");
            } else if (intent.getAction().equals("changeButton2")) {
                Log.d("buttonChange", "get intent");
                playButton.setImageResource(R.drawable.play_button_final);
            } else if (intent.getAction().equals("songdataforservice") || intent.getAction().equals("dataChanged")) {
                updatePlayButton();
                // MainActivity.audioVideoMode picks which path is used: artwork loaded from
                // PlaybackState's URL, or the album-art URI from PlayListHelper.
                if (MainActivity.audioVideoMode) {
                    showSongWithUrl(PlaybackState.getTitle(), PlaybackState.getArtist(), PlaybackState.getPath());
                    FooterFragment.this.playbackTime = FooterFragment.this.playListHelper.getVideoDuration();
                    Log.d("fragmentLog", "video time=" + playbackTime);
                } else {
                    currentUri = new PlayListHelper().getAlbumArtUri(context);
                    // The artwork shown comes from the static PlayListHelper.albumArtUri.
                    showSongWithUri(PlaybackState.getTitle(), PlaybackState.getArtist(), PlayListHelper.albumArtUri);
                    playbackTime = playListHelper.getSongDuration();
                }
                // Set last, so the pause background ends up shown whatever updatePlayButton chose
                // above.
                playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            }
        }
    };

    /**
     * Shows the pause icon while the service reports playing, and the play icon otherwise.
     */
    private void updatePlayButton() {
        Log.d("fragmentIntent", "fragmentc changeButton");
        if (musicService.isPlaying()) {
            playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            Log.d("fragmentIntent", "fragmentc changeButton" + musicService.isPlaying());
        } else {
            Log.d("fragmentIntent", "fragmentc changeButton" + musicService.isPlaying());
            playButton.setBackgroundResource(android.R.drawable.ic_media_play);
        }
    }

    private void showSongWithUri(String songName, String singerName, Uri uri) {
        // A null URI falls back to the app's status_bar_img drawable resource.
        if (uri == null) {
            uri = Uri.parse("android.resource://com.music.bajaoo.beta/drawable/status_bar_img");
            if (uri == null) {
                return;
            }
        }
        singerNameView.setText(singerName);
        songNameView.setText(songName);

        // Glide.with(this) ties the load to the fragment's lifecycle. The placeholder shows while
        // the bitmap loads.
        Glide
                .with(this)
                .load(uri)
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.status_bar_img)
                .into(albumArtView);
        updatePlayButton();
    }

    private void showSongWithUrl(String songName, String singerName, String url) {
        singerNameView.setText(singerName);
        songNameView.setText(songName);
        updatePlayButton();
        // With a null URL, the text and button still update but the earlier artwork stays.
        if (url != null)
            Glide
                    .with(this)
                    .load(url)
                    .asBitmap()
                    .thumbnail(1.0f)
                    .centerCrop()
                    .placeholder(R.drawable.status_bar_img)
                    .into(albumArtView);

    }

    /**
     * Sets the play background while the service reports playing, and pause otherwise. It also
     * sets MainActivity.debugFlag to the playing state.
     */
    private void updatePlayStateFlag() {
        if (musicService.isPlaying()) {
            Log.d("xactivity", "fragment button pause");
            playButton.setBackgroundResource(android.R.drawable.ic_media_play);
            MainActivity.debugFlag = true;
        } else {
            Log.d("xactivity", "fragment button play");
            playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            MainActivity.debugFlag = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception here is swallowed. If it is thrown before intentFilter is assigned,
        // onStart later returns early and registers nothing.
        try {
            Log.d("onActivityCreated", "onresume footer");
            if (PlayListHelper.songs.size() > 0) {
                // The views are looked up only when neither text view is bound yet. A
                // NullPointerException from a null getView() is caught and the views stay unbound.
                if (singerNameView == null && songNameView == null)
                    try {
                        songNameView = (TextView) getView().findViewById(R.id.songName2z1);
                        singerNameView = (TextView) getView().findViewById(R.id.singerNamez1);
                        albumArtView = (ImageView) getView().findViewById(R.id.imageView2z1);
                        playButton = (ImageButton) getView().findViewById(R.id.imageButtonz1);
                        playButton.setOnClickListener(this);
                        Log.d("recreation", "it is recreating");
                    } catch (NullPointerException e) {

                    }

                playListHelper = new PlayListHelper();
                Log.d("recreation", "casually ");
                intentFilter = new IntentFilter();

                // Tapping this view in the activity's layout acts like the back button.
                clickTargetView = getActivity().findViewById(R.id.vieOfFragment);
                clickTargetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });

                intentFilter.addAction("songdataforservice");
                intentFilter.addAction("dataChanged");
                intentFilter.addAction("changeButton");
                intentFilter.addAction("changeButton2");
                musicService = new MusicService();

                if (PlayListHelper.songs.size() > 0) {
                    // Seeds currentUri and playbackTime from the playlist before any broadcast
                    // arrives.
                    currentUri = playListHelper.getAlbumArtUri(getActivity());
                    playbackTime = playListHelper.getSongDuration();
                }
                updatePlayButton();
            } else {

                // With an empty song list, only a toast is shown, so intentFilter stays null.
                Toast.makeText(getActivity(), "No audio song found in the device", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exp) {

        }
    }

    @Override
    public void onClick(View view) {
        int clickId = view.getId();

        Intent actionBarIntent = new Intent("tabactivity");
        if (clickId == R.id.imageButtonz1) {
            playButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.imageview_click_animation));
            // Sent through the shared LocalBroadcastManager, and then the icon is changed here at
            // once.
            broadcastManager.sendBroadcast(actionBarIntent);
            updatePlayStateFlag();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls. broadcastManager is also assigned
        // only on that first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.footerfragment, container, false);
            broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Log.d("fragmentLog", "onCreateView footer+0000007");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered in both onStop and onDestroy.
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Nothing was set up in onActivityCreated when the device had no songs.
        if (intentFilter == null) return;
        // The views are refreshed from PlaybackState before the receiver is registered.
        if (MainActivity.audioVideoMode) {
            showSongWithUrl(PlaybackState.getTitle(), PlaybackState.getArtist(), PlaybackState.getPath());

        } else {
            showSongWithUri(PlaybackState.getTitle(), PlaybackState.getArtist(), PlayListHelper.albumArtUri);
        }
        // broadcastManager is set only in onCreateView, hence the null check before registering.
        if (broadcastManager != null)
            broadcastManager.registerReceiver(updateReceiver, intentFilter);
    }

}
