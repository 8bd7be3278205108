/*
 * Exercises the server's routes over a socket on localhost:20808, with the service started before
 * each test: CORS preflight, not-found answers, removal of finished connections, requests closed
 * without an answer, uploads placed as the music and gallery settings say, rejected or cut-short
 * uploads, and media listing, serving and thumbnails. Files arrive through the upload route or are
 * written directly, and gallery entries are checked through the content resolver.
 */
package com.cyvirix.android.portal.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import app.util.ContentUtils;
import app.util.Prefs;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Http;
import com.cyvirix.android.portal.providers.FilesProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each route of the phone's server, over a real socket on localhost:20808.
 */
public class FileServerTest extends AppTest {
    @Before
    public void start() {
        // startService stores the controller in AppTest, whose cleanup destroys it after each
        // test.
        startService();
    }

    @Test
    public void optionsAnswersEmptyJsonWithCorsHeaders() throws Exception {
        // The preflight asks for the two upload headers; the answer must allow them along with the
        // standard ones.
        Http http = Http.request("OPTIONS", "/anything", "Access-Control-Request-Headers: x-file-path, x-file-type\r\n");
        assertEquals(200, http.status);
        assertEquals(0, http.json().length());
        assertEquals("*", http.headers.get("access-control-allow-origin"));
        assertEquals("GET, POST, OPTIONS", http.headers.get("access-control-allow-methods"));
        // contains rather than equals, so the order and any further allowed headers do not matter.
        for (String header : new String[]{"Authorization", "X-Requested-With", "x-file-path", "x-file-type"}) {
            assertTrue(http.headers.get("access-control-allow-headers").contains(header));
        }
    }

    @Test
    public void unknownRouteOrMediaNameIsNotFound() throws Exception {
        // An unknown route and an unknown name under each media route, thumbnails included, each
        // give the same JSON error.
        for (String path : new String[]{"/nothing", "/images/nothing.png", "/videos/nothing.mp4", "/images/thumbnails/nothing.png"}) {
            Http http = Http.request("GET", path);
            assertEquals(404, http.status);
            assertEquals("not_found", http.json().getString("error"));
        }
    }

