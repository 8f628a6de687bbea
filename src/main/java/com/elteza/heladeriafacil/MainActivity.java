/*
 * Hosts a web page bundled in the app assets inside a full-screen WebView and gives it one Java
 * bridge object, registered under two JavaScript names, through which the page reads and writes
 * its JSON database, device identifier and license, picks and exports backups, prints and shares.
 * When a page finishes loading, the activity injects globals holding the device id and the raw
 * database text; after that the page calls the bridge directly, and slow or UI-bound work (license
 * checking, document picking, reading a picked file) reports back by evaluating callbacks on
 * window.App. The database and id files live in the app files directory, with older copies under
 * an app_flutter directory in the data dir that are merged in on load and mirrored on save.
 * Activity results are routed by request code either to the WebView file-input callback or to the
 * backup-restore flow. The file methods are synchronized on the activity because bridge calls
 * arrive on a thread other than the UI thread.
 */
package com.elteza.heladeriafacil;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MesaFacilNative";
    /**
     * HMAC-SHA256 key used to derive the per-device license signature; changing it makes every key
     * computed with the old value stop matching.
     */
    private static final String OFFLINE_SECRET = "OFFLINE_SECRET_PLACEHOLDER";
    /**
     * Name of the primary database file in the files directory, and also of the mirrored copy
     * written under app_flutter.
     */
    private static final String DB_FILE_NAME = "heladeriafacil_database_store.json";
    /**
     * Only ever read, as a fallback migration source in loadDbFromDisk; nothing here writes a file
     * with this name.
     */
    private static final String LEGACY_DB_FILE_NAME = "heladeriafacil_db.json";
    private static final String DEVICE_ID_FILE_NAME = "heladeriafacil_device_id.txt";
    /**
     * Request codes that onActivityResult uses to tell a WebView file-input result from a
     * backup-restore pick.
     */
    private static final int FILECHOOSER_RESULTCODE = 1003;
    private static final int NATIVE_PICK_BACKUP_CODE = 1004;

    private WebView webView;
    /**
     * Pending callback from onShowFileChooser, kept until onActivityResult answers it; reset to
     * null after every answer so it is answered at most once.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Receives the printer, sharing, snapshot and export calls that LabBridge forwards.
     */
    private NativeLab mNativeLab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(15, 23, 42)); // bg-slate-900

        // Built in code rather than inflated, and used as the whole content view.
        webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The page is loaded from a file URL, so these two settings decide which other files and
        // origins its scripts may request.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Registered statically before the NativeLab instance is constructed.
        NativeLab.setMainActivity(this);
        mNativeLab = new NativeLab(this, webView);
        LabBridge labBridge = new LabBridge(this, mNativeLab);
        // The same bridge instance goes under both global names, so page code using either name
        // reaches the same methods and the same synchronized state.
        webView.addJavascriptInterface(labBridge, "NativeLab");
        webView.addJavascriptInterface(labBridge, "MesaFacilNative");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A still-pending request is answered with null before being replaced, so the
                // earlier file input is resolved rather than left waiting.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                mUploadMessage = filePathCallback;
                Intent intent = null;
                // createIntent is used when available; if it throws, the fallback below asks for
                // any openable file of any type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        intent = fileChooserParams.createIntent();
                    } catch (Exception e) {
                        intent = null;
                    }
                }
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }
                // Returning true promises the WebView that the callback will be answered later in
                // onActivityResult; if the chooser cannot start, the callback is answered with
                // null here and false is returned.
                try {
                    startActivityForResult(Intent.createChooser(intent, "Seleccionar archivo"), FILECHOOSER_RESULTCODE);
                    return true;
                } catch (Exception e) {
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                    return false;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Runs after every page load, so the globals are set again after each
                    // navigation or reload; the id and database are read on the UI thread.
                    String deviceId = getOrInitDeviceId();
                    String dbRaw = loadDbFromDisk();
                    
                    StringBuilder injector = new StringBuilder();
                    injector.append("window.__MESAFACIL_ANDROID_NATIVE__ = true; ");
                    injector.append("window.__MESAFACIL_DEVICE_ID__ = '").append(deviceId).append("'; ");
                    if (dbRaw != null && !dbRaw.trim().isEmpty()) {
                        // Backslashes are escaped before quotes so the added escapes are not
                        // doubled, letting the JSON sit inside a single-quoted literal; line
                        // breaks are not escaped because loadDbFromDisk returns either
                        // JSONObject.toString output or readFileToString output, and neither
                        // contains raw line breaks.
                        String safeRaw = dbRaw.replace("\\", "\\\\").replace("'", "\\'");
                        injector.append("window.__MESAFACIL_NATIVE_DB_RAW__ = '").append(safeRaw).append("'; ");
                    }
                    // All globals are set in one script; if reading the id or database throws,
                    // nothing is injected and the page loads without them.
                    webView.evaluateJavascript(injector.toString(), null);
                } catch (Exception ignored) {}
            }
        });

        // Loaded only after the clients and bridge objects are installed, so the first load
        // already sees the interfaces and the injection hook.
        webView.loadUrl("file:///android_asset/index.html");

        // Solicitar permisos runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (API 31) +
            // On API 31 and up the Bluetooth connect and scan runtime permissions exist and are
            // asked for together with fine location; on 23 to 30 only location is asked; below 23
            // nothing is requested at runtime.
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 101);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6 (API 23) +
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 101);
        }
    }

    // Escapa texto para insertarlo dentro de un literal JS entre comillas simples
    private static String escapeJs(String value) {
        // String.valueOf turns null into the text "null". Backslash goes first so later escapes
        // are not doubled: a'b\c becomes a\'b\\c, and line breaks become \n and \r.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // --- Lectura/Escritura de Archivo con Atomicidad Temporal (.tmp) ---
    private String readFileToString(File file) {
        // Returns null both for a missing file and for any read error, so callers cannot tell the
        // two apart.
        if (file == null || !file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators and lines are joined with nothing, so "a\nb"
            // becomes "ab"; harmless for JSON, where line breaks are whitespace, and for the
            // one-line id file.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void writeStringToFile(File file, String data) {
        if (file == null || data == null) return;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // Missing parent directories are created so the temp file can be opened inside
                // them.
                parent.mkdirs();
            }
            // Escritura atómica: primero a un .tmp y luego se renombra sobre el destino.
            File tempFile = new File(parent, file.getName() + ".tmp");
            // The temp file sits next to the target and is overwritten on every write.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(data.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            // The rename happens only when the temp file has content, so writing an empty string
            // never replaces the target.
            if (tempFile.exists() && tempFile.length() > 0) {
                tempFile.renameTo(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "writeStringToFile error", e);
        }
    }

    private JSONObject readJsonFile(File file) {
        String content = readFileToString(file);
        // Text shorter than five characters after trimming counts as absent, so a file holding
        // "{}" or "null" is treated like a missing file by the migration logic.
        if (content == null || content.trim().length() < 5) return null;
        try {
            return new JSONObject(content.trim());
        } catch (Exception e) {
            return null;
        }
    }

    // --- Identificador de dispositivo (XXXX-XXXX-XXXX-XXXX) ---
    synchronized String getOrInitDeviceId() {
        // Once this file holds a non-blank id it is authoritative and every later call returns it
        // unchanged.
        File idFile = new File(getFilesDir(), DEVICE_ID_FILE_NAME);
        if (idFile.exists()) {
            String existingId = readFileToString(idFile);
            if (existingId != null && !existingId.trim().isEmpty()) {
                return existingId.trim();
            }
        }

        // Intento 0: Leer el Device ID antiguo de Flutter
        File flutterDir = new File(getApplicationInfo().dataDir, "app_flutter");
        // Second source: an id found under app_flutter is copied into the files directory so the
        // next call takes the first branch.
        File legacyIdFile = new File(flutterDir, DEVICE_ID_FILE_NAME);
        if (legacyIdFile.exists()) {
            String legacyId = readFileToString(legacyIdFile);
            if (legacyId != null && !legacyId.trim().isEmpty()) {
                String finalId = legacyId.trim();
                writeStringToFile(idFile, finalId);
                Log.i(TAG, "Preserved legacy device ID from Flutter: " + finalId);
                return finalId;
            }
        }

        // Intento 1: Generar ID a partir del Android ID
        String generatedId = null;
        try {
            // ANDROID_ID is used only when it has at least eight characters; otherwise, or if
            // reading it throws, the UUID fallback applies.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 8) {
                // Uppercases, keeps only hex digits, pads with zeros to 16 and cuts to 16, then
                // groups by four. Example: "1a2b3c4d" becomes "1A2B3C4D", then "1A2B3C4D00000000",
                // then "1A2B-3C4D-0000-0000".
                String clean = androidId.toUpperCase().replaceAll("[^A-F0-9]", "");
                while (clean.length() < 16) {
                    clean += "0";
                }
                clean = clean.substring(0, 16);
                generatedId = clean.substring(0, 4) + "-" +
                              clean.substring(4, 8) + "-" +
                              clean.substring(8, 12) + "-" +
                              clean.substring(12, 16);
            }
        } catch (Exception ignored) {}

        // Intento 2: Fallback de UUID si ANDROID_ID no esta disponible
        if (generatedId == null) {
            // A UUID without dashes has 32 hex digits; taking the first 16 gives the same
            // XXXX-XXXX-XXXX-XXXX shape as the ANDROID_ID path.
            String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            String cleanUuid = uuid.substring(0, 16);
            generatedId = cleanUuid.substring(0, 4) + "-" +
                          cleanUuid.substring(4, 8) + "-" +
                          cleanUuid.substring(8, 12) + "-" +
                          cleanUuid.substring(12, 16);
        }

        // Persisting the result keeps the id stable, which matters most for the random UUID
        // fallback; without this write, every call could return a different id.
        writeStringToFile(idFile, generatedId);
        return generatedId;
    }

    // Helper para verificar si la base de datos es realmente relevante
    private boolean hasNonEmptyArray(JSONObject json, String key) {
        // Null JSON, a missing key, a non-array value and an empty array all return false.
        if (json == null) return false;
        JSONArray arr = json.optJSONArray(key);
        return arr != null && arr.length() > 0;
    }

    /**
     * Active only when a license object exists and its status equals "active" in any letter case.
     */
    private boolean isLicenseActive(JSONObject json) {
        if (json == null) return false;
        JSONObject license = json.optJSONObject("license");
        return license != null && "active".equalsIgnoreCase(license.optString("status", ""));
    }

    private boolean hasCustomItems(JSONObject json) {
        if (json == null) return false;
        JSONArray tables = json.optJSONArray("tables");
        // Any table or product count other than exactly 8 counts as customized, while a missing
        // array does not. Example: 8 tables and 8 products gives false; 10 tables gives true.
        if (tables != null && tables.length() != 8) return true; // different than 8 means custom/edited
        JSONArray products = json.optJSONArray("products");
        if (products != null && products.length() != 8) return true;
        return false;
    }

    /**
     * Appends legacy sales into the primary's array in place, skipping ids the primary already
     * has, and reports whether anything was added; any exception yields false.
     */
    private boolean mergeSales(JSONObject primary, JSONObject legacy) {
        try {
            JSONArray primarySales = primary.optJSONArray("sales");
            JSONArray legacySales = legacy.optJSONArray("sales");
            
            if (legacySales == null || legacySales.length() == 0) return false;
            // With no sales array in the primary, the legacy array object itself is placed into
            // the primary.
            if (primarySales == null) {
                primary.put("sales", legacySales);
                return true;
            }
            
            HashSet<String> seenIds = new HashSet<>();
            for (int i = 0; i < primarySales.length(); i++) {
                JSONObject s = primarySales.optJSONObject(i);
                if (s != null) {
                    // Sales without an id are keyed by position as "idx_i" here and "leg_i" for
                    // legacy, so id-less entries from the two sides never match each other.
                    seenIds.add(s.optString("id", "idx_" + i));
                }
            }
            
            boolean addedAny = false;
            for (int i = 0; i < legacySales.length(); i++) {
                JSONObject s = legacySales.optJSONObject(i);
                if (s != null) {
                    String id = s.optString("id", "leg_" + i);
                    // The new id joins the set, so a duplicate within the legacy array is appended
                    // only once. Example: primary ids A and B, legacy ids A, C, C appends one C
                    // and returns true.
                    if (!seenIds.contains(id)) {
                        primarySales.put(s);
                        seenIds.add(id);
                        addedAny = true;
                    }
                }
            }
            return addedAny;
        } catch (Exception e) {
            return false;
        }
    }

    // --- Carga de la base de datos con migración desde almacenamiento legado ---
    synchronized String loadDbFromDisk() {
        try {
            // All four candidate files are parsed on every load; unreadable or near-empty ones
            // come back null.
            File primaryFile = new File(getFilesDir(), DB_FILE_NAME);
            File legacyFlutterFile = new File(new File(getApplicationInfo().dataDir, "app_flutter"), DB_FILE_NAME);
            File legacyRootFile = new File(getFilesDir(), LEGACY_DB_FILE_NAME);
            File legacyRootFileFlutter = new File(new File(getApplicationInfo().dataDir, "app_flutter"), LEGACY_DB_FILE_NAME);

            JSONObject primaryDb = readJsonFile(primaryFile);
            JSONObject legacyFlutterDb = readJsonFile(legacyFlutterFile);
            JSONObject legacyRootDb = readJsonFile(legacyRootFile);
            JSONObject legacyRootFlutterDb = readJsonFile(legacyRootFileFlutter);

            JSONObject legacyDb = null;
            // Only one legacy source is used, taken in this order: store-named file under
            // app_flutter, legacy-named file in the files dir, legacy-named file under
            // app_flutter.
            if (legacyFlutterDb != null) {
                legacyDb = legacyFlutterDb;
            } else if (legacyRootDb != null) {
                legacyDb = legacyRootDb;
            } else if (legacyRootFlutterDb != null) {
                legacyDb = legacyRootFlutterDb;
            }

            // Without a usable primary, the chosen legacy database is written as the new primary
            // and returned unchanged; with neither, the result is null.
            if (primaryDb == null) {
                if (legacyDb != null) {
                    Log.i(TAG, "Base de datos primaria no existia. Migrando con exito desde almacenamiento legado...");
                    String legacyContent = legacyDb.toString();
                    writeStringToFile(primaryFile, legacyContent);
                    return legacyContent;
                }
                return null;
            }

            // Primary existe. Si hay legacyDb, verificamos si tiene datos mas valiosos (mejor base de datos)
            if (legacyDb != null) {
                boolean legacyActive = isLicenseActive(legacyDb);
                boolean primaryActive = isLicenseActive(primaryDb);
                boolean recovered = false;

                // 1. Recuperar licencia activa
                if (legacyActive && !primaryActive) {
                    primaryDb.put("license", legacyDb.getJSONObject("license"));
                    Log.i(TAG, "Recuperada licencia activa comercial desde almacenamiento legado.");
                    recovered = true;
                }

                // 2. Recuperar ventas (fusión/unión de historiales)
                boolean primaryHasSales = hasNonEmptyArray(primaryDb, "sales");
                boolean legacyHasSales = hasNonEmptyArray(legacyDb, "sales");
                // An empty or missing primary sales array takes the legacy array whole; when both
                // have sales they are merged by id.
                if (legacyHasSales && !primaryHasSales) {
                    primaryDb.put("sales", legacyDb.getJSONArray("sales"));
                    Log.i(TAG, "Recuperadas ventas historicas desde almacenamiento legado.");
                    recovered = true;
                } else if (legacyHasSales && primaryHasSales) {
                    if (mergeSales(primaryDb, legacyDb)) {
                        recovered = true;
                    }
                }

                // 3. Recuperar informacion comercial del restaurante
                JSONObject primaryRest = primaryDb.optJSONObject("restaurant");
                JSONObject legacyRest = legacyDb.optJSONObject("restaurant");
                if (legacyRest != null) {
                    String legacyName = legacyRest.optString("name", "");
                    String primaryName = (primaryRest != null) ? primaryRest.optString("name", "") : "";
                    // The legacy restaurant block is taken only when its name is non-empty and not
                    // "Mi Restaurante" (any case) while the primary's name is empty or exactly
                    // that default.
                    if (!legacyName.isEmpty() && !"Mi Restaurante".equalsIgnoreCase(legacyName) && (primaryName.isEmpty() || "Mi Restaurante".equalsIgnoreCase(primaryName))) {
                        primaryDb.put("restaurant", legacyRest);
                        Log.i(TAG, "Recuperada informacion comercial del restaurante desde almacenamiento legado.");
                        recovered = true;
                    }
                }

                // 4. Recuperar carta y mesas
                boolean primaryHasCustom = hasCustomItems(primaryDb);
                boolean legacyHasCustom = hasCustomItems(legacyDb);
                // Tables, products, categories and quickNotes move together, so the menu and the
                // tables stay consistent with one another.
                if (legacyHasCustom && !primaryHasCustom) {
                    if (legacyDb.has("tables")) primaryDb.put("tables", legacyDb.get("tables"));
                    if (legacyDb.has("products")) primaryDb.put("products", legacyDb.get("products"));
                    if (legacyDb.has("categories")) primaryDb.put("categories", legacyDb.get("categories"));
                    if (legacyDb.has("quickNotes")) primaryDb.put("quickNotes", legacyDb.get("quickNotes"));
                    Log.i(TAG, "Recuperada carta y mesas personalizadas desde almacenamiento legado.");
                    recovered = true;
                }

                // Writes happen only when something changed. Because later loads find the merged
                // data already in place (for example every legacy sale id is seen), repeated loads
                // stop rewriting the files.
                if (recovered) {
                    File safetyBackupFile = new File(getFilesDir(), "heladeriafacil_database_store.backup_migration.json");
                    // A copy goes to a separate backup file before the primary is overwritten with
                    // the same merged content.
                    writeStringToFile(safetyBackupFile, primaryDb.toString());
                    writeStringToFile(primaryFile, primaryDb.toString());
                }
            }

            return primaryDb.toString();
        } catch (Exception e) {
            // On any failure the primary file's raw text is returned unparsed, or null when it
            // does not exist.
            Log.e(TAG, "Error in loadDbFromDisk", e);
            try {
                File primaryFile = new File(getFilesDir(), DB_FILE_NAME);
                if (primaryFile.exists()) return readFileToString(primaryFile);
            } catch (Exception ignored) {}
            return null;
        }
    }

    synchronized void saveDbToDisk(String dbJson) {
        try {
            File primaryFile = new File(getFilesDir(), DB_FILE_NAME);
            // The page's JSON is written as given, without parsing or validation.
            writeStringToFile(primaryFile, dbJson);

            // Sincronizacion en espejo con el directorio app_flutter si existe
            File flutterDir = new File(getApplicationInfo().dataDir, "app_flutter");
            // The mirror is written only when the app_flutter directory already exists; it is
            // never created here. Keeping it in step means the next load's merge finds nothing in
            // it beyond what the primary already has.
            if (flutterDir.exists() && flutterDir.isDirectory()) {
                File flutterFile = new File(flutterDir, DB_FILE_NAME);
                writeStringToFile(flutterFile, dbJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Validador Criptográfico Offline de MesaFacil ---
    void validateAndApplyLicenseKey(String key) {
        // The HMAC work runs on a new background thread; every outcome reaches the page through
        // evaluateJavascript posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String rawId = getOrInitDeviceId();
                    // Dashes and any other non-alphanumerics are removed before signing, so
                    // "1A2B-3C4D-0000-0000" is signed as "1A2B3C4D00000000".
                    String cleanId = rawId.replaceAll("[^A-Za-z0-9]", "").toUpperCase();

                    // Calcular firma HMAC-SHA256
                    Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                    SecretKeySpec secret_key = new SecretKeySpec(OFFLINE_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                    sha256_HMAC.init(secret_key);

                    byte[] hash = sha256_HMAC.doFinal(cleanId.getBytes(StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hash) {
                        // Each of the 32 HMAC bytes becomes two uppercase hex digits, 64
                        // characters in all; the first 16 characters, grouped by four, form the
                        // expected signature.
                        sb.append(String.format("%02X", b));
                    }
                    String hex = sb.toString().toUpperCase();
                    String expectedSignature = hex.substring(0, 4) + "-" +
                                               hex.substring(4, 8) + "-" +
                                               hex.substring(8, 12) + "-" +
                                               hex.substring(12, 16);

                    // Whitespace is removed and letters uppercased, so " mf-perm-1a2b-..."
                    // compares equal to "MF-PERM-1A2B-...".
                    String cleanKey = key.replaceAll("\\s+", "").toUpperCase();
                    boolean isValid = false;
                    String planName = "Permanente";

                    // The prefix picks the plan: PERM, ANUAL or Y1, Y2, Y5; any other key that
                    // starts with "MF-" and ends with the same signature is accepted as
                    // Permanente.
                    if (cleanKey.equals("MF-PERM-" + expectedSignature)) {
                        isValid = true;
                        planName = "Permanente";
                    } else if (cleanKey.equals("MF-ANUAL-" + expectedSignature) || cleanKey.equals("MF-Y1-" + expectedSignature)) {
                        isValid = true;
                        planName = "PRO Anual";
                    } else if (cleanKey.equals("MF-Y2-" + expectedSignature)) {
                        isValid = true;
                        planName = "Licencia 2 Años";
                    } else if (cleanKey.equals("MF-Y5-" + expectedSignature)) {
                        isValid = true;
                        planName = "Licencia 5 Años";
                    } else if (cleanKey.startsWith("MF-") && cleanKey.endsWith(expectedSignature)) {
                        isValid = true;
                        planName = "Permanente";
                    }

                    // The license is not persisted here; it is handed to the page callback, which
                    // is responsible for storing it.
                    if (isValid) {
                        final JSONObject license = new JSONObject();
                        license.put("status", "active");
                        license.put("plan", planName);
                        license.put("key", cleanKey);
                        license.put("verified", true);
                        license.put("activatedAt", System.currentTimeMillis());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The JSON is placed as an object literal argument rather than
                                // inside a string, so only single quotes are touched.
                                String licJson = license.toString().replace("'", "\\'");
                                webView.evaluateJavascript(
                                    "if(window.App&&window.App.onNativeLicenseActivationSuccess){window.App.onNativeLicenseActivationSuccess(" + licJson + ");}", null);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error text includes the formatted device id so the user can
                                // see which id the key was checked against.
                                webView.evaluateJavascript(
                                    "if(window.App&&window.App.onNativeLicenseActivationError){window.App.onNativeLicenseActivationError('La clave ingresada no corresponde a este dispositivo (" + rawId + ").');}", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // The exception message is escaped before being placed inside the
                    // single-quoted argument.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(
                                "if(window.App&&window.App.onNativeLicenseActivationError){window.App.onNativeLicenseActivationError('Error al validar la clave: " + escapeJs(e.getMessage()) + "');}", null);
                        }
                    });
                }
            }
        }).start();
    }

    void handleSignedLicense(final String licJsonStr) {
        // Reads only the plan and token fields, defaulting to "Permanente" and "MF-SIGNED"; any
        // parse failure sends the migration error callback instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject parsed = new JSONObject(licJsonStr);
                    JSONObject validLicense = new JSONObject();
                    validLicense.put("status", "active");
                    validLicense.put("plan", parsed.optString("plan", "Permanente"));
                    validLicense.put("key", parsed.optString("token", "MF-SIGNED"));
                    validLicense.put("verified", true);
                    validLicense.put("activatedAt", System.currentTimeMillis());

                    String licStr = validLicense.toString().replace("'", "\\'");
                    webView.evaluateJavascript(
                        "if(window.App&&window.App.onNativeLicenseMigrationSuccess){window.App.onNativeLicenseMigrationSuccess(" + licStr + ");}", null);
                } catch (Exception e) {
                    webView.evaluateJavascript(
                        "if(window.App&&window.App.onNativeLicenseMigrationError){window.App.onNativeLicenseMigrationError('Licencia no válida');}", null);
                }
            }
        });
    }

    /**
     * Posted to the UI thread because bridge calls arrive on another thread; the picked document
     * comes back through onActivityResult with NATIVE_PICK_BACKUP_CODE.
     */
    void pickBackupFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The document picker is tried first with the listed MIME types; if no
                    // activity handles it, a GET_CONTENT chooser is used, and if that also fails
                    // the page receives an error callback.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/json", "text/plain", "text/json", "*/*"
                    });
                    startActivityForResult(intent, NATIVE_PICK_BACKUP_CODE);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "Seleccionar archivo de respaldo"), NATIVE_PICK_BACKUP_CODE);
                    } catch (Exception ex) {
                        webView.evaluateJavascript("if (window.App && typeof window.App.onFileRestoreError === 'function') window.App.onFileRestoreError('No se pudo abrir el selector de archivos.');", null);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code has its own branch; other codes are only passed to the superclass.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null) return;
            Uri[] results = null;
            // A cancelled pick or a missing intent leaves results null, which is still delivered
            // so the file input is released.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // ClipData is checked first because it carries multiple selections; otherwise the
                // single data URI is used.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        } else if (requestCode == NATIVE_PICK_BACKUP_CODE) {
            // Any non-OK result or a result without a URI reports cancellation to the page
            // instead.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                final Uri uri = data.getData();
                // The provider query and the full read run on a worker thread; only the callbacks
                // touch the WebView.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Default name used when the provider offers no DISPLAY_NAME column or
                            // no row.
                            String fileName = "respaldo.json";
                            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                            try {
                                if (cursor != null) {
                                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                                        fileName = cursor.getString(nameIndex);
                                    }
                                }
                            } finally {
                                if (cursor != null) cursor.close();
                            }

                            InputStream in = getContentResolver().openInputStream(uri);
                            if (in != null) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The whole file is buffered in memory in 8 KB chunks before
                                // encoding.
                                byte[] chunk = new byte[8192];
                                int read;
                                try {
                                    while ((read = in.read(chunk)) != -1) {
                                        bos.write(chunk, 0, read);
                                    }
                                } finally {
                                    in.close();
                                }
                                // NO_WRAP Base64 contains only letters, digits, +, / and =, so it
                                // can sit in a single-quoted literal unescaped, while the file
                                // name still goes through escapeJs.
                                final String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                                final String finalFileName = fileName;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.evaluateJavascript(
                                            "if (window.App && typeof window.App.onNativeFileRestoredBase64 === 'function') window.App.onNativeFileRestoredBase64('" + base64 + "', '" + escapeJs(finalFileName) + "');", null);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript("if (window.App && typeof window.App.onFileRestoreError === 'function') window.App.onFileRestoreError('Error al leer el archivo: " + escapeJs(e.getMessage()) + "');", null);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Cancellation gets its own callback so the page can tell it apart from a read
                // failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("if (window.App && typeof window.App.onBackupFileCancelled === 'function') window.App.onBackupFileCancelled();", null);
                    }
                });
            }
        }
    }

    /**
     * Its methods run on the WebView bridge thread, so view work is posted to the UI thread and
     * storage goes through the activity's synchronized methods; the printer-state methods are
     * synchronized on this instance, which both JavaScript names share.
     */
    public class LabBridge {
        private final MainActivity mActivity;
        private final NativeLab mLab;

        public LabBridge(MainActivity activity, NativeLab lab) {
            mActivity = activity;
            mLab = lab;
        }

        @JavascriptInterface
        public void logToApp(final String msg) {
            // Toasts must be shown from the UI thread, so the message is posted there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Native Device ID & storage synchronization
        @JavascriptInterface
        public String getDeviceId() {
            return mActivity.getOrInitDeviceId();
        }

        @JavascriptInterface
        public void saveDb(String dbJson) {
            mActivity.saveDbToDisk(dbJson);
        }

        @JavascriptInterface
        public String loadDb() {
            String db = mActivity.loadDbFromDisk();
            // A null database is returned as an empty string so the page always receives a string.
            return db == null ? "" : db;
        }

        @JavascriptInterface
        public void saveSnapshot(String dbJson) {
            mLab.saveSnapshot(dbJson);
        }

        @JavascriptInterface
        public String loadSnapshot() {
            return mLab.loadSnapshot();
        }

        // Printer interface methods
        @JavascriptInterface
        public boolean printEscPosDirect(String overrideMac, String textContent, boolean shouldCut, String base64Logo) {
            return mLab.printEscPosDirect(overrideMac, textContent, shouldCut, base64Logo);
        }

        /**
         * Overloads are chosen by the number of arguments from JavaScript; the shorter forms pass
         * a null logo, and printBluetoothDirect always cuts.
         */
        @JavascriptInterface
        public boolean printEscPosDirect(String overrideMac, String textContent, boolean shouldCut) {
            return mLab.printEscPosDirect(overrideMac, textContent, shouldCut, null);
        }

        @JavascriptInterface
        public boolean printBluetoothDirect(String overrideMac, String textContent) {
            return mLab.printEscPosDirect(overrideMac, textContent, true, null);
        }

        @JavascriptInterface
        public boolean printRawBt(String escposText) {
            try {
                // ISO-8859-1 maps characters 0 to 255 one-to-one to bytes, so ESC/POS control
                // bytes survive; characters outside that range become '?'.
                String b64 = Base64.encodeToString(escposText.getBytes("ISO-8859-1"), Base64.NO_WRAP);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("rawbt:base64," + b64));
                // The intent is limited to one package; if it is not installed, startActivity
                // throws and false is returned.
                intent.setPackage("ru.a402d.rawbtprinter");
                mActivity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean connectPrinter(String address) {
            return mLab.connectPrinter(address);
        }

        @JavascriptInterface
        public synchronized void disconnectPrinter() {
            mLab.disconnectPrinter();
        }

        @JavascriptInterface
        public synchronized boolean isPrinterConnected() {
            return mLab.isPrinterConnected();
        }

        @JavascriptInterface
        public synchronized String getConnectedPrinterMac() {
            return mLab.getConnectedPrinterMac();
        }

        @JavascriptInterface
        public synchronized String getConnectedPrinterName() {
            return mLab.getConnectedPrinterName();
        }

        @JavascriptInterface
        public String getPairedBluetoothPrinters() {
            return mLab.getPairedBluetoothPrinters();
        }

        @JavascriptInterface
        public boolean openCashDrawer(String address) {
            return mLab.openCashDrawer(address);
        }

        @JavascriptInterface
        public boolean openCashDrawer() {
            return mLab.openCashDrawer();
        }

        @JavascriptInterface
        public boolean hasBluetoothPermissions() {
            return mLab.hasBluetoothPermissions();
        }

        @JavascriptInterface
        public boolean requestBluetoothPermissions() {
            return mLab.requestBluetoothPermissions();
        }

        @JavascriptInterface
        public boolean isBluetoothAvailable() {
            return mLab.isBluetoothAvailable();
        }

        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            return mLab.isBluetoothEnabled();
        }

        @JavascriptInterface
        public boolean isAvailable() {
            // Always true, so the page can detect that the bridge exists.
            return true;
        }

        // Sharing and backups
        @JavascriptInterface
        public void printSystem(String htmlContent, String jobName) {
            mLab.printSystem(htmlContent, jobName);
        }

        @JavascriptInterface
        public void shareVoucherImage(String base64Png, String message, String fileName) {
            mLab.shareVoucherImage(base64Png, message, fileName);
        }

        @JavascriptInterface
        public boolean shareVoucherImage(String base64Png, String message) {
            // Returns true whether or not sharing succeeds, because the delegated call returns
            // nothing here.
            mLab.shareVoucherImage(base64Png, message, "voucher.png");
            return true;
        }

        @JavascriptInterface
        public boolean shareVoucherText(String text) {
            // Text sharing, shareText and shareTicketWhatsApp all go through the same NativeLab
            // method; this form fixes the title to "Comprobante".
            mLab.shareTicketWhatsApp(text, "Comprobante");
            return true;
        }

        @JavascriptInterface
        public void shareTicketWhatsApp(String shareText, String title) {
            mLab.shareTicketWhatsApp(shareText, title);
        }

        @JavascriptInterface
        public void shareText(String text, String title) {
            mLab.shareTicketWhatsApp(text, title);
        }

        @JavascriptInterface
        public boolean exportBackup(String content, String fileName) {
            return mLab.exportBackup(content, fileName);
        }

        @JavascriptInterface
        public void pickBackupFile() {
            mActivity.pickBackupFile();
        }

        @JavascriptInterface
        public void postMessage(String message) {
            try {
                // The message must be a JSON object with an action field; parse errors and unknown
                // actions are printed or ignored, and nothing is returned to the page.
                JSONObject json = new JSONObject(message);
                String action = json.optString("action");

                if ("saveDb".equals(action)) {
                    String dbJsonStr = json.optString("dbJson");
                    // Without a dbJson field, the whole message text, action included, is saved as
                    // the database.
                    if (dbJsonStr == null || dbJsonStr.isEmpty()) dbJsonStr = message;
                    mActivity.saveDbToDisk(dbJsonStr);
                } else if ("activateLicense".equals(action) || "migrateLicenseFromBackup".equals(action)) {
                    // The key is trimmed and uppercased here, then cleaned again inside
                    // validateAndApplyLicenseKey.
                    String key = json.optString("key", "").trim().toUpperCase();
                    mActivity.validateAndApplyLicenseKey(key);
                } else if ("restoreSignedLicense".equals(action)) {
                    String licJson = json.optString("licenseJson");
                    mActivity.handleSignedLicense(licJson);
                } else if ("open_drawer".equals(action)) {
                    mLab.openCashDrawer();
                } else if ("share_text".equals(action)) {
                    String sharedText = json.optString("text");
                    mLab.shareTicketWhatsApp(sharedText, "Comprobante");
                } else if ("print".equals(action)) {
                    String html = json.optString("html");
                    String jobName = json.optString("jobName", "Comprobante");
                    mLab.printSystem(html, jobName);
                } else if ("share_image".equals(action)) {
                    String base64 = json.optString("base64");
                    String caption = json.optString("caption");
                    mLab.shareVoucherImage(base64, caption, "voucher.png");
                } else if ("exportBackup".equals(action) || "export_backup".equals(action)) {
                    // The backup text is taken from content, or from data when content is empty;
                    // the file name has its own default.
                    String backupContent = json.optString("content");
                    if (backupContent == null || backupContent.isEmpty()) {
                        backupContent = json.optString("data");
                    }
                    String fileName = json.optString("fileName", "heladeriafacil-backup.json");
                    mLab.exportBackup(backupContent, fileName);
                } else if ("pickBackupFile".equals(action)) {
                    mActivity.pickBackupFile();
                } else if ("saveSnapshot".equals(action)) {
                    String snapshotData = json.optString("json");
                    if (snapshotData == null || snapshotData.isEmpty()) {
                        snapshotData = json.optString("data");
                    }
                    mLab.saveSnapshot(snapshotData);
                } else if ("loadSnapshot".equals(action)) {
                    // The loaded snapshot is discarded because postMessage has no way to return a
                    // value; the page must call loadSnapshot directly to get it.
                    mLab.loadSnapshot();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
