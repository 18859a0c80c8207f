/*
 * Robolectric tests drive MainActivity through its WebView and SwipeRefreshLayout, checking back
 * navigation, pull-to-refresh, the spinner timeout, the URL the offline page retries and the
 * hand-off of downloads. launch() runs before each test and fills the shared fields. Helpers then
 * load a URL and press back, fire a pull gesture, call retry on the "SattaApp" JavaScript
 * interface, or report a failed load. Two shadows supply WebView pieces Robolectric lacks, so the
 * activity can start and its pages count as loaded.
 */
package com.drararix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.NoServiceWorkers.class, MainActivityTest.LoadedWebView.class})
public class MainActivityTest {
    // SITE is the URL the activity opens at launch. OFFLINE is the page the tests expect after a
    // main-frame load fails.
    static final String SITE = "https://app-site.example", OFFLINE = "https://localhost/offline.html";

    /** Robolectric lacks the ServiceWorkerController that Capacitor asks for at start. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller that does nothing: its settings are null and any
            // client it is given is ignored.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's WebView reports no progress; a page it has loaded is at 100 %. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * The value is 100 for every page, including one whose load was reported as failed.
         */
        @Implementation protected int getProgress() { return 100; }
    }

    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;
    SwipeRefreshLayout swipe;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // The shadow is given a current WebView package before the activity is built. setup() then
        // creates, starts and resumes the activity.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In Robolectric, loadUrl on this view updates getUrl at once, so the tests can read the
        // activity's navigation target directly.
        web = activity.getBridge().getWebView();
        shadowWeb = shadowOf(web);
        swipe = activity.findViewById(R.id.swipe_refresh);
    }

    // Loading the URL first makes it the current page the back handler sees.
    void back(String url) {
        web.loadUrl(url);
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    void pullToRefresh() {
        swipe.setRefreshing(true);
        // setRefreshing alone does not notify the listener, so the test reads the listener from
        // the layout's private field and calls it as a real pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    void retry() {
        // The interface object is called reflectively. Idling the main looper runs any work it
        // posts before the test asserts.
        ReflectionHelpers.callInstanceMethod(shadowWeb.getJavascriptInterface("SattaApp"), "retry");
        idleMainLooper();
    }

    void failLoad(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with mainFrame. Only
        // getUrl and boolean methods such as isForMainFrame can be called on it.
        var request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        shadowWeb.getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
    }

    @Test
    public void launchLoadsTheSiteInsidePullToRefresh() {
        assertEquals(SITE, web.getUrl());
        assertSame(swipe, web.getParent());
        assertNotNull(shadowWeb.getJavascriptInterface("SattaApp"));
    }

    @Test
    public void backExitsAtTheHomeRootAndOnTheOfflinePage() {
        for (String url : new String[] {SITE + "/", SITE + "/hi", OFFLINE}) {
            // Each URL gets a fresh activity, because the previous one is already finishing.
            launch();
            shadowWeb.setCanGoBack(true);
            back(url);
            assertTrue(url, activity.isFinishing());
        }
    }

    @Test
    public void backOffTheRootWalksHistoryElseLoadsTheMatchingHome() {
        shadowWeb.setCanGoBack(true);
        back(SITE + "/games");
        // Off a root with history, back calls goBack exactly once.
        assertEquals(1, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        // Without history, a /hi path goes back to SITE/hi/, and any other path or host goes back
        // to SITE/.
        back(SITE + "/hi/games");
        assertEquals(SITE + "/hi/", web.getUrl());
        back(SITE + "/history");
        assertEquals(SITE + "/", web.getUrl());
        back("https://other.example/");
        assertEquals(SITE + "/", web.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsFromTheTopOnly() {
        pullToRefresh();
        assertEquals(1, shadowWeb.getReloadInvocations());
        // At scroll 0 the child cannot scroll up, so a pull may start. At 200 it can scroll up,
        // which blocks the pull.
        assertFalse(swipe.canChildScrollUp());
        web.scrollTo(0, 200);
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void spinnerStopsOnLoadOnErrorsAndAfter15Seconds() {
        pullToRefresh();
        shadowWeb.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(SITE + "/games");
        idleMainLooper();
        assertFalse("page loaded", swipe.isRefreshing());
        pullToRefresh();
        failLoad(SITE + "/ads.js", false);
        idleMainLooper();
        assertFalse("load error", swipe.isRefreshing());
        pullToRefresh();
        shadowWeb.getWebViewClient().onReceivedHttpError(web, null, null);
        idleMainLooper();
        assertFalse("HTTP error", swipe.isRefreshing());
        pullToRefresh();
        // Pull at 0 s and again at 14 s. At 28 s the spinner is still on, so the second pull
        // restarted the timer. At 29 s, 15 s after that pull, it stops.
        idleMainLooper(14, TimeUnit.SECONDS);
        pullToRefresh();
        idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue("a second pull restarts the 15 s", swipe.isRefreshing());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse("15 s", swipe.isRefreshing());
    }

    @Test
    public void offlinePageRetryAndRefreshLoadTheFailedUrlElseTheSiteRoot() {
        web.loadUrl(OFFLINE);
        pullToRefresh();
        assertEquals(SITE + "/", web.getUrl());
        web.loadUrl(OFFLINE);
        retry();
        assertEquals(SITE + "/", web.getUrl());
        // A failed main-frame load of /games shows OFFLINE. The later failures of OFFLINE itself
        // and of a sub-frame script do not replace the saved URL, so retry loads /games.
        failLoad(SITE + "/games", true);
        assertEquals(OFFLINE, web.getUrl());
        failLoad(OFFLINE, true);
        failLoad(SITE + "/ads.js", false);
        retry();
        assertEquals(SITE + "/games", web.getUrl());
        web.loadUrl(OFFLINE);
        pullToRefresh();
        assertEquals(SITE + "/games", web.getUrl());
    }

    @Test
    public void downloadsGoToAnExternalAppIfOneTakesThem() {
        String url = SITE + "/file.pdf";
        shadowWeb.getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), sent.getData());
        // With checkActivities(true), an intent that no app resolves is refused. Nothing is
        // recorded for the second download, and no exception may escape it.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowWeb.getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
