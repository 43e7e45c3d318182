/*
 * Checks the update prompt against OyunSunucusu serving a temporary folder whose
 * indir/android.json gives version 2.1.0. After each recreate the test waits 7 seconds of real
 * time and Looper time for the check. The dialog must appear on the new activity, and its positive
 * button must open the APK download. After its negative button is clicked, a later recreate shows
 * no dialog, and none appears once the file is gone.
 */
package tr.com.daltevik.mobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuncellemeTest {

    @Test
    public void yeniSurumSonraVeAtlanan() throws Exception {
        Path klasor = Files.createTempDirectory("sunucu");
        Files.createDirectories(klasor.resolve("indir"));
        Files.writeString(klasor.resolve("indir/android.json"), "{\"surum\":\"2.1.0\"}");
        try (OyunSunucusu s = new OyunSunucusu(klasor)) {
            ActivityController<MainActivity> ekran = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity eski = ekran.get();
            ekran.recreate();
            Baslat.bekle(7);
            for (Dialog p : ShadowDialog.getShownDialogs())
                assertNotSame(eski, ((ContextWrapper) p.getContext()).getBaseContext());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("https://oyun.example/indir/HeavenFarm.apk",
                    shadowOf(ekran.get()).getNextStartedActivity().getDataString());
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Clears Robolectric's record of dialogs, so the null below reflects only what the
            // next recreate shows.
            ShadowAlertDialog.reset();
            ekran.recreate();
            Baslat.bekle(7);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // From here the server answers this path with 404.
            Files.delete(klasor.resolve("indir/android.json"));
            ekran.recreate();
            Baslat.bekle(7);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
