package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.R;

final class FilesAdapter$2 implements android.view.View.OnLongClickListener {
    final Context context;
    final DocumentFile file;

    FilesAdapter$2(Context context, DocumentFile file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public final boolean onLongClick(View view) {
        (new MaterialDialog.Builder(context)).b(String.format(context.getString(R.string.desc_delete), file.b())).a(R.string.label_delete).i().g().b(R.color.red).h().a(new FilesAdapter$2$1(this)).m();
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}
