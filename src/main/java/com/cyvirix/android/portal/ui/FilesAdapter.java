/*
 * Shows documents from the files provider as FileView rows: a cursor row's document id becomes a
 * document URI and a DocumentFile, and bindFile, which ConnectedFragment$1 also uses, wires up the
 * row. Tapping posts a DirectorySelectedEvent with the document id when file.e() is true, and
 * otherwise opens the file in another app with a VIEW intent. A long press on a row whose URI is
 * not a file URI opens a confirmation dialog, and DeleteCallback then deletes the document and
 * posts a FileDeletedEvent.
 */
package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.DirectorySelectedEvent;
import com.cyvirix.android.portal.events.FileDeletedEvent;
import com.cyvirix.substruct.ui.BaseActivity;
import com.cyvirix.substruct.ui.CursorRecyclerViewAdapter;
import com.cyvirix.substruct.ui.ViewHolder;
import com.cyvirix.substruct.util.Cursors;
import com.cyvirix.substruct.util.EventBus;

public class FilesAdapter extends CursorRecyclerViewAdapter {
    /**
     * Used in this class only to get fragment.b() as bindFile's context.
     */
    private final FilesFragment filesFragment;

    public FilesAdapter(FilesFragment filesFragment) {
        this.filesFragment = filesFragment;
    }

    @Override
    public final RecyclerView.ViewHolder a(ViewGroup viewGroup) {
        return new ViewHolder<FileView>((FileView) LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.view_file, viewGroup, false));
    }

    @Override
    public final void a(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Cursor item = getItem(position);
        // The id comes from the standard COLUMN_DOCUMENT_ID column, so the cursor must include it.
        String documentId = Cursors.getString(item, DocumentsContract.Document.COLUMN_DOCUMENT_ID);

        FileView fileView = (FileView) viewHolder.view;
        // The URI is built here rather than read from the cursor, so this authority string must
        // match the files provider's.
        Uri fileUri = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", documentId);
        DocumentFile file = DocumentFile.a(PortalApplication.context, fileUri);

        bindFile((BaseActivity) filesFragment.b(), fileView, documentId, file);
    }

    public static void bindFile(Context context, FileView fileView, String documentId, DocumentFile file) {
        // Both listeners are set again on every bind because RecyclerView reuses FileViews across
        // rows.
        fileView.setFile(file);
        fileView.setOnClickListener(new OpenListener(file, documentId, context));

        // The else branch clears a DeleteListener left by a previous row; without it a recycled
        // view showing a file-scheme entry would still offer delete.
        if (!file.a().getScheme().equals("file")) {
            fileView.setOnLongClickListener(new DeleteListener(context, file));
        } else {
            fileView.setOnLongClickListener(null);
        }
    }

    static final class OpenListener implements View.OnClickListener {
        final DocumentFile file;
        final String documentId;
        final Context context;

        OpenListener(DocumentFile documentFile, String documentId, Context context) {
            file = documentFile;
            this.documentId = documentId;
            this.context = context;
        }

        @Override
        public final void onClick(View view) {
            // file.e() chooses between navigating and opening; navigating is left to EventBus
            // subscribers, keyed by the document id rather than the URI.
            if (file.e()) {
                EventBus.post(new DirectorySelectedEvent(documentId));
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(file.a(), file.c());
                // The read grant lets the chosen app read the content URI; FLAG_ACTIVITY_NEW_TASK
                // allows starting from a context that is not an activity.
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.addFlags(flags);
                try {
                    // If no app handles the type, or the start fails any other way, a short toast
                    // is shown and the exception goes no further.
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(PortalApplication.context, R.string.toast_cannot_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    static final class DeleteListener implements View.OnLongClickListener {
        final Context context;
        final DocumentFile file;

        DeleteListener(Context context, DocumentFile file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public final boolean onLongClick(View view) {
            (new MaterialDialog.Builder(context)).b(String.format(context.getString(R.string.desc_delete), file.b())).a(R.string.label_delete).i().g().b(R.color.red).h().a(new DeleteCallback(this)).m();
            // Returning true consumes the long press, so the row's click listener does not also
            // open the file.
            return true;
        }
    }

    /**
     * Button callback for the dialog built in DeleteListener; reads the file through the outer
     * listener.
     */
    static class DeleteCallback extends MaterialDialog.ButtonCallback {
        final DeleteListener outer;

        DeleteCallback(DeleteListener outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void a() {
            try {
                // Deletes through the application context's resolver, not the dialog's context;
                // the event below is posted only when this call returns without throwing.
                DocumentsContract.deleteDocument(PortalApplication.context.getContentResolver(), outer.file.a());
                EventBus.post(new FileDeletedEvent(outer.file.a().toString()));
            } catch (Throwable thrown) {
                // Anything thrown, checked or not, leaves unchanged; rethrow always throws, and
                // the throw here only satisfies the compiler.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable, checked or not, without wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is erased, so the cast is never checked at run time and the original throwable is
            // thrown as it is.
            throw (T) thrown;
        }
    }
}
