/*
 * The start: runs the real MainActivity in Robolectric, which plays the phone, and prints what
 * the screen shows. Each line of standard input is one thing the user, the page or the system
 * does (see README); after each, what changed is printed. The stand-in game server of stubs/
 * answers the app's HTTPS requests.
 */
package tr.com.daltevik.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs under Robolectric so the real MainActivity, its WebView and its dialogs work on shadow
 * objects; main runs JUnit on this class, which makes oyna the one test. The fields keep what
 * goster last saw, so each call prints only changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    /**
     * The server listens on the JVM's HTTPS proxy port for the whole run; the exit code is 0 when
     * oyna passes and 1 otherwise.
     */
    public static void main(String[] args) throws Exception {
        try (OyunSunucusu sunucu = new OyunSunucusu(Path.of("stubs/sunucu"))) {
            System.exit(JUnitCore.runClasses(Baslat.class).wasSuccessful() ? 0 : 1);
        }
    }

    ActivityController<MainActivity> ekran;
    WebView sonWeb;
    String sonAdres;
    AlertDialog sonPencere;
    ShadowWebView.LoadDataWithBaseURL sonVeri;
    ShadowActivity.PermissionsRequest sonSoru;

    @Test
    public void oyna() throws Exception {
        // setup takes the activity through create, start and resume, so the WebView and its first
        // load exist before the first goster.
        ekran = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("user agent: " + ekran.get().web.getSettings().getUserAgentString());
        goster();
        BufferedReader girdi = new BufferedReader(new InputStreamReader(System.in));
        for (String satir; (satir = girdi.readLine()) != null; ) {
            // The split keeps at most two parts, so the argument keeps its inner spaces: "page a
            // b" gives command page and argument "a b", and an empty line falls to the default
            // case.
            String[] k = satir.trim().split(" ", 2);
            String arg = k.length > 1 ? k[1] : "";
            MainActivity a = ekran.get();
            switch (k[0]) {
                case "link":
                    // The app's client decides first; only when it returns false is the URL loaded
                    // in the WebView, as the WebView itself would do.
                    if (!istemci(a).shouldOverrideUrlLoading(a.web, istek(arg, true))) a.web.loadUrl(arg);
                    break;
                case "mic":
                    // The argument is the asking origin; the app's answer is printed by the
                    // request that mikrofon builds.
                    shadowOf(a.web).getWebChromeClient().onPermissionRequest(mikrofon(arg));
                    break;
                case "allow":
                    // The grant is recorded before the result is delivered, so a check the
                    // activity makes in its callback already sees it.
                    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                    izinCevabi(a, PackageManager.PERMISSION_GRANTED);
                    break;
                case "deny":
                    // Without "don't ask again" the system offers a rationale next time.
                    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(
                            Manifest.permission.RECORD_AUDIO, !arg.equals("never"));
                    izinCevabi(a, PackageManager.PERMISSION_DENIED);
                    break;
                case "page":
                    // The argument becomes the result of the app's last evaluateJavascript call,
                    // as if the page had replied.
                    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(arg);
                    break;
                case "button":
                    // Clicks any button of the remembered dialog whose text equals the argument;
                    // with no dialog showing, nothing happens.
                    for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button d = sonPencere == null ? null : sonPencere.getButton(b);
                        if (d != null && d.getText().toString().equals(arg)) d.performClick();
                    }
                    break;
                case "error":
                    // Fails the last URL seen, or MainActivity.OYUN if there is none, as a host
                    // lookup; "error sub" makes it a subresource and any other argument the main
                    // frame.
                    istemci(a).onReceivedError(a.web, istek(sonAdres, !arg.equals("sub")), new WebResourceError() {
                        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                    });
                    break;
                case "gone":
                    istemci(a).onRenderProcessGone(a.web, new RenderProcessGoneDetail() {
                        public boolean didCrash() { return true; }
                        public int rendererPriorityAtExit() { return 0; }
                    });
                    break;
                case "back":
                    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "pause":
                    ekran.pause();
                    break;
                case "resume":
                    ekran.resume();
                    break;
                case "rotate":
                    Configuration c = new Configuration(a.getResources().getConfiguration());
                    // Landscape becomes portrait, and portrait or undefined becomes landscape;
                    // configurationChange may leave a new activity, which is why a is read again
                    // on each line.
                    c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                    ekran.configurationChange(c);
                    break;
                case "wait":
                    // A non-numeric argument throws and ends the run.
                    bekle(Integer.parseInt(arg));
                    break;
                case "quit":
                    return;
                default:
                    System.out.println("? " + satir);
            }
            goster();
        }
    }

    void izinCevabi(MainActivity a, int sonuc) {
        a.onRequestPermissionsResult(MainActivity.MIC_ISTEGI,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{sonuc});
    }

    /** Prints what changed on the screen since the last call. */
    void goster() {
        // Runs the main looper's due tasks first, so dialogs or reloads the app has posted show in
        // the state read below.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = ekran.get();
        // A new WebView forgets the last URL and retry page, so its first load prints even when
        // the address is the same.
        if (a.web != sonWeb) {
            System.out.println(a.web == null ? "webview: none" : "webview: new");
            sonWeb = a.web;
            sonAdres = null;
            sonVeri = null;
        }
        if (a.web != null) {
            ShadowWebView w = shadowOf(a.web);
            // Only a change prints, so the same URL loaded twice in a row prints once.
            if (w.getLastLoadedUrl() != null && !w.getLastLoadedUrl().equals(sonAdres)) {
                System.out.println("page: " + w.getLastLoadedUrl());
            }
            // Compared by identity, so a new loadDataWithBaseURL record prints even with the same
            // base URL.
            if (w.getLastLoadDataWithBaseURL() != null && w.getLastLoadDataWithBaseURL() != sonVeri) {
                System.out.println("page: retry page on " + w.getLastLoadDataWithBaseURL().baseUrl);
            }
            sonAdres = w.getLastLoadedUrl();
            sonVeri = w.getLastLoadDataWithBaseURL();
        }
        AlertDialog p = ShadowAlertDialog.getLatestAlertDialog();
        if (p != null && p.isShowing() && p != sonPencere) {
            System.out.println("dialog: " + shadowOf(p).getTitle() + " | " + shadowOf(p).getMessage()
                    + " | [" + p.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + p.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        if (sonPencere != null && !sonPencere.isShowing()) System.out.println("dialog: closed");
        // Only a showing dialog is remembered, so a closed one prints "closed" once and a new one
        // prints once.
        sonPencere = p != null && p.isShowing() ? p : null;
        // Drains every activity start queued since the last call, so each intent prints once.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + i.getAction() + " " + i.getData()
                    + ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " (new task)" : ""));
        }
        ShadowActivity.PermissionsRequest sor = shadowOf(a).getLastRequestedPermission();
        if (sor != null && sor != sonSoru) {
            System.out.println("system prompt: " + String.join(",", sor.requestedPermissions));
        }
        sonSoru = sor;
        if (a.isFinishing()) System.out.println("activity: finishing");
    }

    /**
     * Moves real time and Looper time together in 100 ms steps: bekle(3) sleeps 30 times and
     * advances the main looper 3 seconds. Work on other threads, such as HTTPS requests to the
     * server, therefore has real time to finish while delayed main-thread tasks come due.
     */
    static void bekle(int saniye) throws InterruptedException {
        for (int i = 0; i < saniye * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Calling the client the activity set on its WebView plays the WebView's own callbacks.
     */
    static WebViewClient istemci(MainActivity a) {
        return shadowOf(a.web).getWebViewClient();
    }

    /** A request for URL as the WebView hands it to its client. */
    static WebResourceRequest istek(String adres, boolean anaCerceve) {
        // With no page seen yet, a null address falls back to MainActivity.OYUN.
        Uri u = Uri.parse(adres == null ? MainActivity.OYUN : adres);
        return new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return anaCerceve; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page's request for the microphone from ORIGIN; prints the app's answer. */
    static PermissionRequest mikrofon(String kaynak) {
        // Asks only for audio capture; grant and deny print the answer and also store it in cevap
        // for MainActivityTest.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(kaynak); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] izin) {
                cevap = "granted " + String.join(",", izin);
                System.out.println("permission " + kaynak + ": " + cevap);
            }
            public void deny() {
                cevap = "denied";
                System.out.println("permission " + kaynak + ": denied");
            }
        };
    }

    /**
     * Shared by all requests and tests and never cleared, so an unanswered request leaves the
     * previous answer in place.
     */
    static String cevap;
}
