import android.content.Context;
import android.widget.TextView;

import com.mg.zs.mgzsev.MainActivity;
import com.mg.zs.mgzsev.R;

import elm327.Elm327StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a user meets it: Bluetooth on, the permissions granted, the
 * adapter stand-in paired and saved as the adapter, and a small car behind it. Launches
 * MainActivity, runs its looper until the car has been read (at most 30 s of app time) and prints
 * what the main screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Created before the activity starts, because its constructor turns Bluetooth on, grants
        // the permissions and pairs the adapter.
        Elm327StandIn car = new Elm327StandIn("00:1D:A5:68:98:8B", "OBDII");
        car.value("7e3", "f190", Elm327StandIn.hex("LSJA24U98MS012345")) // VIN
                .value("7e5", "b061", "24FE") // SOH 94.70 %
                .value("720", "b101", "00B0F4"); // odometer 45300 km
        // With the adapter's address already saved under "mac_address", the app connects without
        // asking the user to pick a device.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("mac_address", car.device.getAddress()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An enabled dashboard button marks the car as read. The result is ignored, so after 30 s
        // the screen is printed as it stands even if reading is unfinished.
        Elm327StandIn.drive(30000, () -> activity.dashboardButton.isEnabled());

        System.out.println("Status   : " + text(activity, R.id.connected_status_text));
        System.out.println("Date     : " + text(activity, R.id.txtDate));
        System.out.println("VIN      : " + text(activity, R.id.lbProgName));
        System.out.println("SOH      : " + text(activity, R.id.lbProgPercent) + " (bar " + activity.progressBar.getProgress() + ")");
        System.out.println("Odometer : " + text(activity, R.id.lbOdo));
        System.out.println(text(activity, R.id.txtModel));
        System.out.println("Dashboard button enabled: " + activity.dashboardButton.isEnabled());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
