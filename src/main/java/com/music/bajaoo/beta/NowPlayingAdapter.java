/*
 * Builds one list row per song title, showing the title, a formatted duration and the artist. When
 * MainActivity.audioVideoMode is false, it colours the title and duration of the row whose index
 * matches the shared PlaybackState position. Titles come from the superclass list, and duration
 * and artist come from songs at the same index, so the two lists must line up.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class NowPlayingAdapter extends ArrayAdapter<String> {
    /**
     * Static, so every instance shares it; getView overwrites it from PlaybackState before
     * comparing.
     */
    static int playingPosition = -1;

    private ArrayList<AlbumSong> songs;
    private Context context;

    NowPlayingAdapter(Context context, int resource, ArrayList<String> ti, ArrayList<AlbumSong> songs) {
        super(context, resource, ti);

        // songs and context are kept only for a non-empty title list; with no titles the adapter
        // has no rows, so getView never reads them.
        if (ti.size() != 0) {
            this.songs = songs;
            this.context=context;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and pads only the seconds, so 65000
     * gives "1:05" and 3723000 gives "1:2:03".
     */
    private String formatTime(int timeInMillis) {
        String way;
        int hour = timeInMillis / 3600000;
        int minute = (timeInMillis % 3600000) / 60000;
        int second = ((timeInMillis % 3600000) % 60000) / 1000;
        if (hour > 0) {
            if (second < 10) {
                way = hour + ":" + minute + ":" + "0" + second;
            } else {
                way = hour + ":" + minute + ":" + second;
            }
        } else {
            if (second < 10) {
                way = minute + ":" + "0" + second;
            } else {
                way = minute + ":" + second;
            }

        }
        return way;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call, so rows that are not playing keep the layout's
        // default colours without any reset.
        View rowView = inflater.inflate(R.layout.custom_adapter_for_songs, parent, false);

        String item = getItem(position);

        TextView duration = (TextView) rowView.findViewById(R.id.custom_duration22);
        TextView sn = (TextView) rowView.findViewById(R.id.custom_songname22);
        TextView artist = (TextView) rowView.findViewById(R.id.custom_artist22);


        if (!MainActivity.audioVideoMode)
        {
            playingPosition = PlaybackState.getPosition();
            if (playingPosition == position) {
                sn.setTextColor(Color.rgb(246, 55, 118));
                duration.setTextColor(Color.rgb(246, 55, 118));
                Log.d("ListDebug", "hello 3:::" + position);
            }
        }


        sn.setText(item);
        // duration must hold whole milliseconds as digits, or Integer.parseInt throws.
        duration.setText(formatTime(Integer.parseInt(songs.get(position).duration)));
        artist.setText(songs.get(position).artist);

        return rowView;
    }
}
