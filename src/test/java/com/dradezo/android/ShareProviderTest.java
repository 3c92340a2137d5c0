/*
 * Checks the app's file provider at authority com.dradezo.android.files through the ordinary
 * ContentResolver. Files are written under cache/exports/abc and addressed by URIs whose path
 * starts after "exports", so "abc/statement.pdf" reads cache/exports/abc/statement.pdf. One test
 * covers reading, the MIME type, a refused write and a truncating write. The other covers a
 * refused encoded traversal and a refused missing file.
 */
package com.dradezo.android;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exported files are served read-only by the manifest's provider, only from cache/exports. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    /**
     * Robolectric's application context; its resolver routes these content URIs to the provider
     * declared in the manifest.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Writes the text to cache/exports/abc/<name>, creating folders as needed, and returns the
     * matching content URI without the "exports" segment.
     */
    private Uri export(String name, String text) throws Exception {
        File folder = new File(context.getCacheDir(), "exports/abc");
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.parse("content://com.dradezo.android.files/abc/" + name);
    }

    @Test public void servesExportedFileReadOnly() throws Exception {
        Uri uri = export("statement.pdf", "pdf body");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("pdf body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/pdf", resolver.getType(uri));
        // Opening statement.pdf for writing fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "w"));
        // capture.jpg, by contrast, opens in "w" mode, and the open truncates its 3 bytes to 0.
        resolver.openOutputStream(export("capture.jpg", "old"), "w").close();
        assertEquals(0, new File(context.getCacheDir(), "exports/abc/capture.jpg").length());
    }

    @Test public void refusesPathsOutsideExports() throws Exception {
        // A real file sits in the cache root, two levels above exports/abc. The traversal URI
        // below therefore names an existing file, so its refusal comes from the path check, not
        // from absence.
        Files.write(new File(context.getCacheDir(), "secret.txt").toPath(), new byte[] {1});
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://com.dradezo.android.files/abc/..%2F..%2Fsecret.txt")));
        // A missing file inside the allowed folder is refused with the same exception.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://com.dradezo.android.files/abc/missing.txt")));
    }
}
