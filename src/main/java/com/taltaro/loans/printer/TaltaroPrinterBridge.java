package com.taltaro.loans.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TaltaroPrinterBridge
 * Exposes Bluetooth Classic (SPP) ESC/POS printing to the WebView
 * as the JavaScript interface AndroidPrinter.
 */
public class TaltaroPrinterBridge {

    private static final String TAG = "TaltaroPrinter";

    private final Activity activity;
    private final WebView  webView;
    private final BluetoothAdapter btAdapter;
    private volatile BluetoothSocket btSocket;
    private OutputStream          btOutputStream;
    /**
     * One background thread, so auto-reconnects never run on the UI thread and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String connectedDeviceAddress  = null;
    private String connectedDeviceName     = null;
    private String lastError               = "";

    // Active Bluetooth discovery receiver (receives found devices + completion)
    private BroadcastReceiver      discoveryReceiver = null;

    // Standard Serial Port Profile UUID (SPP)
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // SharedPreferences keys
    private static final String PREF_PRINTER_ADDR = "taltaro_printer_addr";
    private static final String PREF_PRINTER_NAME = "taltaro_printer_name";

    // Printer name heuristics (used only to *suggest* which devices are printers)
    private static final Pattern PRINTER_NAME = Pattern.compile(
        "(?i)(print|prt|pos|mpt|rpp|mtp|pt-?\\d|xp-?\\d|zj-?\\d|jp-?\\d|bt-?\\d|" +
        "goojprt|epson|tm-|sunmi|star|bixolon|citizen|rongta|munbyn|hoin|hprt|" +
        "blueprint|thermal|receipt|ticket|58|80)");

    public TaltaroPrinterBridge(Activity activity, WebView webView) {
        this.activity  = activity;
        this.webView   = webView;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Registers the JavaScript interface */
    public void register() {
        // The page calls this bridge by this exact name.
        webView.addJavascriptInterface(this, "AndroidPrinter");
        Log.d(TAG, "TaltaroPrinterBridge registered as 'AndroidPrinter'");
    }

