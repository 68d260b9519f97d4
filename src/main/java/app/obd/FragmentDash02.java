/*
 * Binds the second dashboard page's views once the layout is inflated and publishes the fragment
 * in AppState.dashboardPage2, from where DashboardUpdater fills them. A tap on the large value
 * flips the shared DashValues.efficiencyMode flag for both gauge pages and raises DashValues.dirty
 * so a redraw follows.
 */
package app.obd;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.R;

/**
 * The data page of the dashboard: state of charge, drive temperature, power (or efficiency) with
 * its bar, and the pressure and temperature of each tyre; DashboardUpdater draws it.
 */
public class FragmentDash02 extends Fragment {

    /**
     * A tap on the power value of the gauge pages switches between power and efficiency.
     */
    public static final View.OnClickListener modeSwitch = new View.OnClickListener() {
        // One static listener serves both gauge pages and holds no state; the mode itself lives in
        // DashValues.
        @Override
        public void onClick(View v) {
            // readDashboard reads this flag when it works out row 8, so the shown value turns
            // between tenths of kW and Wh/km with the next decoded reply.
            DashValues.efficiencyMode = !DashValues.efficiencyMode;
            // Raises the changed mark so the updater redraws without waiting for new data.
            DashValues.dirty = true;
        }
    };

    public TextView titleView;
    public TextView subtitleView;
    public TextView nameLabel;
    public TextView valueView;
    public TextView unitLabel;
    public ProgressBar progressBar;
    public TextView view9;
    public TextView view10;
    public TextView view11;
    public TextView view12;
    public TextView view13;
    public TextView view14;
    public TextView view15;
    public TextView view16;

    public double lastValue9;
    public double lastValue11;
    public double lastValue13;
    public double lastValue15;
    public long powerValue;
    public long displayedValue;
    public boolean effectiveMode = false;

    public FragmentDash02() {
        super(R.layout.fragment_dash02);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.titleView);
        subtitleView = view.findViewById(R.id.subtitleView);
        nameLabel = view.findViewById(R.id.nameLabel);
        valueView = view.findViewById(R.id.valueView);
        unitLabel = view.findViewById(R.id.unitLabel);
        progressBar = view.findViewById(R.id.progressBar);
        view9 = view.findViewById(R.id.view9);
        view10 = view.findViewById(R.id.view10);
        view11 = view.findViewById(R.id.view11);
        view12 = view.findViewById(R.id.view12);
        view13 = view.findViewById(R.id.view13);
        view14 = view.findViewById(R.id.view14);
        view15 = view.findViewById(R.id.view15);
        view16 = view.findViewById(R.id.view16);
        valueView.setOnClickListener(modeSwitch);
        // Published after every view field is looked up, so readers of AppState.dashboardPage2
        // find them set.
        AppState.dashboardPage2 = this;
    }
}
