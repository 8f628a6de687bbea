/*
 * Drives the bridge's Bluetooth printer path against Robolectric's Bluetooth shadows. Each test
 * starts with permissions granted, the adapter on and two bonded devices: headphones first, then a
 * printer. The bytes the app sends to the printer are read back from a shadow socket's sink. Tests
 * cover permission checks, the paired list, connecting and disconnecting, the byte layout of a
 * ticket with and without a logo, the drawer pulse, the adapter-off case and handing a ticket to
 * another app by intent.
 */
package com.elteza.heladeriafacil;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PrinterTest extends AppTestBase {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String HEADPHONES = "66:77:88:99:AA:BB";
    /**
     * Expected as the last bytes after the ticket text.
     */
    private static final byte[] CUT = {0x1D, 0x56, 0x42, 0x00};
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    private BluetoothAdapter adapter;
    private PipedInputStream printerSink;

    @Before
    public void pairPrinterAndHeadphones() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headphones = adapter.getRemoteDevice(HEADPHONES);
        shadowOf(headphones).setName("Headphones");
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("PT-210 Printer");
        // The LinkedHashSet keeps the headphones first, so the tests show the app picks the
        // printer rather than simply the first bonded device.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headphones, printer)));
        // The sink of a socket made for the printer device; tests drain it to see what the app
        // sent there.
        printerSink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    @After
    public void disconnect() {
        // Closing the connection after each test keeps one test's socket from carrying into the
        // next.
        bridge.disconnectPrinter();
    }

    /** What the printer receives, once at least that many bytes came. */
    private byte[] received(int atLeast) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        await(() -> {
            // Each poll drains everything available into out, which keeps growing across polls, so
            // the result may hold more than atLeast bytes.
            try {
                while (printerSink.available() > 0) out.write(printerSink.read());
            } catch (IOException e) {
                // BooleanSupplier cannot throw checked exceptions, so read errors are wrapped.
                throw new UncheckedIOException(e);
            }
            return out.size() >= atLeast;
        });
        return out.toByteArray();
    }

    @Test
    public void bluetoothStateAndPermissions() {
        assertTrue(bridge.isBluetoothAvailable());
        assertTrue(bridge.isBluetoothEnabled());
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        assertFalse(bridge.hasBluetoothPermissions());
        // With permissions denied the call returns false and asks for them under request code
        // 1002. That request appears once the main looper runs.
        assertFalse(bridge.requestBluetoothPermissions());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        assertTrue(bridge.hasBluetoothPermissions());
        // Once permissions are granted it returns true.
        assertTrue(bridge.requestBluetoothPermissions());
        shadowOf(adapter).setEnabled(false);
        assertFalse(bridge.isBluetoothEnabled());
    }

    @Test
    public void pairedListFlagsOnlyPrinters() throws Exception {
        JSONArray list = new JSONArray(bridge.getPairedBluetoothPrinters());
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject device = list.getJSONObject(i);
            // isPrinter must be true only for the printer's address; the device name serves as the
            // failure message.
            assertEquals(device.getString("name"), device.getString("address").equals(PRINTER), device.getBoolean("isPrinter"));
        }
    }

    @Test
    public void connectAndDisconnectTellThePage() throws Exception {
        bridge.connectPrinter(PRINTER);
        // Connecting finishes later, so the test polls for both the connected state and the page
        // callback.
        await(() -> bridge.isPrinterConnected() && lastJs().contains("onPosPrinterConnectionChanged(true)"));
        assertEquals(PRINTER, bridge.getConnectedPrinterMac());
        assertEquals("PT-210 Printer", bridge.getConnectedPrinterName());

        bridge.disconnectPrinter();
        // The state is cleared at once, but the page callback is posted, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.isPrinterConnected());
        assertEquals("", bridge.getConnectedPrinterName());
        assertTrue(lastJs().contains("onPosPrinterConnectionChanged(false)"));
    }

    @Test
    public void aTicketIsItsTextThenTheCutAfterTheLogoRaster() throws Exception {
        byte[] text = "Helado de fresa\n".getBytes(ISO_8859_1);
        bridge.printEscPosDirect(PRINTER, "Helado de fresa\n", true);
        // Without a logo the printer gets the 16 ISO-8859-1 text bytes and then the 4 cut bytes,
        // 20 bytes in all.
        byte[] ticket = received(text.length + CUT.length);
        assertArrayEquals(text, Arrays.copyOf(ticket, text.length));
        assertArrayEquals(CUT, Arrays.copyOfRange(ticket, text.length, ticket.length));

        Bitmap logo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The logo is a 16 by 16 all-black PNG passed as a data URL.
        bridge.printEscPosDirect(PRINTER, "Helado de fresa\n", true, dataUrl);
        // 16 px wide is printed 128 px wide (16 bytes a row) and 128 rows high
        int raster = 16 * 128;
        // The printer gets 8 header bytes, then 2048 raster bytes, then the same 20-byte ticket.
        // That makes 2076 bytes, with the ticket starting at offset 2056.
        byte[] withLogo = received(8 + raster + text.length + CUT.length);
        // After the command's first four bytes come the bytes per row (16) and the row count
        // (128), each with its low byte first.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 16, 0, (byte) 128, 0}, Arrays.copyOf(withLogo, 8));
        // An all-black image makes the first raster byte all ones.
        assertEquals((byte) 0xFF, withLogo[8]);
        assertArrayEquals(ticket, Arrays.copyOfRange(withLogo, 8 + raster, withLogo.length));
    }

    @Test
    public void theDrawerPulseGoesToThePrinterNotTheHeadphones() throws Exception {
        bridge.openCashDrawer();
        // Nothing was connected, so the drawer call connects on its own. Exactly these five bytes
        // arrive, and the printer, not the headphones bonded first, ends up connected.
        assertArrayEquals(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, received(5));
        assertEquals(PRINTER, bridge.getConnectedPrinterMac());
        await(() -> "💰 Pulso de apertura enviado a la gaveta".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withBluetoothOffNothingIsPrinted() throws Exception {
        shadowOf(adapter).setEnabled(false);
        bridge.printEscPosDirect(PRINTER, "Helado\n", true);
        await(() -> "⚠️ Activa el Bluetooth para imprimir".equals(ShadowToast.getTextOfLatestToast()));
        // Zero bytes available shows that nothing reached the printer socket.
        assertEquals(0, printerSink.available());
    }

    @Test
    public void printRawBtHandsTheTicketToTheRawBtApp() {
        // The call returns true and starts a plain activity, not one for result, aimed at the
        // ru.a402d.rawbtprinter package.
        assertTrue(bridge.printRawBt("Helado\n"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("ru.a402d.rawbtprinter", intent.getPackage());
        // The data URI carries the ticket as NO_WRAP Base64 of its ISO-8859-1 bytes.
        assertEquals("rawbt:base64," + Base64.encodeToString("Helado\n".getBytes(ISO_8859_1), Base64.NO_WRAP),
                intent.getDataString());
    }
}
