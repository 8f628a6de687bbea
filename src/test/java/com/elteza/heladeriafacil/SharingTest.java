/*
 * Checks how the bridge hands content to other apps and to storage. It covers system printing of
 * HTML, sharing voucher images and backups through VoucherProvider, copies written to Downloads
 * through the media store, text sharing, snapshots and the remote diagnostic log. Two shadows
 * replace the print service and make WebView loads finish at once. Helpers read the chooser the
 * app starts and capture what the shadow content resolver receives.
 */
package com.elteza.heladeriafacil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class SharingTest extends AppTestBase {

    /** Stands in for the print service, which Robolectric lacks: keeps what is sent to print. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        /**
         * These fields are static, so the values outlive the call and the test reads them after
         * printSystem returns; nothing resets them between tests.
         */
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
            jobName = printJobName;
            attributes = printAttributes;
            // No print job is returned, and these tests never read one.
            return null;
        }
    }

    /** A WebView that finishes loading its content at once, as a real page load would. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        @RealObject
        private WebView page;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Firing onPageFinished inside the load call runs whatever the app does at page end
            // before printSystem returns, so the test needs no looper step.
            getWebViewClient().onPageFinished(page, baseUrl);
        }
    }

    private ContentResolver resolver() {
        return activity.getContentResolver();
    }

    /** The intent that the chooser last started by the app offers. */
    private Intent sharedIntent() {
        // Sharing is posted to the main thread, so the looper runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Where the media store's first new entry in Downloads is written. */
    private ByteArrayOutputStream downloadsEntry() {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // This must be registered before the action, so that the app's writes to that entry land
        // in the returned stream.
        shadowOf(resolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), entry);
        return entry;
    }

    private ContentValues downloadsInsert() {
        // These are the values of the first insert the resolver recorded, which the tests expect
        // to be the Downloads entry.
        return shadowOf(resolver()).getInsertStatements().get(0).getContentValues();
    }

    @Test
    @Config(shadows = {ShadowPrintService.class, ShadowLoadingWebView.class})
    public void printSystemSendsTheHtmlToPrintOnA4At300Dpi() {
        // The HTML and title go to print through the two shadows above.
        bridge.printSystem("<p>Ticket</p>", "Ticket 12");
        assertEquals("Ticket 12", ShadowPrintService.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintService.attributes.getMediaSize());
        // The job uses 300 dpi in both directions on A4.
        assertEquals(300, ShadowPrintService.attributes.getResolution().getHorizontalDpi());
        assertEquals(300, ShadowPrintService.attributes.getResolution().getVerticalDpi());
    }

    @Test
    public void aVoucherImageIsSharedThroughTheProvider() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The image is sent as a data URL; the app writes the decoded bytes under the given name
        // plus a .png extension.
        bridge.shareVoucherImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "Gracias", "ticket");
        Intent send = sharedIntent();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(VoucherProvider.CONTENT_URI + "/ticket.png", uri.toString());
        assertEquals("image/png", resolver().getType(uri));
        // Reading the shared URI through the resolver goes through VoucherProvider's openFile and
        // returns the same four bytes.
        assertArrayEquals(png, resolver().openInputStream(uri).readAllBytes());
        assertEquals("Gracias", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aBackupGoesToDownloadsAndIsSharedThroughTheProvider() throws Exception {
        ByteArrayOutputStream downloads = downloadsEntry();
        String csv = "id;total\n1;2500";
        // The \n in the JSON content becomes a real newline, so the file holds two CSV lines.
        bridge.postMessage("{\"action\":\"export_backup\",\"content\":\"id;total\\n1;2500\",\"fileName\":\"ventas.csv\"}");
        Intent send = sharedIntent();
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The provider derives text/csv from the .csv name, which matches the share intent's type.
        assertEquals("text/csv", resolver().getType(uri));
        assertEquals(csv, new String(resolver().openInputStream(uri).readAllBytes(), UTF_8));
        assertEquals("ventas.csv", downloadsInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The media store entry keeps the given name, sits in the Downloads relative path and
        // holds the same text.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, downloadsInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(csv, downloads.toString(UTF_8));
    }

    @Test
    public void textGoesToWhatsAppWhenInstalledElseToAChooser() {
        // Without the com.whatsapp package installed, the text and subject go through a chooser.
        bridge.shareText("Total: 2500", "Ticket");
        Intent send = sharedIntent();
        assertEquals("Total: 2500", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ticket", send.getStringExtra(Intent.EXTRA_SUBJECT));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        // Once that package is installed, the share_text message starts a send intent aimed at it
        // directly, with no chooser.
        bridge.postMessage("{\"action\":\"share_text\",\"text\":\"Total: 2500\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("Total: 2500", direct.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSnapshotIsReadBackEvenFromItsDownloadsCopyAlone() throws Exception {
        ByteArrayOutputStream downloads = downloadsEntry();
        String snapshot = "{\"sales\":[{\"id\":\"a\"}]}";
        bridge.saveSnapshot(snapshot);
        // With the internal copy present, loadSnapshot returns what was saved.
        assertEquals(snapshot, bridge.loadSnapshot());
        // Saving also adds a Downloads entry under RestMesaFacil_Backups that holds the same JSON.
        assertEquals("Download/RestMesaFacil_Backups", downloadsInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(snapshot, downloads.toString(UTF_8));

        // The media store keeps its copy under that path; with the internal copy gone, it is read there.
        String name = "heladeriafacil_pre_update_snapshot.json";
        assertTrue(new File(activity.getFilesDir(), name).delete());
        // The captured bytes are written by hand at the public Downloads path that the media store
        // entry stands for.
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "RestMesaFacil_Backups/" + name), downloads.toString(UTF_8));
        assertEquals(snapshot, bridge.loadSnapshot());
    }

    @Test
    public void aDiagnosticLogThatCannotBeSentIsOnlyLogged() throws Exception {
        // The outcome appears later, so the test polls the NativeLab log tag until the failure
        // line shows.
        NativeLab.sendRemoteDiagnosticLog("PRUEBA", "Registro de prueba");
        await(() -> ShadowLog.getLogsForTag("NativeLab").stream()
                .anyMatch(log -> log.msg.startsWith("Could not send remote diagnostic")));
    }
}
