package com.game.noor777;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Starts MainActivity as the launcher does and takes the bridge that it registered on its WebView
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    MainActivity activity;
    ShadowWebView web;
    JavaScript bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        bridge = (JavaScript) web.getJavascriptInterface("Android");
        // Robolectric runs no page, so this does the WebView's part: the client hears of the page
        // that is loading now, and of each later one
        web.getWebViewClient().onPageStarted(activity.webView, web.getLastLoadedUrl(), null);
        web.performSuccessfulPageLoadClientCallbacks();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the page was last told, waiting up to 5 s for calls that answer from another thread
    String pageWasTold() throws InterruptedException {
        for (int i = 0; i < 100 && web.getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return web.getLastEvaluatedJavascript();
    }
}
