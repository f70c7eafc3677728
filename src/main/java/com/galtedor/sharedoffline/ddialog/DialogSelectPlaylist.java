/*
 * Lists the playlists from MainPlayListDB in a vertical RecyclerView and lets the user create a
 * new one without leaving the dialog. The rows come from AdapterSelectPlaylist, which receives the
 * database, the caller's SelectListener and this dialog; picking a playlist is reported through
 * onSelect with its id. Saving a non-empty, unused title adds an empty playlist and refreshes the
 * adapter, and the dialog stays open.
 */
package com.galtedor.sharedoffline.ddialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aadapter.AdapterSelectPlaylist;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;

public class DialogSelectPlaylist extends Dialog {

    private final Context context;

    /**
     * Created in onCreate rather than in the constructor, so it stays null until the dialog is
     * first shown.
     */
    private MainPlayListDB mainPlayListDB;
    private SelectListener selectListener;
    private AdapterSelectPlaylist adapterSelectPlaylist;
    private Resources resources;

    public DialogSelectPlaylist(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Call this before show(), because onCreate hands the listener value it holds at that moment
     * to the adapter; a later call does not reach the adapter.
     */
    public void SelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_playlist);

        resources = context.getResources();
        mainPlayListDB = new MainPlayListDB(context);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        final EditText editText = findViewById(R.id.editText);
        Button save = findViewById(R.id.save);

        // The adapter shares this dialog's database instance, so rows added below are in the same
        // store it reads from.
        adapterSelectPlaylist = new AdapterSelectPlaylist(mainPlayListDB, selectListener, this);
        recyclerView.setAdapter(adapterSelectPlaylist);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = editText.getText().toString();
                // An empty title is ignored without a message.
                if (!title.isEmpty()) {
                    // Duplicate titles are rejected before insert, with the exists Toast.
                    if (mainPlayListDB.exists(title)) {
                        showInfo(resources.getString(R.string.diadialog_playlist_exists));
                    } else {
                        if (mainPlayListDB.add(title, "")) {
                            showInfo(resources.getString(R.string.diadialog_playlist_success));
                            // Unlike DialogPlaylist, success does not dismiss; the list is
                            // refreshed so the user can pick the new playlist right away.
                            adapterSelectPlaylist.refresh();
                        } else {
                            showInfo(resources.getString(R.string.diadialog_playlist_failed));
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback for a chosen playlist, given its database id.
     */
    public interface SelectListener {
        void onSelect(int id);
    }
}
