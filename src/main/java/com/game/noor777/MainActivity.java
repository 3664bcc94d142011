package com.game.noor777;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

// The app's start: shows the web page and registers the bridge that it calls
public class MainActivity extends Activity {
    WebView webView;
    JavaScript javaScript;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device id and the backend's key that sendRequest reads, written once
        SharedPreferences prefs = getSharedPreferences("device_id_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("publicDeviceId")) editor.putString("publicDeviceId", UUID.randomUUID().toString());
        if (!prefs.contains("publicKey")) editor.putString("publicKey", SngineConfig.publicKey);
        editor.apply();

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // restartApp loads bundles from the files dir
        webView.getSettings().setAllowFileAccess(true);
        javaScript = new JavaScript(this, this, webView);
        webView.addJavascriptInterface(javaScript, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                javaScript.setCurrentUrl(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(SngineConfig.Sngine_URL);
    }
}
