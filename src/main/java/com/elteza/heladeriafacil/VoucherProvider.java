/*
 * Serves read-only the files that sit directly in the app cache's vouchers and exports folders,
 * each addressed by the last segment of a content URI. findFile turns a URI into a file for both
 * query and openFile. getType works from the extension alone, so it answers even for files that do
 * not exist. Insert, update and delete change nothing.
 */
package com.elteza.heladeriafacil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * VoucherProvider — Sirve en solo lectura los comprobantes y copias que NativeLab deja
 * en cache/vouchers y cache/exports, como CONTENT_URI + "/" + nombre de archivo.
 */
public class VoucherProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.elteza.heladeriafacil.voucherprovider");

    /**
     * Searched in this order, so a name present in both folders is served from vouchers.
     */
    private static final String[] FOLDERS = {"vouchers", "exports"};

    @Override
    public boolean onCreate() {
        // Nothing needs setting up here, since every lookup reads the cache directory from the
        // context.
        return true;
    }

    private File findFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name != null) {
            for (String folder : FOLDERS) {
                File dir = new File(getContext().getCacheDir(), folder);
                File file = new File(dir, name);
                // The parent check accepts only a file directly inside the folder. A decoded
                // segment such as "../db.json" gets vouchers/.. as its parent rather than vouchers
                // and is skipped, and so are subfolders and missing files.
                if (file.isFile() && dir.equals(file.getParentFile())) return file;
            }
        }
        throw new FileNotFoundException("Archivo no encontrado: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // String.valueOf turns a null segment into "null", which falls through to the octet-stream
        // default. Matching uses the lower-cased name, so "ticket.PNG" gives image/png.
        String name = String.valueOf(uri.getLastPathSegment()).toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = findFile(uri);
            // The projection is ignored. Callers always get one row with the display name and byte
            // length, or null when the file is not found.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is always opened read-only. A missing file
        // surfaces as FileNotFoundException from findFile.
        return ParcelFileDescriptor.open(findFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
