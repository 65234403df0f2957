package com.taltaro.loans;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltaro.loans.printer.TaltaroPrinterBridge;

/**
 * MainActivity
 * The launcher: shows the bundled page in a WebView that prints through AndroidPrinter.
 */
public class MainActivity extends Activity {

    private TaltaroPrinterBridge printerBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        printerBridge = new TaltaroPrinterBridge(this, webView);
        printerBridge.register();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page is loaded, so the status the reconnect reports finds _ZPrinterSetStatus.
                printerBridge.autoReconnect();
            }
        });
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }
}