    @Test
    public void finishedConnectionsAreDropped() throws Exception {
        // The server's own set of open connections, reached by reflection through the service's
        // server field.
        Set<?> connections = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "server"), "connections");
        for (int i = 0; i < 3; i++) {
            Http.request("POST", "/check");
        }
        // Removal can come after the answer is read, so the test polls instead of checking once.
        waitFor(connections::isEmpty);
    }

    @Test
    public void oversizedHeaderOrUnknownMethodClosesWithoutAnswer() throws Exception {
        StringBuilder header = new StringBuilder("GET / HTTP/1.1\r\n");
        // Each filler line is 52 characters, added until the header reaches 70 KiB, that is 71680
        // characters.
        while (header.length() < 70 * 1024) {
            header.append("x-filler: 0123456789012345678901234567890123456789\r\n");
        }
        try {
            // No answer leaves body null, because Http.request reads until the server closes.
            assertNull(Http.request(header.toString(), new byte[0]).body);
        } catch (IOException reset) {
            // The server closed the connection while the header was still being sent.
        }
        assertNull(Http.request("DELETE", "/check").body);
    }

    @Test
    public void uploadsGoToPortalMusicAndPicturesAsTheSettingsSay() throws Exception {
        // Plain text lands under the root folder, with the encoded space decoded back.
        assertEquals(200, Http.upload("docs/a b.txt", "text/plain", "text".getBytes(StandardCharsets.UTF_8)).status);
        assertEquals("text", new String(Files.readAllBytes(new File(FilesProvider.getRootDir(), "docs/a b.txt").toPath()), StandardCharsets.UTF_8));

        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Audio goes to the public music folder and sets the has_transferred_music flag that
        // WifiEnabledFragment reads for its music hint.
        Http.upload("album/song.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        assertTrue(new File(music, "album/song.mp3").exists());
        assertTrue(Prefs.getBoolean("has_transferred_music"));

        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Portal");
        // An image goes to a Portal folder in the public pictures folder and is then listed as the
        // first image.
        Http.upload("photo.png", "image/png", png());
        assertTrue(new File(pictures, "photo.png").exists());
        JSONArray images = Http.request("POST", "/list-media").json().getJSONArray("images");
        assertEquals("photo.png", images.getJSONObject(0).getString("name"));
        // The new gallery entry's DATE_ADDED must be within 60 of now.
        try (Cursor cursor = ContentUtils.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATE_ADDED}, null, null, null)) {
            cursor.moveToFirst();
            // In seconds, as the gallery sorts by it.
            assertEquals(System.currentTimeMillis() / 1000, cursor.getLong(0), 60);
        }

        Prefs.putBoolean("dont_put_in_android_music_folder", true);
        Prefs.putBoolean("dont_add_to_gallery", true);
        // With both settings on, audio and image stay in the root folder, and the image count
        // stays at one, so no gallery entry was added.
        Http.upload("song2.mp3", "audio/mpeg", new byte[]{1});
        Http.upload("photo2.png", "image/png", png());
        assertTrue(new File(FilesProvider.getRootDir(), "song2.mp3").exists());
        assertTrue(new File(FilesProvider.getRootDir(), "photo2.png").exists());
        assertFalse(new File(music, "song2.mp3").exists());
        assertEquals(1, Http.request("POST", "/list-media").json().getJSONArray("images").length());
    }

    @Test
    public void uploadLeavingItsFolderOrCutShortWritesNothing() throws Exception {
        // A path climbing out of the root gets no answer and leaves no file in the root's parent.
        assertNull(Http.upload("../escaped.txt", "text/plain", new byte[]{1}).body);
        assertFalse(new File(FilesProvider.getRootDir().getParentFile(), "escaped.txt").exists());

        try (Socket socket = new Socket("localhost", 20808)) {
            OutputStream out = socket.getOutputStream();
            // content-length says 100, but only the 9 bytes of only this follow before the output
            // is shut.
            out.write("POST /files HTTP/1.1\r\nx-file-path: short.txt\r\ncontent-length: 100\r\n\r\nonly this".getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            // -1 on the first read means the server closed without sending anything.
            assertEquals(-1, socket.getInputStream().read());
        }
        // The socket closes as the body runs out, just before the partial file is removed.
        File partial = new File(FilesProvider.getRootDir(), "short.txt");
        // Polls at most 100 times 20 ms, two seconds, for the partial file to go.
        for (int i = 0; i < 100 && partial.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(partial.exists());
    }

    @Test
    public void mediaAreListedAndServedWithThumbnails() throws Exception {
        byte[] png = png();
        Http.upload("photo.png", "image/png", png);
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Eight bytes, the whole file that the clip route is expected to send back.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        // Registers the clip in MediaStore with its name, type and path; the listing below is
        // expected to return it.
        ContentUtils.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        JSONArray videos = Http.request("POST", "/list-media").json().getJSONArray("videos");
        assertEquals("clip.mp4", videos.getJSONObject(0).getString("name"));

        Http image = Http.request("GET", "/images/photo.png");
        assertEquals("image/png", image.headers.get("content-type"));
        // The image is served byte for byte as uploaded.
        assertArrayEquals(png, image.body);
        Http clip = Http.request("GET", "/videos/clip.mp4");
        assertEquals("video/mp4", clip.headers.get("content-type"));
        assertEquals(8, clip.body.length);

        Http thumbnail = Http.request("GET", "/images/thumbnails/photo.png");
        assertEquals(200, thumbnail.status);
        assertEquals("image/jpeg", thumbnail.headers.get("content-type"));
        // The thumbnail is encoded anew: its type is JPEG whatever the source type, and its first
        // two bytes are checked.
        assertEquals((byte) 0xFF, thumbnail.body[0]);
        assertEquals((byte) 0xD8, thumbnail.body[1]);

        // The device's video decoder gives the clip's first frame.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Once a frame exists at time 0 for the clip's path, the video thumbnail is served as JPEG
        // too.
        Http videoThumbnail = Http.request("GET", "/videos/thumbnails/clip.mp4");
        assertEquals("image/jpeg", videoThumbnail.headers.get("content-type"));
        assertEquals((byte) 0xD8, videoThumbnail.body[1]);
    }
}
