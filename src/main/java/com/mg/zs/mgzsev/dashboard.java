/*
 * Shows three swipeable dashboard pages in a ViewPager2 and keeps the scheduler on the DASHBOARD
 * job while the screen is open. onCreate reopens the last page, claims the job and posts
 * DashboardUpdater on a Handler. onDestroy removes that post and marks the scheduler idle, and a
 * back press stores the page being shown in the "initial" preferences.
 */
package com.mg.zs.mgzsev;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.obd.DashboardUpdater;
import app.obd.FragmentDash02;

import static app.obd.DashValues.labels;

public class dashboard extends FragmentActivity
{
    public Handler uiHandler;
    public DashboardUpdater refreshTask;
    public ViewPager2 pager;
    public DashboardPagerAdapter pagerAdapter;

    @Override
    public final void attachBaseContext(@NonNull Context newBase)
    {
        // Pins the font scale to 1.0 so the system font size setting does not resize the layout.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onBackPressed()
    {
        AppState.dashboardPageTarget = pager.getCurrentItem();
        // Writes only when the shown page differs from dashboardPage, so an unchanged page causes
        // no disk write.
        if (AppState.dashboardPage != AppState.dashboardPageTarget)
        {
            SharedPreferences sharedPref = getSharedPreferences("initial", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Stored as a string, not an int, under "dashFirstNum".
            editor.putString("dashFirstNum", String.valueOf(AppState.dashboardPageTarget));
            editor.apply();

            AppState.dashboardPage = AppState.dashboardPageTarget;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Dashboard");
        setContentView(R.layout.dashboard);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        pager = findViewById(R.id.viewpager);
        pagerAdapter = new DashboardPagerAdapter(this);

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(AppState.dashboardPage);

        // Set without checking processStatus, so whatever job was current is replaced.
        AppState.processStatus = 0;
        AppState.currentProcess = AppState.ProcessName.PROC_NAME_DASHBOARD;
        AppState.requestState = 1;

        // Any mode other than 1 sets column 3 of label rows 7, 20 and 21 to "7e5".
        if (AppState.modeSelection != 1)
        {
            labels[7][3] = "7e5";
            labels[20][3] = "7e5";
            labels[21][3] = "7e5";
        }

        uiHandler = new Handler();
        refreshTask = new DashboardUpdater(this);
        uiHandler.postDelayed(refreshTask, 20);
    }

    @Override
    public final void onDestroy()
    {
        // Drops the pending updater post before teardown, so it does not run against a destroyed
        // activity.
        uiHandler.removeCallbacks(refreshTask);
        super.onDestroy();
        AppState.currentProcess = AppState.ProcessName.PROC_NAME_NONE;
        // -1 marks the scheduler idle, which the other screens check before they start a job.
        AppState.processStatus = -1;
    }

    public final class DashboardPagerAdapter extends FragmentStateAdapter
    {
        public DashboardPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public final Fragment createFragment(int position) {
            // Position 0, and any position other than 1 or 2, gets FragmentDash01.
            switch (position)
            {
                case 1: return new FragmentDash02();
                case 2: return new FragmentDash03();
                default: return new FragmentDash01();
            }
        }

        @Override
        public final int getItemCount() {
            // Must agree with the cases in createFragment.
            return 3;
        }
    }
}
