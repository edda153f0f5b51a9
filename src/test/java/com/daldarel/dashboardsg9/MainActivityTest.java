package com.daldarel.dashboardsg9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        webView = activity.findViewById(100);
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return shadowWebView().getWebViewClient();
    }

    private MainActivity.WebViewHelper helper() {
        return (MainActivity.WebViewHelper) shadowWebView().getJavascriptInterface("WebViewHelper");
    }

    @Test
    public void startsWithLaunchPageSettingsHelperAndHiddenActionBar() throws Exception {
        launch();
        assertEquals("file:///android_asset/www/index.html", shadowWebView().getLastLoadedUrl());
        try (Scanner page = new Scanner(activity.getAssets().open("www/index.html")).useDelimiter("\\A")) {
            assertTrue(page.next().contains("src=\"cordova.js\""));
        }
        activity.getAssets().open("www/cordova.js").close();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.getDisplayZoomControls());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getAllowFileAccess());
        assertNotNull(helper());
        assertNotNull(activity.getActionBar());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void cacheModeFollowsTheNetworkAtStart() {
        launch();
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void pageEventsReachThePageEscaped() {
        launch();
        client().onPageStarted(webView, "http://host/a'b", null);
        assertEquals("javascript:if(JV_onPageStarted)JV_onPageStarted('http\\u003a\\u002f\\u002fhost\\u002fa\\u0027b');",
                shadowWebView().getLastLoadedUrl());

        client().onPageFinished(webView, "http://host/x");
        assertEquals("javascript:if(JV_onPageFinished)JV_onPageFinished('http\\u003a\\u002f\\u002fhost\\u002fx');",
                shadowWebView().getLastLoadedUrl());

        client().onReceivedError(webView, -2, "no\nhost", "http://h");
        assertEquals("javascript:if(JV_onReceivedError)JV_onReceivedError(-2,'no\\u000ahost','http\\u003a\\u002f\\u002fh');",
                shadowWebView().getLastLoadedUrl());

        client().onPageStarted(webView, "app://summonAWstage?1", null);
        assertEquals("onPageStarted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksCallTheirPageFunctions() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(webView, "app://summonAWstage?Q"));
        assertEquals("javascript:OC_summonAWstage('Q')", shadowWebView().getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, "app://summonAWeas?Q"));
        assertEquals("javascript:OC_summonAWeas('Q')", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void expiredSessionMarkersRenewTheSession() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://host/main.php?LoginError=4"));
        assertEquals("javascript:startServerSideSession()", shadowWebView().getLastLoadedUrl());

        client().shouldOverrideUrlLoading(webView, "app://summonAWeas?Q");
        client().onLoadResource(webView, "http://host/images/kpi_dash_expired.png");
        assertEquals("javascript:startServerSideSession()", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void menuLinksRunMenuActionsAndOtherAllowedUrlsLoad() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://host/autorefreshstage"));
        assertEquals("javascript:doMenuAction('refresh')", shadowWebView().getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://host/logout.php"));
        assertEquals("javascript:doMenuAction('logout')", shadowWebView().getLastLoadedUrl());
        assertFalse(client().shouldOverrideUrlLoading(webView, "file:///android_asset/www/index.html"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
    }

    @Test
    public void screenSizesAreJson() throws Exception {
        launch();
        JSONObject sizes = new JSONObject(helper().getScreenSizes());
        assertTrue(sizes.getInt("devWidth") > 0);
        assertTrue(sizes.getInt("devHeight") > 0);
        assertTrue(sizes.has("statBarHeight"));
        assertEquals(webView.getWidth(), sizes.getInt("viewWidth"));
        assertEquals(webView.getHeight(), sizes.getInt("viewHeight"));
    }

    @Test
    public void zoomOutRefitsAndScrollsToTop() {
        launch();
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.scrollTo(0, 50);
        helper().zoomOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.getSettings().getUseWideViewPort());
        assertTrue(webView.getSettings().getLoadWithOverviewMode());
        assertEquals(0, webView.getScrollY());
    }

    @Test
    public void toastShowsTheMessage() {
        launch();
        helper().toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
