/*
 * Keeps image and video rows, and their thumbnails, in a SQLite database, with each URI mapped to
 * a table by its path. openTypedAssetFile makes a JPEG thumbnail the first time one is asked for
 * and lists it in the thumbnails table.
 */
package com.cyvirix.android.portal.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the OS's MediaStore provider (authority "media"), which Robolectric lacks: the
 * external images and videos and their thumbnails, in a SQLite database, with the columns FileServer
 * reads and writes. A thumbnail is made the first time it is asked for (ContentResolver's
 * loadThumbnail), stored as a JPEG and listed in the thumbnails table. The start command and the
 * tests register it.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String MEDIA_COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images_media " + MEDIA_COLUMNS);
                db.execSQL("CREATE TABLE video_media " + MEDIA_COLUMNS);
                db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
                db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * content://media/external/images/media is the table images_media, and so on.
     */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(1) + "_" + segments.get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, whereas the real MediaStore provider answers with the MIME
        // type of its media URIs.
        return null;
    }

    /**
     * Hands back the MINI_KIND thumbnail of content://media/external/{images,video}/media/ID,
     * making and listing it first if there is none.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        String kind = uri.getPathSegments().get(1);
        String id = uri.getLastPathSegment();
        SQLiteDatabase db = helper.getWritableDatabase();
        String thumbnails = kind + "_thumbnails";
        String idColumn = kind.equals("images") ? MediaStore.Images.Thumbnails.IMAGE_ID : MediaStore.Video.Thumbnails.VIDEO_ID;
        File thumbnail = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/" + kind + "_" + id + ".jpg");
        if (!thumbnail.exists()) {
            String path;
            try (Cursor cursor = db.query(table(uri), new String[]{MediaStore.MediaColumns.DATA}, "_id=?", new String[]{id}, null, null, null)) {
                if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
                path = cursor.getString(0);
            }
            Bitmap source = kind.equals("images") ? BitmapFactory.decodeFile(path) : videoFrame(path);
            if (source == null) throw new FileNotFoundException("Cannot decode " + path);
            Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
            Bitmap scaled = size == null ? source : ThumbnailUtils.extractThumbnail(source, size.x, size.y);
            thumbnail.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, thumbnail.getAbsolutePath());
            row.put(idColumn, Long.valueOf(id));
            row.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
            db.insert(thumbnails, null, row);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
