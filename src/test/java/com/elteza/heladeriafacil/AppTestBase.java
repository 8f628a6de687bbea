/*
 * Base class for the app's Robolectric tests. Before each test it starts MainActivity through the
 * package's launcher intent, then keeps the activity, its WebView and the object registered as the
 * NativeLab JavaScript interface for subclasses to drive. Helpers read the last script run in the
 * page, wait for work done off the main thread, and read or write files.
 */
package com.elteza.heladeriafacil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches MainActivity from the launcher intent, as the app starts, and reaches its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.LabBridge bridge;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elteza.heladeriafacil");
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The WebView is taken as the first child of the content view, so this relies on the
        // activity using it as its whole layout.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.LabBridge) shadowOf(webView).getJavascriptInterface("NativeLab");
    }

    protected String lastJs() {
        // String.valueOf turns a missing script into "null", so callers can call contains without
        // a null check.
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** Runs the main looper while the app's worker threads go on, until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs what worker threads posted to the main looper, such as script
            // evaluations, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails after 15 seconds and shows the last script, which tells which callback never
            // came.
            assertTrue("timed out; last script: " + lastJs(), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected static void write(File file, String text) throws Exception {
        // Parent folders are created so tests can write into cache or data subfolders that do not
        // exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected File flutterDir() {
        return new File(activity.getApplicationInfo().dataDir, "app_flutter");
    }
}
