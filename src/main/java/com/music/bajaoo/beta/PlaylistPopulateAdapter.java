/*
 * Shows every song with its duration, index and a checkbox for choosing songs to add to a
 * playlist. Checked positions live in the static selectedPositions list, which is the same list
 * PlaylistPopulate holds. Durations come from PlayListHelper.songs at the same index as each
 * title. Each getView call inflates a new row, so the checkbox is restored from the list before
 * its listener is attached. That order keeps restoring state from adding the position again.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

class PlaylistPopulateAdapter extends ArrayAdapter<String> {
    private ArrayList<AudioItem> songs;
    static LinkedList<Integer> selectedPositions;
    private Context context;
    PlaylistPopulateAdapter(Context context, int resource, ArrayList<String> strings) {
        super(context, resource, strings);
        // The screen's own selection, made in its onCreate, so an adapter built again in onStart
        // keeps the songs already checked.
        selectedPositions = PlaylistPopulate.selectedPositions;
        this.songs = PlayListHelper.songs;
        if(songs.size() != 0){
            this.context = context;
        }
    }
    /**
     * Converts milliseconds to h:m:ss or m:ss, padding only seconds and dropping leftover
     * milliseconds. For example, 3725000 gives 1, 2 and 5, so "1:2:05"; 185000 gives "3:05".
     */
    private String formatDuration(int duration) {
        String songDuration;
        int hr = duration / 3600000;
        int min = (duration % 3600000) / 60000;
        int sec = ((duration % 3600000) % 60000) / 1000;
        if (hr > 0) {
            if (sec < 10) {
                songDuration = hr + ":" + min + ":0" + sec;
            } else {
                songDuration = hr + ":" + min + ":" + sec;
            }
        } else {
            if (sec < 10) {
                songDuration = min + ":0" + sec;
            } else {
                songDuration = min + ":" + sec;

            }
        }

        return songDuration;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_adapter_playlistpopulate,parent,false);
            String  title = getItem(position);
            TextView dur = (TextView) convertView.findViewById(R.id.custom_duration2_populate);
            TextView songname = (TextView) convertView.findViewById(R.id.custom_songname2_populate);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The checkbox is stored as its own tag.
            checkBox.setTag(checkBox);

            Log.d("xview", "size:123::::" + selectedPositions.size());
            // The int is boxed to Integer, and contains compares by value.
            if(selectedPositions.contains(position)) {
                checkBox.setChecked(true);
            }
            Log.d("newp", "1" + position);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedPositions.add(position);
                        for(Integer i : selectedPositions)
                        Log.d("newp", "items::" + i);
                        Log.d("xview", "size:" + selectedPositions.size());
                    } else {
                        if(selectedPositions.contains(position)){
                            // indexOf finds the element first because remove(int) would remove by
                            // index, not by value.
                            selectedPositions.remove(selectedPositions.indexOf(position));
                        }
                        Log.d("xview", "size:" + selectedPositions.size());

                    }
                }
            });
            TextView count = (TextView) convertView.findViewById(R.id.custom_counter2_populate);
            songname.setText(title);
            dur.setText(formatDuration(Integer.parseInt(songs.get(position).duration)));
            // The counter shows the zero-based position.
            count.setText(position+"");
        return convertView;


    }
}
