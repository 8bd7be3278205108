/*
 * Shows one document as a row with an icon or thumbnail, its name and a share button. bindFile
 * picks an icon by MIME type. For images it shows a cached thumbnail from the app's external
 * cache, or it starts a background job that decodes a downscaled copy, writes it there and posts a
 * StartEvent so the list can rebind. Thumbnails are keyed by the FilesProvider document id. A
 * shared set of in-progress ids keeps one image from being decoded twice at once.
 */
package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.util.BackgroundTask;
import app.util.Bus;
import app.util.ContentUtils;
import app.util.ImageLoader;
import app.util.Logger;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.StartEvent;
import com.cyvirix.android.portal.providers.FilesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileView extends FrameLayout {

    /**
     * Ids whose thumbnails are being generated. bindFile adds to it on the calling thread and the
     * background task removes from it, hence the synchronized wrapper.
     */
    private static Set<String> pendingThumbnails = Collections.synchronizedSet(new HashSet<String>());

    private ImageView iconView;
    private ImageView thumbnailView;
    private TextView labelView;
    private ImageView shareButton;

    public FileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates view_file with this view as parent, so the lookups below find its children.
        inflate(context, R.layout.view_file, this);

        iconView = findViewById(R.id.icon);
        thumbnailView = findViewById(R.id.thumbnail);
        labelView = findViewById(R.id.label);
        shareButton = findViewById(R.id.share);
    }

    /**
     * Resets visibility at the start of each bind so a thumbnail or a hidden share button from an
     * earlier bind does not carry over.
     */
    private void showIconView() {
        iconView.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
    }

    public void bindFile(final DocumentFile file) {
        showIconView();

        String mimeType = file.getType();
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("image")) {
                iconView.setImageResource(R.drawable.ic_image);
                // This id names the cache file, and it matches the id FilesProvider uses, so
                // deleteDocument removes the same thumbnail.
                final String documentId = FilesProvider.uriToDocumentId(file.getUri());
                final File thumbnailFile = getThumbnailFile(documentId);
                if (thumbnailFile.exists()) {
                    iconView.setVisibility(View.GONE);
                    thumbnailView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(thumbnailFile).centerCrop().into(thumbnailView);
                } else if (!pendingThumbnails.contains(documentId)) {
                    pendingThumbnails.add(documentId);
                    generateThumbnail(documentId, file, thumbnailFile);
                }
            } else if (mimeType.startsWith("video")) {
                iconView.setImageResource(R.drawable.ic_video);
            } else if (mimeType.startsWith("audio")) {
                iconView.setImageResource(R.drawable.ic_audio);
            } else {
                iconView.setImageResource(R.drawable.ic_file);
            }
        } else if (file.isDirectory()) {
            iconView.setImageResource(R.drawable.ic_folder);
            shareButton.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(R.drawable.ic_file);
        }

        labelView.setText(file.getName());

        shareButton.setOnClickListener(view -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setDataAndType(file.getUri(), file.getType());
            // READ_URI_PERMISSION lets the chosen app read the content URI; NEW_TASK allows
            // starting from a context that is not an activity.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent intent = Intent.createChooser(sendIntent, getContext().getString(R.string.label_share));
            // If nothing can handle the chooser, a toast is shown instead of letting the exception
            // escape the click.
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(PortalApplication.instance, R.string.toast_cannot_open_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decodes the image in two passes on a background task: first only its bounds, then a
     * subsampled bitmap sized for an 80x80 target, which is compressed into thumbnailFile. Each
     * pass opens its own descriptor because the first read consumes its stream.
     */
    private static void generateThumbnail (final String documentId, final DocumentFile file, final File thumbnailFile) {
        new BackgroundTask() {
            @Override protected void doWork () {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Decode dimensions
                    options.inJustDecodeBounds = true;
                    try (ParcelFileDescriptor descriptor = ContentUtils.getContentResolver().openFileDescriptor(file.getUri(), "r")) {
                        try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
                            BitmapFactory.decodeStream(input, null, options);
                        }
                    }

                    // Actually decode!
                    boolean usePng = file.getType().contains("png");
                    options.inJustDecodeBounds = false;
                    // PNG keeps ARGB_8888 to preserve transparency; other images use RGB_565,
                    // which needs half the memory per pixel.
                    options.inPreferredConfig = usePng ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                    options.inSampleSize = calculateInSampleSize(options, 80, 80);
                    try (ParcelFileDescriptor descriptor = ContentUtils.getContentResolver().openFileDescriptor(file.getUri(), "r")) {
                        try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
                            // A null bitmap throws in compress and ends in the catch below, which
                            // deletes the thumbnail file opened for it.
                            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                            try (FileOutputStream output = new FileOutputStream(thumbnailFile, false)) {
                                // Quality 60 applies to JPEG, while PNG is lossless and ignores
                                // it. The flush and sync put the bytes on disk before the
                                // StartEvent asks the list to load them.
                                bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, output);
                                output.flush();
                                output.getFD().sync();
                            }
                        }
                    }

                    Bus.post(new StartEvent()); // Notify list to update thumbnail
                } catch (Exception e) {
                    // Removes a partial or empty file, so the exists check in bindFile does not
                    // mistake it for a finished thumbnail.
                    thumbnailFile.delete();
                    Logger.log(Log.getStackTraceString(e));
                } finally {
                    // Always cleared, so a later bind can retry after a failure.
                    pendingThumbnails.remove(documentId);
                }
            }
        }.execute();
    }

    /**
     * Returns the largest power of two that still leaves each half-dimension above the target. For
     * 1000x600 with 80x80, the halves are 500 and 300. Both stay above 80 at 1, and at 2 they give
     * 250 and 150. At 4 they give 125 and 75, and 75 is not above 80, so 4 is returned and the
     * image decodes at 250x150. Images no larger than the target, or with unknown bounds, get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Uri.encode escapes "/" so each id becomes one flat file name: "//a.jpg" is stored as
     * "%2F%2Fa.jpg" in the thumbnails folder, which is created on first use.
     */
    public static File getThumbnailFile (String documentId) {
        File thumbnailFile = new File(PortalApplication.instance.getExternalCacheDir(), "/thumbnails");
        if (!thumbnailFile.exists()) thumbnailFile.mkdirs();
        return new File(thumbnailFile, Uri.encode(documentId));
    }
}
