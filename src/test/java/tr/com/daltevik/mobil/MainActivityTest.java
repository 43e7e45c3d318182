/*
 * Unit tests of MainActivity under Robolectric that use Baslat's helpers to play WebView
 * callbacks, permission requests and page replies directly. JUnit makes a new instance of the
 * class for each test method and the fields are set in initializers, so each test starts from its
 * own freshly set-up activity.
 */
package tr.com.daltevik.mobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> ekran = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = ekran.get();

    @Test
    public void baslangicOyunSayfasiVeSurumler() {
        assertEquals(MainActivity.OYUN, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getUserAgentString()
                .endsWith(" OyunPC/2.0.0 OyunClient/2.0.0 OyunAndroid/2.0.0"));
    }

    @Test
    public void baglantilar() {
        assertFalse(Baslat.istemci(a).shouldOverrideUrlLoading(a.web, Baslat.istek(MainActivity.OYUN, true)));
        // Another page on the site is overridden, and the WebView is sent to MainActivity.OYUN
        // instead, with the query kept and its space encoded as %20.
        assertTrue(Baslat.istemci(a).shouldOverrideUrlLoading(a.web, Baslat.istek("https://oyun.example/x?w=a b", true)));
        assertEquals(MainActivity.OYUN + "?w=a%20b", shadowOf(a.web).getLastLoadedUrl());
        // A tel: link starts nothing, while a whatsapp: link starts ACTION_VIEW in a new task.
        Baslat.istemci(a).shouldOverrideUrlLoading(a.web, Baslat.istek("tel:1", true));
        assertNull(shadowOf(a).getNextStartedActivity());
        Baslat.istemci(a).shouldOverrideUrlLoading(a.web, Baslat.istek("whatsapp://send", true));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Plain http and a path below the game page do not count as the game page.
        assertFalse(MainActivity.oyunSayfasi(Uri.parse("http://oyun.example/oyna")));
        assertFalse(MainActivity.oyunSayfasi(Uri.parse("https://oyun.example/oyna/x")));
    }

    @Test
    public void mikrofonIzni() {
        a.izinIstegi(Baslat.mikrofon("http://oyun.example"));
        assertEquals("denied", Baslat.cevap);
        // Over https without the app permission the page is still denied, and the system prompt is
        // requested.
        a.izinIstegi(Baslat.mikrofon("https://oyun.example"));
        a.izinIstegi(Baslat.mikrofon("https://oyun.example"));
        assertEquals("denied", Baslat.cevap);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // -1 is PERMISSION_DENIED; the activity then shows a dialog whose positive button opens
        // the settings page for this package.
        a.onRequestPermissionsResult(MainActivity.MIC_ISTEGI, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mikrofon izni kapalı", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("package:tr.com.daltevik.mobil", shadowOf(a).getNextStartedActivity().getDataString());
        // Once the permission is granted, the page gets the audio capture resource.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.izinIstegi(Baslat.mikrofon("https://oyun.example"));
        assertEquals("granted " + android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE, Baslat.cevap);
    }

    @Test
    public void baglantiYokVeUcSaniye() {
        // A subresource error leaves the page alone. A main-frame error loads the retry page with
        // base SITE + "/" and sets hataEkrani, which is false again after 3 seconds of Looper
        // time.
        Baslat.istemci(a).onReceivedError(a.web, Baslat.istek(MainActivity.OYUN, false), null);
        assertNull(shadowOf(a.web).getLastLoadDataWithBaseURL());
        Baslat.istemci(a).onReceivedError(a.web, Baslat.istek(MainActivity.OYUN, true), null);
        assertEquals(MainActivity.SITE + "/", shadowOf(a.web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(a.hataEkrani);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(a.hataEkrani);
    }

    @Test
    public void rendererGidinceYeniWebView() {
        // After the looper idles, the activity holds a WebView that has loaded MainActivity.OYUN.
        Baslat.istemci(a).onRenderProcessGone(a.web, null);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity yeni = ekran.get();
        assertNotNull(yeni.web);
        assertEquals(MainActivity.OYUN, shadowOf(yeni.web).getLastLoadedUrl());
    }

    @Test
    public void geriTusu() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back press asks the page by script. A reply of "1" shows no dialog, while after geri
        // a reply of "0" brings one whose positive button finishes the activity.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.geri();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void yasamDongusu() {
        // After destroy, the activity has dropped its WebView.
        ekran.pause().stop();
        ekran.destroy();
        assertNull(a.web);
    }

    @Test
    public void surumKarsilastir() {
        // Versions compare part by part as numbers: a leading v and a suffix such as -beta are
        // ignored, and "2.0" ranks below "2.0.1".
        assertTrue(MainActivity.surumKarsilastir("2.1.0", "2.0.9") > 0);
        assertTrue(MainActivity.surumKarsilastir("2.0", "2.0.1") < 0);
        assertEquals(0, MainActivity.surumKarsilastir("v2.0.0-beta", "2.0"));
    }
}
