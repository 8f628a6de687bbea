/*
 * Exercises MainActivity through its bridge and WebView. It covers startup wiring, the script
 * injected when the page finishes, device id lookup, storing and merging the JSON database,
 * licence errors, restoring a backup picked with the document picker, the WebView file chooser and
 * toasts. Replies that arrive later are checked with await on the last evaluated script; direct
 * bridge results are asserted at once.
 */
package com.elteza.heladeriafacil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsThePageRegistersTheBridgeAndAsksForPermissions() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elteza.heladeriafacil");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        // The same bridge object also answers under the MesaFacilNative name, so page code using
        // either name reaches the same state.
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("MesaFacilNative"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void thePageHoldsEveryCallbackTheNativeCodeCalls() throws Exception {
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), UTF_8);
        // Each name must appear as a "name: function" member in the bundled index.html, because
        // native code calls these callbacks by name.
        for (String callback : new String[]{"onNativeLicenseActivationSuccess", "onNativeLicenseActivationError",
                "onNativeLicenseMigrationSuccess", "onNativeLicenseMigrationError", "onNativeFileRestoredBase64",
                "onFileRestoreError", "onBackupFileCancelled", "onPosPrinterConnectionChanged"}) {
            assertTrue(callback, page.contains(callback + ": function"));
        }
    }

    @Test
    public void pageLoadInjectsTheDeviceIdAndTheStoredDatabase() {
        bridge.saveDb("{\"restaurant\":{\"name\":\"Helados d'Ana\"}}");
        // onPageFinished is called by hand; the script it evaluates then carries the database
        // saved just before.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        String js = lastJs();
        assertTrue(js.contains("window.__MESAFACIL_ANDROID_NATIVE__ = true;"));
        assertTrue(js.contains("window.__MESAFACIL_DEVICE_ID__ = '" + bridge.getDeviceId() + "';"));
        // The apostrophe in the stored name comes back as \' so the JSON can sit inside a
        // single-quoted JavaScript string.
        assertTrue(js.contains("window.__MESAFACIL_NATIVE_DB_RAW__ = '{\"restaurant\":{\"name\":\"Helados d\\'Ana\"}}';"));
    }

    @Test
    public void deviceIdKeepsTheFlutterIdElseComesFromAndroidIdElseFromAUuid() throws Exception {
        File idFile = new File(activity.getFilesDir(), "heladeriafacil_device_id.txt");
        File flutterId = new File(flutterDir(), "heladeriafacil_device_id.txt");
        // The trailing newline is trimmed. The id read from the app_flutter copy is returned and
        // also written to the internal id file.
        write(flutterId, "ABCD-1234-EF56-7890\n");
        assertEquals("ABCD-1234-EF56-7890", bridge.getDeviceId());
        assertEquals("ABCD-1234-EF56-7890", read(idFile));

        // Both files are removed so the next lookup falls through to ANDROID_ID.
        assertTrue(idFile.delete() && flutterId.delete());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The 16 hex digits are upper-cased and split into groups of four, so 9774d56d682e549c
        // becomes 9774-D56D-682E-549C.
        assertEquals("9774-D56D-682E-549C", bridge.getDeviceId());

        // The previous call stored its id in the internal file, which would otherwise win over the
        // new ANDROID_ID.
        assertTrue(idFile.delete());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // A three-character ANDROID_ID still yields an id of four hex groups of four. The second
        // call must return the same value, kept from the first.
        String id = bridge.getDeviceId();
        assertTrue(id, id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        assertEquals(id, bridge.getDeviceId());
    }

    @Test
    public void saveDbWritesTheStoreAndItsFlutterMirror() throws Exception {
        // The app_flutter directory is created first; saveDb then writes the same text there and
        // in the files directory.
        assertTrue(flutterDir().mkdirs());
        String db = "{\"sales\":[{\"id\":\"v1\"}]}";
        bridge.saveDb(db);
        assertEquals(db, read(new File(activity.getFilesDir(), "heladeriafacil_database_store.json")));
        assertEquals(db, read(new File(flutterDir(), "heladeriafacil_database_store.json")));
        assertEquals(db, bridge.loadDb());

        // A postMessage with action saveDb takes its dbJson string through the same save path.
        bridge.postMessage("{\"action\":\"saveDb\",\"dbJson\":\"{\\\"tables\\\":[]}\"}");
        assertEquals("{\"tables\":[]}", bridge.loadDb());
    }

    @Test
    public void loadDbRecoversLicenceSalesRestaurantAndTablesFromTheLegacyFile() throws Exception {
        File files = activity.getFilesDir();
        // Only the legacy file exists at first, so loadDb returns its data.
        write(new File(files, "heladeriafacil_db.json"), "{\"license\":{\"status\":\"active\",\"plan\":\"Permanente\"},"
                + "\"sales\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"restaurant\":{\"name\":\"Helados Ana\"},\"tables\":[{\"id\":1}]}");
        assertEquals("Helados Ana", new JSONObject(bridge.loadDb()).getJSONObject("restaurant").getString("name"));

        // The store now holds a trial licence, sales b and c, the name "Mi Restaurante" and eight
        // tables, and loadDb merges the legacy file into it.
        write(new File(files, "heladeriafacil_database_store.json"), "{\"license\":{\"status\":\"trial\"},"
                + "\"sales\":[{\"id\":\"b\"},{\"id\":\"c\"}],\"restaurant\":{\"name\":\"Mi Restaurante\"},\"tables\":[1,2,3,4,5,6,7,8]}");
        JSONObject db = new JSONObject(bridge.loadDb());
        assertEquals("active", db.getJSONObject("license").getString("status"));
        JSONArray sales = db.getJSONArray("sales");
        // Sales are joined by id: b and c come from the store first, then a from the legacy file,
        // and the duplicate b is kept once. That gives 3 sales in the order b, c, a.
        assertEquals(3, sales.length());
        assertEquals("bca", sales.getJSONObject(0).getString("id") + sales.getJSONObject(1).getString("id")
                + sales.getJSONObject(2).getString("id"));
        // The legacy restaurant name and its single table replace the store's values, just as the
        // active licence replaced the trial one.
        assertEquals("Helados Ana", db.getJSONObject("restaurant").getString("name"));
        assertEquals(1, db.getJSONArray("tables").length());
        // Merging also leaves a backup_migration file in the files directory.
        assertTrue(new File(files, "heladeriafacil_database_store.backup_migration.json").exists());
    }

    @Test
    public void aWrongLicenceKeyIsRefusedWithTheDeviceId() throws Exception {
        String id = bridge.getDeviceId();
        bridge.postMessage("{\"action\":\"activateLicense\",\"key\":\"MF-PERM-0000-0000-0000-0000\"}");
        // The refusal reaches the page later through a script, so the test polls for it. The
        // message names this device's id.
        await(() -> lastJs().contains(
                "onNativeLicenseActivationError('La clave ingresada no corresponde a este dispositivo (" + id + ").')"));
    }

    @Test
    public void aSignedLicenceThatIsNotJsonIsRefused() {
        bridge.postMessage("{\"action\":\"restoreSignedLicense\",\"licenseJson\":\"no es json\"}");
        // The error is already in the last script when postMessage returns, so no await is needed.
        assertTrue(lastJs().contains("onNativeLicenseMigrationError('Licencia no válida')"));
    }

    @Test
    public void restoringABackupHandsTheFileToThePage() throws Exception {
        bridge.pickBackupFile();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // The picker result points at a file that VoucherProvider serves from cache/exports, so
        // the app reads real bytes through the content resolver.
        write(new File(activity.getCacheDir(), "exports/copia.json"), "{\"a\":1}");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(VoucherProvider.CONTENT_URI + "/copia.json")));
        // The page receives the file as NO_WRAP Base64 followed by its name.
        String base64 = Base64.encodeToString("{\"a\":1}".getBytes(UTF_8), Base64.NO_WRAP);
        await(() -> lastJs().contains("onNativeFileRestoredBase64('" + base64 + "', 'copia.json')"));

        // falta.json does not exist, so the provider throws and the page gets onFileRestoreError
        // with the read error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(VoucherProvider.CONTENT_URI + "/falta.json")));
        await(() -> lastJs().contains("onFileRestoreError('Error al leer el archivo:"));

        // A cancelled pick with no data reaches the page as onBackupFileCancelled.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        await(() -> lastJs().contains("onBackupFileCancelled()"));
    }

    @Test
    public void theFileChooserHandsBackOneSeveralOrNoUris() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri first = Uri.parse("content://docs/uno.png");
        Uri second = Uri.parse("content://docs/dos.png");
        // The second result carries two URIs in its ClipData and no data URI; the third is a
        // cancel with no intent.
        ClipData both = ClipData.newRawUri("", first);
        both.addItem(new ClipData.Item(second));
        Intent[] results = {new Intent().setData(first), new Intent(), null};
        results[1].setClipData(both);
        for (Intent result : results) {
            // Each round opens a new chooser and must hand its result to the callback passed in
            // that call.
            assertTrue(chrome.onShowFileChooser(webView, received::add, null));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{first}, received.get(0));
        assertArrayEquals(new Uri[]{first, second}, received.get(1));
        // A cancelled chooser passes null rather than an empty array.
        assertNull(received.get(2));
    }

    @Test
    public void logToAppShowsAToast() {
        bridge.logToApp("Venta guardada");
        // The toast is posted to the main thread, so the looper must run before the toast can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Venta guardada", ShadowToast.getTextOfLatestToast());
    }
}
