/*
 * Builds song rows the same way as NowPlayingAdapter, but picks the highlighted row from this
 * instance's own selectedPosition rather than shared playback state. It colours that row only when
 * MainActivity.audioVideoMode is false. Each call inflates a new row and takes the title from the
 * adapter's list, and the duration and artist from songs at the same index.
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

class SongAdapter2 extends ArrayAdapter<String> {

    /**
     * -1 matches no row, so nothing is highlighted until a caller assigns an index.
     */
    int selectedPosition = -1;

    private ArrayList<AlbumSong> songs;
    /**
     * Holds only the row built by the latest getView call.
     */
    private View rowView;

    public SongAdapter2(Context context, int resource, ArrayList<String> ti, ArrayList<AlbumSong> songs) {
        super(context, resource, ti);

        // songs stays null for an empty title list, which produces no rows to fill.
        if (ti.size() != 0) {
            this.songs = songs;
        }
    }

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

        LayoutInflater inflater = LayoutInflater.from(getContext());
        rowView = inflater.inflate(R.layout.custom_adapter_for_songs, parent, false);

        String item = getItem(position);

        TextView duration = (TextView) rowView.findViewById(R.id.custom_duration22);
        TextView sn = (TextView) rowView.findViewById(R.id.custom_songname22);
        TextView artist = (TextView) rowView.findViewById(R.id.custom_artist22);


        if (!MainActivity.audioVideoMode && selectedPosition  == position) {
            sn.setTextColor(Color.rgb(246, 55, 118));
            duration.setTextColor(Color.rgb(246, 55, 118));
            Log.d("ListDebug", "hello 3:::" + position);
        }

        sn.setText(item);
        // The duration string is parsed as milliseconds and formatted, so "125000" becomes "2:05";
        // a non-numeric string throws.
        duration.setText(formatTime(Integer.parseInt(songs.get(position).duration)));
        artist.setText(songs.get(position).artist);

        return rowView;
    }
}
