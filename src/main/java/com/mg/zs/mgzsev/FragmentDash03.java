/*
 * Looks up the third dashboard page's twelve text views once the layout exists and publishes the
 * fragment in AppState.dashboardPage3, from where DashboardUpdater fills them. Unlike the gauge
 * pages it attaches no tap listener, so the power/efficiency mode cannot be switched from here.
 */
package com.mg.zs.mgzsev;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The third page of the dashboard: motor torque, speed, air compressor power, battery voltage and
 * the temperatures; DashboardUpdater draws it.
 */
public class FragmentDash03 extends Fragment {

    public TextView titleView;
    public TextView mainValueView;
    public TextView unitView;
    public TextView secondaryValueView;
    public TextView tertiaryValueView;
    public TextView labelView;
    public TextView view7;
    public TextView view21;
    public TextView labelView18;
    public TextView view3;
    public TextView labelView19;
    public TextView labelView4;

    public double lastValue3;
    public double lastValue7;
    public double lastValue21;

    public FragmentDash03() {
        // Passing the layout id lets the Fragment base class inflate the page, so onCreateView is
        // not overridden.
        super(R.layout.fragment_dash03);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.titleView);
        mainValueView = view.findViewById(R.id.mainValueView);
        unitView = view.findViewById(R.id.unitView);
        secondaryValueView = view.findViewById(R.id.secondaryValueView);
        tertiaryValueView = view.findViewById(R.id.tertiaryValueView);
        labelView = view.findViewById(R.id.labelView);
        view7 = view.findViewById(R.id.view7);
        view21 = view.findViewById(R.id.view21);
        labelView18 = view.findViewById(R.id.labelView18);
        view3 = view.findViewById(R.id.view3);
        labelView19 = view.findViewById(R.id.labelView19);
        labelView4 = view.findViewById(R.id.labelView4);
        // Set last, after every field has been looked up, so code reading AppState.dashboardPage3
        // finds them assigned; each new view creation points it at this fragment again.
        AppState.dashboardPage3 = this;
    }
}
