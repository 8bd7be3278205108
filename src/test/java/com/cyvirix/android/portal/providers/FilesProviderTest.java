/*
 * Queries the files documents provider through the app's ContentResolver, as another app would,
 * using DocumentsContract URIs built from AUTHORITY. Each test first writes its own files under
 * the provider's root with the inherited write helper. It then checks the rows, streams or
 * deletions that come back. Together they cover the root row, folder-first listing, document
 * metadata, capped newest-first recents, deletion with the thumbnail, ids that escape the root,
 * and behaviour without storage permissions.
 */
package com.cyvirix.android.portal.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.ui.FileView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The documents provider as another app queries it through the ContentResolver.
 */
public class FilesProviderTest extends AppTest {
    /**
     * Every URI in these tests is built from this value, so it must be the authority the provider
     * answers to, or the resolver finds nothing.
     */
    private static final String AUTHORITY = "com.cyvirix.android.portal.providers.files";

    private static ContentResolver resolver() {
        return Device.app().getContentResolver();
    }

    /**
     * No projection, selection or sort is passed, so the provider's defaults apply; names come
     * back in cursor order, which the ordering assertions rely on.
     */
    private static List<String> names(Uri uri) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
            }
        }
        return names;
    }

    @Test
    public void rootsChildrenDocumentAndRecents() throws Exception {
        try (Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals("/", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
            // The flags must equal FLAG_SUPPORTS_RECENTS exactly, not merely include it.
            assertEquals(Root.FLAG_SUPPORTS_RECENTS, roots.getInt(roots.getColumnIndexOrThrow(Root.COLUMN_FLAGS)));
        }

        write("b.txt", "b".getBytes());
        write("A.txt", "a".getBytes());
        write("zfolder/inner.txt", "inner".getBytes());
        // Folders come first and names compare without case: "A.txt" comes before "b.txt" although
        // it was written after it. Ids are "/" followed by the path from the root, so the folder
        // is "//zfolder" and the file is "//A.txt".
        assertEquals(List.of("zfolder", "A.txt", "b.txt"), names(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/")));
        assertEquals(List.of("inner.txt"), names(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "//zfolder")));

        try (Cursor document = resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, "//A.txt"), null, null, null, null)) {
            assertTrue(document.moveToFirst());
            assertEquals("text/plain", document.getString(document.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
            // One byte: the "a" written above.
            assertEquals(1, document.getLong(document.getColumnIndexOrThrow(Document.COLUMN_SIZE)));
        }

        // Each file is one second newer than the one before, so recent65 is the newest and recent0
        // the oldest.
        for (int i = 0; i < 66; i++) {
            write("recent" + i + ".txt", "r".getBytes()).setLastModified(1_000_000_000_000L + i * 1000L);
        }
        List<String> recents = names(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, "/"));
        // Only 64 of the 66 files come back, newest first, so recent0, the oldest, drops out.
        assertEquals(64, recents.size());
        assertTrue(recents.indexOf("recent65.txt") < recents.indexOf("recent64.txt"));
        assertFalse(recents.contains("recent0.txt"));
    }

    @Test
    public void openAndDeleteADocumentWithItsThumbnail() throws Exception {
        File file = write("docs/note.txt", "hello".getBytes());
        Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, "//docs/note.txt");
        try (ParcelFileDescriptor descriptor = resolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            assertEquals('h', in.read());
        }

        // The thumbnail path is derived from the document id; an empty file there is enough to
        // show that deletion removes it.
        File thumbnail = FileView.getThumbnailFile("//docs/note.txt");
        assertTrue(thumbnail.createNewFile());
        DocumentsContract.deleteDocument(resolver(), uri);
        assertFalse(file.exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void idOutsideTheRootReadsAsAbsent() throws Exception {
        // The id "/../secret.txt" would reach this file beside the root if ".." were followed. The
        // query gives an empty cursor rather than an error, opening throws FileNotFoundException,
        // and deleting leaves the file in place.
        File outside = new File(FilesProvider.getRootDir().getParentFile(), "secret.txt");
        assertTrue(outside.createNewFile());
        String id = "/../secret.txt";
        try (Cursor document = resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, id), null, null, null, null)) {
            assertEquals(0, document.getCount());
        }
        try {
            resolver().openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, id), "r");
            fail("opened a file outside the root");
        } catch (FileNotFoundException expected) {
            // absent
        }
        // Called directly on a new provider instance, not through the resolver.
        new FilesProvider().deleteDocument(id);
        assertTrue(outside.exists());
    }

    @Test
    public void listsAreEmptyWithoutStoragePermissions() throws Exception {
        write("a.txt", "a".getBytes());
        // With both storage permissions denied, both lists come back empty and isRootEmpty reports
        // true, although a.txt is on disk.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(names(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/")).isEmpty());
        assertTrue(names(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, "/")).isEmpty());
        assertTrue(FilesProvider.isRootEmpty());
    }
}
