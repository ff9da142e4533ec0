package brivenix.ppp.it.brivenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BriveNixTest {

    @Before
    public void holdBackDownloads() {
        // No machine here reaches the bulletin server.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    private Dialog click(int buttonId) {
        BriveNix activity = Robolectric.buildActivity(BriveNix.class).setup().get();
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("CriticalApp - Regione Calabria", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void legendShowsTheFourLevels() {
        String text = message(click(R.id.btnLegenda));
        assertTrue(text.startsWith("Legenda Criticità"));
        assertTrue(text.contains("Criticità NULLA (VERDE)"));
        assertTrue(text.contains("Criticità ORDINARIA (GIALLA)"));
        assertTrue(text.contains("Criticità MODERATA (ARANCIONE)"));
        assertTrue(text.contains("Criticità ELEVATA (ROSSO)"));
    }

    @Test
    public void infoTellsOfTheBulletin() {
        String text = message(click(R.id.btnInfo));
        assertTrue(text.startsWith("Il Messaggio di Allertamento Unificato (M.A.U.)"));
    }
}
