/*
 * Lists the saved playlists held in MainPlayListDB, each a map with id, title and thumb, beside
 * the number of songs PlaylistDB holds for it. The list is read at construction and again on
 * refresh, which rebinds every row. Edits and deletes from a row's popup menu call refresh, so
 * titles and counts follow the database. Every tap first goes to AdSakti's interstitial and acts
 * only when no ad is shown: the thumbnail opens the player for the playlist, and the card opens
 * the playlist screen.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.F3p3HPlaylist;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.ddialog.DialogPlaylist;
import com.galtedor.sharedoffline.uutils.ColorGen;
import com.galtedor.sharedoffline.uutils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterMainPlaylist extends RecyclerView.Adapter<AdapterMainPlaylist.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final MainPlayListDB mainPlayListDB;
    private final PlaylistDB playlistDB;
    private final ColorGen colorGen;
    private final Resources resources;
    /**
     * Snapshot of MainPlayListDB rows; refresh replaces it whole, and it is never edited in place.
     */
    private ArrayList<HashMap<String, String>> list;
    private Activity activity;

    public AdapterMainPlaylist(Context context, AdSakti adSakti, MainPlayListDB mainPlayListDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.mainPlayListDB = mainPlayListDB;
        this.resources = this.context.getResources();
        // Made here rather than passed in, and used both for per-playlist song counts and for
        // deleting a playlist's contents.
        this.playlistDB = new PlaylistDB(this.context);
        this.list = this.mainPlayListDB.list();
        this.colorGen = ColorGen.MATERIAL;
        // With a non-Activity context the cast fails and activity stays null, so clicks open
        // screens without the slide transition.
        try {
            activity = (Activity) this.context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> data = this.list.get(position);

        // id must be a decimal integer string, since the count query and the edit dialog parse it.
        // thumb must be non-null because isEmpty is called on it.
        final String id = data.get("id");
        String title = data.get("title");
        String thumb = data.get("thumb");

        holder.title.setText(title);
        // Counted once per bind; the thumbnail click below uses this value, so it changes only
        // when the row is rebound.
        int count = this.playlistDB.count(Integer.parseInt(id));
        // The count reaches the string resource as text, so 3 is passed as "3".
        holder.count.setText(this.resources.getString(R.string.maimain_playlist_count, String.valueOf(count)));

        int size = 86;
        int color = this.colorGen.getRandomColor();
        int radius = 10;
        final TextDraw textDrawable = TextDraw.builder()
                .beginConfig()
                .width(size)
                .height(size)
                .endConfig()
                .buildRoundRect("", color, radius);
        // An empty thumb shows the colored square with the play icon. Glide.clear cancels a load
        // left over from the row this holder showed before.
        if (!thumb.isEmpty()) {
            try {
                // The play icon hides only when a load is started; if Glide throws
                // IllegalArgumentException, the square and the icon come back.
                holder.play.setVisibility(View.GONE);
                RequestOptions requestOptions = new RequestOptions()
                        .override(size, size)
                        .centerCrop()
                        .placeholder(textDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(this.context).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDrawable);
                holder.play.setVisibility(View.VISIBLE);
            }
        } else {
            holder.play.setVisibility(View.VISIBLE);
            Glide.with(this.context).clear(holder.thumb);
            holder.thumb.setImageDrawable(textDrawable);
        }

        // A new popup is built on each bind and captured by the more button's listener.
        final PopupMenu popupMenu = new PopupMenu(this.context, holder.more);
        popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit:
                        // Editing opens a dialog for this playlist id; saving it triggers refresh
                        // so the new title and thumbnail appear.
                        DialogPlaylist dialog = new DialogPlaylist(AdapterMainPlaylist.this.context, Integer.parseInt(id));
                        dialog.DialogListener(new DialogPlaylist.DialogListener() {
                            public void onSave() {
                                AdapterMainPlaylist.this.refresh();
                            }
                        });
                        dialog.show();
                        break;
                    case R.id.delete:
                        // Delete removes the playlist row by its id and the songs PlaylistDB keeps
                        // under that id, then reloads the whole list.
                        AdapterMainPlaylist.this.mainPlayListDB.delete(String.valueOf(id));
                        AdapterMainPlaylist.this.playlistDB.deletePlaylist(id);
                        AdapterMainPlaylist.this.refresh();
                        break;
                }
                return true;
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    popupMenu.show();
                }
            }
        });

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    // For an empty playlist, with count 0, the thumbnail tap does nothing after
                    // the interstitial check.
                    if (count > 0) {
                        Intent intent = new Intent(AdapterMainPlaylist.this.context, GZO6ai1b4MusicPlayer.class);
                        intent.putExtra("playlistId", id);
                        AdapterMainPlaylist.this.context.startActivity(intent);
                        if (AdapterMainPlaylist.this.activity != null) {
                            AdapterMainPlaylist.this.activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    // Opens the playlist screen even for an empty playlist, passing the id as a
                    // string under "playlistId".
                    Intent intent = new Intent(AdapterMainPlaylist.this.context, F3p3HPlaylist.class);
                    intent.putExtra("playlistId", id);
                    AdapterMainPlaylist.this.context.startActivity(intent);
                    if (AdapterMainPlaylist.this.activity != null)
                        AdapterMainPlaylist.this.activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
    }

    public int getItemCount() {
        return this.list.size();
    }

    /**
     * Rereads every playlist and rebinds all rows, so positions, titles and song counts all come
     * from the database again.
     */
    public void refresh() {
        this.list = this.mainPlayListDB.list();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView count;
        private final ImageView play;
        private final ImageView more;

        private ViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.thumb = itemView.findViewById(R.id.thumb);
            this.title = itemView.findViewById(R.id.title);
            this.count = itemView.findViewById(R.id.count);
            this.play = itemView.findViewById(R.id.play);
            this.more = itemView.findViewById(R.id.more);
            // thumb is raised after more, so where the two overlap in one parent the thumbnail
            // draws on top.
            this.more.bringToFront();
            this.thumb.bringToFront();
        }
    }
}
