/*
 * Wraps the game's web page in a full-screen WebView, keeping only the game page inside the app
 * and sending other links to outside apps. Microphone requests from the page go through
 * izinIstegi, which may park one request in bekleyenIzin until the runtime permission answer
 * reaches onRequestPermissionsResult. A failed main-frame load swaps in a local retry page, and a
 * crashed renderer rebuilds the activity. The back key first asks the page to close its open
 * panels. The shared web field is null once destroyed, so most methods check it first, and some
 * installs run a delayed background version check.
 */
package tr.com.daltevik.mobil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String SITE = "https://oyun.example";
    static final String OYUN = SITE + "/oyna";
    static final String HOST = "oyun.example";
    /**
     * Request code for the RECORD_AUDIO prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    static final int MIC_ISTEGI = 7;

    WebView web;
    /**
     * At most one page microphone request waiting on the system permission prompt; a newer request
     * denies and replaces it.
     */
    PermissionRequest bekleyenIzin;
    /**
     * Set while the retry page was loaded within the last 3 seconds, so further main-frame errors
     * in that window do not reload it again.
     */
    boolean hataEkrani = false;

    @Override
    protected void onCreate(Bundle kayit) {
        super.onCreate(kayit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hardware volume keys then adjust the media stream that game audio plays on, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        web = new WebView(this);
        web.setBackgroundColor(0xFF121A33);
        setContentView(web);
        tamEkran();

        WebSettings ayarlar = web.getSettings();
        ayarlar.setJavaScriptEnabled(true);
        ayarlar.setDomStorageEnabled(true);
        ayarlar.setDatabaseEnabled(true);
        // Lets the page start sound without a tap first.
        ayarlar.setMediaPlaybackRequiresUserGesture(false);
        ayarlar.setSupportZoom(false);
        ayarlar.setBuiltInZoomControls(false);
        // Fixes text at 100% so the system font-size setting cannot rescale the game layout.
        ayarlar.setTextZoom(100);
        ayarlar.setLoadWithOverviewMode(true);
        ayarlar.setUseWideViewPort(true);
        String surum = surum();
        // Appends three tokens carrying the installed version name, so each request tells the
        // server which app build it comes from.
        ayarlar.setUserAgentString(
                ayarlar.getUserAgentString()
                        + " OyunPC/" + surum
                        + " OyunClient/" + surum
                        + " OyunAndroid/" + surum);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Sesli sohbet için sayfanın mikrofon izin isteklerini burada ele al.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest istek) {
                // Handled on the UI thread because izinIstegi may start the runtime permission
                // prompt and touches bekleyenIzin, which the result callback also uses.
                runOnUiThread(() -> izinIstegi(istek));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest istek) {
                // Clears the pending request only if it is this same object, so a newer pending
                // request is not dropped.
                if (istek == bekleyenIzin) bekleyenIzin = null;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest istek) {
                Uri adres = istek.getUrl();
                // Oyun sayfası uygulamanın içinde kalır.
                if (oyunSayfasi(adres)) return false;
                // Sitedeki "w" parametreli adresleri oyun sayfasına çevir.
                if (HOST.equals(adres.getHost()) && adres.getQueryParameter("w") != null) {
                    // The query value is re-encoded onto the game URL, whose path is /oyna, so the
                    // reload passes oyunSayfasi and stays inside. For example, a site link with
                    // ?w=5 becomes OYUN + "?w=5".
                    v.loadUrl(OYUN + "?w=" + Uri.encode(adres.getQueryParameter("w")));
                    return true;
                }
                // Diğer bağlantılar uygulamanın dışında açılır.
                disariAc(adres);
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest istek, WebResourceError hata) {
                // Only main-frame failures show the retry page; a failed image or script leaves
                // the current page alone.
                if (istek.isForMainFrame()) baglantiYok();
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail ayrinti) {
                // Detaches and destroys the dead WebView before recreate so the new activity
                // instance builds a fresh one; any failure while doing so is ignored and recreate
                // still runs.
                try {
                    if (web != null) {
                        ((ViewGroup) web.getParent()).removeView(web);
                        web.destroy();
                        web = null;
                    }
                } catch (Exception ignored) {
                }
                recreate();
                // Returning true tells WebView the app has dealt with the renderer loss, so the
                // app process is not killed.
                return true;
            }
        });

        // After a configuration change or process restore, the saved back/forward history is
        // restored instead of loading the game page afresh; with no saved history (as after a
        // renderer crash) the game page loads.
        if (kayit == null || web.restoreState(kayit) == null) web.loadUrl(OYUN);

        // On API 33 and above back events arrive through this callback; older versions reach geri
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> geri());
        }

        // Sürüm bilgisi yalnızca Google Play dışından kurulumlarda kontrol edilir.
        if (!playdenMi()) {
            // Runs on a plain background thread because guncellemeBak sleeps and does blocking
            // network I/O.
            new Thread(() -> guncellemeBak()).start();
        }
    }

    /**
     * True only when the installer package name equals the store's package; a null installer or a
     * lookup failure counts as not from the store.
     */
    boolean playdenMi() {
        try {
            String kaynak = getPackageManager().getInstallerPackageName(getPackageName());
            return "com.android.vending".equals(kaynak);
        } catch (Exception e) {
            return false;
        }
    }

    // --- Mikrofon / izinler ---

    void izinIstegi(PermissionRequest istek) {
        // Yalnızca gerçek oyun kaynağından gelen sesli sohbet talebini kabul et.
        Uri kaynak = istek.getOrigin();
        // Both host and https scheme must match, so an http page on the same host is refused.
        boolean siteOzgun = kaynak != null && HOST.equals(kaynak.getHost())
                && "https".equals(kaynak.getScheme());
        boolean micIstegi = false;
        for (String istenen : istek.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(istenen)) micIstegi = true;
        }
        if (!siteOzgun || !micIstegi) {
            istek.deny();
            return;
        }
        if (micVar()) {
            // Grants only audio capture, even when the request also listed other resources such as
            // video.
            istek.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            return;
        }
        if (bekleyenIzin != null) {
            try {
                // The older request is denied before being replaced so the page does not wait
                // forever on it.
                bekleyenIzin.deny();
            } catch (Exception ignored) {
            }
        }
        bekleyenIzin = istek;
        // The answer comes back asynchronously in onRequestPermissionsResult under MIC_ISTEGI.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_ISTEGI);
    }

    boolean micVar() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int istekKodu, String[] izinler, int[] sonuc) {
        super.onRequestPermissionsResult(istekKodu, izinler, sonuc);
        if (istekKodu != MIC_ISTEGI) return;
        // Takes and clears the pending request first, so the field is empty again whatever grant
        // or deny does.
        PermissionRequest istekteki = bekleyenIzin;
        bekleyenIzin = null;
        // An empty result array, as when the prompt is interrupted, counts as refused.
        boolean verildi = sonuc.length > 0 && sonuc[0] == PackageManager.PERMISSION_GRANTED;
        if (istekteki != null) {
            try {
                if (verildi)
                    istekteki.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else istekteki.deny();
            } catch (Exception ignored) {
            }
        }
        // İzin kalıcı olarak reddedildiyse kullanıcıyı uygulama ayarlarına yönlendir.
        if (!verildi && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // Shown only after a refusal with no rationale offered, and its button opens this
            // app's system details screen.
            new AlertDialog.Builder(this)
                    .setTitle("Mikrofon izni kapalı")
                    .setMessage("Sesli sohbette konuşmak için HeavenFarm'a mikrofon izni ver:" +
                            "\n\nAyarlar > İzinler > Mikrofon > \"Uygulama kullanılırken izin ver\"" +
                            "\n\nSonra oyuna dön ve mikrofon düğmesine tekrar bas.")
                    .setPositiveButton("Ayarları aç", (d, i) -> {
                        try {
                            Intent ayar = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(ayar);
                        } catch (Exception ignored) {
                        }
                    })
                    .setNegativeButton("Vazgeç", null)
                    .show();
        }
    }

    // --- İçeride kalan sayfalar / dışarı açılan bağlantılar ---

    static boolean oyunSayfasi(Uri adres) {
        // İçeride yalnızca ana oyun sayfası WebView'da açılır; diğer sayfalar dışarıda açılır.
        return adres != null
                && "https".equals(adres.getScheme())
                && HOST.equals(adres.getHost())
                && "/oyna".equals(adres.getPath());
    }

    /**
     * Any exception, such as no app able to handle the link, is swallowed and the link simply does
     * not open.
     */
    void disariAc(Uri adres) {
        try {
            String sema = adres.getScheme();
            // Yalnızca izin verilen şemalar dışarıda açılır; diğerleri sessizce yok sayılır.
            if ("https".equals(sema) || "http".equals(sema) || "mailto".equals(sema)
                    || "intent".equals(sema) || "whatsapp".equals(sema)) {
                Intent i = new Intent(Intent.ACTION_VIEW, adres);
                // Needed so the outside app opens in its own task rather than on top of the game
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } catch (Exception ignored) {
        }
    }

    void baglantiYok() {
        // Ana sayfa yüklenemezse kendiliğinden yeniden deneyen bir hata ekranı göster.
        if (hataEkrani || web == null) return;
        // The guard is cleared 3 seconds later by the delayed post, so a failure after that can
        // show the page again.
        hataEkrani = true;
        // Site ile aynı kökenle yüklenir.
        String sayfa =
                "<!doctype html><html lang=tr><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>" +
                        "<body style='margin:0;height:100vh;display:grid;place-items:center;background:#121a33;color:#f6f0dc;font:700 17px system-ui,sans-serif;text-align:center'>" +
                        "<main style='padding:24px;max-width:440px'><h1 style='color:#ffc23d;margin:0 0 8px'>Sunucuya bağlanılamadı</h1>" +
                        "<p style='color:#a9b3dc'>İnternet bağlantını kontrol et. Sunucu kısa bir bakımda da olabilir.</p>" +
                        "<button onclick=\"location.href='" + OYUN + "'\" style='font:800 18px system-ui;color:#2b1a02;background:#ffc23d;border:0;border-radius:14px;padding:12px 28px'>Tekrar dene</button>" +
                        "<p id=s style='color:#6f79a6;font-size:14px'></p></main>" +
                        "<script>let k=15;setInterval(()=>{k--;document.getElementById('s').textContent=k>0?k+' saniye sonra kendiliğinden denenecek.':'Deneniyor…';if(k===0)location.href='" + OYUN + "'},1000);addEventListener('online',()=>location.href='" + OYUN + "')</script>";
        // The page counts down from 15 once per second and then navigates to the game page; it
        // also navigates there as soon as the browser reports it is online, and the button does so
        // at once.
        web.loadDataWithBaseURL(SITE + "/", sayfa, "text/html", "UTF-8", null);
        web.postDelayed(() -> hataEkrani = false, 3000);
    }

    // --- Tam ekran ---

    void tamEkran() {
        // Does nothing after the WebView is destroyed, such as during a renderer crash rebuild.
        if (web == null) return;
        // Sistem çubuklarını gizleyen yapışkan tam ekran.
        web.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean odak) {
        super.onWindowFocusChanged(odak);
        // Re-applied on regaining focus because dialogs and system overlays can bring the bars
        // back.
        if (odak) tamEkran();
    }

    // --- Yaşam döngüsü ---

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // Restarts JavaScript timers, which are global to all WebViews in the process.
            web.resumeTimers();
        }
        tamEkran();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        // Writes cookies to storage so the login survives if the process is killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle kayit) {
        super.onSaveInstanceState(kayit);
        // Saves the back/forward history that onCreate restores from the same bundle.
        if (web != null) web.saveState(kayit);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Destroyed before super.onDestroy and nulled, so later callbacks see no WebView.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // --- Geri tuşu ---

    @Override
    public void onBackPressed() {
        if (web == null) {
            super.onBackPressed();
            return;
        }
        geri();
    }

    void geri() {
        // With no WebView there is nothing to ask, so the activity just finishes.
        if (web == null) {
            finish();
            return;
        }
        // Önce açık bir pencere/soru/sohbet varsa onu kapat; yoksa uygulamadan çıkma sorusu.
        web.evaluateJavascript(
                "(function(){var m=document.querySelector('#modal'),a=document.querySelector('#ask'),c=document.querySelector('#chatbar');if((m&&!m.hidden)||(a&&!a.hidden)||(c&&!c.hidden)){document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return 1}return 0})()",
                deger -> {
                    // evaluateJavascript returns the script result as JSON text, so a closed panel
                    // arrives as "1" and the exit dialog is skipped; "0" or any other value shows
                    // it.
                    if ("1".equals(deger)) return;
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("HeavenFarm'dan çıkılsın mı?")
                            .setPositiveButton("Çık", (d, i) -> finish())
                            .setNegativeButton("Oyuna dön", null)
                            .show();
                });
    }

    // --- Güncelleme bildirimi ---

    String surum() {
        try {
            // The installed version name, used in the user agent and the update comparison; if the
            // lookup fails, "2.0.0" is used instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "2.0.0";
        }
    }

    static int surumKarsilastir(String ilk, String ikinci) {
        String[] x = ilk.split("\\.");
        String[] y = ikinci.split("\\.");
        for (int i = 0; i < 3; i++) {
            int p = 0, q = 0;
            try {
                if (i < x.length) p = Integer.parseInt(x[i].replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
            try {
                if (i < y.length) q = Integer.parseInt(y[i].replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
            // The sign of the difference is what callers use; positive means the first version is
            // newer.
            if (p != q) return p - q;
        }
        return 0;
    }

    void guncellemeBak() {
        HttpURLConnection net = null;
        try {
            // Delays the check 6 seconds after start so it does not run during the first page
            // load.
            Thread.sleep(6000);
            // The timestamp makes every URL unique, which together with setUseCaches(false) keeps
            // the JSON from coming from a cache.
            URL u = new URL(SITE + "/indir/android.json?t=" + System.currentTimeMillis());
            net = (HttpURLConnection) u.openConnection();
            net.setConnectTimeout(10000);
            net.setReadTimeout(10000);
            net.setUseCaches(false);
            // Any non-200 answer ends the check silently; the finally block still disconnects.
            if (net.getResponseCode() != 200) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(net.getInputStream(), "UTF-8"));
            StringBuilder metin = new StringBuilder();
            for (String s; (s = r.readLine()) != null; ) metin.append(s);
            r.close();
            JSONObject j = new JSONObject(metin.toString());
            String yeni = j.optString("surum", "");
            // A file path relative to SITE; if absent, the default APK path is joined to the site
            // address.
            String dosya = j.optString("dosya", "/indir/HeavenFarm.apk");
            // Stops when no version is given or it is not newer than the installed one.
            if (yeni.isEmpty() || surumKarsilastir(yeni, surum()) <= 0) return;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            String atlanan = pref.getString("atlanan", "");
            // Suppresses the prompt for versions the user postponed. For example, with 2.1.0
            // stored as skipped, a remote 2.1.0 compares as 0 and is silent, while 2.2.0 compares
            // positive and prompts again.
            if (atlanan.length() > 0 && surumKarsilastir(yeni, atlanan) <= 0) return; // sürümü zaten atladıysa
            runOnUiThread(() -> {
                // The dialog needs a live window, so nothing is shown if the activity is already
                // closing or was destroyed by a recreate.
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("HeavenFarm")
                        .setMessage("Uygulamanın yeni sürümü çıktı (" + yeni + "). " +
                                "İndirip kurman önerilir. Hesabın ve eşyaların sunucuda, hiçbir şey kaybolmaz.")
                        .setPositiveButton("İndir", (d, i) -> disariAc(Uri.parse(SITE + dosya)))
                        .setNegativeButton("Sonra", (d, i) ->
                                pref.edit().putString("atlanan", yeni).apply())
                        .show();
            });
        } catch (Exception ignored) {
            // Güncelleme denetimi isteğe bağlı; hatalar yok sayılır.
        } finally {
            // Releases the connection on every path, including early returns and exceptions.
            if (net != null) net.disconnect();
        }
    }
}
