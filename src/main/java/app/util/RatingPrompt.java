/*
 * Counts app launches and shows a rating dialog once, after enough launches. A stored flag stops
 * it from ever showing again.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.R;

public final class RatingPrompt {
    public static void maybeShow(final Activity activity) {
        if (!Prefs.getBoolean("has_seen_rating_prompt")) {
            // The count is read before it is incremented. Calls that read 0 to 4 only count, so
            // the sixth call reads 5 and shows the dialog.
            final int launchCount = Prefs.getInt("rating_launch_count");
            Prefs.putInt("rating_launch_count", launchCount + 1);
            if (launchCount > 4) {
                show(activity);
            }
        }
    }

    private static void show(final Activity activity) {
        // Set before the dialog appears, so the prompt is counted as seen whichever button is
        // pressed, or if it is dismissed.
        Prefs.putBoolean("has_seen_rating_prompt", true);

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.label_rate_portal);
        builder.content(R.string.desc_rate_portal);
        builder.positiveText(R.string.label_rate);
        builder.negativeText(R.string.label_no_thanks);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction which) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyvirix.android.portal"));
                // Needed because the store page is opened as a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        builder.build().show();
    }
}
