package com.elteza.heladeriafacil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NativeLab — Puente nativo para integración con hardware Android.
 */
public class NativeLab {

    private static final String TAG = "NativeLab";
    /**
     * Fallback context for toasts, files and intents when getActivity finds no live activity;
     * saveSnapshot, saveSilentToDownloads and loadSnapshot use it directly.
     */
    private final Context mContext;
    /**
     * When null, the JavaScript connection callbacks are skipped, since every evaluateJavascript
     * call checks this field first.
     */
    private final WebView mWebView; // Optional, can be null
    /**
     * Bound to the main looper so worker threads and the WebView's bridge thread can post toasts,
     * page callbacks and intent launches to the UI thread.
     */
    private final Handler mMainHandler;

    // MainActivity reference, preferred by getActivity()
    private static Activity sMainActivity;

    /**
     * Static, so the registered activity is shared by every NativeLab instance; getActivity
     * ignores it once it is finishing, and the storage methods cast it to MainActivity when it is
     * one.
     */
    public static void setMainActivity(Activity a) {
        sMainActivity = a;
    }

    /**
     * UUID passed to both service-record socket factories in establishSocket; the two reflective
     * attempts connect by channel number instead and do not use it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Shared printer connection state
    private static BluetoothSocket sActiveSocket = null;
    /**
     * Together with the socket above, these fields form one process-wide printer connection. They
     * are set together after a successful connect and cleared together by disconnectPrinter. A
     * print or drawer call reuses the stream only when the requested MAC equals sActiveMac,
     * ignoring case.
     */
    private static OutputStream sActiveOutputStream = null;
    private static String sActiveMac = null;
    /**
     * Holds the MAC itself when connectPrinter or printEscPosDirect meets an unnamed device, but
     * may be null after openCashDrawer connects to one; getConnectedPrinterName then returns an
     * empty string.
     */
    private static String sActiveDeviceName = null;

