/*
 * Drives the file lists on LaunchActivity's start screen and in FilesActivity under Robolectric,
 * reading each row's label and clicking rows, buttons and dialogs. Each test writes files under
 * the provider root and builds the activity. It then checks which activity, back-stack entry,
 * intent or dialog a click produces, and polls the thumbnail directory for work done in the
 * background. A folder tap on the start screen opens FilesActivity, but inside FilesActivity it
 * pushes a back-stack entry.
 */
package com.cyvirix.android.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import app.util.Prefs;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing what arrived: the file lists of the start screen and of FilesActivity.
 */
public class FilesTest extends AppTest {
    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    /**
     * The "document_id" extra picks the folder to show; null lists the root, as the note.txt and
     * photo.png tests show. setup() takes the activity through create, start and resume.
     */
    private static FilesActivity files(String documentId) {
        Intent intent = new Intent().putExtra("document_id", documentId);
        return Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
    }

    /**
     * Every id's thumbnail file sits in the same thumbnail directory, so "any" only serves to find
     * it; the number of files there is the number of thumbnails made so far.
     */
    private static File[] thumbnails() {
        return FileView.getThumbnailFile("any").getParentFile().listFiles();
    }

    @Test
    public void startScreenListsTheFolderAndAFolderTapOpensFilesActivity() throws Exception {
        write("b.txt", new byte[]{1});
        write("docs/inner.txt", new byte[]{1});
        // Marking the intro as seen stops LaunchActivity from finishing into IntroActivity, which
        // a first launch otherwise does.
        Prefs.putBoolean("has_seen_intro", true);
        startService();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The folder is listed before the file, in the same order as the provider.
        List<View> rows = rows(launch, 2);
        assertEquals("docs", label(rows.get(0)));
        assertEquals("b.txt", label(rows.get(1)));

        rows.get(0).performClick();
        idle();
        // From the start screen a folder tap starts FilesActivity; when that intent is given to a
        // new FilesActivity, the activity takes the folder name as its title.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), next.getComponent().getClassName());
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, next).setup().get();
        assertEquals("docs", files.getTitle().toString());
        assertEquals("inner.txt", label(rows(files, 1).get(0)));
    }

    @Test
    public void folderTapInsideFilesActivityOpensItWithABackStep() throws Exception {
        write("docs/sub/deep.txt", new byte[]{1});
        write("docs/top.txt", new byte[]{1});
        FilesActivity activity = files("//docs");
        assertEquals("docs", activity.getTitle().toString());
        List<View> rows = rows(activity, 2);
        assertEquals("sub", label(rows.get(0)));

        rows.get(0).performClick();
        idle();
        // Inside FilesActivity the same tap pushes one back-stack entry instead, and the title
        // follows the opened folder.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("deep.txt", label(rows(activity, 1).get(0)));
        assertEquals("sub", activity.getTitle().toString());

        // Back pops that entry and keeps the activity open instead of finishing it.
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileRowOpensAViewerAndShareOpensAChooser() throws Exception {
        write("note.txt", new byte[]{1});
        FilesActivity activity = files(null);
        View row = rows(activity, 1).get(0);
        row.performClick();
        // A file tap starts ACTION_VIEW with the file's MIME type and a provider URI whose
        // document id ends in the file's path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("com.cyvirix.android.portal.providers.files", view.getData().getAuthority());
        assertTrue(DocumentsContract.getDocumentId(view.getData()).endsWith("/note.txt"));

        // The share button wraps an ACTION_SEND intent in a chooser.
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void imageRowGetsAThumbnailMadeInTheBackground() throws Exception {
        write("photo.png", png());
        FilesActivity activity = files(null);
        // Thumbnails are made off the main thread, so the test polls until one thumbnail file
        // exists, then until the row shows the thumbnail in place of its icon.
        waitFor(() -> thumbnails().length == 1);
        View row = rows(activity, 1).get(0);
        waitFor(() -> row.findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndTheRow() throws Exception {
        File file = write("old.png", png());
        FilesActivity activity = files(null);
        // Waiting for the thumbnail first gives the deletion an existing thumbnail to remove. A
        // long click opens a confirmation dialog whose positive button deletes the file, and
        // rows(activity, 0) expects the list to be empty afterwards.
        waitFor(() -> thumbnails().length == 1);
        rows(activity, 1).get(0).performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(0, thumbnails().length);
        rows(activity, 0);
    }
}
