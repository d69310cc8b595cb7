/*
 * Fills a video list whose rows show a Glide-loaded thumbnail, a title and a formatted duration,
 * and reuses recycled rows through ViewHolder. The row count comes from videos while the titles
 * come from the superclass list, so both must have the same length. Tapping a row's menu button
 * sends a "songList" broadcast carrying that row's position. The static selectedPosition, which
 * VideoFragment sets on clicks and playback broadcasts, decides which row is coloured.
 */
package com.music.bajaoo.beta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class VideoAdapter extends ArrayAdapter<String> implements View.OnClickListener {
    private ArrayList<VideoEntry> videos;
    /**
     * One intent is reused for every tap; putExtra replaces the previous "songPosition" before
     * each send.
     */
    private Intent songListIntent = new Intent("songList");
    /**
     * Static, so all instances share one highlighted index; -1 highlights no row.
     */
    static int selectedPosition = -1;

    public VideoAdapter(Context context, int resource, ArrayList<String> ti, ArrayList<VideoEntry> videos) {
        super(context, resource, ti);

        this.videos = videos;
    }

    /**
     * Uses the same split as the song adapters but takes an int directly, so 3605000 gives
     * "1:0:05".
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
                way =hour + ":" + minute + ":" + second;
            }
        } else {
            if (second < 10) {
                way = minute + ":" + "0" + second;
            } else {
                way =minute + ":" + second;
            }

        }
        return way;
    }
    /**
     * Counts videos, not titles, so getItem only succeeds if titles is at least as long.
     */
    @Override
    public int getCount() {
        return videos.size() ;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row looks up its views and gets a click listener; a recycled row reuses both
        // through its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.custom_listview, null, false);

            holder = new ViewHolder();
            holder.duration = (TextView) convertView.findViewById(R.id.custom_duration);
            holder.menuButton = (ImageButton) convertView.findViewById(R.id.custom_button);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.custom_counter2);
            holder.title = (TextView) convertView.findViewById(R.id.custom_songname2);
            convertView.setTag(holder);

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // send the position of the row this button currently belongs to
                    songListIntent.putExtra("songPosition", (int) v.getTag());
                    // Goes out through Context.sendBroadcast, not through LocalBroadcastManager
                    // like the fragment's messages.
                    getContext().sendBroadcast(songListIntent);
                    v.setSelected(true);
                }

            });
        } else {

            holder= (ViewHolder) convertView.getTag();
        }
        // recycled rows keep their button listener, so the button carries the current position
        holder.menuButton.setTag(position);

        if (selectedPosition == position) {
            holder.duration.setTextColor(Color.rgb(246, 55, 118));
            holder.title.setTextColor(Color.rgb(246, 55, 118));
            Log.d("ListDebug", "hello 3:::" + selectedPosition);
        } else {
            // A recycled row may still carry the highlight colour, so each other row is set back
            // to white.
            holder.duration.setTextColor(Color.WHITE);
            holder.title.setTextColor(Color.WHITE);
            Log.d("ListDebug", "hello<>:::" + selectedPosition);
        }

        String item = getItem(position);

        Log.d("hello", "hello" + position);


        Glide.with(getContext()).load(videos.get(position).path).asBitmap().into(holder.thumbnail);

        holder.duration.setText(formatTime(videos.get(position).duration));
        holder.title.setText(item);

        return convertView;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView duration;
        ImageButton menuButton;

    }
}
