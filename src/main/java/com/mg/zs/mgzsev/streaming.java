/*
 * Live data screen with four tabs, Mix, Batt, DCDC and TPMS. It shows three lists backed by
 * adapters and eight pressure and temperature text views looked up from the layout. On creation it
 * marks streaming as the current process in AppState and, unless AppState.modeSelection is 1,
 * rewrites column 3 of selected rows in the static ObdDecoder tables to "7e5". A StreamingUpdater
 * built with this activity is posted to a Handler 100 ms later. Switching tabs writes the tab
 * index into ObdDecoder.mode and resets processStatus, and onDestroy removes the pending updater
 * and sets the current process back to none.
 */
package com.mg.zs.mgzsev;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.obd.BatteryAdapter;
import app.obd.DcdcAdapter;
import app.obd.GeneralAdapter;
import app.obd.ObdDecoder;
import app.obd.StreamingUpdater;

public class streaming extends Activity {



    public GeneralAdapter generalAdapter;
    public BatteryAdapter batteryAdapter;

    public DcdcAdapter dcdcAdapter;


    public Handler handler;
    public StreamingUpdater updateTask;
    /**
     * Index of the selected tab, 0 for Mix through 3 for TPMS, copied into ObdDecoder.mode on
     * every tab change.
     */
    public int currentTab = 0;


    @Override
    public final void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);

        super.attachBaseContext(newBase);
    }




    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Streamimg");

        setContentView(R.layout.streaming);

        // Sets the state that onDestroy undoes: status 0, current process STREAM and requestState
        // 1 here, then NONE and -1 on destroy.
        AppState.processStatus = 0;
        AppState.currentProcess = AppState.ProcessName.PROC_NAME_STREAM;
        AppState.requestState = 1;

        TabHost tabHost = findViewById(R.id.tabhostStream);
        // setup() must run before tabs are added to a TabHost that was found by id.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab1");
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab2");
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab3");
        TabHost.TabSpec spec4 = tabHost.newTabSpec("Tab4");


        spec1.setIndicator("Mix");
        spec1.setContent(R.id.tab1);

        spec2.setIndicator("Batt");
        spec2.setContent(R.id.tab2);

        spec3.setIndicator("DCDC");
        spec3.setContent(R.id.tab3);


        spec4.setIndicator("TPMS");
        spec4.setContent(R.id.tab4);

        // The order of addTab fixes the tab indices: 0 Mix, 1 Batt, 2 DCDC, 3 TPMS.
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);



        generalAdapter = new GeneralAdapter(this);
        batteryAdapter = new BatteryAdapter(this);
        dcdcAdapter = new DcdcAdapter(this);

        ListView generalList = findViewById(R.id.listViewGeneral);
        generalList.setAdapter(generalAdapter);

        ListView batteryList = findViewById(R.id.listViewBattery);
        batteryList.setAdapter(batteryAdapter);

        ListView dcdcList = findViewById(R.id.listViewDCDC);
        dcdcList.setAdapter(dcdcAdapter);



        pressureFrontLeft = findViewById(R.id.pFL);
        pressureFrontRight = findViewById(R.id.pFR);

        pressureRearLeft = findViewById(R.id.pRL);
        pressureRearRight = findViewById(R.id.pRR);

        tempFrontLeft = findViewById(R.id.tFL);
        tempFrontRight = findViewById(R.id.tFR);

        tempRearLeft = findViewById(R.id.tRL);
        tempRearRight = findViewById(R.id.tRR);



        // Only mainTable rows 9 to 12, 14 and 15 and batteryTable rows 0 to 3 and 5 to 18 are
        // changed; mainTable row 13 and batteryTable row 4 keep their values. Both tables are
        // static, and nothing in this screen restores them after it closes.
        if (AppState.modeSelection != 1)
        {

            ObdDecoder.mainTable[9][3] = "7e5";
            ObdDecoder.mainTable[10][3] = "7e5";
            ObdDecoder.mainTable[11][3] = "7e5";
            ObdDecoder.mainTable[12][3] = "7e5";
            ObdDecoder.mainTable[14][3] = "7e5";
            ObdDecoder.mainTable[15][3] = "7e5";


            ObdDecoder.batteryTable[0][3] = "7e5";
            ObdDecoder.batteryTable[1][3] = "7e5";
            ObdDecoder.batteryTable[2][3] = "7e5";
            ObdDecoder.batteryTable[3][3] = "7e5";
            ObdDecoder.batteryTable[5][3] = "7e5";
            ObdDecoder.batteryTable[6][3] = "7e5";
            ObdDecoder.batteryTable[7][3] = "7e5";
            ObdDecoder.batteryTable[8][3] = "7e5";
            ObdDecoder.batteryTable[9][3] = "7e5";
            ObdDecoder.batteryTable[10][3] = "7e5";
            ObdDecoder.batteryTable[11][3] = "7e5";
            ObdDecoder.batteryTable[12][3] = "7e5";
            ObdDecoder.batteryTable[13][3] = "7e5";
            ObdDecoder.batteryTable[14][3] = "7e5";
            ObdDecoder.batteryTable[15][3] = "7e5";
            ObdDecoder.batteryTable[16][3] = "7e5";
            ObdDecoder.batteryTable[17][3] = "7e5";
            ObdDecoder.batteryTable[18][3] = "7e5";


        }


        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {


                currentTab = tabHost.getCurrentTab();

                // The tab index becomes the decoder mode, and processStatus 0 restarts the status
                // for the new tab's data.
                ObdDecoder.mode = currentTab;

                AppState.processStatus = 0;

            }
        });


        handler = new Handler();
        updateTask = new StreamingUpdater(streaming.this);
        // The first update runs 100 ms after onCreate on the main thread, since the Handler was
        // created there.
        handler.postDelayed(updateTask, 100);


    }//------------------------------------------------------------------------------


    @Override
    public final void onDestroy() {
        // Removes pending posts of this updater object before the activity is destroyed.
        handler.removeCallbacks(updateTask);
        super.onDestroy();

        // Reset after super.onDestroy, which leaves AppState ready for the next screen to claim a
        // process.
        AppState.currentProcess = AppState.ProcessName.PROC_NAME_NONE;
        AppState.processStatus = -1;


    }//------------------------------------------------------------------------------


    /**
     * The eight TPMS views stay null until onCreate looks them up.
     */
    public TextView pressureFrontLeft = null;
    public TextView pressureFrontRight = null;

    public TextView pressureRearLeft = null;
    public TextView pressureRearRight = null;


    public TextView tempFrontLeft = null;
    public TextView tempFrontRight = null;

    public TextView tempRearLeft = null;
    public TextView tempRearRight = null;



}
