/*
 * Shows a spinner and lets the user into MainActivity only after storage permission. If
 * write-storage is already granted, or the device is below API 23, it waits two seconds, starts
 * MainActivity and finishes. Otherwise it requests write-storage and phone-state permissions under
 * request code 123. onRequestPermissionsResult then starts MainActivity only when both are
 * granted. On a denial it shows a dialog whose Grant button repeats the same request, which
 * returns to that callback again.
 */
package com.music.bajaoo.beta;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class SplashScreen extends AppCompatActivity {

    ProgressBar progressBar;

    /**
     * Below API 23 permissions are granted at install time, so no runtime check is needed.
     */
    private boolean isPreMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Checks only write-storage; phone-state is not checked here, so an already-granted storage
     * permission skips the request entirely.
     */
    boolean hasStoragePermission() {
        if (isPreMarshmallow())
            return true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        progressBar = (ProgressBar) findViewById(R.id.spinnerLoader);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // Request code 123 must match the case handled in onRequestPermissionsResult.
        if (!hasStoragePermission())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    123);
        else {
            try {
                Handler mhandler = new Handler();
                // Waits 2000 ms before leaving the splash screen.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }, 2000);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 123:

                // grantResults follows the order of the requested array: index 0 is storage and
                // index 1 is phone state.
                if (grantResults.length > 0) {
                    int storage = grantResults[0];
                    int phone = grantResults[1];

                    // Both permissions must be granted before continuing.
                    if (storage == PackageManager.PERMISSION_GRANTED && phone == PackageManager.PERMISSION_GRANTED) {
                        // Granted.
                        Intent i = new Intent(this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    } else if (storage == PackageManager.PERMISSION_DENIED || phone == PackageManager.PERMISSION_DENIED) {

                        // Any denial shows this explanation. Grant repeats the request with code
                        // 123, so the result comes back through this same method.
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setMessage("1> PHONE PERMISSION is necessary to start/stop music when call arrives.\n\n2> STORAGE PERMISSION is needed for " +
                                "reading music files.");
                        adb.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_PHONE_STATE},
                                        123);
                            }
                        });
                        adb.show();
                    }

                } else {
                    // An empty result array means the permission request was interrupted without
                    // an answer.
                    Toast.makeText(this, "I need all permissions to work properly", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }
}
