package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import app.obd.FragmentDash02;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The dashboard, its pages and its auto-open checkbox. */
public class DashboardTest extends CarTest {

    /**
     * Resolves a colour resource against the given context so it can be compared with a view's
     * current text colour.
     */
    private int color(Context context, int id) {
        return context.getResources().getColor(id);
    }

    @Test
    public void pollsTheCarAndDrawsThePageOnScreenInThresholdColours() {
        pairCar().value("7e3", "b405", "73") // motor 75 c: high
                .value("7e3", "b407", "4A") // drive 34 c: normal
                .value("7e5", "b056", "9C") // battery 38 c: yellow
                .value("7e3", "b701", "0320") // SoC 80 %
                .value("7e3", "b402", "8BB7") // 3000 rpm
                .value("7e3", "b401", "83E7") // 100.0 Nm
                .value("7e3", "ba00", "6D60") // 80 km/h
                .value("724", "b001", "3C3C3A30") // front 34.8 psi, rear left 27.8: low
                .value("724", "b003", "2D2D2D2D"); // 30 c
        MainActivity main = startConnected();
        main.dashboardButton.performClick();
        dashboard dash = next(main, dashboard.class);

        assertTrue(drive(20000, () -> AppState.dashboardPage1 != null
                && "75.0".equals(AppState.dashboardPage1.view3.getText().toString())
                && "38.0".equals(AppState.dashboardPage1.view7.getText().toString())
                && "30".equals(AppState.dashboardPage1.valueView.getText().toString())));
        FragmentDash01 gauges = AppState.dashboardPage1;
        assertEquals("80.0", gauges.title.getText().toString());
        assertEquals(color(dash, R.color.dashHigh), gauges.view3.getCurrentTextColor());
        assertEquals(color(dash, R.color.dashNormal), gauges.view4.getCurrentTextColor());
        assertEquals(color(dash, R.color.yellow), gauges.view7.getCurrentTextColor());
        assertEquals(30, gauges.progressBar.getProgress());

        // A tap on the power value switches to efficiency: 30 kW at 80 km/h is 375 Wh/km.
        gauges.valueView.performClick();
        assertTrue(drive(5000, () -> "375".equals(gauges.valueView.getText().toString())));
        assertEquals(dash.getString(R.string.lb_eff_name), gauges.nameLabel.getText().toString());

        // This switches pages without animation; the wait holds until AppState.dashboardPage2 is
        // set and shows the low rear-left pressure.
        dash.pager.setCurrentItem(1, false);
        assertTrue(drive(5000, () -> AppState.dashboardPage2 != null
                && "27.8".equals(AppState.dashboardPage2.view13.getText().toString())));
        FragmentDash02 tyres = AppState.dashboardPage2;
        // A low tyre is drawn in dashHigh, like the hot motor, while a normal one keeps
        // dashNormal.
        assertEquals(color(dash, R.color.dashHigh), tyres.view13.getCurrentTextColor());
        assertEquals(color(dash, R.color.dashNormal), tyres.view9.getCurrentTextColor());
        assertEquals("30.0", tyres.view10.getText().toString());

        // The page shown last is remembered.
        dash.pager.setCurrentItem(2, false);
        assertTrue(drive(5000, () -> AppState.dashboardPage3 != null
                && "100".equals(AppState.dashboardPage3.mainValueView.getText().toString())));
        // Back stores the index of the page on show, 2, as a string under dashFirstNum in the
        // "initial" preferences.
        dash.onBackPressed();
        assertEquals("2", main.getSharedPreferences("initial", Context.MODE_PRIVATE).getString("dashFirstNum", null));
    }

    @Test
    public void dashFirstCheckboxIsSavedAndInDebugModeOpensTheDashboardAfterTheFirstRead() {
        // resetState leaves dashboardFirst true, so with debug mode on, the first read of the car
        // starts the dashboard at once.
        AppState.debugMode = true;
        MainActivity main = startConnected();
        assertEquals(dashboard.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The menu item flips dashboardFirst from true to false and saves it as the string "false"
        // under dashFirst.
        shadowOf(main).clickMenuItem(R.id.menu_dashboard);
        assertEquals("false", main.getSharedPreferences("initial", Context.MODE_PRIVATE).getString("dashFirst", null));
        assertFalse(main.dashboardMenuItem.isChecked());

        // read back at the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen reads the saved value back into AppState and into its menu checkbox.
        assertFalse(AppState.dashboardFirst);
        assertFalse(again.dashboardMenuItem.isChecked());
    }
}
