/*
 * Renders playlist names one per row and marks the row at the static playingPosition with an
 * indicator. No list is passed to the superclass, so the count and text both come from names. Each
 * getView call inflates a fresh row and ignores convertView.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;

class PlaylistAdapter extends ArrayAdapter {

    private ArrayList<String> names;
    /**
     * Starts at 0, so the first row matches until this field is changed.
     */
    static int playingPosition = 0;
    static boolean playing = false;
    public PlaylistAdapter(Context context, int resource, ArrayList<String> names) {
        super(context, resource);
        this.names = names;

    }
    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(this.getContext())
                .inflate(R.layout.adapter_for_play_lists, parent, false);
        TextView textView = (TextView) convertView.findViewById(R.id.textView10);
        VuMeterView indicator = (VuMeterView) convertView.findViewById(R.id.playlist_playing_indicator);
        textView.setText(names.get(position));
        if (playingPosition == position) {
            if (playing) {
                // This branch sets no visibility, so the indicator keeps the layout's default on
                // the freshly inflated row.
                indicator.a();
            } else {
                indicator.b(true);
                indicator.setVisibility(View.VISIBLE);
            }
        }else {
            indicator.a(false);
            indicator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

}
