package com.drararix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private final Handler main = new Handler(Looper.getMainLooper());
    private SwipeRefreshLayout swipe;
    private String lastFailedUrl;
    private final Runnable safetyStop = this::stopSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Branded splash (AndroidX Core SplashScreen). Must run before
        // super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Nothing below is registered without a bridge, including the Back handler.
        if (bridge == null) return;
        WebView web = bridge.getWebView();

        // 1) Custom client that records failed main-frame URLs.
        bridge.setWebViewClient(new ShellClient(bridge));

        // 2) JS bridge, exposed as window.SattaApp.
        web.addJavascriptInterface(new ShellJs(), "SattaApp");

        // 3) Downloads → external handler.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> openExternal(url));

        // 4) Pull-to-refresh.
        swipe = findViewById(R.id.swipe_refresh);
        if (swipe != null) {
            swipe.setColorSchemeColors(Color.parseColor("#c8102e"), Color.parseColor("#f5b301"));
            swipe.setProgressBackgroundColorSchemeColor(Color.parseColor("#1a1a1e"));
            // Only allow refresh while the page is scrolled to the top, so it
            // never hijacks the WebView's own scrolling / overscroll.
            swipe.setOnChildScrollUpCallback((parent, child) -> web.getScrollY() > 0);
            swipe.setOnRefreshListener(this::refresh);
        }

        // 5) Stop the spinner when the page settles (good path) or on error.
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView webView) { stopSpinner(); }
            @Override public void onReceivedError(WebView webView) { stopSpinner(); }
        });

        // 6) Hardware Back → in-app history. Only back from the home root (or
        //    on the offline page) exits.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goBack(); }
        });
    }

    private String site() {
        String u = bridge.getServerUrl();
        if (u == null) u = "https://app-site.example";
        if (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    private boolean isErrorPage(String url) {
        String err = bridge.getErrorUrl();
        // A null URL counts as the error page, so Back exits and refresh loads the recorded
        // failure. A prefix match also covers error URLs with a query or fragment.
        return url == null || (err != null && url.startsWith(err));
    }

    /** True only for our site origin (exact host or allowNavigation). */
    private boolean isSiteHost(Uri u) {
        String host = u.getHost();
        String site = Uri.parse(site()).getHost();
        // A URL without a host, such as data: or about:, is never treated as the site.
        return host != null && (host.equalsIgnoreCase(site)
                || bridge.getAppAllowNavigationMask().matches(host));
    }

    private String homeFor(String url) {
        if (url != null) {
            String p = Uri.parse(url).getPath();
            // Only "/hi" and paths under "/hi/" use the "/hi/" home. "/history" does not match and
            // gets "/".
            if (p != null && (p.equals("/hi") || p.startsWith("/hi/"))) return site() + "/hi/";
        }
        return site() + "/";
    }

    private void goBack() {
        WebView web = bridge.getWebView();
        String url = web.getUrl();
        // On the native offline page — or already on the web home root — back
        // exits the app like a normal app. Otherwise walk the WebView history.
        if (isErrorPage(url)) { finish(); return; }
        Uri cur = Uri.parse(url);
        String path = cur.getPath() == null ? "/" : cur.getPath();
        // The root check requires our own host, so "/" on another allowed page origin still walks
        // history.
        boolean atRoot = isSiteHost(cur)
                && (path.isEmpty() || path.equals("/") || path.equals("/hi") || path.equals("/hi/"));
        if (atRoot) { finish(); return; }
        // With no history left off the root, load the matching home instead of exiting. The next
        // Back from there exits.
        if (web.canGoBack()) web.goBack();
        else web.loadUrl(homeFor(url));
    }

    private void refresh() {
        WebView web = bridge.getWebView();
        // The error page itself cannot be reloaded usefully, so reload the last failed URL
        // instead, or the site root if none was recorded. A 15 s delayed stop bounds the spinner
        // if no page event arrives.
        if (isErrorPage(web.getUrl())) web.loadUrl(lastFailedUrl != null ? lastFailedUrl : site() + "/");
        else web.reload();
        // Safety net: bound the spinner in case no page event arrives. A new pull restarts it.
        main.removeCallbacks(safetyStop);
        main.postDelayed(safetyStop, 15000);
    }

    private void stopSpinner() {
        // Posting to the main looper lets this be called from any thread. swipe stays null if the
        // layout lacks swipe_refresh.
        main.post(() -> { if (swipe != null) swipe.setRefreshing(false); });
    }

    private void openExternal(String url) {
        try {
            // BROWSABLE limits targets to activities that accept links opened from a browser.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (ActivityNotFoundException ignored) { /* no target app — nothing to do */ }
    }

    private class ShellJs {
        @JavascriptInterface
        public void retry() {
            // Retry the failed page (not always home) — JS-bridge callbacks run
            // on a binder thread, so hop to the UI thread before touching the
            // WebView. Fall back to home if there's no recorded failure.
            main.post(() -> bridge.getWebView().loadUrl(lastFailedUrl != null ? lastFailedUrl : site() + "/"));
        }
    }

    private class ShellClient extends BridgeWebViewClient {
        ShellClient(Bridge b) { super(b); }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                String url = request.getUrl().toString();
                // Don't let a failure WHILE the error page itself loads clobber
                // the captured URL.
                if (!isErrorPage(url)) lastFailedUrl = url;
            }
            // Always delegate to the bridge's own error handling.
            super.onReceivedError(view, request, error);
        }

        // Stop the spinner on HTTP errors.
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Fires for subresource errors too. It stops the spinner without calling the
            // superclass.
            stopSpinner();
        }
    }
}
