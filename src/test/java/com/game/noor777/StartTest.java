package com.game.noor777;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The start, and the origin rule that every bridge call rests on
public class StartTest extends StartedApp {
    @Test
    public void startShowsTheStartPageWithTheBridge() {
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(SngineConfig.Sngine_URL, web.getLastLoadedUrl());
        assertTrue(bridge instanceof JavaScript);
        assertNotEquals("", bridge.getDeviceDetails());
    }

    @Test
    public void callsFromAnUntrustedPageAreRefused() {
        web.getWebViewClient().onPageStarted(activity.webView, "https://evil.example/", null);
        bridge.showToast("hi");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", bridge.getDeviceDetails());
        assertFalse(bridge.restartApp());
        bridge.sendRequest("r1", SngineConfig.backendUrl, "POST", "{}", "{}");
        idle();
        assertEquals("window.__nativePromiseResolve(\"r1\", false, \"Unauthorized origin\");", web.getLastEvaluatedJavascript());

        web.getWebViewClient().onPageStarted(activity.webView, "file://" + activity.getFilesDir() + "/web/2.0/index.html", null);
        assertNotEquals("", bridge.getDeviceDetails());
    }
}
