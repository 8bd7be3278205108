/*
 * Exposes the "Portal" folder on external storage as a single documents root, so system pickers
 * can browse, open, delete and list recent files in it. Document ids are paths relative to that
 * folder with a leading "/". includeFile builds these ids, and resolveDocument turns them back
 * into files, refusing ids that resolve outside the folder. Listing queries return empty cursors
 * until the app's required permissions are granted. Deleting a document also removes its cached
 * thumbnail, which is keyed by the same id, and notifies the roots URI.
 */
package com.cyvirix.android.portal.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import app.util.ContentUtils;
import app.util.Permissions;

import com.cyvirix.android.portal.PortalPermissions;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.ui.FileView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilesProvider extends DocumentsProvider {

    /**
     * Default columns used by projectionOrDefault when a caller passes a null projection: the
     * first array for queryRoots, the second for document queries.
     */
    private static final String[] rootProjection = {DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.COLUMN_ICON, DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_DOCUMENT_ID};
    private static final String[] documentProjection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE};

    /**
     * Creates the folder on first use. mkdir makes only the last level and its result is ignored,
     * so a failed create still returns the same File.
     */
    public static File getRootDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Portal");
        if (!dir.exists()) dir.mkdir();
        return dir;
    }

    public static String uriToDocumentId(Uri uri) {
        // Must derive ids exactly as includeFile does, or thumbnail names will not match. With
        // root "/sdcard/Portal", "/sdcard/Portal/a.jpg" becomes "//a.jpg"; a document URI of this
        // provider already holds its id.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return DocumentsContract.getDocumentId(uri);
        return uri.getPath().replace(FilesProvider.getRootDir().getPath(), "/");
    }

    /**
     * Maps an id to a file under the root, or to null. Both paths are canonicalized, so ".."
     * segments and symbolic links are judged by where they really point: "/a.jpg" resolves inside
     * and is returned, while "/../x" lands beside the root and gives null. The root itself ("/")
     * is allowed. The separator suffix keeps a sibling such as "Portal2" from matching by prefix.
     */
    private static File resolveDocument(String documentId) {
        File root = getRootDir();
        File file = new File(root, documentId);
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public void deleteDocument(String documentId) {
        File toDelete = resolveDocument(documentId);
        // Unknown, outside-root or already-missing ids return quietly without notifying.
        if (toDelete == null || !toDelete.exists()) return;

        // Actually delete
        deleteRecursive(toDelete);

        // Delete thumbnail, if it exists
        File thumbnail = FileView.getThumbnailFile(documentId);
        if (thumbnail.exists()) thumbnail.delete();

        // Notify that the roots have changed
        // The authority must match the one queried in isRootEmpty.
        ContentUtils.getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.cyvirix.android.portal.providers.files"), null, false);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. listFiles
     * returns null on an I/O error, and every delete result is ignored, so a partial deletion goes
     * unreported.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        File file = resolveDocument(documentId);
        if (file == null) throw new FileNotFoundException(documentId);
        // parseMode turns mode text such as "r" or "rw" into open flags and throws
        // IllegalArgumentException on a mode it does not know.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; getRootDir creates the folder lazily.
        return true;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        final MatrixCursor result = new MatrixCursor(projectionOrDefault(documentProjection, projection));
        // Without the required permissions the cursor has columns but no rows, which isRootEmpty
        // reads as an empty root.
        if (Permissions.areGranted(PortalPermissions.requiredPermissions)) {
            List<File> children = new ArrayList<>();
            File parent = resolveDocument(parentDocumentId);
            if (parent != null && parent.exists()) {
                File[] files = parent.listFiles();
                if (files != null) {
                    Collections.addAll(children, files);
                }
            }

            // Directories come first, then names compared case-insensitively: a folder "Alpha"
            // with files "b.txt" and "a.jpg" lists as Alpha, a.jpg, b.txt.
            Collections.sort(children, (one, other) -> {
                if (one.isDirectory() != other.isDirectory()) return one.isDirectory() ? -1 : 1;
                return one.getName().compareToIgnoreCase(other.getName());
            });

            for (File file : children) {
                includeFile(result, file);
            }
        }
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor result = new MatrixCursor(projectionOrDefault(documentProjection, projection));
        File toAdd = resolveDocument(documentId);
        if (toAdd != null && toAdd.exists()) {
            includeFile(result, toAdd);
        }

        return result;
    }

    @Override
    public Cursor queryRecentDocuments(String ignored, String[] projection) {
        // Recents cover only the root's direct entries, not nested files. They are ordered newest
        // modification first and capped at 64 rows. The root id argument is unused because there
        // is one root.
        MatrixCursor result = new MatrixCursor(projectionOrDefault(documentProjection, projection));
        if (Permissions.areGranted(PortalPermissions.requiredPermissions)) {
            List<File> recentFiles = new ArrayList<>();
            File[] roots = getRootDir().listFiles();
            if (roots != null) Collections.addAll(recentFiles, roots);
            Collections.sort(recentFiles, (one, other) -> Long.compare(other.lastModified(), one.lastModified()));
            for (int ii = 0, count = Math.min(recentFiles.size(), 64); ii < count; ii++) {
                includeFile(result, recentFiles.get(ii));
            }
        }
        return result;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // One root whose id and document id are both "/", which resolveDocument maps to the Portal
        // folder itself. FLAG_SUPPORTS_RECENTS is what lets pickers call queryRecentDocuments.
        MatrixCursor cursor = new MatrixCursor(projectionOrDefault(rootProjection, projection));
        MatrixCursor.RowBuilder root = cursor.newRow();
        root.add(DocumentsContract.Root.COLUMN_ROOT_ID, "/");
        root.add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "/");
        root.add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.icon);
        root.add(DocumentsContract.Root.COLUMN_TITLE, getContext().getString(R.string.portal));
        root.add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_RECENTS);

        return cursor;
    }

    public static boolean isRootEmpty() {
        // Asks this provider, through the content resolver, for the children of "/". Returns false
        // on a null cursor and true when there are no rows, which includes the case where
        // permissions are missing.
        Uri uri = DocumentsContract.buildChildDocumentsUri("com.cyvirix.android.portal.providers.files", "/");
        try (Cursor cursor = ContentUtils.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.getCount() == 0;
        }
    }

    /**
     * Appends one row per file. The id replaces the root path with "/", so
     * "/sdcard/Portal/docs/a.jpg" gets "//docs/a.jpg".
     */
    private static void includeFile(final MatrixCursor result, File file) {
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.getPath().replace(getRootDir().getPath(), "/"));
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(DocumentsContract.Document.COLUMN_SIZE, file.length());
        if (file.isDirectory()) {
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        } else {
            // The file URI is lowercased because MimeTypeMap's extension lookup is case-sensitive.
            // An unknown extension leaves the MIME type null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString().toLowerCase());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeType);
        }
    }

    private static String[] projectionOrDefault(String[] defaultProjection, String[] projection) {
        return projection == null ? defaultProjection : projection;
    }
}
