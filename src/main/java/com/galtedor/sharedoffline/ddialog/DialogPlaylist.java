/*
 * Shows a title dialog that renames an existing playlist in MainPlayListDB or creates a new, empty
 * one, depending on whether the id passed in is -1. The caller constructs it with that id,
 * registers a DialogListener, then shows it. onCreate fills the title when editing and wires the
 * Close and Save buttons. A successful save calls onSave and then dismisses, so the caller can
 * reload its data. A duplicate name or a failed insert shows a Toast and keeps the dialog open.
 */
package com.galtedor.sharedoffline.ddialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;

public class DialogPlaylist extends Dialog {

    private final Context context;
    /**
     * -1 selects the create path; any other value is the row whose title is loaded and renamed.
     */
    private final int id;

    private DialogListener dialogListener;

    /**
     * Built in the constructor so it is ready when onCreate reads the current title.
     */
    private final MainPlayListDB mainPlayListDB;
    private Resources resources;

    public DialogPlaylist(@NonNull Context context, int id) {
        super(context);
        this.context = context;
        this.id = id;
        mainPlayListDB = new MainPlayListDB(context);
    }

    /**
     * Call this before Save can be pressed, because both successful save paths call onSave on the
     * stored listener.
     */
    public void DialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playlist);

        final EditText editTextTitle = findViewById(R.id.editTextTitle);
        resources = context.getResources();

        Button close = findViewById(R.id.close);
        final Button save = findViewById(R.id.save);

        // Only the rename path fills the field; for a new playlist it starts empty.
        if(id!=-1) editTextTitle.setText(mainPlayListDB.getTitle(id));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = editTextTitle.getText().toString();
                // An empty title does nothing: no Toast, no save, and the dialog stays open.
                if (!title.isEmpty()) {
                    // Renaming skips the exists check, so the new title may match another
                    // playlist's title.
                    if(id!=-1){
                        mainPlayListDB.updateTitle(id, title);
                        showInfo(resources.getString(R.string.diadialog_playlist_success));
                        dialogListener.onSave();
                        dismiss();
                    } else {
                        // For example, typing a title that is already used shows the exists
                        // message and leaves the dialog open so it can be edited.
                        if (mainPlayListDB.exists(title)) {
                            showInfo(resources.getString(R.string.diadialog_playlist_exists));
                        } else {
                            // A new playlist starts with an empty second value, and only a true
                            // result counts as success.
                            if (mainPlayListDB.add(title, "")) {
                                showInfo(resources.getString(R.string.diadialog_playlist_success));
                                dialogListener.onSave();
                                dismiss();
                            } else {
                                showInfo(resources.getString(R.string.diadialog_playlist_failed));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the constructor's context, so messages still show while the dialog is closing.
     */
    private void showInfo(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public interface DialogListener {
        void onSave();
    }
}
