/*
 * Robolectric tests of the BriveNix activity. Before each test a loopback server starts on the
 * stubs/bulletin folder and takes over the JVM's HTTP proxy properties, so the app's own URLs
 * reach it; it stops after the test. The Start helpers hold the activity's AsyncTask downloads on
 * one paused executor until finishDownloads runs them and idles the main looper. Each test feeds
 * GPS fixes and clicks in a set order (launch or create, fix, click, finishDownloads), then checks
 * TextViews, the URLs the WebViews last loaded, toasts and dialogs. Tests that need other bulletin
 * data restart the server on a temporary folder with one file replaced.
 */
package brivenix.ppp.it.brivenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.BulletinServer;

@RunWith(RobolectricTestRunner.class)
public class BriveNixTest {

    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards; serveBulletinWith
     * builds its altered bulletin in this folder's root.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Every activity a test launches shares this executor, because Start.create hands it to
     * ShadowPausedAsyncTask.overrideExecutor. Queued AsyncTask work waits here until runAll, and
     * shutdownNow in stopServer drops anything still left in the queue.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private BulletinServer server;

    @Before
    public void serveBulletin() throws IOException {
        server = BulletinServer.serve(BulletinServer.BULLETIN);
    }

    @After
    public void stopServer() {
        // Stopping also clears the proxy properties, so no later test reaches a server that is no
        // longer running.
        server.stop();
        background.shutdownNow();
    }

    /** Serves a copy of the bulletin in which one file has the given lines. */
    private void serveBulletinWith(String file, String lines) throws IOException {
        // The running server is stopped first. serve then sets the proxy port to the new server,
        // which answers from the temporary folder.
        server.stop();
        Path folder = temporaryFolder.getRoot().toPath();
        // Only these two files are copied, so the new server answers 404 for every other path.
        // Files.copy without REPLACE_EXISTING throws if the target already exists, so a test can
        // call this at most once.
        Files.createDirectories(folder.resolve("BCR"));
        for (String name : new String[] {"BCR/crit.txt", "ComuniND.csv"}) {
            Files.copy(BulletinServer.BULLETIN.resolve(name), folder.resolve(name));
        }
        // Files.write truncates the copied file and replaces its whole content with the given
        // lines, encoded in the platform default charset.
        Files.write(folder.resolve(file), lines.getBytes());
        server = BulletinServer.serve(folder);
    }

    /**
     * The order matters. launch finishes the start download, and the fix sets the comune. The
     * click then queues the criticality download, and finishDownloads runs it and delivers its
     * result on the main looper.
     */
    private BriveNix criticalityAt(double latitude, double longitude) {
        BriveNix activity = Start.launch(background, true);
        Start.fix(activity, latitude, longitude);
        activity.findViewById(R.id.btnCritComu).performClick();
        Start.finishDownloads(background);
        return activity;
    }

    private static String text(BriveNix activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String loaded(BriveNix activity, int webViewId) {
        // This returns null when the WebView has loaded nothing, which the permission test relies
        // on.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    /** The message of the dialog that shows, after checking its title and its OK button. */
    private static String shownDialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(android.R.id.button1)).getText().toString());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String clickForDialog(int buttonId) {
        Start.launch(background, true).findViewById(buttonId).performClick();
        // The click only posts the dialog to the main looper. Idling the looper makes it show
        // before shownDialog reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return shownDialog("CriticalApp - Regione Calabria");
    }

