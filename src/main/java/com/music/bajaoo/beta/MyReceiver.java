/*
 * Broadcast receiver whose onReceive only writes one debug log entry and uses neither its context,
 * its intent nor its MusicService field.
 */
package com.music.bajaoo.beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver{

    MusicService musicService=new MusicService();
    @Override
    public void onReceive(Context context,Intent intent)
    {
        Log.d("MyReceiver", "received sir");
    }
}
