/*
 * Builds song rows with the title from the ArrayAdapter's list and the duration and artist from
 * songs at the same index. The row at the static playingPosition gets pink text and a visible
 * indicator, while other rows get white and grey text and no indicator. The constructor builds a
 * first-letter section index for fast scrolling, but only when both lists are non-empty. The row
 * count comes from the songs list.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

class SongAdapter extends ArrayAdapter<String> implements SectionIndexer{
    private HashMap<String,Integer> sectionPositions;
    private String[] sections;
    private ArrayList<AudioItem> songs;
    /**
     * -1 matches no row; AudioFragment writes this field directly.
     */
    static int playingPosition = -1;
    static boolean playing = false;
    SongAdapter(Context context, int resource,
                ArrayList<String> strings, ArrayList<AudioItem> songs) {
        super(context, resource, strings);
        this.songs = songs;
        // With either list empty, sections and sectionPositions stay null.
        if(strings.size() != 0 && songs.size() != 0){
            sectionPositions = new HashMap<>();
            int listSize = strings.size();
            for(int i = 0 ; i < listSize; i++){
                // Every title needs at least one character; for example, "intro" and "Idle" share
                // section "I", which takes the first of their indices.
                String sectionName = strings.get(i).substring(0,1).toUpperCase();
                if(!sectionPositions.containsKey(sectionName)){
                    sectionPositions.put(sectionName,i);
                }
            }
            Set<String> setKeySet = sectionPositions.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(setKeySet);
            // Sorted order is what sectionIndex refers to in getPositionForSection.
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sections = sectionList.toArray(sections);
        }



    }
    @Override
    public int getCount() {
        return songs.size();
    }
    /**
     * Milliseconds become h:m:ss or m:ss with only seconds padded; for example, 59999 gives 0
     * minutes and 59 seconds, so "0:59".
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
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must be below sections.length.
        return sectionPositions.get(sections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    static class SongViewHolder{
         VuMeterView indicator;
         TextView artist;
         TextView duration;
         TextView title;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder songViewHolder;
       // Rows are recycled, so both branches below reset every colour and the indicator's
       // visibility; otherwise a reused row would keep another song's highlight.
       if(convertView == null){
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_adapter_audio,parent,false);
           songViewHolder = new SongViewHolder();
           songViewHolder.duration = (TextView) convertView.findViewById(R.id.custom_duration2);
           songViewHolder.title = (TextView) convertView.findViewById(R.id.custom_songname2);
           songViewHolder.artist = (TextView) convertView.findViewById(R.id.custom_artist2);
           songViewHolder.indicator = (VuMeterView) convertView.findViewById(R.id.playing_imageview);
           convertView.setTag(songViewHolder);
       }else {
           songViewHolder = (SongViewHolder) convertView.getTag();
       }
        String titleStr = getItem(position);
        songViewHolder.title.setText(titleStr);
        String durationStr = formatDuration(Integer.parseInt(songs.get(position).duration));
        songViewHolder.duration.setText(durationStr);
        songViewHolder.artist.setText(songs.get(position).artist);
        if(playingPosition == position){
            songViewHolder.title.setTextColor(Color.rgb(255,64,129));
            songViewHolder.artist.setTextColor(Color.rgb(255,64,129));
            songViewHolder.duration.setTextColor(Color.rgb(255,64,129));
            Log.d("ListDebug", "hello:::"+playingPosition);
            if(playing){
                songViewHolder.indicator.a();
                songViewHolder.indicator.setVisibility(View.VISIBLE);
            }else {
                songViewHolder.indicator.b(true);
                songViewHolder.indicator.setVisibility(View.VISIBLE);
            }
            Log.d("ListDebug", "testingtime"+ songViewHolder.indicator.getBlockNumber());
        }else {
            songViewHolder.title.setTextColor(Color.rgb(255,255,255));
            songViewHolder.artist.setTextColor(Color.rgb(192,191,189));
            songViewHolder.duration.setTextColor(Color.rgb(255,255,255));
            songViewHolder.indicator.a(false);
            // GONE also frees the indicator's space in the row, unlike INVISIBLE in the other
            // adapters.
            songViewHolder.indicator.setVisibility(View.GONE);
            Log.d("ListDebug", "hello:::" + playingPosition);
        }


        return convertView;
    }
}
