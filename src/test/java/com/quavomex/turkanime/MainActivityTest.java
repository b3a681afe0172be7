/*
 * Tests the launcher activity's WebView browser under Robolectric by calling its WebViewClient,
 * WebChromeClient and download-listener callbacks directly, then checking views, started intents,
 * DownloadManager requests and toasts. The @Before method rebuilds the activity for every test, so
 * no test depends on another. It also caches the activity, its WebView, that view's shadow and
 * both clients in fields. Any step that replaces the activity, such as recreate, must be followed
 * by bagla so that those fields point at the new instances.
 */
package com.quavomex.turkanime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address the activity must load first; tests append paths to it to build in-site addresses.
     */
    private static final String SUNUCU = "https://web.example/app/";

    /**
     * Wildcard type because the concrete activity class is read from the manifest at run time and
     * is only known to extend MainActivity.
     */
    private ActivityController<? extends MainActivity> denetci;
    private MainActivity etkinlik;
    private WebView web;
    private ShadowWebView golge;
    private WebViewClient istemci;
    private WebChromeClient krom;

    @Before
    public void baslat() throws Exception {
        // Android'in başlatıcısı gibi: manifestteki MAIN/LAUNCHER girişinden
        Context c = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher entry exists, in which case the
        // next line throws and every test fails during setup.
        Intent giris = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // setup drives create, start and resume, so the URL is loaded and the clients are
        // installed before any assertion; asSubclass throws if the launcher class is not a
        // MainActivity.
        denetci = Robolectric.buildActivity(
                Class.forName(giris.getComponent().getClassName()).asSubclass(MainActivity.class), giris).setup();
        bagla();
    }

    /**
     * Re-reads every cached field from the controller's current activity and must be called again
     * after recreate, which swaps in a new activity and WebView.
     */
    private void bagla() {
        etkinlik = denetci.get();
        web = etkinlik.findViewById(R.id.webview);
        golge = shadowOf(web);
        istemci = golge.getWebViewClient();
        krom = golge.getWebChromeClient();
    }

    /**
     * The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl gives
     * a usable value; a method returning a primitive would throw when the Uri is unboxed.
     */
    private static WebResourceRequest istek(String adres) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(adres));
    }

    @Test
    public void siteyiAcar() {
        assertEquals(SUNUCU, golge.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void cekipYenilerVeSayfaBitinceDurur() throws Exception {
        SwipeRefreshLayout yenile = etkinlik.findViewById(R.id.yenile);
        // SwipeRefreshLayout has no getter for its refresh listener, so reflection reads the
        // private field; getDeclaredField throws NoSuchFieldException if the library renames it.
        Field dinleyici = SwipeRefreshLayout.class.getDeclaredField("mListener");
        dinleyici.setAccessible(true);
        // Marks the spinner as active, as a user pull would, so the test can show that the
        // page-finished callback is what clears it.
        yenile.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) dinleyici.get(yenile)).onRefresh();
        assertEquals(1, golge.getReloadInvocations());
        istemci.onPageFinished(web, SUNUCU);
        assertFalse(yenile.isRefreshing());
    }

    @Test
    public void ilerlemeCubugu() {
        ProgressBar cubuk = etkinlik.findViewById(R.id.ilerleme);
        // A value of 40 must show the bar with that progress; 100 must hide it completely with
        // GONE rather than leave a full bar.
        krom.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, cubuk.getVisibility());
        assertEquals(40, cubuk.getProgress());
        krom.onProgressChanged(web, 100);
        assertEquals(View.GONE, cubuk.getVisibility());
    }

    @Test
    public void httpDisiAdreslerBaskaUygulamayaGider() {
        ShadowActivity sa = shadowOf(etkinlik);
        // A tel: address is not http, so the client returns true to cancel the in-view load and
        // must fire ACTION_VIEW carrying the same Uri.
        assertTrue(istemci.shouldOverrideUrlLoading(web, istek("tel:5551234")));
        Intent giden = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, giden.getAction());
        assertEquals(Uri.parse("tel:5551234"), giden.getData());
        // Both an absolute in-site address and the scheme-less "bolum/2" return false and stay in
        // the WebView; the null check below confirms neither started an activity.
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek(SUNUCU + "bolum")));
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("bolum/2")));
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void yeniPencereAnaWebViewdeAcilir() {
        // The transport is the message's payload, and the activity is expected to place its new
        // WebView into it.
        Message mesaj = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport tasiyici = web.new WebViewTransport();
        mesaj.obj = tasiyici;
        assertTrue(krom.onCreateWindow(web, false, true, mesaj));
        WebView yeni = tasiyici.getWebView();
        // The child WebView's client intercepts its first navigation and returns true, and the
        // address must then show up as the main WebView's last load.
        assertTrue(shadowOf(yeni).getWebViewClient().shouldOverrideUrlLoading(yeni, istek(SUNUCU + "izle")));
        assertEquals(SUNUCU + "izle", golge.getLastLoadedUrl());
    }

    @Test
    public void dosyaSecimiSayfayaDoner() {
        ShadowActivity sa = shadowOf(etkinlik);
        // A one-element array lets the lambda store the value the page's callback receives, since
        // a lambda cannot assign a local variable.
        Uri[][] gelen = new Uri[1][];
        WebChromeClient.FileChooserParams secenek = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri dosya = Uri.parse("content://belgeler/1");
        assertTrue(krom.onShowFileChooser(web, d -> gelen[0] = d, secenek));
        Intent secici = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, secici.getAction());
        // receiveResult delivers the result to the activity under the request code that the
        // chooser intent was started with.
        sa.receiveResult(secici, Activity.RESULT_OK, new Intent().setData(dosya));
        assertArrayEquals(new Uri[]{dosya}, gelen[0]);

        krom.onShowFileChooser(web, d -> gelen[0] = d, secenek);
        // A cancelled second round must pass null to the new callback, overwriting the earlier Uri
        // array, so the page is never left waiting.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(gelen[0]);
    }

    @Test
    public void tamEkranVideo() {
        FrameLayout kutu = etkinlik.findViewById(R.id.tamEkranKutu);
        View dekor = etkinlik.getWindow().getDecorView();
        // Index 0 counts closes of the first video's callback, index 1 those of the second.
        int[] kapanan = new int[2];
        View video = new View(etkinlik);
        krom.onShowCustomView(video, () -> kapanan[0]++);
        assertSame(video, kutu.getChildAt(0));
        assertEquals(View.VISIBLE, kutu.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertNotEquals(0, dekor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Showing a second view while one is already up must call the new callback once at once
        // and leave the container with its single child.
        krom.onShowCustomView(new View(etkinlik), () -> kapanan[1]++);
        assertEquals(1, kapanan[1]);
        assertEquals(1, kutu.getChildCount());

        // Back while in fullscreen must tear the custom view down and restore the WebView rather
        // than finish the activity.
        etkinlik.onBackPressed();
        assertEquals(0, kutu.getChildCount());
        assertEquals(View.GONE, kutu.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, dekor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(1, kapanan[0]);
        assertFalse(etkinlik.isFinishing());

        krom.onShowCustomView(video, () -> kapanan[0]++);
        // Hiding through the chrome client must run the same teardown, so the first callback's
        // count rises from 1 to 2.
        krom.onHideCustomView();
        assertEquals(0, kutu.getChildCount());
        assertEquals(2, kapanan[0]);
    }

    @Test
    public void indirmeSistemIndiricisineGider() {
        DownloadManager dm = (DownloadManager) etkinlik.getSystemService(Context.DOWNLOAD_SERVICE);
        CookieManager.getInstance().setCookie(SUNUCU, "oturum=1");
        // The arguments are url, user agent, a null content disposition, the mime type and a
        // length of 10; the title "bolum.mp4" is the URL's last path segment, and the cookie comes
        // from the CookieManager entry set above.
        golge.getDownloadListener().onDownloadStart(SUNUCU + "bolum.mp4", "Tarayici/1", null, "video/mp4", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        var istek = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("bolum.mp4", istek.getTitle().toString());
        assertEquals("video/mp4", istek.getMimeType().toString());
        assertTrue(istek.getRequestHeaders().contains(Pair.create("User-Agent", "Tarayici/1")));
        assertTrue(istek.getRequestHeaders().contains(Pair.create("Cookie", "oturum=1")));
        assertTrue(istek.getDestination().getPath().endsWith("/Download/bolum.mp4"));
        assertEquals("İndirme başlatıldı: bolum.mp4", ShadowToast.getTextOfLatestToast());

        // An ftp address with null agent and type must queue nothing and show the failure toast,
        // so the request count stays at 1.
        golge.getDownloadListener().onDownloadStart("ftp://web.example/a.zip", null, null, null, 0);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("İndirme başlatılamadı: "));
    }

    @Test
    public void geriTusu() {
        // With history available, back must call goBack and keep the activity; without history it
        // must finish without a second goBack.
        golge.setCanGoBack(true);
        etkinlik.onBackPressed();
        assertEquals(1, golge.getGoBackInvocations());
        assertFalse(etkinlik.isFinishing());
        golge.setCanGoBack(false);
        etkinlik.onBackPressed();
        assertEquals(1, golge.getGoBackInvocations());
        assertTrue(etkinlik.isFinishing());
    }

    @Test
    public void donunceSayfaKayittanGelirKapanincaYokEdilir() {
        // Pushing a history entry makes getUrl report it, so after recreate the new WebView must
        // come back on "izle" while the old one is destroyed.
        golge.pushEntryToHistory(SUNUCU + "izle");
        WebView eski = web;
        denetci.recreate();
        bagla();
        assertNotSame(eski, web);
        assertTrue(shadowOf(eski).wasDestroyCalled());
        assertEquals(SUNUCU + "izle", web.getUrl());
    }
}
