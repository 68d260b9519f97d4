/*
 * Looks up the main gauge page's views once the layout exists, attaches the shared
 * power/efficiency tap listener and publishes the fragment in AppState.dashboardPage1 for
 * DashboardUpdater to fill.
 */
package com.mg.zs.mgzsev;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.obd.FragmentDash02;

/**
 * The main gauge page of the dashboard: state of charge, power (or efficiency) with its bar, and
 * the motor, drive and battery temperatures; DashboardUpdater draws it.
 */
public class FragmentDash01 extends Fragment {

    public TextView title;
    public TextView rangeView;
    public TextView nameLabel;
    public TextView valueView;
    public TextView unitLabel;
    public ProgressBar progressBar;
    public TextView view3;
    public TextView view4;
    public TextView view7;

    public double lastValue3;
    public double lastValue4;
    public double lastValue7;
    public long powerValue;
    public long displayedValue;
    public boolean effectiveMode = false;

    public FragmentDash01() {
        // Passing the layout id lets the Fragment base class inflate the page, so onCreateView is
        // not overridden.
        super(R.layout.fragment_dash01);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        title = view.findViewById(R.id.title);
        rangeView = view.findViewById(R.id.rangeView);
        nameLabel = view.findViewById(R.id.nameLabel);
        valueView = view.findViewById(R.id.valueView);
        unitLabel = view.findViewById(R.id.unitLabel);
        progressBar = view.findViewById(R.id.progressBar);
        view3 = view.findViewById(R.id.view3);
        view4 = view.findViewById(R.id.view4);
        view7 = view.findViewById(R.id.view7);
        // Uses the listener defined on the second page, so a tap on either page toggles the same
        // DashValues.efficiencyMode.
        valueView.setOnClickListener(FragmentDash02.modeSwitch);
        // Published after all views are found, so readers of AppState.dashboardPage1 find the view
        // fields already set.
        AppState.dashboardPage1 = this;
    }
}
