/*
 * Lists identifier and version values from the shared IDTABLE and keeps columns 1 and 3 across
 * launches in the "FIRMWARE" preferences. onCreate loads both columns and posts
 * SoftwareVersionRefresher after one second. The refresh button hands the FIRMWARE job to the
 * scheduler when it is idle and blanks column 1. onDestroy removes the pending refresh and saves
 * both columns.
 */
package com.mg.zs.mgzsev;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.obd.SoftwareVersionAdapter;
import app.obd.SoftwareVersionRefresher;

import static firmware.FirmwareTable.IDTABLE;

public class softwareVersion extends Activity
{
    public Handler handler;
    /**
     * Cleared when the refresh button starts a job.
     */
    public boolean refreshDone = false;
    public boolean landscape = false;

    public SoftwareVersionAdapter firmwareAdapter;
    public SoftwareVersionRefresher refreshTask;

    @Override
    public final void attachBaseContext(@NonNull Context newBase)
    {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Firmware Version");
        setContentView(R.layout.software_version);

        // Read before the adapter is built, so the landscape flag is already set when the adapter
        // receives this activity.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // The 90 and 270 degree rotations are treated as landscape.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
        {
            // landscape mode
            landscape = true;
        }

        firmwareAdapter = new SoftwareVersionAdapter(this);
        {
            ListView listView = findViewById(R.id.listViewExample);
            listView.setAdapter(firmwareAdapter);
        }

        Button scan = findViewById(R.id.refresh);
        // Refresh is enabled only once the odometer has been read from the car.
        if (AppState.odometerKm != 0)
        {
            scan.setEnabled(true);
        }
        else
        {
            scan.setEnabled(false);
        }
        scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // When a job is running, the tap does nothing and shows no message, unlike the
                // diagnostic Scan button.
                if (AppState.processStatus < 0)
                {
                    AppState.processStatus = 0;
                    // Any mode other than 1 sets the address column of rows 7 and 5 to "7e5" and
                    // "7e6".
                    if (AppState.modeSelection != 1)
                    {
                        IDTABLE[7][2] = "7e5";
                        IDTABLE[5][2] = "7e6";
                    }
                    AppState.currentProcess = AppState.ProcessName.PROC_NAME_FIRMWARE;
                    refreshDone = false;

                    // reset firmware version
                    for (int i = 0; i < IDTABLE.length; i++)
                    {
                        // Only column 1 is blanked; column 3 keeps its previous value.
                        IDTABLE[i][1] = "-";
                    }
                }
            }
        });

        // FIRMWARE VERSION / IDENTIFIER
        SharedPreferences sharedPref = getSharedPreferences("FIRMWARE", Context.MODE_PRIVATE);
        getSharedPreferences("VERSION", Context.MODE_PRIVATE);

        for (int i = 0; i < IDTABLE.length; i++)
        {
            // Rows with no saved value show "-", and both columns are read from the "FIRMWARE"
            // file.
            IDTABLE[i][1] = sharedPref.getString("firmware" + i, "-");
            IDTABLE[i][3] = sharedPref.getString("version" + i, "-");
        }

        handler = new Handler();
        refreshTask = new SoftwareVersionRefresher(this);

        // run Handler
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    public final void onDestroy()
    {
        // Stops the pending refresh before the table is saved.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();

        // save Firmware / Identifier
        SharedPreferences sharedPref = getSharedPreferences("FIRMWARE", Context.MODE_PRIVATE);
        SharedPreferences sharedPrefVersion = getSharedPreferences("VERSION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        SharedPreferences.Editor editorVersion = sharedPrefVersion.edit();

        for (int i = 0; i < IDTABLE.length; i++)
        {
            // Both columns are written through the "FIRMWARE" editor under the keys onCreate
            // reads, so the next launch sees them.
            editor.putString("firmware" + i, IDTABLE[i][1]);
            editor.putString("version" + i, IDTABLE[i][3]);
        }

        editor.apply();
        editorVersion.apply();
    }
}
