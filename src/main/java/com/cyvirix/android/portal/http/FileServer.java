/*
 * Runs an HTTP server that lets remote clients read the device's gallery media and push files onto
 * it. handleRequest routes on method and URI. GET serves image and video files, and their
 * MediaStore thumbnails, looked up by display name. POST handles a handshake, a completion ping, a
 * media listing and file uploads. Each response built here passes through addCorsHeaders, and
 * anything unmatched or not found falls to the WebServer handler; requestCount and upload
 * directory setup change only under the instance lock.
 */
package com.cyvirix.android.portal.http;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import app.util.Bus;
import app.util.ContentUtils;
import app.util.CursorUtils;
import app.util.IgnorableException;
import app.util.Logger;
import app.util.Prefs;

import com.cyvirix.android.portal.events.DataEvent;
import com.cyvirix.android.portal.events.PingEvent;
import com.cyvirix.android.portal.events.ResetEvent;
import com.cyvirix.android.portal.events.StateEvent;
import com.cyvirix.android.portal.data.WifiUtils;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.android.portal.ui.FileView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServer extends WebServer {

    /**
     * Counts every request this handler sees, preflights and unmatched ones included; read through
     * getRequestCount under the same lock.
     */
    private int requestCount = 0;

    public FileServer() {
        super(20808);
    }

    /**
     * Each branch that builds its own Response adds CORS headers before returning. A branch that
     * finds no row or no file drops out to the final super.handleRequest call, so an unknown name
     * ends in the parent's handling rather than an error here.
     */
    @Override
    public Response handleRequest(Request request) throws IOException, JSONException {
        // Counted before any routing, so OPTIONS preflights and requests that end in the parent
        // handler are included.
        synchronized (this) {
            requestCount++;
        }

        Bus.postSticky(new ResetEvent());
        // A preflight gets an empty JSON body; the CORS headers added to it are what lets the real
        // request follow.
        if (request.method == Request.Method.OPTIONS) {
            Response response = new Response(new JSONObject());
            addCorsHeaders(request, response);
            return response;
        }

        if (request.method == Request.Method.GET) {
            // Thumbnail prefixes must be tested before the plain /images/ and /videos/ ones,
            // because "/images/thumbnails/a.jpg" also starts with "/images/" and would otherwise
            // be looked up as a file named "thumbnails/a.jpg".
            if (request.uri.startsWith("/images/thumbnails/")) {
                // replace strips every occurrence of the prefix and the rest is used as-is, not
                // percent-decoded; "/images/thumbnails/a.jpg" looks up DISPLAY_NAME "a.jpg".
                String realFileName = request.uri.replace("/images/thumbnails/", "");
                String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
                // The name is bound as a selection argument rather than spliced into SQL; if
                // several images share a name, the first returned row is used.
                try (Cursor realFileCursor = queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        new String[] { MediaStore.Images.Media._ID }, selection,
                                                        new String[] { realFileName })) {

                    if (!realFileCursor.moveToFirst()) {
                        return super.handleRequest(request);
                    }
                    long id = CursorUtils.getLongColumn(realFileCursor, MediaStore.Images.Media._ID);


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bitmap returned by getThumbnail is not used; only the call's side effect
                    // on the thumbnail table matters, so only bounds are asked for.
                    options.inJustDecodeBounds = true;

                    // Make sure thumbnail is available in MediaStore
                    MediaStore.Images.Thumbnails.getThumbnail(ContentUtils.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, options);


                    // id is a long read from the cursor, so the concatenated selection holds only
                    // numbers; id 42 gives "image_id=42 AND kind=1".
                    String thumbSelection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id + " AND " + MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;

                    try (Cursor thumbCursor = queryMedia(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                                         new String[] { MediaStore.Images.Thumbnails.DATA }, thumbSelection, null)) {

                        if (!thumbCursor.moveToFirst()) {
                            return super.handleRequest(request);
                        }
                        String thumbPath = CursorUtils.getStringColumn(thumbCursor, MediaStore.Images.Thumbnails.DATA);

                        File thumbFile = new File(thumbPath);

                        // A row whose path no longer exists leaves both try blocks and reaches the
                        // parent handler at the end.
                        if (thumbFile.exists()) {
                            // The stream is handed to the Response still open; nothing in this
                            // method closes it.
                            Response response = new Response("image/jpeg", new FileInputStream(thumbFile), thumbFile.length());
                            addCorsHeaders(request, response);
                            return response;
                        }
                    }
                }
            } else if (request.uri.startsWith("/videos/thumbnails/")) {
                // Same flow as the image thumbnail branch, against the Video media and thumbnail
                // tables.
                String realFileName = request.uri.replace("/videos/thumbnails/", "");
                String selection = MediaStore.Video.Media.DISPLAY_NAME + "=?";

                try (Cursor realFileCursor = queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                        new String[] { MediaStore.Video.Media._ID }, selection,
                                                        new String[] { realFileName })) {

                    if (!realFileCursor.moveToFirst()) {
                        return super.handleRequest(request);
                    }
                    long id = CursorUtils.getLongColumn(realFileCursor, MediaStore.Video.Media._ID);


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // Make sure thumbnail is available in MediaStore
                    MediaStore.Video.Thumbnails.getThumbnail(ContentUtils.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, options);


                    String thumbSelection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id + " AND " + MediaStore.Video.Thumbnails.KIND + "=" + MediaStore.Video.Thumbnails.MINI_KIND;

                    try (Cursor thumbCursor = queryMedia(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                         new String[] { MediaStore.Video.Thumbnails.DATA }, thumbSelection, null)) {

                        if (!thumbCursor.moveToFirst()) {
                            return super.handleRequest(request);
                        }
                        String thumbPath = CursorUtils.getStringColumn(thumbCursor, MediaStore.Video.Thumbnails.DATA);

                        File thumbFile = new File(thumbPath);

                        if (thumbFile.exists()) {
                            Response response = new Response("image/jpeg", new FileInputStream(thumbFile), thumbFile.length());
                            addCorsHeaders(request, response);
                            return response;
                        }
                    }
                }
            } else if (request.uri.startsWith("/images/")) {
                // For plain files the stored path and MIME type are read together, so the response
                // carries the type MediaStore recorded.
                String realFileName = request.uri.replace("/images/", "");
                String realFilePath;
                String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
                String mimeType;

                try (Cursor realFileCursor = queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE }, selection,
                                                        new String[] { realFileName })) {

                    if (!realFileCursor.moveToFirst()) {
                        return super.handleRequest(request);
                    }

                    // Both values are assigned only after moveToFirst succeeds, so they are set
                    // whenever the try block exits normally.
                    realFilePath = CursorUtils.getStringColumn(realFileCursor, MediaStore.Images.Media.DATA);
                    mimeType = CursorUtils.getStringColumn(realFileCursor, MediaStore.Images.Media.MIME_TYPE);
                }

                File file = new File(realFilePath);
                if (file.exists()) {
                    Response response = new Response(mimeType, new FileInputStream(file), file.length());
                    addCorsHeaders(request, response);
                    return response;
                }
            } else if (request.uri.startsWith("/videos/")) {
                // Same lookup as the image branch, against the Video media table.
                String realFileName = request.uri.replace("/videos/", "");
                String realFilePath;
                String selection = MediaStore.Video.Media.DISPLAY_NAME + "=?";
                String mimeType;

                try (Cursor realFileCursor = queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                        new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE }, selection,
                                                        new String[] { realFileName })) {

                    if (!realFileCursor.moveToFirst()) {
                        return super.handleRequest(request);
                    }

                    realFilePath = CursorUtils.getStringColumn(realFileCursor, MediaStore.Video.Media.DATA);
                    mimeType = CursorUtils.getStringColumn(realFileCursor, MediaStore.Video.Media.MIME_TYPE);
                }

                File file = new File(realFilePath);
                if (file.exists()) {
                    Response response = new Response(mimeType, new FileInputStream(file), file.length());
                    addCorsHeaders(request, response);
                    return response;
                }
            }
        } else if (request.method == Request.Method.POST) {
            // Handshake reply: platform, a fixed client version, the device SDK level and the
            // current Wi-Fi SSID.
            if (request.uri.equals("/check")) {
                JSONObject body = new JSONObject();
                body.put("type", "android");
                body.put("client_version", 29);
                body.put("android_version", Build.VERSION.SDK_INT);
                body.put("wifi_ssid", WifiUtils.getWifiSsid());
                Response response = new Response(body);
                addCorsHeaders(request, response);
                return response;
            } else if (request.uri.equals("/done")) {
                // Tells Bus subscribers that the client reported it is finished.
                Bus.post(new PingEvent());
                Response response = new Response(new JSONObject());
                addCorsHeaders(request, response);
                return response;
            } else if (request.uri.equals("/list-media")) {
                // Lists every image and video display name with no filter, sort or paging; each
                // entry is an object holding only "name".
                JSONArray images = new JSONArray();
                try (Cursor cursor = ContentUtils.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                             new String[] { MediaStore.Images.Media.DISPLAY_NAME },
                                                                             null, null, null)) {

                    while (cursor.moveToNext()) {
                        JSONObject imageJson = new JSONObject();
                        imageJson.put("name", CursorUtils.getStringColumn(cursor, MediaStore.Images.Media.DISPLAY_NAME));
                        images.put(imageJson);
                    }
                }

                JSONArray videos = new JSONArray();
                try (Cursor cursor = ContentUtils.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                                             new String[] { MediaStore.Video.Media.DISPLAY_NAME },
                                                                             null, null, null)) {

                    while (cursor.moveToNext()) {
                        JSONObject videoJson = new JSONObject();
                        videoJson.put("name", CursorUtils.getStringColumn(cursor, MediaStore.Video.Media.DISPLAY_NAME));
                        videos.put(videoJson);
                    }
                }

                JSONObject body = new JSONObject();
                body.put("images", images);
                body.put("videos", videos);
                Response response = new Response(body);
                addCorsHeaders(request, response);
                return response;
            } else if (request.uri.equals("/upload-file") || request.uri.equals("/files")) {
                // Upload: the type comes from x-file-type, the path from x-file-path and the byte
                // count from content-length; both URIs share this code.
                String fileType = request.headers.get("x-file-type");
                // A missing type becomes empty, so neither the audio nor the image test matches
                // and the file goes to the FilesProvider root.
                if (fileType == null) {
                    fileType = "";
                }
                // The path is percent-decoded and one leading slash dropped so it resolves under
                // the root; "%2Fdocs%2Fa.txt" becomes "docs/a.txt".
                String fileName = Uri.decode(request.headers.get("x-file-path"));
                if (fileName.startsWith("/")) {
                    fileName = fileName.substring(1);
                }

                Logger.log("Incoming file of type " + fileType + " named " + fileName);

                // parseLong throws NumberFormatException if content-length is missing or not
                // numeric, before any file is touched.
                long fileSize = Long.parseLong(request.headers.get("content-length"));
                File file;
                FileOutputStream outputStream;
                Bus.post(new StateEvent());

                // Splits at the last slash: "docs/a.txt" gives pos 5, rootName "a.txt",
                // relativeDirPath "docs/"; with no slash pos is 0 and the directory part is empty.
                int pos = fileName.lastIndexOf('/') + 1;
                String rootName = fileName.substring(pos, fileName.length());
                String relativeDirPath = fileName.substring(0, pos);

                // The two Prefs flags opt out of putting audio in the public Music folder and
                // images in Pictures/Portal; when set, those files go to the FilesProvider root
                // like any other.
                boolean isMusic = fileType.startsWith("audio/") && !Prefs.getBoolean("dont_put_in_android_music_folder");
                boolean isImage = fileType.startsWith("image/") && !Prefs.getBoolean("dont_add_to_gallery");

                // Directory choice, the containment check and creation of directories and file run
                // on the instance lock, so they are serialized against other uploads.
                synchronized (this) {
                    File rootDir;
                    if (isMusic) {
                        Prefs.putBoolean("has_transferred_music", true);
                        rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

                        if (!rootDir.exists()) {
                            rootDir.mkdirs();
                        }
                    } else if (isImage) {
                        rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Portal");

                        if (!rootDir.exists()) {
                            rootDir.mkdirs();
                        }
                    } else {
                        rootDir = FilesProvider.getRootDir();
                    }

                    File dir;
                    if (!TextUtils.isEmpty(relativeDirPath)) {
                        dir = new File(rootDir, relativeDirPath);
                    } else {
                        dir = rootDir;
                    }

                    file = new File(dir, rootName);
                    // Canonical paths resolve ".." and symbolic links, so a name like "../../x"
                    // that would land outside rootDir is rejected before any directory or file is
                    // created.
                    if (!isWithinDir(rootDir, file)) {
                        throw new IOException("File path outside of target directory: " + fileName);
                    }

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // An existing file is kept here and then truncated when the output stream
                    // opens, so an upload with the same path overwrites it.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                }

                // If the stream cannot be opened, whatever file is at that path is deleted and the
                // error rethrown.
                try {
                    outputStream = new FileOutputStream(file);
                } catch (Exception e) {
                    // Error creating the file, remove it again.
                    file.delete();
                    throw e;
                }
                // The stream is closed by try-with-resources; on any copy failure the partial file
                // is deleted so no truncated upload remains.
                try (FileOutputStream os = outputStream) {
                    copyStream(request.body, os, fileSize);
                } catch (Exception e) {
                    // Error writing the file, remove it again.
                    file.delete();
                    throw e;
                }

                // Images are registered by inserting a row whose DATA is the absolute path;
                // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, matching those
                // MediaStore columns.
                if (isImage) {
                    ContentValues image = new ContentValues();

                    image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    image.put(MediaStore.Images.Media.DISPLAY_NAME, rootName);
                    image.put(MediaStore.Images.Media.TITLE, rootName);
                    image.put(MediaStore.Images.Media.MIME_TYPE, fileType);
                    image.put(MediaStore.Images.Media.SIZE, file.length());
                    image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                    ContentUtils.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                }

                DocumentFile docFile = DocumentFile.fromFile(file);

                // A cached thumbnail for this document id is removed so an overwritten file does
                // not keep a stale preview; DataEvent then announces the file.
                File thumbFile = FileView.getThumbnailFile(FilesProvider.uriToDocumentId(docFile.getUri()));
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }

                Bus.post(new DataEvent(docFile));

                Response response = new Response(new JSONObject());
                addCorsHeaders(request, response);
                return response;
            }
        }

        // Reached by unmatched routes and by any lookup that found no row or no file on disk.
        return super.handleRequest(request);
    }

    /**
     * Read under the same lock as the increment, so the caller sees the latest count.
     */
    public int getRequestCount() {
        synchronized (this) {
            return requestCount;
        }
    }

    /**
     * Copies exactly count bytes, capping each read at what remains so nothing past the body is
     * consumed; count 10000 reads at most 8192, then 1808. Early end of stream throws, letting the
     * caller delete the partial file, and flush plus sync push the data to storage before the
     * reply.
     */
    private static void copyStream(InputStream inputStream, FileOutputStream fos, long count) throws IOException {
        long transferred = 0;
        while (transferred < count) {
            byte[] buffer = new byte[8 * 1024];
            int n = inputStream.read(buffer, 0, (int) Math.min(buffer.length, count - transferred));
            if (n == -1) {
                throw new IgnorableException("Unable to read from stream");
            }
            fos.write(buffer, 0, n);
            transferred += n;
        }
        fos.flush();
        fos.getFD().sync();
    }

    /**
     * True when target is baseDir itself or lies below it. The separator is appended before the
     * prefix test so "/m/Music2/x" is not taken as inside "/m/Music".
     */
    private static boolean isWithinDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Runs a query with no sort order; the caller closes the returned cursor.
     */
    private Cursor queryMedia(Uri contentUri, String[] projection, String selection, String[] selectionArgs) {
        return ContentUtils.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
    }

    /**
     * Allows any origin and a fixed set of methods. Allowed headers are Authorization and
     * X-Requested-With plus whatever the preflight asked for, split on ", " exactly; the HashSet
     * drops duplicates, so their order in the header is unspecified.
     */
    private Response addCorsHeaders(Request request, Response response) {
        response.headers.put("Access-Control-Allow-Origin", "*");
        // Seconds a browser may cache the preflight result.
        response.headers.put("Access-Control-Max-Age", "3628800");
        response.headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");

        Set<String> allowHeaders = new HashSet<>();
        allowHeaders.add("Authorization");
        allowHeaders.add("X-Requested-With");
        if (request.headers.containsKey("access-control-request-headers")) {
            Collections.addAll(allowHeaders, request.headers.get("access-control-request-headers").split(", "));
        }
        response.headers.put("Access-Control-Allow-Headers", TextUtils.join(", ", allowHeaders));
        return response;
    }
}