    @Test
    public void startShowsTheTabsReadsTheBulletinAndLoadsThePages() {
        BriveNix activity = Start.launch(background, true);
        assertTrue(Start.screen(activity).startsWith(
                "Tabs: | Crit. Comunale | M.A.U. | Situazione | Boll. Aggiornamento | Previsioni Meteo\n"));
        // fileTxt holds crit.txt split line by line at commas. Row 0 is the day and the month, and
        // each later row is a zone and its level, as the test further down shows with "13,12\nCala
        // 1,3".
        assertArrayEquals(new String[] {"12", "12"}, activity.fileTxt[0]);
        assertArrayEquals(new String[] {"Cala 8", "0"}, activity.fileTxt[8]);
        assertEquals("http://www.cfd.calabria.it/BCR/BCR.jpg", loaded(activity, R.id.webviewbcr));
        assertEquals("http://www.cfd.calabria.it/BCR/BCR_OLD.jpg", loaded(activity, R.id.webviewbcrdom));
        assertEquals("http://www.cfd.calabria.it/BCR/Comunicati.jpg", loaded(activity, R.id.webviewc));
        assertEquals("http://www.cfd.calabria.it/DatiVari/previsioni_meteo.php", loaded(activity, R.id.webviewp));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutThePermissionItAsksForFineLocationAndLoadsNoPage() {
        BriveNix activity = Start.launch(background, false);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No page loads while the permission is missing.
        assertNull(loaded(activity, R.id.webviewbcr));

        // Denied once before: on reopening it says why and asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        BriveNix reopened = Start.launch(background, false);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(reopened).getLastRequestedPermission().requestedPermissions);
        assertEquals("La posizione serve a identificare il comune e la sua criticità.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOffShowsTheToast() {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Start.launch(background, true);
        assertEquals("GPS è attualmente disabilitato. E' possibile abilitarlo dal menu impostazioni.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFixShowsTheRoundedPositionAndTheComune() {
        BriveNix activity = Start.launch(background, true);
        Start.fix(activity, 39.2983149, 16.2537451);
        // The coordinates are shown to five decimals: 39.2983149 becomes 39.29831, and 16.2537451
        // becomes 16.25375.
        assertEquals("Latitudine: 39.29831", text(activity, R.id.textViewLatitudine));
        assertEquals("Longitudine: 16.25375", text(activity, R.id.textViewLongitudine));
        // The geocoder shadow returns the nearest town of its table, Cosenza, and the screen shows
        // it in capitals.
        assertEquals("Comune: COSENZA", text(activity, R.id.textViewComune));
    }

    @Test
    public void onPauseStopsTheUpdatesAndOnResumeAsksAgain() {
        // setup runs the activity through resume, so the listener is already registered before
        // pause.
        ActivityController<BriveNix> controller = Start.create(background, true);
        BriveNix activity = controller.get();
        controller.pause();
        assertFalse(shadowOf(activity.locationManager).getLocationUpdateListeners().contains(activity.locationListener));
        controller.resume();
        assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners().contains(activity.locationListener));
    }

    @Test
    public void municipalCriticalityShowsZoneVersanteAndLevel() {
        BriveNix activity = criticalityAt(39.2983, 16.2537);
        // The day and month come from row 0 of crit.txt ("12","12"). The year is the current one,
        // read when the assertion runs.
        assertEquals("CRITICITA' DEL : 12/12/" + Calendar.getInstance().get(Calendar.YEAR), text(activity, R.id.textViewCritDel));
        assertEquals("Zona: Cala 1", text(activity, R.id.textViewZona));
        assertEquals("Versante: TIRRENICO", text(activity, R.id.textViewVersante));
        // Cosenza maps to Cala 1 in ComuniND.csv. That zone's level in crit.txt is shown as NULLA
        // in green.
        assertEquals("Livello criticità: NULLA", text(activity, R.id.textViewCriticita));
        assertEquals(Color.parseColor("#32e529"), ((TextView) activity.findViewById(R.id.textViewCriticita)).getCurrentTextColor());

        // Tapped while the start download is still waiting: the bulletin is still read first, then the list.
        BriveNix early = Start.create(background, true).get();
        // create leaves the start download queued, so the click below queues its own task behind
        // it on the same executor. runAll then runs both tasks in queue order.
        Start.fix(early, 39.2983, 16.2537);
        early.findViewById(R.id.btnCritComu).performClick();
        Start.finishDownloads(background);
        assertEquals("Zona: Cala 1", text(early, R.id.textViewZona));
        assertEquals("Livello criticità: NULLA", text(early, R.id.textViewCriticita));
    }

    @Test
    public void eachLevelHasItsWordAndColour() {
        // Each coordinate pair is exactly a town of the geocoder shadow's table: Lamezia Terme,
        // Vibo Valentia and Reggio di Calabria. Each town resolves to itself, and its zone has a
        // different level.
        Object[][] towns = {
            {38.9650, 16.3090, "ORDINARIA", "#f1de0f"},
            {38.6760, 16.1006, "MODERATA", "#f16000"},
            {38.1113, 15.6473, "ELEVATA", "#ff2a00"},
        };
        for (Object[] town : towns) {
            TextView level = criticalityAt((Double) town[0], (Double) town[1]).findViewById(R.id.textViewCriticita);
            assertEquals("Livello criticità: " + town[2], level.getText().toString());
            assertEquals(Color.parseColor((String) town[3]), level.getCurrentTextColor());
        }
    }

    @Test
    public void aLevelOutsideZeroToThreeIsNotDetected() throws IOException {
        // The served crit.txt has a date row and one zone row with level 4. The zone is still
        // shown, but a level outside 0..3 gets the not-detected text.
        serveBulletinWith("BCR/crit.txt", "12,12\nCala 1,4\n");
        BriveNix activity = criticalityAt(39.2983, 16.2537);
        assertEquals("Zona: Cala 1", text(activity, R.id.textViewZona));
        assertEquals("Livello criticità: CRITICITA'NON RILEVATA", text(activity, R.id.textViewCriticita));
    }

    @Test
    public void aComuneMissingFromTheListOrOnAShortLineShowsNothing() throws IOException {
        // The COSENZA line has only two fields. The Crotone fix names a comune that the list
        // lacks. In both cases the zone, versante and level texts all stay empty.
        serveBulletinWith("ComuniND.csv", "COSENZA,Cala 1\nCATANZARO,Cala 7,Ionico\n");
        for (double[] town : new double[][] {{39.2983, 16.2537}, {39.0808, 17.1271}}) {
            BriveNix activity = criticalityAt(town[0], town[1]);
            assertEquals("", text(activity, R.id.textViewZona));
            assertEquals("", text(activity, R.id.textViewVersante));
            assertEquals("", text(activity, R.id.textViewCriticita));
        }
    }

    @Test
    public void tabsLoadTheirPagesAndTheFirstClearsAndReadsTheBulletinAgain() throws IOException {
        BriveNix activity = criticalityAt(39.2983, 16.2537);
        TabHost host = activity.findViewById(R.id.tabHost);
        // Tabs 1 and 2 reuse the two image WebViews of the first tabs, so their MAU pages replace
        // the BCR images loaded at start.
        host.setCurrentTab(1);
        assertEquals("http://www.cfd.calabria.it/BCR/MAU_1.jpg", loaded(activity, R.id.webviewbcr));
        host.setCurrentTab(2);
        assertEquals("http://www.cfd.calabria.it/BCR/MAU_2.jpg", loaded(activity, R.id.webviewbcrdom));
        host.setCurrentTab(3);
        assertEquals("http://www.cfd.calabria.it/BCR/Comunicati.jpg", loaded(activity, R.id.webviewc));
        host.setCurrentTab(4);
        assertEquals("http://www.cfd.calabria.it/DatiVari/previsioni_meteo.php", loaded(activity, R.id.webviewp));

        // The new bulletin is served before going back to tab 0, so the re-read it queues fetches
        // the changed crit.txt.
        serveBulletinWith("BCR/crit.txt", "13,12\nCala 1,3\n");
        host.setCurrentTab(0);
        // Switching to tab 0 clears the texts at once, while fileTxt keeps its old rows until the
        // queued download runs.
        assertEquals("", text(activity, R.id.textViewZona));
        assertEquals("", text(activity, R.id.textViewVersante));
        assertEquals("", text(activity, R.id.textViewCriticita));
        Start.finishDownloads(background);
        assertArrayEquals(new String[] {"13", "12"}, activity.fileTxt[0]);
        assertArrayEquals(new String[] {"Cala 1", "3"}, activity.fileTxt[1]);
    }

    @Test
    public void noNetworkAtStartShowsTheDialog() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app see no connection at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Start.launch(background, true);
        assertEquals("Errore di rete", shownDialog("Attenzione"));
    }

    @Test
    public void legendShowsTheFourLevels() {
        // Each call launches a fresh activity and returns the message of its dialog.
        String text = clickForDialog(R.id.btnLegenda);
        assertTrue(text.startsWith("Legenda Criticità"));
        assertTrue(text.contains("Criticità NULLA (VERDE)"));
        assertTrue(text.contains("Criticità ORDINARIA (GIALLA)"));
        assertTrue(text.contains("Criticità MODERATA (ARANCIONE)"));
        assertTrue(text.contains("Criticità ELEVATA (ROSSO)"));
    }

    @Test
    public void infoTellsOfTheBulletin() {
        String text = clickForDialog(R.id.btnInfo);
        assertTrue(text.startsWith("Il Messaggio di Allertamento Unificato (M.A.U.)"));
    }
}
