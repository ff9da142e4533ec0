package brivenix.ppp.it.brivenix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.BulletinServer;

/**
 * Starts BriveNix in its host (Robolectric) against the bulletin server stand-in, with the location
 * permission granted and a GPS fix at -Dlat/-Dlon, and prints what the screen then shows:
 * mvn -q test -Dtest=Start -Dlat=39.2983 -Dlon=16.2537
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Needs -Dlat and -Dlon; without them Double.parseDouble gets null and throws.
     */
    @Test
    public void start() throws Exception {
        BulletinServer server = BulletinServer.serve(BulletinServer.BULLETIN);
        try {
            PausedExecutorService background = new PausedExecutorService();
            BriveNix activity = launch(background, true);
            fix(activity, Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
            System.out.println(screen(activity));
        } finally {
            server.stop();
        }
    }

    /** Launches BriveNix (the user allowing the location permission or not) and lets its download finish. */
    static BriveNix launch(PausedExecutorService background, boolean allowLocation) {
        BriveNix activity = create(background, allowLocation).get();
        finishDownloads(background);
        return activity;
    }

    /** Creates BriveNix, its downloads held on the given executor until finishDownloads. */
    static ActivityController<BriveNix> create(PausedExecutorService background, boolean allowLocation) {
        // Set before setup, because onCreate already starts the download.
        ShadowPausedAsyncTask.overrideExecutor(background);
        if (allowLocation) {
            // Granted before setup so onCreate finds the permission; otherwise it asks for it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(BriveNix.class).setup();
    }

    static void finishDownloads(PausedExecutorService background) {
        // Runs the background parts first; idling the main looper then delivers their results on
        // the UI thread.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GPS device: a fix at the given coordinates. */
    static void fix(BriveNix activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(activity.locationManager).simulateLocation(location);
        // Lets the location listener run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab titles, then the texts of the first tab. */
    static String screen(BriveNix activity) {
        StringBuilder screen = new StringBuilder("Tabs:");
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(" | ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        }
        ViewGroup tab1 = activity.findViewById(R.id.tab1);
        for (int i = 0; i < tab1.getChildCount(); i++) {
            // Every child of tab1 is taken to be a TextView; empty texts are left out.
            CharSequence text = ((TextView) tab1.getChildAt(i)).getText();
            if (text.length() > 0) {
                screen.append('\n').append(text);
            }
        }
        return screen.toString();
    }
}
