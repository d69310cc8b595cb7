/*
 * Binds album titles and a parallel list of album items to rows that show cover art, title, artist
 * and a playback indicator, and provides a letter index for fast scrolling. The constructor groups
 * titles by their upper-cased first character and keeps the first index of each, then sorts those
 * letters into the section array. getView reuses inflated rows through a holder stored as the view
 * tag. The indicator appears only on the row matching the static playingPosition. Titles come from
 * the ArrayAdapter's list while art and artist come from the album list, so the two must line up
 * by index.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

class AlbumAdapter extends ArrayAdapter<String> implements SectionIndexer{
    /**
     * Maps each upper-cased first letter to the first index where it occurs. It is built only for
     * a non-empty title list and otherwise stays null.
     */
    private HashMap<String,Integer> sectionPositions;
    private String[] sections;
    private ArrayList<AlbumItem> albums;
    /**
     * Static and shared by every instance; -1 matches no row, so no indicator shows.
     */
    static int playingPosition = -1;
    static boolean playing = false;
    private AlbumViewHolder holder;
    private Context context;

    public AlbumAdapter(Context context, int resource,
                        ArrayList<String> strings, ArrayList<AlbumItem> songs) {
        super(context, resource, strings);
        this.albums = songs;
        // Context, sections and sectionPositions are only set here, so an empty title list leaves
        // all three null.
        if(strings.size() != 0){
            this.context = context;

            sectionPositions = new HashMap<>();
            int listSize = strings.size();
            for(int i = 0 ; i < listSize; i++){
                // Every title needs at least one character; for example, "beatles" gives section
                // "B".
                String sectionName = strings.get(i).substring(0,1).toUpperCase();
                // Only the first index is kept: titles "Abba", "Adele", "Blur" give A→0 and B→2.
                if(!sectionPositions.containsKey(sectionName)){
                    sectionPositions.put(sectionName,i);
                }
            }
            Set<String> setKeySet = sectionPositions.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(setKeySet);
            // Sorting fixes section order, so with the example above, getPositionForSection(1)
            // looks up "B" and returns 2.
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sections = sectionList.toArray(sections);
        }
    }


    @Override
    public int getCount() {
        // The row count comes from the album list, not the title list.
        return albums.size();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionPositions.get(sections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every row reports section 0.
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new AlbumViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_adapter_albums, parent, false);
            holder.cover = (ImageView) convertView.findViewById(R.id.album_image);
            holder.albumName = (TextView) convertView.findViewById(R.id.custom_albumName);
            holder.artistName = (TextView) convertView.findViewById(R.id.custom_artistName);
            holder.indicator = (VuMeterView) convertView.findViewById(R.id.album_indicator);
            convertView.setTag(holder);

        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }
        // Rows are recycled, so each branch must set the indicator's visibility; otherwise a
        // reused row would keep an old indicator.
        if (position == playingPosition) {
            if (playing) {
                holder.indicator.a();
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.b(true);
                holder.indicator.setVisibility(View.VISIBLE);
            }
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
        // Glide loads the cover asynchronously and shows the placeholder until it arrives.
        Glide.with(context)
                .load(albums.get(position).albumArt)
                .placeholder(R.drawable.status_bar_img)
                .into(holder.cover);
        holder.albumName.setText(getItem(position));
        holder.artistName.setText(albums.get(position).artist);
        return convertView;

    }

    static class AlbumViewHolder {
        TextView albumName;
        TextView artistName;
        ImageView cover;
        VuMeterView indicator;
    }
}