    /**
     * Creates the main-thread handler here, so the object may be built on any thread; passing a
     * WebView enables the page callbacks.
     */
    public NativeLab(Context context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Variant without a WebView: printer state changes are then reported only by toasts and logs.
     */
    public NativeLab(Context context) {
        this(context, null);
    }

    /**
     * Prefers the registered main activity unless it is finishing, then unwraps mContext through
     * its ContextWrapper chain until it reaches an Activity. Returns null when the chain ends
     * without one, as with an application context. Callers then fall back to mContext or stop:
     * printSystem returns silently and requestBluetoothPermissions returns false.
     */
    private Activity getActivity() {
        if (sMainActivity != null && !sMainActivity.isFinishing()) return sMainActivity;
        Context ctx = mContext;
        while (ctx instanceof android.content.ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * Toasts need a looper thread, and bridge methods run on a WebView background thread or on the
     * worker threads started here, so the toast is always posted to the main handler and shown
     * later, after the caller has moved on.
     */
    private void showToast(final String msg) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds dir/name and refuses the name with an IOException when its canonical path does not
     * start with dir's canonical path plus a separator. Example: dir /cache/exports with name
     * '../a.json' resolves to /cache/a.json, which lacks the /cache/exports/ prefix and is
     * refused. The trailing separator also keeps a sibling such as /cache/exports2 from matching.
     */
    private static File resolveInside(File dir, String name) throws java.io.IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new java.io.IOException("Invalid file name: " + name);
        }
        return file;
    }

    // Reads a UTF-8 text file, its lines joined without separators
    private static String readFileToString(File file) throws java.io.IOException {
        // For JSON content the dropped line terminators are only whitespace between tokens,
        // because JSON strings cannot hold raw line breaks, so loadDb and loadSnapshot still
        // return parseable text. Try-with-resources closes the reader and stream even when reading
        // fails.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
             java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(fis, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    // Sends a diagnostic log to the remote logging endpoint
    public static void sendRemoteDiagnosticLog(final String tag, final String msg) {
        // Each call starts its own thread, so callers on the UI or worker threads never wait on
        // the network. Connect and read timeouts of 4000 ms each bound how long a request can
        // hang. Any Throwable, JSON or network alike, is caught and only logged, so a logging
        // failure never reaches the printing code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://logs.example/api/pos-printer-logs");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setDoOutput(true);

                    // The payload carries the caller's tag and message plus the current time in
                    // milliseconds, the SDK level, and manufacturer and model; messages from the
                    // callers include device names and MAC addresses.
                    JSONObject logObj = new JSONObject();
                    logObj.put("source", "MesaFacil");
                    logObj.put("tag", tag);
                    logObj.put("message", msg);
                    logObj.put("timestamp", System.currentTimeMillis());
                    logObj.put("androidVersion", Build.VERSION.SDK_INT);
                    logObj.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);

                    byte[] input = logObj.toString().getBytes(StandardCharsets.UTF_8);
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(input, 0, input.length);
                    os.flush();
                    os.close();

                    // Reading the response code completes the request; the response body is never
                    // read, and only the status is logged.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    Log.d(TAG, "Diagnostic log sent to server (" + tag + "): " + code);
                } catch (Throwable t) {
                    Log.w(TAG, "Could not send remote diagnostic: " + t.getMessage());
                }
            }
        }).start();
    }

    @JavascriptInterface
    public boolean hasBluetoothPermissions() {
        Activity activity = getActivity();
        if (activity == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean conn = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean scan = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            return conn && scan;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @JavascriptInterface
    public boolean requestBluetoothPermissions() {
        final Activity activity = getActivity();
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean connMissing = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean scanMissing = activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (connMissing || scanMissing) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both Bluetooth permissions are requested together even when only one
                            // is missing; the activity receives the code given here with the
                            // result.
                            activity.requestPermissions(new String[]{
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_SCAN
                            }, 1002);
                        } catch (Throwable t) {
                            Log.e(TAG, "Error requesting BT permissions", t);
                        }
                    }
                });
                return false; // Wait for on-page grant
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locMissing = activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (locMissing) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                            }, 1002);
                        } catch (Throwable t) {
                            Log.e(TAG, "Error requesting location permissions", t);
                        }
                    }
                });
                // Same non-blocking pattern for the location permission that bonded-device access
                // needs on API 23–30.
                return false;
            }
        }
        return true;
    }

    @JavascriptInterface
    public String getPairedBluetoothPrinters() {
        try {
            requestBluetoothPermissions();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A disabled adapter yields an empty list rather than an error, so the page shows no
            // devices until Bluetooth is turned on.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return "[]";
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            JSONArray jsonArray = new JSONArray();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject obj = new JSONObject();
                    String deviceName = device.getName();
                    // Unnamed devices get a placeholder display name, but isPrinter below still
                    // tests the raw name, so they are never flagged.
                    obj.put("name", deviceName != null && !deviceName.isEmpty() ? deviceName : "Dispositivo Bluetooth");
                    obj.put("address", device.getAddress());
                    
                    // Detectar si el nombre sugiere que es una ticketera para filtrar rápido en UI
                    boolean isPrinter = false;
                    if (deviceName != null) {
                        String name = deviceName.toLowerCase();
                        // Same substring test as resolvePrinterMac: 'POS-58' or 'Thermal Printer'
                        // match, but so would any name containing 'pos' or '80', such as 'Compose
                        // 80'. The flag only helps the UI filter; every bonded device is added to
                        // the list.
                        isPrinter = name.contains("printer") ||
                                   name.contains("pos") ||
                                   name.contains("58") ||
                                   name.contains("80") ||
                                   name.contains("ticket");
                    }
                    obj.put("isPrinter", isPrinter);
                    jsonArray.put(obj);
                }
            }
            return jsonArray.toString();
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException getting paired printers - requesting permission", se);
            requestBluetoothPermissions();
            return "[]";
        } catch (Exception e) {
            Log.e(TAG, "Error getting paired printers", e);
            return "[]";
        }
    }

    /**
     * Returns the trimmed MAC when it passes checkBluetoothAddress, which accepts only the
     * colon-separated upper-case form. Otherwise it picks the first bonded device whose name
     * matches the printer keywords, then the first bonded device of any kind, and finally null. An
     * empty or lower-case MAC, such as the '' from openCashDrawer(), therefore selects a device by
     * the set's iteration order. Errors from the bonded-device query are logged and give null.
     */
    private String resolvePrinterMac(BluetoothAdapter adapter, String mac) {
        if (mac != null && !mac.trim().isEmpty() && BluetoothAdapter.checkBluetoothAddress(mac.trim())) {
            return mac.trim();
        }
        try {
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired != null) {
                for (BluetoothDevice d : paired) {
                    String name = d.getName();
                    if (name != null) {
                        String lower = name.toLowerCase();
                        if (lower.contains("printer") || lower.contains("pos") || lower.contains("58") || 
                            lower.contains("80") || lower.contains("ticket")) {
                            return d.getAddress();
                        }
                    }
                }
                // Reached only when no name matched: the first bonded device in set order is
                // returned even if it is not a printer.
                if (!paired.isEmpty()) return paired.iterator().next().getAddress();
            }
        } catch (Throwable t) {
            Log.w(TAG, "resolvePrinterMac error: " + t.getMessage());
        }
        return null;
    }

    /**
     * Tries four ways to open an RFCOMM link in order and returns the first socket whose connect
     * succeeds: secure and insecure sockets for SPP_UUID, then sockets on channels 1 and 2
     * obtained by reflection. Each failed socket is closed before the next try, and only the last
     * attempt's exception is rethrown, so earlier failure reasons are lost. Discovery is cancelled
     * first because an ongoing scan slows down connects. Every connect blocks, so callers run this
     * on their worker threads.
     */
    private synchronized BluetoothSocket establishSocket(BluetoothAdapter adapter, BluetoothDevice device) throws Exception {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        BluetoothSocket socket = null;
        // Attempt 1: Secure RFCOMM
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (Exception e1) {
            if (socket != null) try { socket.close(); } catch (Exception ex) {}
        }
        // Attempt 2: Insecure RFCOMM
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (Exception e2) {
            if (socket != null) try { socket.close(); } catch (Exception ex) {}
        }
        // Attempt 3: Low-level socket on port 1
        try {
            // createRfcommSocket(int) is not in the public BluetoothDevice API, so it is looked up
            // by reflection; a missing method throws NoSuchMethodException, which is caught like a
            // connect failure.
            java.lang.reflect.Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            socket = (BluetoothSocket) m.invoke(device, 1);
            socket.connect();
            return socket;
        } catch (Exception e3) {
            if (socket != null) try { socket.close(); } catch (Exception ex) {}
        }
        // Attempt 4: Low-level socket on port 2
        try {
            java.lang.reflect.Method m2 = device.getClass().getMethod("createRfcommSocket", int.class);
            socket = (BluetoothSocket) m2.invoke(device, 2);
            socket.connect();
            return socket;
        } catch (Exception e4) {
            if (socket != null) try { socket.close(); } catch (Exception ex) {}
            // Rethrows the channel-2 failure, which connectPrinter and the retry loops of the
            // print and drawer methods handle.
            throw e4;
        }
    }

    @JavascriptInterface
    public synchronized boolean isPrinterConnected() {
        return sActiveSocket != null && sActiveSocket.isConnected() && sActiveOutputStream != null;
    }

    @JavascriptInterface
    public synchronized String getConnectedPrinterMac() {
        if (isPrinterConnected() && sActiveMac != null) {
            return sActiveMac;
        }
        return "";
    }

    @JavascriptInterface
    public synchronized String getConnectedPrinterName() {
        if (isPrinterConnected() && sActiveDeviceName != null) {
            return sActiveDeviceName;
        }
        return "";
    }

    @JavascriptInterface
    public synchronized void disconnectPrinter() {
        try {
            if (sActiveOutputStream != null) sActiveOutputStream.close();
        } catch (Exception ignored) {}
        try {
            if (sActiveSocket != null) sActiveSocket.close();
        } catch (Exception ignored) {}
        sActiveSocket = null;
        sActiveOutputStream = null;
        sActiveMac = null;
        sActiveDeviceName = null;
        showToast("🔌 Ticketera desconectada");
        sendRemoteDiagnosticLog("DISCONNECT", "Ticketera desconectada manualmente");
        // Notifica a la UI para actualizar el indicador en vivo
        if (mWebView != null && mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The typeof guard lets a page without
                    // window.App.onPosPrinterConnectionChanged ignore the call; the argument false
                    // means disconnected.
                    mWebView.evaluateJavascript(
                        "if (window.App && typeof window.App.onPosPrinterConnectionChanged === 'function') window.App.onPosPrinterConnectionChanged(false);",
                        null);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean connectPrinter(final String mac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is ignored, so the attempt goes ahead and a missing permission
                    // turns up as an exception in the catch below.
                    requestBluetoothPermissions();
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        showToast("⚠️ Activa el Bluetooth en tu celular");
                        return;
                    }

                    String resolvedMac = resolvePrinterMac(adapter, mac);
                    if (resolvedMac == null || resolvedMac.isEmpty()) {
                        showToast("⚠️ Selecciona tu ticketera en la lista");
                        return;
                    }

                    // Reconnecting to the printer already held would close a working socket, so
                    // this case only repeats the connected toast and callback.
                    if (isPrinterConnected() && resolvedMac.equalsIgnoreCase(sActiveMac)) {
                        showToast("✅ Ya estás conectado a " + sActiveDeviceName);
                        if (mWebView != null && mMainHandler != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript(
                                        "if (window.App && typeof window.App.onPosPrinterConnectionChanged === 'function') window.App.onPosPrinterConnectionChanged(true);",
                                        null);
                                }
                            });
                        }
                        return;
                    }

                    // Runs even when nothing is connected, so the page receives false and the user
                    // a disconnected toast just before the new attempt; it also releases the old
                    // printer before a different MAC is tried.
                    disconnectPrinter();

                    BluetoothDevice device = adapter.getRemoteDevice(resolvedMac);
                    String deviceName = device.getName();
                    // Unnamed devices are shown and stored under their MAC so toasts and
                    // getConnectedPrinterName have text.
                    if (deviceName == null || deviceName.isEmpty()) deviceName = resolvedMac;

                    showToast("🔌 Conectando con " + deviceName + "...");
                    sendRemoteDiagnosticLog("CONNECTING", "Intentando conectar con " + deviceName + " (" + resolvedMac + ")");

                    // Blocks for up to four connect attempts; an exception skips the state update,
                    // leaving the fields cleared by disconnectPrinter above.
                    BluetoothSocket socket = establishSocket(adapter, device);
                    OutputStream os = socket.getOutputStream();

                    // Takes the same lock as the synchronized getters and disconnectPrinter on
                    // this instance, so they never read a half-updated set of fields.
                    synchronized (NativeLab.this) {
                        sActiveSocket = socket;
                        sActiveOutputStream = os;
                        sActiveMac = resolvedMac;
                        sActiveDeviceName = deviceName;
                    }

                    showToast("✅ ¡Conectado con éxito a " + deviceName + "!");
                    sendRemoteDiagnosticLog("CONNECTED", "Conectado exitosamente a: " + deviceName + " (" + resolvedMac + ")");
                    // Notifica a la UI para actualizar el indicador en vivo
                    if (mWebView != null && mMainHandler != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.evaluateJavascript(
                                    "if (window.App && typeof window.App.onPosPrinterConnectionChanged === 'function') window.App.onPosPrinterConnectionChanged(true);",
                                    null);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "connectPrinter error", e);
                    // Some exceptions carry no message, so toString is used to keep the log and
                    // toast readable; the logged MAC is the one passed in, which may be empty when
                    // auto-picked.
                    String errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    sendRemoteDiagnosticLog("CONNECT_FAIL", "Fallo conectando a " + mac + ": " + errorMsg);
                    // Messages containing 'broken pipe', 'busy' or 'closed' get a hint to close
                    // another app holding the printer; any other message is shown as it is.
                    if (errorMsg.toLowerCase().contains("broken pipe") || errorMsg.toLowerCase().contains("busy") || errorMsg.toLowerCase().contains("closed")) {
                        showToast("❌ No se pudo conectar. Si tienes abierta la app de prueba, ciérrala primero.");
                    } else {
                        showToast("❌ Error al conectar con POS: " + errorMsg);
                    }
                    // Notifica a la UI el fallo de conexión
                    if (mWebView != null && mMainHandler != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.evaluateJavascript(
                                    "if (window.App && typeof window.App.onPosPrinterConnectionChanged === 'function') window.App.onPosPrinterConnectionChanged(false);",
                                    null);
                            }
                        });
                    }
                }
            }
        }).start();
        return true;
    }

    /**
     * Turns a base64 image, with or without a data-URL prefix, into one ESC/POS GS v 0 raster
     * command: the 8-byte header followed by one bit per pixel, row by row. Returns null for empty
     * input, undecodable data or any error, and printEscPosDirect then prints the text without a
     * logo.
     */
    private byte[] decodeAndConvertLogoToEscPos(String base64Logo) {
        if (base64Logo == null || base64Logo.trim().isEmpty()) return null;
        try {
            String data = base64Logo;
            // Everything up to the first comma is dropped, so a prefix such as
            // 'data:image/png;base64,' is removed and bare base64 passes through unchanged.
            int commaIndex = data.indexOf(",");
            if (commaIndex != -1) data = data.substring(commaIndex + 1);
            data = data.trim();

            byte[] imageBytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            Bitmap originalBitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (originalBitmap == null) return null;

            // Printer width: at most 384, at least 128, multiple of 8 below 384
            int printerWidth = originalBitmap.getWidth() < 384 ? (originalBitmap.getWidth() / 8) * 8 : 384;
            if (printerWidth < 128) printerWidth = 128;
            if (printerWidth > 384) printerWidth = 384;

            // Scale maintaining aspect ratio
            float ratio = (float) printerWidth / (float) originalBitmap.getWidth();
            // Height follows the width ratio: 800x400 gives ratio 0.48 and height 192. A 1000x2000
            // image gives 768, which the cap below cuts to 240 while the width stays 384, so such
            // an image is not kept in proportion.
            int printerHeight = (int) (originalBitmap.getHeight() * ratio);
            // Keep height reasonable for thermal roll
            if (printerHeight < 1) printerHeight = 1;
            if (printerHeight > 240) printerHeight = 240;

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, printerWidth, printerHeight, true);

            // ESC/POS monochrome raster graphic wrapper command (GS v 0)
            int widthInBytes = printerWidth / 8;
            int xL = widthInBytes % 256;
            int xH = widthInBytes / 256;
            int yL = printerHeight % 256;
            int yH = printerHeight / 256;

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Header: 1D 76 30 00 xL xH yL yH
            os.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) xL, (byte) xH, (byte) yL, (byte) yH});

            for (int y = 0; y < printerHeight; y++) {
                for (int bx = 0; bx < widthInBytes; bx++) {
                    byte row = 0;
                    // Bit 0 of each group is the leftmost pixel and lands in the byte's most
                    // significant bit (1 << 7), so pixels are packed left to right.
                    for (int bit = 0; bit < 8; bit++) {
                        int x = bx * 8 + bit;
                        int pixel = scaledBitmap.getPixel(x, y);
                        int red = (pixel >> 16) & 0xFF;
                        int green = (pixel >> 8) & 0xFF;
                        int blue = pixel & 0xFF;
                        int alpha = (pixel >> 24) & 0xFF;
                        
                        // Lightness calculation
                        double lightness = 0.299 * red + 0.587 * green + 0.114 * blue;
                        // Transparent or white pixels turn into 0 (white), dark pixels become 1 (black)
                        if (alpha > 50 && lightness < 160) {
                            row |= (byte) (1 << (7 - bit));
                        }
                    }
                    os.write(row);
                }
            }
            return os.toByteArray();
        } catch (Throwable t) {
            Log.w(TAG, "decodeAndConvertLogoToEscPos error: " + t.getMessage());
            return null;
        }
    }

    @JavascriptInterface
    public boolean printEscPosDirect(final String overrideMac, final String textContent, final boolean shouldCut) {
        return printEscPosDirect(overrideMac, textContent, shouldCut, null);
    }

    @JavascriptInterface
    public boolean printEscPosDirect(final String overrideMac, final String textContent, final boolean shouldCut, final String base64Logo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestBluetoothPermissions();
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        showToast("⚠️ Activa el Bluetooth para imprimir");
                        return;
                    }

                    String resolvedMac = resolvePrinterMac(adapter, overrideMac);
                    if (resolvedMac == null || resolvedMac.isEmpty()) {
                        showToast("⚠️ Selecciona tu ticketera en Configuración");
                        return;
                    }

                    // Retry logic: up to 2 attempts (if first fails, reconnect and retry once)
                    int attempts = 0;
                    // At most two passes: the first may reuse a stale cached stream. If any
                    // connect or write throws, the link is dropped and the second pass opens a
                    // fresh socket, because isPrinterConnected is then false.
                    while (attempts < 2) {
                        attempts++;
                        try {
                            OutputStream os;
                            String deviceName;
                            BluetoothSocket socket = null;

                            // The shared stream is reused only for the same printer; a different
                            // MAC makes a new connection replace the shared one.
                            if (isPrinterConnected() && resolvedMac.equalsIgnoreCase(sActiveMac)) {
                                os = sActiveOutputStream;
                                deviceName = sActiveDeviceName;
                            } else {
                                BluetoothDevice device = adapter.getRemoteDevice(resolvedMac);
                                deviceName = device.getName();
                                if (deviceName == null || deviceName.isEmpty()) deviceName = resolvedMac;
                                socket = establishSocket(adapter, device);
                                os = socket.getOutputStream();
                                synchronized (NativeLab.this) {
                                    // Closes the previous shared socket before replacing it so
                                    // switching printers does not leave the old link open; closing
                                    // the socket also closes its stream.
                                    if (sActiveSocket != null && sActiveSocket != socket) try { sActiveSocket.close(); } catch (Exception ignored) {}
                                    sActiveSocket = socket;
                                    sActiveOutputStream = os;
                                    sActiveMac = resolvedMac;
                                    sActiveDeviceName = deviceName;
                                }
                            }

                            // Print Logo if present
                            if (base64Logo != null && !base64Logo.trim().isEmpty()) {
                                try {
                                    byte[] logoBuffer = decodeAndConvertLogoToEscPos(base64Logo);
                                    if (logoBuffer != null && logoBuffer.length > 0) {
                                        os.write(logoBuffer);
                                        os.flush();
                                    }
                                } catch (Throwable tl) {
                                    Log.w(TAG, "Error imprimiendo logo ESC/POS: " + tl.getMessage());
                                }
                            }

                            // Encode the text for the printer in ISO-8859-1
                            byte[] bytes = textContent.getBytes(StandardCharsets.ISO_8859_1);

                            // Write in 1024-byte chunks, flushing after each
                            int chunkSize = 1024;
                            int offset = 0;
                            while (offset < bytes.length) {
                                int len = Math.min(chunkSize, bytes.length - offset);
                                os.write(bytes, offset, len);
                                offset += len;
                                os.flush();
                            }

                            // The cut command is sent after all the text, so the paper is cut
                            // below the ticket.
                            if (shouldCut) {
                                os.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
                            }
                            os.flush();

                            showToast("✅ Ticket impreso en " + deviceName);
                            sendRemoteDiagnosticLog("PRINT_SUCCESS", "Impresión exitosa de " + bytes.length + " bytes en " + deviceName);
                            return; // SUCCESS! Break out of retry loop
                        } catch (Exception e) {
                            // Clean socket before re-attempting
                            disconnectPrinter();
                            if (attempts == 1) {
                                Log.w(TAG, "Reintentando impresión con reconexión limpia...", e);
                                // Waits 300 ms after closing before reconnecting; an interrupt
                                // only shortens the wait.
                                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                                continue; // Next attempt (attempts == 2)
                            }
                            throw e; // If it failed on the 2nd attempt, propagate error
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "printEscPosDirect error", e);
                    String errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    // Logs overrideMac as given, which may be empty when the printer was
                    // auto-picked.
                    sendRemoteDiagnosticLog("PRINT_FAIL", "Error de impresión en " + overrideMac + ": " + errorMsg);
                    // Clean connection because it's broken or busy
                    disconnectPrinter();
                    // Unlike connectPrinter, 'closed' is not tested here, so such messages get the
                    // generic error toast.
                    if (errorMsg.toLowerCase().contains("broken pipe") || errorMsg.toLowerCase().contains("busy")) {
                        showToast("❌ Ticketera ocupada o desconectada. Cierra 'POS Printer Lab' y vuelve a intentar.");
                    } else {
                        showToast("❌ Error al imprimir: " + errorMsg);
                    }
                }
            }
        }).start();
        return true;
    }

    @JavascriptInterface
    public boolean openCashDrawer(final String overrideMac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        showToast("⚠️ Activa el Bluetooth para abrir la gaveta");
                        return;
                    }

                    String resolvedMac = resolvePrinterMac(adapter, overrideMac);
                    if (resolvedMac == null || resolvedMac.isEmpty()) {
                        showToast("⚠️ Selecciona tu ticketera en Configuración");
                        return;
                    }

                    // Retry logic: up to 2 attempts
                    int attempts = 0;
                    while (attempts < 2) {
                        attempts++;
                        try {
                            OutputStream os;
                            if (isPrinterConnected() && resolvedMac.equalsIgnoreCase(sActiveMac)) {
                                os = sActiveOutputStream;
                            } else {
                                BluetoothDevice device = adapter.getRemoteDevice(resolvedMac);
                                BluetoothSocket socket = establishSocket(adapter, device);
                                os = socket.getOutputStream();
                                synchronized (NativeLab.this) {
                                    if (sActiveSocket != null && sActiveSocket != socket) try { sActiveSocket.close(); } catch (Exception ignored) {}
                                    sActiveSocket = socket;
                                    sActiveOutputStream = os;
                                    sActiveMac = resolvedMac;
                                    // Stores the raw device name, which may be null, unlike the
                                    // MAC fallback used by the other connect paths.
                                    sActiveDeviceName = device.getName();
                                }
                            }

                            // Drawer pulse command
                            byte[] drawerPulse = new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
                            os.write(drawerPulse);
                            os.flush();

                            showToast("💰 Pulso de apertura enviado a la gaveta");
                            sendRemoteDiagnosticLog("DRAWER_PULSE", "Pulso de gaveta enviado a " + resolvedMac);
                            return;
                        } catch (Exception e) {
                            disconnectPrinter();
                            if (attempts == 1) {
                                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                                continue;
                            }
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "openCashDrawer error", e);
                    showToast("❌ Error enviando pulso a gaveta: " + e.getMessage());
                }
            }
        }).start();
        return true;
    }

    @JavascriptInterface
    public boolean openCashDrawer() {
        // An empty MAC makes resolvePrinterMac auto-pick a bonded printer.
        return openCashDrawer("");
    }

    @JavascriptInterface
    public boolean exportBackup(final String content, final String filename) {
        Activity act = getActivity();
        final Context ctx = act != null ? act : mContext;
        if (ctx == null) return false;
        final String safeName = (filename != null && !filename.trim().isEmpty())
                ? filename.trim()
                : ("heladeriafacil-export-" + System.currentTimeMillis() + ".json");
        final String mimeType = safeName.toLowerCase().endsWith(".csv") ? "text/csv" : "application/json";
        // All steps, file writes included, run on the main thread in the order shown; a null
        // content throws at once and ends in the error toast.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] raw = content.getBytes(StandardCharsets.UTF_8);
                    // 1) Try saving directly to public Downloads folder (via MediaStore on API 29+)
                    boolean savedToDownloads = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                            // RELATIVE_PATH places the entry in Downloads, and on API 29+ an app
                            // may insert its own files there without storage permission.
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            ContentResolver resolver = ctx.getContentResolver();
                            Uri downloadUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                            if (downloadUri != null) {
                                // savedToDownloads is set only after a write through a non-null
                                // stream, so a null URI or stream falls through to the legacy
                                // path.
                                try (OutputStream os = resolver.openOutputStream(downloadUri)) {
                                    if (os != null) {
                                        os.write(raw);
                                        os.flush();
                                        savedToDownloads = true;
                                        Log.d(TAG, "exportBackup saved via MediaStore: " + safeName);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "MediaStore download insert error, falling back", t);
                        }
                    }
                    if (!savedToDownloads) {
                        // Fallback: write to public Downloads via legacy path (may require WRITE_EXTERNAL_STORAGE)
                        try {
                            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!downloadsDir.exists()) downloadsDir.mkdirs();
                            // A name that resolves outside Downloads throws, is logged, and the
                            // export moves on to the cache copy, where the same check fails again.
                            File file = resolveInside(downloadsDir, safeName);
                            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                                fos.write(raw);
                                fos.flush();
                            }
                            // Notify MediaScanner so it appears in file managers / Drive
                            MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
                            Log.d(TAG, "exportBackup saved via File: " + file.getAbsolutePath());
                        } catch (Throwable t) {
                            Log.w(TAG, "Legacy download file error", t);
                        }
                    }
                    // 2) Always also offer a share sheet via cache copy so the user can pick Drive / etc.
                    File cacheDir = new File(ctx.getCacheDir(), "exports");
                    if (!cacheDir.exists()) cacheDir.mkdirs();
                    // This check runs outside the inner try blocks, so a name refused here aborts
                    // the export with the error toast.
                    File cacheFile = resolveInside(cacheDir, safeName);
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(cacheFile)) {
                        fos.write(raw);
                        fos.flush();
                    }
                    // The share URI appends only the bare file name to
                    // VoucherProvider.CONTENT_URI, not the exports folder.
                    android.net.Uri contentUri = android.net.Uri.parse(VoucherProvider.CONTENT_URI + "/" + cacheFile.getName());
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, safeName);
                    intent.putExtra(Intent.EXTRA_TEXT, "Copia de seguridad MesaFacil: " + safeName);
                    // The read grant lets the receiving app open the content URI, and grants also
                    // cover ClipData, which is why the URI is placed there as well.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        intent.setClipData(android.content.ClipData.newRawUri(safeName, contentUri));
                    }
                    Intent chooser = Intent.createChooser(intent, "Guardar o compartir: " + safeName);
                    // NEW_TASK is needed when ctx is not an Activity; the grant flag is repeated
                    // on the chooser so the permission reaches the chosen target.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(chooser);
                    showToast("Copia guardada en Descargas. Elige donde guardarla.");
                } catch (Throwable t) {
                    Log.e(TAG, "exportBackup error", t);
                    showToast("Error al exportar: " + t.getMessage());
                }
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    @JavascriptInterface
    public boolean isBluetoothAvailable() {
        // True when the device has a Bluetooth adapter, even if it is turned off.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @JavascriptInterface
    public void printSystem(final String html, final String jobName) {
        final Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final PrintManager printManager =
                            (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                    if (printManager == null) {
                        showToast("Servicio de impresión no disponible");
                        return;
                    }
                    WebView printWebView = new WebView(act);
                    WebSettings ps = printWebView.getSettings();
                    ps.setJavaScriptEnabled(true);
                    ps.setLoadsImagesAutomatically(true);
                    ps.setDomStorageEnabled(true);
                    printWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(final WebView localWebView, String url) {
                            try {
                                // Printing starts from onPageFinished, so the adapter is created
                                // only after the HTML has loaded.
                                PrintDocumentAdapter printAdapter =
                                        localWebView.createPrintDocumentAdapter(jobName);
                                
                                // 300 DPI print attributes (A4 paper size, no margins)
                                android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                                        .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                                        .setResolution(new android.print.PrintAttributes.Resolution("print_300", "print", 300, 300))
                                        .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
                                        .build();
                                        
                                // The attributes preset A4, 300 DPI and no margins for the job,
                                // and the user can still change them in the print dialog.
                                printManager.print(jobName, printAdapter, attrs);
                            } catch (Exception inner) {
                                Log.e(TAG, "printSystem error inside onPageFinished", inner);
                            }
                        }
                    });
                    // The base URL is the app's asset folder, so relative image or style paths in
                    // the HTML resolve against bundled assets.
                    printWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    Log.e(TAG, "printSystem error", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void shareVoucherImage(final String base64Data, final String captionText, final String filename) {
        Activity act = getActivity();
        final Context ctx = act != null ? act : mContext;
        if (ctx == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String pureBase64 = base64Data;
                    if (pureBase64.contains(",")) {
                        pureBase64 = pureBase64.substring(pureBase64.indexOf(",") + 1);
                    }
                    byte[] decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT);
                    File cacheDir = new File(ctx.getCacheDir(), "vouchers");
                    if (!cacheDir.exists()) cacheDir.mkdirs();
                    // The extension test ignores case: 'recibo' becomes 'recibo.png', 'foto.JPG'
                    // is kept and 'foto.jpeg' becomes 'foto.jpeg.png'. The MIME type below is
                    // image/png for any name.
                    final String safeName = (filename != null && !filename.trim().isEmpty()) ? filename.trim() : "voucher_" + System.currentTimeMillis() + ".png";
                    // Append .png unless the name already ends in .png or .jpg
                    final String finalFilename = (safeName.toLowerCase().endsWith(".png") || safeName.toLowerCase().endsWith(".jpg")) ? safeName : (safeName + ".png");
                    // A name that resolves outside the vouchers folder throws here and ends the
                    // share without a chooser.
                    File imageFile = resolveInside(cacheDir, finalFilename);
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(imageFile)) {
                        fos.write(decodedBytes);
                        fos.flush();
                    }
                    android.net.Uri contentUri = android.net.Uri.parse(VoucherProvider.CONTENT_URI + "/" + imageFile.getName());
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    if (captionText != null && !captionText.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_TEXT, captionText);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Try to directly target WhatsApp first to skip the intermediate chooser menu
                    android.content.pm.PackageManager pm = ctx.getPackageManager();
                    boolean launchedDirect = false;
                    String[] waPackages = { "com.whatsapp", "com.whatsapp.w4b" };
                    for (String pkg : waPackages) {
                        try {
                            // getPackageInfo throws when the package is not installed, and a
                            // failing startActivity is caught the same way, so the loop moves on
                            // to the next package.
                            pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_ACTIVITIES);
                            Intent directIntent = new Intent(intent);
                            directIntent.setPackage(pkg);
                            directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ctx.startActivity(directIntent);
                            launchedDirect = true;
                            break;
                        } catch (Exception ignored) {
                            // WhatsApp not found, catch and continue
                        }
                    }

                    if (!launchedDirect) {
                        Intent chooserTarget = Intent.createChooser(intent, "Compartir Voucher");
                        chooserTarget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ctx.startActivity(chooserTarget);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in shareVoucherImage", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void shareVoucherImage(final String base64Data, final String captionText) {
        // Always uses the fixed name voucher.png, so each share overwrites the previously cached
        // image.
        shareVoucherImage(base64Data, captionText, "voucher.png");
    }

    @JavascriptInterface
    public void shareTicketWhatsApp(final String text, final String title) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity act = getActivity();
                    Context localCtx = act != null ? act : mContext;
                    if (localCtx == null) return;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
                    if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    android.content.pm.PackageManager pm = localCtx.getPackageManager();
                    String[] waPackages = { "com.whatsapp", "com.whatsapp.w4b" };
                    boolean launched = false;
                    for (String pkg : waPackages) {
                        try {
                            pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_ACTIVITIES);
                            Intent directIntent = new Intent(intent);
                            directIntent.setPackage(pkg);
                            directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            localCtx.startActivity(directIntent);
                            launched = true;
                            break;
                        } catch (Exception ignored) {}
                    }
                    if (!launched) {
                        Intent chooser = Intent.createChooser(intent, title != null ? title : "Compartir");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localCtx.startActivity(chooser);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in shareTicketWhatsApp", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void shareText(final String text, final String title) {
        // Same behavior as shareTicketWhatsApp, preferred packages included.
        shareTicketWhatsApp(text, title);
    }

    // --- Persistencia Silenciosa ---
    @JavascriptInterface
    public void saveDb(final String dataStr) {
        // When the registered activity is a MainActivity, saving is handed to it. Otherwise the
        // string is written as UTF-8 to a fixed file in internal storage, replacing any earlier
        // content. In that path a null dataStr or a write failure is only logged, so the page gets
        // no failure signal.
        if (sMainActivity instanceof MainActivity) {
            ((MainActivity) sMainActivity).saveDbToDisk(dataStr);
        } else {
            try {
                java.io.File file = new java.io.File(mContext.getFilesDir(), "heladeriafacil_database_store.json");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    fos.write(dataStr.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.e(TAG, "saveDb error", e);
            }
        }
    }

    @JavascriptInterface
    public String loadDb() {
        // Returns '' rather than null in every case so JavaScript can test for emptiness. Without
        // a MainActivity it reads the main store file, then a second file name when the first is
        // missing; a read error also gives ''.
        if (sMainActivity instanceof MainActivity) {
            String loaded = ((MainActivity) sMainActivity).loadDbFromDisk();
            return loaded != null ? loaded : "";
        } else {
            try {
                java.io.File file = new java.io.File(mContext.getFilesDir(), "heladeriafacil_database_store.json");
                if (!file.exists()) {
                    file = new java.io.File(mContext.getFilesDir(), "heladeriafacil_db.json");
                }
                if (!file.exists()) return "";
                return readFileToString(file);
            } catch (Exception e) {
                Log.e(TAG, "loadDb error", e);
                return "";
            }
        }
    }

    @JavascriptInterface
    public void saveSnapshot(final String dataStr) {
        // Writes the internal copy first and the public copy second; if the internal write throws,
        // the public copy is skipped. loadSnapshot reads the two in the same order.
        try {
            // Guardar en almacenamiento interno profundo
            java.io.File internalFile = new java.io.File(mContext.getFilesDir(), "heladeriafacil_pre_update_snapshot.json");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(internalFile)) {
                fos.write(dataStr.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                fos.flush();
            }
            Log.d(TAG, "saveSnapshot: Saved pre-update snapshot silently to internal storage");
            // Guardar también en carpeta pública de Descargas como respaldo de pre-actualización
            saveSilentToDownloads(dataStr, "heladeriafacil_pre_update_snapshot.json");
        } catch (Exception e) {
            Log.e(TAG, "saveSnapshot error", e);
        }
    }

    /**
     * Writes JSON into a RestMesaFacil_Backups folder under Downloads, through MediaStore on API
     * 29+, returning on success. If that path fails or yields no URI or stream, it falls through
     * to direct file IO followed by a media scan. Every error is logged and swallowed. A blank
     * filename uses the snapshot name.
     */
    private void saveSilentToDownloads(final String json, final String filename) {
        try {
            byte[] raw = json.getBytes(StandardCharsets.UTF_8);
            String safeName = (filename != null && !filename.trim().isEmpty()) ? filename.trim() : "heladeriafacil_pre_update_snapshot.json";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RestMesaFacil_Backups");
                    ContentResolver resolver = mContext.getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream os = resolver.openOutputStream(uri)) {
                            if (os != null) {
                                os.write(raw);
                                os.flush();
                                Log.d(TAG, "saveSilentToDownloads via MediaStore: " + safeName);
                                // Returns only after a real write, so reaching the code below
                                // means MediaStore did not store the file.
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "saveSilentToDownloads MediaStore fallback", t);
                }
            }
            // Fallback legacy file IO
            try {
                java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RestMesaFacil_Backups");
                if (!dir.exists()) dir.mkdirs();
                java.io.File file = new java.io.File(dir, safeName);
                try (java.io.FileOutputStream fos2 = new java.io.FileOutputStream(file)) {
                    fos2.write(raw);
                    fos2.flush();
                }
                try {
                    // Media scan failures are ignored because the file itself is already written.
                    MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, new String[]{"application/json"}, null);
                } catch (Throwable ignored) {}
                Log.d(TAG, "saveSilentToDownloads via File: " + file.getAbsolutePath());
            } catch (Throwable t2) {
                Log.e(TAG, "saveSilentToDownloads error", t2);
            }
        } catch (Throwable t) {
            Log.e(TAG, "saveSilentToDownloads error", t);
        }
    }

    @JavascriptInterface
    public String loadSnapshot() {
        try {
            java.io.File file = new java.io.File(mContext.getFilesDir(), "heladeriafacil_pre_update_snapshot.json");
            if (!file.exists()) {
                // Fallback a la carpeta pública de descargas
                java.io.File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                file = new java.io.File(new java.io.File(downloadsDir, "RestMesaFacil_Backups"), "heladeriafacil_pre_update_snapshot.json");
            }
            if (!file.exists()) return "";
            return readFileToString(file);
        } catch (Exception e) {
            Log.e(TAG, "loadSnapshot error", e);
            return "";
        }
    }

    @JavascriptInterface
    public void pickBackupFile() {
        // Does nothing unless the registered activity is a MainActivity.
        if (sMainActivity instanceof MainActivity) {
            ((MainActivity) sMainActivity).pickBackupFile();
        }
    }

    @JavascriptInterface
    public String getDeviceId() {
        // Returns '' when no MainActivity is registered, so callers must treat an empty id as
        // unavailable.
        if (sMainActivity instanceof MainActivity) {
            return ((MainActivity) sMainActivity).getOrInitDeviceId();
        }
        return "";
    }
}
