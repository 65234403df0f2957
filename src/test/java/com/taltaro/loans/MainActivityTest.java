package com.taltaro.loans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taltaro.loans.printer.TaltaroPrinterBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the launcher does, with Bluetooth on and its permissions granted. */
    public static WebView launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the bridge's background thread to evaluate script in the page. */
    public static String awaitJs(WebView webView) throws InterruptedException {
        String js = null;
        for (int i = 0; i < 300 && js == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(webView).getLastEvaluatedJavascript();
        }
        return js;
    }

    @Test
    public void launcherRegistersBridgeLoadsPageAndReconnectsSavedPrinter() throws Exception {
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().getSharedPreferences("taltaro_prefs", Activity.MODE_PRIVATE).edit()
                .putString("taltaro_printer_addr", "00:11:22:33:44:55").commit();

        WebView webView = launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getJavascriptInterface("AndroidPrinter") instanceof TaltaroPrinterBridge);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());

        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        String js = awaitJs(webView);
        assertTrue(js, js.contains("_ZPrinterSetStatus(\"POS-58\",'Reconectada automáticamente',true)"));
    }
}
