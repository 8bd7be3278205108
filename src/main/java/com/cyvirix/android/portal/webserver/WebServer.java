/*
 * Answers HTTP requests from a browser client by routing on method and URI. GET requests serve
 * images and videos, or their thumbnails, looked up in the media store by display name. POST
 * requests cover a handshake (/check), a completion signal (/done), a media listing, and file
 * uploads. Uploads are streamed into either a document tree or a plain directory, and image
 * uploads can also be copied into the gallery. Responses built here pass through addCorsHeaders,
 * while unmatched or unresolved requests fall back to the base server's handleRequest.
 */
package com.cyvirix.android.portal.webserver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.events.DoneEvent;
import com.cyvirix.android.portal.events.FileReceivedEvent;
import com.cyvirix.android.portal.events.IncomingFileEvent;
import com.cyvirix.android.portal.events.NewRequestEvent;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.android.portal.ui.FileView;
import com.cyvirix.android.portal.util.Wifi;
import com.cyvirix.substruct.app.BaseApplication;
import com.cyvirix.substruct.util.Cursors;
import com.cyvirix.substruct.util.EventBus;
import com.cyvirix.substruct.util.KV;
import com.cyvirix.substruct.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends BaseWebServer {
    /**
     * Only ever incremented inside a synchronized block; volatile lets getRequestCount read the
     * latest value without taking the lock.
     */
    private volatile int requestCount = 0;

    @Override
    public Response handleRequest(Request request) throws IOException, JSONException {
        // The lock is needed because += on a volatile is a separate read and write, so two request
        // threads could otherwise lose an increment.
        synchronized (this) {
            requestCount += 1;
        }
        // Posted before any routing, so OPTIONS preflights and requests that end up in the base
        // handler are announced too.
        EventBus.post(new NewRequestEvent());
        ContentResolver cr = PortalApplication.instance.getContentResolver();
        // A CORS preflight gets an empty JSON body; its value lies only in the headers added by
        // addCorsHeaders.
        if (request.method == Request.Method.OPTIONS) {
            return addCorsHeaders(request, new Response(new JSONObject()));
        }

        if (request.method == Request.Method.GET) {
            // The thumbnail prefixes must be tested before "/images/" and "/videos/", because
            // "/images/thumbnails/x.jpg" also starts with "/images/" and would otherwise be served
            // as a full image.
            if (request.uri.startsWith("/images/thumbnails/")) {
                // The remainder is treated as a display name, for example
                // "/images/thumbnails/cat.jpg" becomes "cat.jpg", which is passed as a bound
                // argument rather than spliced into the SQL.
                String fileName = request.uri.replace("/images/thumbnails/", "");
                String[] imageFileProjection = new String[]{MediaStore.Images.ImageColumns._ID};
                String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?";
                try (Cursor fileCursor = queryContent(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageFileProjection, selection, new String[]{fileName})) {
                    // If several images share the display name, only the first row returned is
                    // used.
                    if (fileCursor.moveToFirst()) {
                        long fId = Cursors.getLong(fileCursor, MediaStore.Images.ImageColumns._ID);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // Called only for its side effect of having the media store produce the
                        // mini thumbnail if it does not exist yet; the returned bitmap is ignored,
                        // and inJustDecodeBounds avoids allocating pixels for it.
                        MediaStore.Images.Thumbnails.getThumbnail(cr, fId, MediaStore.Images.Thumbnails.MINI_KIND, options);

                        String[] thumbnailFileProjection = new String[]{MediaStore.Images.Thumbnails.DATA};
                        // fId is a numeric id read from the media store, so it is concatenated
                        // directly into the selection.
                        selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + fId + " AND " + MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;

                        try (Cursor thumbnailCursor = queryContent(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailFileProjection, selection, null)) {
                            if (!thumbnailCursor.moveToFirst()) {
                                return super.handleRequest(request);
                            }
                            String thumbnailFileName = Cursors.getString(thumbnailCursor, MediaStore.Images.Thumbnails.DATA);
                            File thumbnailFile = new File(thumbnailFileName);
                            // When a thumbnail row exists but its file is missing, control drops
                            // out of the branches to the base handler at the end of the method.
                            if (thumbnailFile.exists()) {
                                // The stream is handed to Response together with the file length,
                                // and the content type is fixed to JPEG for thumbnails.
                                return addCorsHeaders(request, new Response("image/jpeg", new FileInputStream(thumbnailFile), thumbnailFile.length()));
                            }
                        }
                    }
                }
            } else if (request.uri.startsWith("/videos/thumbnails/")) {
                // Same flow as the image thumbnail branch, but it queries the video tables and
                // uses VIDEO_ID for the thumbnail row.
                String fileName = request.uri.replace("/videos/thumbnails/", "");
                String[] videoFileProjection = new String[]{MediaStore.Video.VideoColumns._ID};
                String selection = MediaStore.Video.VideoColumns.DISPLAY_NAME + "=?";
                try (Cursor fileCursor = queryContent(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoFileProjection, selection, new String[]{fileName})) {
                    if (fileCursor.moveToFirst()) {
                        long fId = Cursors.getLong(fileCursor, MediaStore.Video.VideoColumns._ID);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        MediaStore.Video.Thumbnails.getThumbnail(cr, fId, MediaStore.Video.Thumbnails.MINI_KIND, options);

                        String[] thumbnailFileProjection = new String[]{MediaStore.Video.Thumbnails.DATA};
                        selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + fId + " AND " + MediaStore.Video.Thumbnails.KIND + "=" + MediaStore.Video.Thumbnails.MINI_KIND;

                        try (Cursor thumbnailCursor = queryContent(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailFileProjection, selection, null)) {
                            if (!thumbnailCursor.moveToFirst()) {
                                return super.handleRequest(request);
                            }
                            String thumbnailFileName = Cursors.getString(thumbnailCursor, MediaStore.Video.Thumbnails.DATA);
                            File thumbnailFile = new File(thumbnailFileName);
                            if (thumbnailFile.exists()) {
                                return addCorsHeaders(request, new Response("image/jpeg", new FileInputStream(thumbnailFile), thumbnailFile.length()));
                            }
                        }
                    }
                }
            } else if (request.uri.startsWith("/images/")) {
                // Full-size images are served from the file path in the DATA column, using the
                // MIME type the media store recorded for that row.
                String fileName = request.uri.replace("/images/", "");
                String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.MIME_TYPE};
                String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?";

                try (Cursor c = queryContent(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{fileName})) {
                    if (!c.moveToFirst()) {
                        return super.handleRequest(request);
                    }
                    String fileString = Cursors.getString(c, MediaStore.Images.ImageColumns.DATA);
                    String mimeType = Cursors.getString(c, MediaStore.Images.ImageColumns.MIME_TYPE);
                    File file = new File(fileString);
                    if (file.exists()) {
                        return addCorsHeaders(request, new Response(mimeType, new FileInputStream(file), file.length()));
                    }
                }
            } else if (request.uri.startsWith("/videos/")) {
                // Same lookup as the image branch, but against the video collection.
                String fileName = request.uri.replace("/videos/", "");
                String[] projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.VideoColumns.MIME_TYPE};
                String selection = MediaStore.Video.VideoColumns.DISPLAY_NAME + "=?";

                try (Cursor c = queryContent(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{fileName})) {
                    if (!c.moveToFirst()) {
                        return super.handleRequest(request);
                    }
                    String fileString = Cursors.getString(c, MediaStore.Video.Media.DATA);
                    String mimeType = Cursors.getString(c, MediaStore.Video.VideoColumns.MIME_TYPE);

                    File file = new File(fileString);
                    if (file.exists()) {
                        return addCorsHeaders(request, new Response(mimeType, new FileInputStream(file), file.length()));
                    }
                }
            }
        } else if (request.method == Request.Method.POST) {
            // Handshake reply that identifies the device as Android and reports the app version
            // code, the SDK level and the current Wi-Fi SSID.
            if (request.uri.equals("/check")) {
                JSONObject reply = new JSONObject();
                reply.put("type", "android");
                reply.put("client_version", BaseApplication.getVersionCode());
                reply.put("android_version", Build.VERSION.SDK_INT);
                reply.put("wifi_ssid", Wifi.getSsid());

                return addCorsHeaders(request, new Response(reply));
            } else if (request.uri.equals("/done")) {
                // Only posts an event; the reply is an empty JSON object.
                EventBus.post(new DoneEvent());
                return addCorsHeaders(request, new Response(new JSONObject()));
            } else if (request.uri.equals("/list-media")) {
                // Both queries run without a filter, so every image and video known to the media
                // store is listed by name only. The result looks like
                // {"images":[{"name":"a.jpg"}],"videos":[{"name":"b.mp4"}]}, and duplicate names
                // appear as separate entries.
                JSONArray imagesArray = new JSONArray();
                String[] imageFileProjection = new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME};
                try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageFileProjection, null, null, null)) {
                    while (c.moveToNext()) {
                        String imageName = Cursors.getString(c, MediaStore.Images.ImageColumns.DISPLAY_NAME);

                        JSONObject imageJson = new JSONObject();
                        imageJson.put("name", imageName);

                        imagesArray.put(imageJson);
                    }
                }

                JSONArray videosArray = new JSONArray();
                String[] videoFileProjection = new String[]{MediaStore.Video.VideoColumns.DISPLAY_NAME};
                try (Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoFileProjection, null, null, null)) {
                    while (c.moveToNext()) {
                        String videoName = Cursors.getString(c, MediaStore.Video.VideoColumns.DISPLAY_NAME);

                        JSONObject videoJson = new JSONObject();
                        videoJson.put("name", videoName);
                        videosArray.put(videoJson);
                    }
                }

                JSONObject jsonListObject = new JSONObject();
                jsonListObject.put("images", imagesArray);
                jsonListObject.put("videos", videosArray);
                return addCorsHeaders(request, new Response(jsonListObject));
            } else if (request.uri.equals("/upload-file") || request.uri.equals("/files")) {
                // The type header is optional; defaulting to "" makes the later "audio/" and
                // "image/" prefix checks simply false.
                String fileType = request.headers.get("x-file-type");
                if (fileType == null) {
                    fileType = "";
                }

                String path = request.headers.get("x-file-path");
                // A leading slash is stripped so the path is always treated as relative to the
                // chosen base directory.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                L.log("Incoming file of type " + fileType + " named " + path);
                // The declared length is exactly how many bytes copyStream reads from the body; it
                // does not read until end of stream.
                long contentLength = Long.valueOf(request.headers.get("content-length"));

                EventBus.post(new IncomingFileEvent());

                // Example: "music/rock/song.mp3" gives fileNameStartPos 10, fileName "song.mp3",
                // fileNameWithoutExtension "song" and directoryPath "music/rock/". A path without
                // any '/' gives -1, so the whole path is the file name and directoryPath is "".
                int fileNameStartPos = path.lastIndexOf('/');
                String fileName = path.substring(fileNameStartPos + 1, path.length());
                int lastDotPos = fileName.lastIndexOf('.');
                String fileNameWithoutExtension = fileName.substring(0, lastDotPos == -1 ? fileName.length() : lastDotPos);
                String directoryPath = path.substring(0, fileNameStartPos + 1);
                // Every segment is checked before anything is created, so a "." or ".." anywhere
                // aborts the upload with an IOException.
                for (String dir : TextUtils.split(directoryPath, "/")) {
                    checkPathSegment(dir);
                }
                checkPathSegment(fileName);

                File file = null;
                DocumentFile documentFile = null;
                // Finding or creating the directories and the target file is serialized across
                // request threads; the slower byte copy happens after the lock is released.
                synchronized (this) {
                    File externalMusicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    if (!externalMusicDirectory.exists()) {
                        externalMusicDirectory.mkdirs();
                    }

                    if (FilesProvider.usesDocumentTree()) {
                        DocumentFile baseDirectory;
                        // Audio goes to the public music folder unless the user setting says
                        // otherwise, and the flag records that music has been transferred.
                        if (fileType.startsWith("audio/") && !KV.getBoolean("dont_put_in_android_music_folder")) {
                            baseDirectory = DocumentFile.fromFile(externalMusicDirectory);
                            KV.putBoolean("has_transferred_music", true);
                        } else {
                            baseDirectory = FilesProvider.getDocumentDirectory();
                        }

                        // Each directory segment reuses an existing child with the same name or
                        // creates one. Empty segments, such as the trailing one from "a/b/", are
                        // skipped.
                        for (String dir : TextUtils.split(directoryPath, "/")) {
                            if (!TextUtils.isEmpty(dir)) {
                                boolean foundDocument = false;
                                for (DocumentFile d : baseDirectory.listFiles()) {
                                    if (d.getName().equals(dir)) {
                                        baseDirectory = d;
                                        foundDocument = true;
                                        break;
                                    }
                                }

                                if (!foundDocument) {
                                    baseDirectory = baseDirectory.createDirectory(dir);
                                }
                            }
                        }

                        // When the MIME type maps to an extension, the lookup uses the base name
                        // plus that extension, and the file is created from the base name and MIME
                        // type. For example "photo.jpeg" sent as image/jpeg is looked up as
                        // "photo.jpg".
                        String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
                        if (extensionFromMimeType != null) {
                            documentFile = baseDirectory.findFile(fileNameWithoutExtension + "." + extensionFromMimeType);
                        } else {
                            documentFile = baseDirectory.findFile(fileName);
                        }

                        // An existing document with the matching name is reused, so its contents
                        // are overwritten rather than a duplicate being created.
                        if (documentFile == null) {
                            if (extensionFromMimeType != null) {
                                documentFile = baseDirectory.createFile(fileType, fileNameWithoutExtension);
                            } else {
                                documentFile = baseDirectory.createFile(fileType, fileName);
                            }
                        }
                    } else {
                        File sdCardPath;
                        if (fileType.startsWith("audio/") && !KV.getBoolean("dont_put_in_android_music_folder")) {
                            sdCardPath = externalMusicDirectory;
                            KV.putBoolean("has_transferred_music", true);
                        } else {
                            sdCardPath = FilesProvider.getDirectory();
                        }

                        // directoryPath still carries its trailing slash, e.g. "a/b/", and File
                        // resolves it as nested folders that mkdirs creates as needed.
                        if (!TextUtils.isEmpty(directoryPath)) {
                            sdCardPath = new File(sdCardPath, directoryPath);
                        }

                        if (!sdCardPath.exists()) {
                            sdCardPath.mkdirs();
                        }

                        file = new File(sdCardPath, fileName);
                        // An existing file is kept here and then truncated when FileOutputStream
                        // opens it.
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                    }
                }

                if (file != null) {
                    // If the copy fails, for example because the body ends before content-length
                    // bytes arrive, the partial file is deleted and the error is rethrown to the
                    // caller.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        copyStream(request.body, fileOutputStream, contentLength);
                    } catch (IOException e) {
                        // Error writing the file, remove it again.
                        file.delete();
                        throw e;
                    }
                    // Wrapping the plain file as a DocumentFile lets the gallery copy and the
                    // received event below treat both storage modes the same way.
                    documentFile = DocumentFile.fromFile(file);
                } else {
                    // In document-tree mode the bytes go through a writable descriptor for the
                    // document URI, and a failed write deletes the document.
                    try (ParcelFileDescriptor fileDescriptor = cr.openFileDescriptor(documentFile.getUri(), "w")) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                            copyStream(request.body, fileOutputStream, contentLength);
                        }
                    } catch (IOException e) {
                        documentFile.delete();
                        throw e;
                    }
                }

                // Images are duplicated into a "Portal" folder under the public Pictures directory
                // unless the user disabled adding to the gallery.
                if (fileType.startsWith("image/") && !KV.getBoolean("dont_add_to_gallery")) {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Portal");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // A gallery file with the same name is replaced, because the output stream
                    // below opens it with append set to false.
                    File galleryFile = new File(folder, fileName);

                    try (ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(documentFile.getUri(), "r")) {
                        try (FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                            try (FileOutputStream outputStream = new FileOutputStream(galleryFile, false)) {
                                FileChannel inChannel = inputStream.getChannel();
                                FileChannel outChannel = outputStream.getChannel();
                                // Copies the whole received file channel to channel, reading it
                                // back through the document URI so both storage modes are handled.
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, hence the
                    // division only on the first.
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, fileType);
                    values.put(MediaStore.Images.ImageColumns.SIZE, galleryFile.length());
                    values.put(MediaStore.Images.ImageColumns.DATA, galleryFile.getAbsolutePath());

                    // The new media store row points at the gallery copy, which also lets a later
                    // GET /images/<name> find the file by its display name.
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // The file at this location may have just been replaced, so any cached
                    // thumbnail for it is removed.
                    File thumbnail = FileView.getThumbnailFile(FilesProvider.fromUri(documentFile.getUri()));
                    if (thumbnail.exists()) {
                        thumbnail.delete();
                    }
                }

                // Listeners receive the DocumentFile in both modes, since plain files were wrapped
                // above.
                EventBus.post(new FileReceivedEvent(documentFile));
                return addCorsHeaders(request, new Response(new JSONObject()));
            }
        }

        // Reached by unknown routes, other methods, and media lookups whose file no longer exists.
        return super.handleRequest(request);
    }

    /**
     * Reads exactly count bytes in chunks of at most 8192. For count 20000 the reads request 8192,
     * 8192 and then 3616. Running out of input early throws, which lets callers delete the partial
     * file. Flushing and syncing the descriptor forces the data to storage before the caller
     * continues, and a count of 0 writes nothing but still syncs.
     */
    private static void copyStream(InputStream is, FileOutputStream fos, long count) throws IOException {
        byte[] buffer = new byte[8192];
        for (long i = 0; i < count; ) {
            int read = is.read(buffer, 0, (int) Math.min(buffer.length, count - i));
            if (read == -1) {
                throw new IOException("Unable to read from stream");
            }
            fos.write(buffer, 0, read);
            i += read;
        }

        fos.flush();
        fos.getFD().sync();
    }

    private static void checkPathSegment(String segment) throws IOException {
        // Only exact "." and ".." are rejected; names such as "..." or "a.." pass.
        if (".".equals(segment) || "..".equals(segment)) {
            throw new IOException("Invalid path segment: " + segment);
        }
    }

    private static Cursor queryContent(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        // Uses the default sort order, so "first row" in the GET branches means whatever order the
        // provider returns.
        return BaseApplication.instance.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
        );
    }

    /**
     * Any origin is allowed. Allowed headers are Authorization and X-Requested-With plus whatever
     * the preflight asked for, kept in a set so duplicates collapse and the joined order is not
     * fixed.
     */
    private static Response addCorsHeaders(Request request, Response response) {
        response.headers.put("Access-Control-Allow-Origin", "*");
        response.headers.put("Access-Control-Max-Age", "3628800"); // 6 weeks
        response.headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        Set<String> headers = new HashSet<>();
        headers.add("Authorization");
        headers.add("X-Requested-With");
        if (request.headers.containsKey("access-control-request-headers")) {
            // Splits only on comma followed by a space, so a list like "a,b" is echoed back as a
            // single entry.
            for (String header : request.headers.get("access-control-request-headers").split(", ")) {
                headers.add(header);
            }
        }
        response.headers.put("Access-Control-Allow-Headers", TextUtils.join(", ", headers));
        return response;
    }

    /**
     * Reads without the lock, relying on the volatile field for an up-to-date value.
     */
    public final int getRequestCount() {
        return requestCount;
    }
}
