/*
 * Hosts one full-screen WebView that starts at a fixed address and connects the browser's
 * callbacks to native features. The WebViewClient sends non-http schemes to other apps and stops
 * the pull-to-refresh spinner when a page finishes. The WebChromeClient drives the progress bar,
 * loads new-window requests in the main WebView, routes file inputs through an activity-result
 * launcher, and moves a video's custom view into tamEkranKutu. Downloads from the main view and
 * from pop-ups both go to indirmeyeBasla, which queues them with the system DownloadManager. The
 * full-screen fields and dosyaCallback hold pending state that the callbacks and onBackPressed
 * share.
 */
package com.quavomex.turkanime;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * TürkAnime'ye tek bir sayfa (WebView) olarak açan uygulama.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Loaded only on a fresh start; when a saved state bundle exists, onCreate restores the
     * earlier history instead.
     */
    private static final String SUNUCU = "https://web.example/app/";

    private WebView webView;
    private SwipeRefreshLayout yenile;
    private ProgressBar ilerleme;
    private FrameLayout tamEkranKutu;
    private View tamEkranView;
    private WebChromeClient.CustomViewCallback tamEkranCallback;
    /**
     * Set in onShowFileChooser and cleared after one answer, because WebView expects exactly one
     * onReceiveValue call for each chooser request.
     */
    private ValueCallback<Uri[]> dosyaCallback;

    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, as the activity-result API requires.
     */
    private final ActivityResultLauncher<Intent> dosyaSecici =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), sonuc -> {
                if (dosyaCallback == null) return;
                // Stays null when the pick is cancelled or returns no data, and null reports a
                // cancelled choice to the page.
                Uri[] secim = null;
                if (sonuc.getResultCode() == RESULT_OK && sonuc.getData() != null
                        && sonuc.getData().getData() != null) {
                    secim = new Uri[]{sonuc.getData().getData()};
                }
                dosyaCallback.onReceiveValue(secim);
                // Cleared so that a late or repeated result cannot answer the same request twice.
                dosyaCallback = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        yenile = findViewById(R.id.yenile);
        ilerleme = findViewById(R.id.ilerleme);
        tamEkranKutu = findViewById(R.id.tamEkranKutu);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Together with the next line, this makes window.open and target=_blank reach
        // onCreateWindow below instead of loading in place.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(false);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled separately for each WebView; accepting cookies in
        // general does not cover them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setBackgroundColor(0xFF07090E);

        // DOĞRUDAN İNDİRME: site bir dosya ürettiğinde sistem indiricisine ver
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                indirmeyeBasla(url, userAgent, contentDisposition, mimetype));

        webView.setWebViewClient(new WebViewClient() {
            // http/https dışındaki adresler uygulamaya git
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String sema = u.getScheme();
                // A URL without a scheme is left to WebView to load.
                if (sema == null) return false;
                // startsWith covers both http and https, and returning false lets WebView load
                // them itself; any other scheme goes to ACTION_VIEW.
                if (sema.startsWith("http")) return false;
                try {
                    // If no app can handle the scheme, the exception is ignored, and returning
                    // true still cancels the navigation.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the spinner that the refresh listener started; this does nothing when no
                // refresh is in progress.
                yenile.setRefreshing(false);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ilerleme.setProgress(newProgress);
                // The bar hides at 100 and shows again when the next load reports a lower value.
                ilerleme.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            // target=_blank açılırsa aynı webview'da aç
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // The temporary view only receives the new window's first navigation; that URL is
                // then loaded into the main webView.
                WebView gecici = new WebView(MainActivity.this);
                gecici.getSettings().setJavaScriptEnabled(true);
                gecici.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                        webView.loadUrl(request.getUrl().toString());
                        // Destroy is posted rather than called directly so the temporary view is
                        // not torn down while it is still inside its own callback.
                        webView.post(v::destroy);
                        return true;
                    }
                });
                // A pop-up whose target is a file starts a download instead of a navigation, so it
                // needs the same listener as the main view.
                gecici.setDownloadListener((u, ua, cd, mt, cl) ->
                        indirmeyeBasla(u, ua, cd, mt));
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(gecici);
                // Sending the message gives gecici to the page as the new window, and returning
                // true confirms that a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                dosyaCallback = callback;
                try {
                    dosyaSecici.launch(params.createIntent());
                } catch (Exception e) {
                    // If no activity can handle the intent, the callback is dropped, and false
                    // tells WebView that no chooser was shown.
                    dosyaCallback = null;
                    return false;
                }
                return true;
            }

            // tam ekran (video)
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view can be shown at a time, so a second request is dismissed at
                // once through its own callback.
                if (tamEkranView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                tamEkranView = view;
                tamEkranCallback = callback;
                tamEkranKutu.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tamEkranKutu.setVisibility(View.VISIBLE);
                // Hiding the WebView leaves the full-screen container as the only visible content.
                webView.setVisibility(View.GONE);
                sistemCubuklari(true);
            }

            @Override
            public void onHideCustomView() {
                tamEkraniKapat();
            }
        });

        yenile.setColorSchemeColors(0xFFFF4655);
        yenile.setOnRefreshListener(() -> webView.reload());

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(SUNUCU);
        }
    }

    private void tamEkraniKapat() {
        // Returns early when nothing is in full screen, so both onHideCustomView and the back
        // button can call this.
        if (tamEkranView == null) return;
        tamEkranKutu.removeView(tamEkranView);
        tamEkranView = null;
        tamEkranKutu.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        if (tamEkranCallback != null) {
            // Tells WebView the custom view is gone so the page can leave its full-screen state;
            // nulling the field ensures this fires only once.
            tamEkranCallback.onCustomViewHidden();
            tamEkranCallback = null;
        }
        sistemCubuklari(false);
    }

    private void sistemCubuklari(boolean tamEkran) {
        View d = getWindow().getDecorView();
        if (tamEkran) {
            // With immersive sticky mode, a swipe briefly reveals the bars, and they hide again on
            // their own.
            d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // Clearing all flags brings back the status and navigation bars.
            d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void indirmeyeBasla(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            // The name comes from Content-Disposition first, then from the URL and MIME type; it
            // is used both as the notification title and as the file name in Downloads.
            String dosyaAdi = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request istek = new DownloadManager.Request(Uri.parse(url));
            if (mimetype != null) istek.setMimeType(mimetype);
            if (userAgent != null) istek.addRequestHeader("User-Agent", userAgent);
            // The WebView's cookies and user agent are copied onto the request because
            // DownloadManager fetches the file outside the WebView's session.
            String cerez = CookieManager.getInstance().getCookie(url);
            if (cerez != null) istek.addRequestHeader("Cookie", cerez);
            istek.setTitle(dosyaAdi);
            istek.setDescription("TürkAnime indiriliyor...");
            istek.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            istek.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dosyaAdi);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the service is unavailable, nothing is queued and no message is shown.
            if (dm != null) {
                dm.enqueue(istek);
                Toast.makeText(this, "İndirme başlatıldı: " + dosyaAdi, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure, such as a non-http URL that Request rejects, is shown in a toast
            // instead of crashing the activity.
            Toast.makeText(this, "İndirme başlatılamadı: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then walks back through WebView history, and only then
        // closes the activity.
        if (tamEkranView != null) {
            tamEkraniKapat();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list so that onCreate can restore it after the activity
        // is recreated.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate has assigned the view.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