    // ── Permission check ──────────────────────────────────────
    private boolean hasBluetoothPermission() {
        // From Android 12, scan and connect permissions replace the legacy BLUETOOTH permission.
        // Earlier versions also need fine location for discovery results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity,
                       Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                       Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity,
                   Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity,
                   Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the Bluetooth runtime permissions */
    public void requestBluetoothPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            }, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, requestCode);
        }
    }

    // ── Device description ────────────────────────────────────
    private JSONObject describe(BluetoothDevice d) throws Exception {
        String name = null;
        // Reading the name or class can throw (for example without the connect permission).
        // Failures are swallowed, leaving name null and major -1.
        try { name = d.getName(); } catch (Exception ignored) {}
        int major = -1;
        try {
            BluetoothClass bc = d.getBluetoothClass();
            if (bc != null) major = bc.getMajorDeviceClass();
        } catch (Exception ignored) {}
        // A device whose class is IMAGING counts as a printer outright. Phones, computers,
        // audio/video, wearables, health devices, peripherals and toys never count, even when
        // named "POS-58". Only devices of other classes, or whose class could not be read (major
        // stays -1), are judged by name.
        boolean looksLikePrinter =
              major == BluetoothClass.Device.Major.IMAGING;           // 0x0600
        // Devices of clearly non-printer classes are never matched by name
        if (!looksLikePrinter && name != null
                && major != BluetoothClass.Device.Major.PHONE
                && major != BluetoothClass.Device.Major.COMPUTER
                && major != BluetoothClass.Device.Major.AUDIO_VIDEO
                && major != BluetoothClass.Device.Major.WEARABLE
                && major != BluetoothClass.Device.Major.HEALTH
                && major != BluetoothClass.Device.Major.PERIPHERAL
                && major != BluetoothClass.Device.Major.TOY) {
            // find() matches anywhere in the name, so a bare "58" or "80" inside a longer name,
            // such as "Model80X", is enough to flag it.
            looksLikePrinter = PRINTER_NAME.matcher(name).find();
        }
        JSONObject o = new JSONObject();
        // A device with no readable name is reported as "".
        o.put("name",    name == null ? "" : name);
        o.put("address", d.getAddress());
        o.put("bonded",  d.getBondState() == BluetoothDevice.BOND_BONDED);
        o.put("printer", looksLikePrinter);
        return o;
    }

    // ══════════════════════════════════════════════════════════
    //  JS-callable methods (exposed as AndroidPrinter)
    // ══════════════════════════════════════════════════════════

    /** Returns true if Bluetooth is available and enabled */
    @JavascriptInterface
    public boolean isEnabled() {
        return btAdapter != null && btAdapter.isEnabled();
    }

    /** Returns true if all needed runtime permissions are granted */
    @JavascriptInterface
    public boolean hasPermission() {
        return hasBluetoothPermission();
    }

    /** Asks the user for the Bluetooth runtime permissions */
    @JavascriptInterface
    public void requestPermissions() {
        // JavaScript interface calls arrive off the UI thread; the permission dialog is started on
        // the UI thread.
        activity.runOnUiThread(() -> requestBluetoothPermissions(1001));
    }

    /** Returns paired devices ONLY (instant, no scanning). JSON array. */
    @JavascriptInterface
    public String getPairedDevices() {
        JSONArray arr = new JSONArray();
        // Without an enabled adapter or the permissions, the result is "[]" rather than an error.
        if (btAdapter == null || !btAdapter.isEnabled() || !hasBluetoothPermission()) {
            return arr.toString();
        }
        try {
            // A failure while describing one device stops the loop, so the array holds only
            // devices before it.
            for (BluetoothDevice d : btAdapter.getBondedDevices()) {
                arr.put(describe(d));
            }
        } catch (Exception e) {
            Log.e(TAG, "getPairedDevices error: " + e.getMessage());
        }
        return arr.toString();
    }

    /** Returns paired devices, same as getPairedDevices */
    @JavascriptInterface
    public String scanDevices() {
        return getPairedDevices();
    }

    // ══════════════════════════════════════════════════════════
    //  Discovery (scan for NEW / unpaired nearby devices)
    // ══════════════════════════════════════════════════════════

    private void callJs(final String js) {
        // evaluateJavascript must run on the UI thread, and broadcasts and executor tasks call
        // this.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    // Android 13 added a `flags` arg to registerReceiver.
    private void registerSys(BroadcastReceiver r, IntentFilter f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(r, f);
        }
    }

    /**
     * Starts a real Bluetooth Classic discovery.
     * Newly found devices are pushed to JavaScript via
     *   window.zposBtFound(jsonString)   // single device object
     * and when finished JavaScript's
     *   window.zposBtDone()
     * is called. Returns false if it could not start.
     */
    @JavascriptInterface
    public boolean startDiscovery() {
        if (btAdapter == null || !btAdapter.isEnabled() || !hasBluetoothPermission()) {
            return false;
        }
        // Removes the previous receiver before the field is overwritten, so it cannot stay
        // registered.
        stopDiscovery(); // clean any previous session

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d != null) {
                        try {
                            JSONObject o = describe(d);
                            // json string passed as a quoted JS string literal
                            callJs("window.zposBtFound&&zposBtFound("
                                  + JSONObject.quote(o.toString()) + ");");
                        } catch (Exception e) {
                            Log.e(TAG, "found error: " + e.getMessage());
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    callJs("window.zposBtDone&&zposBtDone();");
                    // Unregistering on completion stops stray callbacks; a later stopDiscovery
                    // then finds nothing to remove.
                    unregisterDiscovery();
                }
            }
        };

        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerSys(discoveryReceiver, f);

        boolean started = btAdapter.startDiscovery();
        if (!started) {
            // A scan that fails to start still sends zposBtDone, so the page leaves its scanning
            // state.
            unregisterDiscovery();
            callJs("window.zposBtDone&&zposBtDone();");
        }
        return started;
    }

    private void unregisterDiscovery() {
        if (discoveryReceiver != null) {
            try { activity.unregisterReceiver(discoveryReceiver); } catch (Exception ignored) {}
            discoveryReceiver = null;
        }
    }

    /** Cancels an active discovery and cleans up. */
    @JavascriptInterface
    public void stopDiscovery() {
        try {
            if (btAdapter != null && btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
        } catch (Exception ignored) {}
        unregisterDiscovery();
    }

    /** Returns the last Bluetooth error message (Android). */
    @JavascriptInterface
    public String lastError() {
        return lastError;
    }

    /** Ensures the device is BONDED (user may accept pairing), waits for result. */
    private boolean bondIfNeeded(BluetoothDevice d) {
        // Already paired devices return at once, with no receiver and no user prompt.
        if (d.getBondState() == BluetoothDevice.BOND_BONDED) return true;
        // Real blocking wait: resolve when bond reaches BONDED or NONE (false)
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final String addr = d.getAddress();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                BluetoothDevice dd = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond broadcasts arrive for every device, so only the one being paired is
                // considered. BONDING is ignored so the latch waits for a final state.
                if (dd == null || !addr.equals(dd.getAddress())) return;
                int state = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
                    latch.countDown();
                }
            }
        };
        // Registered before createBond so an immediate state change cannot be missed.
        registerSys(r, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        try {
            boolean started = d.createBond();
            // Returning here still runs the finally block, so the receiver is always unregistered.
            if (!started) return false;
            // Allow up to 45s for the user to accept the pairing request
            latch.await(45, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            try { activity.unregisterReceiver(r); } catch (Exception ignored) {}
        }
        // Bond state is read again after waiting, so a timeout, an interrupt or a BOND_NONE result
        // all give false unless pairing actually completed.
        return d.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Connects to a Bluetooth device by MAC address, pairing it first if needed.
     * Tries SPP-UUID secure, insecure and hidden-channel methods.
     */
    @JavascriptInterface
    public synchronized boolean connect(String address) {
        // Cleared on every call, so lastError() reflects only the latest attempt.
        lastError = "";
        if (!hasBluetoothPermission()) {
            requestBluetoothPermissions(1001);
            lastError = "Faltan permisos de Bluetooth";
            return false;
        }
        if (btAdapter == null || !btAdapter.isEnabled()) {
            lastError = "Bluetooth apagado";
            return false;
        }
        // Closes the old socket first, so the previous printer is released even if the new
        // connection fails.
        disconnect(); // close any existing connection
        try {
            // Discovery is cancelled before connecting, as an ongoing scan slows RFCOMM
            // connections.
            if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
        } catch (Exception ignored) {}
        unregisterDiscovery();
        BluetoothDevice device;
        try {
            device = btAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            lastError = "Dirección inválida";
            return false;
        }
        // Pairing may ask the user for a PIN
        if (!bondIfNeeded(device)) {
            lastError = "No se pudo emparejar la impresora (PIN común: 0000 o 1234)";
            return false;
        }
        BluetoothSocket sock = null;
        String failMsg = "";
        // 3 attempts: 1) secure SPP,  2) insecure SPP,  3) legacy hidden channel
        for (int attempt = 0; attempt < 3; attempt++) {
            BluetoothSocket s = null;
            try {
                if (attempt == 0) {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else if (attempt == 1) {
                    s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    // Legacy fallback: RFCOMM channel 1 via hidden API
                    java.lang.reflect.Method m = device.getClass()
                            .getMethod("createRfcommSocket", new Class[]{int.class});
                    // The argument 1 selects RFCOMM channel 1 directly, skipping the SPP_UUID
                    // service lookup.
                    s = (BluetoothSocket) m.invoke(device, 1);
                }
                s.connect();
                sock = s; // success
                break;
            } catch (Exception e) {
                // Some exceptions carry no message, so the type name is used instead.
                failMsg = (e.getMessage() == null) ? e.toString() : e.getMessage();
                Log.e(TAG, "connect attempt " + attempt + ": " + failMsg);
                if (s != null) {
                    try { s.close(); } catch (IOException ignored) {}
                }
                // The pause also follows the final failure, so three failed attempts add about 1.2
                // s.
                try { Thread.sleep(400); } catch (InterruptedException ignored) {}
            }
        }
        if (sock == null) {
            btSocket = null; btOutputStream = null;
            lastError = "No se pudo conectar: " + failMsg;
            return false;
        }
        try {
            btSocket = sock;
            btOutputStream = sock.getOutputStream();
            connectedDeviceAddress = address;
            // getName() may be null; getConnectedDeviceName maps that to "".
            connectedDeviceName = device.getName();
            // Persist for auto-reconnect
            activity.getSharedPreferences("taltaro_prefs", Activity.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_PRINTER_ADDR, address)
                    .putString(PREF_PRINTER_NAME, device.getName())
                    .apply();
            Log.d(TAG, "Connected to: " + connectedDeviceName);
            return true;
        } catch (IOException e) {
            lastError = "No se pudo abrir el canal: " + e.getMessage();
            btSocket = null; btOutputStream = null;
            return false;
        }
    }

    /** Disconnects the current printer */
    @JavascriptInterface
    public synchronized void disconnect() {
        try {
            if (btOutputStream != null) btOutputStream.close();
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "disconnect error: " + e.getMessage());
        } finally {
            btSocket = null;
            btOutputStream = null;
            connectedDeviceAddress = null;
            connectedDeviceName = null;
        }
    }

    /**
     * Sends raw ESC/POS bytes (base64-encoded) to the printer in chunks.
     * Reconnects and retries once on failure.
     */
    @JavascriptInterface
    public synchronized boolean printRaw(String base64Data) {
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        int attempt = 0;
        // At most two send attempts: the first, and one more after an IOException.
        while (attempt < 2) {
            // Reconnects when the stream was dropped but the address kept. After disconnect() the
            // address is null, so no reconnect is tried.
            if (btOutputStream == null && connectedDeviceAddress != null) {
                connect(connectedDeviceAddress);
            }
            // If the reconnect failed, this message replaces the one connect() set.
            if (btOutputStream == null) {
                lastError = "Impresora no conectada";
                return false;
            }
            try {
                // Slice large payloads so ESC/POS printers never drop bytes
                int chunkMax = 512;
                // Example: 1300 bytes go out as 512, 512 and 276, each flushed and followed by 25
                // ms.
                for (int i = 0; i < data.length; i += chunkMax) {
                    int len = Math.min(chunkMax, data.length - i);
                    btOutputStream.write(data, i, len);
                    btOutputStream.flush();
                    // tiny pause keeps ESC/POS printer buffer from overflowing
                    try { Thread.sleep(25); } catch (InterruptedException ignored) {}
                }
                Log.d(TAG, "printRaw: " + data.length + " bytes sent");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "printRaw error: " + e.getMessage());
                // The address is kept, so the next loop pass can reconnect to the same printer.
                try { if (btSocket != null) btSocket.close(); } catch (IOException ignored) {}
                btSocket = null; btOutputStream = null;
                lastError = "Error al enviar: " + e.getMessage();
                attempt++;
            }
        }
        return false;
    }

    /** Returns true if currently connected to a printer */
    @JavascriptInterface
    public boolean isConnected() {
        // Reflects the socket's own state. The fields stay set after the printer drops until a
        // write fails.
        BluetoothSocket s = btSocket;
        return s != null && s.isConnected();
    }

    /** Returns the name of the currently connected printer */
    @JavascriptInterface
    public String getConnectedDeviceName() {
        return connectedDeviceName != null ? connectedDeviceName : "";
    }

    /** Returns last saved printer address */
    @JavascriptInterface
    public String getSavedPrinterAddress() {
        return activity.getSharedPreferences("taltaro_prefs", Activity.MODE_PRIVATE)
                .getString(PREF_PRINTER_ADDR, "");
    }

    /** Returns last saved printer name */
    @JavascriptInterface
    public String getSavedPrinterName() {
        return activity.getSharedPreferences("taltaro_prefs", Activity.MODE_PRIVATE)
                .getString(PREF_PRINTER_NAME, "");
    }

    /** Reconnects to the saved printer in the background and reports the result to the UI */
    public void autoReconnect() {
        final String addr = getSavedPrinterAddress();
        // Without a saved printer, nothing is reported to the page.
        if (addr.isEmpty()) return;
        executor.submit(() -> {
            boolean ok = connect(addr);
            String name = getSavedPrinterName();
            String js = ok
                ? "if(typeof _ZPrinterSetStatus==='function')_ZPrinterSetStatus(" + JSONObject.quote(name) + ",'Reconectada automáticamente',true);"
                : "if(typeof _ZPrinterSetStatus==='function')_ZPrinterSetStatus(" + JSONObject.quote(name) + ",'Reconectar para imprimir',false);";
            // The status callback is skipped when the page defines no _ZPrinterSetStatus.
            activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
        });
    }
}
