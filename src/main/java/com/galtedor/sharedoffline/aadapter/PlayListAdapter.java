/*
 * Loads the entries of the playlist whose id string is parsed to an int, and shows each with its
 * title, its file id and a thumbnail or a coloured placeholder. Tapping the thumbnail opens
 * GZO6ai1b4MusicPlayer with the id, title and thumb. Tapping the card opens OymNMusicView. Both
 * act only when showInterstitial() returns false. The delete icon removes the entry from
 * PlaylistDB and reloads the list.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.ddatabase.PlaylistDB;
import com.galtedor.sharedoffline.uutils.ColorGen;
import com.galtedor.sharedoffline.uutils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of one playlist, read from PlaylistDB as maps with "fileID", "title" and "thumb".
 */
public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.ViewHolder>{

    private final Context context;
    private final AdSakti adSakti;
    private final PlaylistDB playlistDB;
    private final String playlistId;
    private ArrayList<HashMap<String, String>> list;
    private final ColorGen colorGen;
    private Activity activity;

    public PlayListAdapter(Context context, AdSakti adSakti, PlaylistDB playlistDB, String playlistId) {
        this.context = context;
        this.adSakti = adSakti;
        this.playlistDB = playlistDB;
        this.playlistId = playlistId;

        // Integer.parseInt throws NumberFormatException for a non-numeric playlist id. refresh()
        // parses the same value again.
        this.list = playlistDB.list(Integer.parseInt(playlistId));
        this.colorGen = ColorGen.MATERIAL;

        try {
            // activity stays null for a non-Activity context, and both click handlers then skip
            // the transition.
            activity = (Activity) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_playlist,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        HashMap<String, String> map = list.get(position);
        final String fileID = map.get("fileID");
        final String title = map.get("title");
        final String thumb = map.get("thumb");

        holder.title.setText(title);
        holder.info.setText(fileID);

        int randomColor = colorGen.getRandomColor();
        TextDraw textDrawable = TextDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("",randomColor, 10);

        // An empty thumb string means no image. The placeholder is shown with the play icon over
        // it.
        if (!thumb.isEmpty()){
            try {
                // The play icon is hidden whenever an image load is started, and shown only when
                // the placeholder is used.
                holder.play.setVisibility(View.GONE);
                RequestOptions requestOptions = new RequestOptions()
                        .override(86,86)
                        .centerCrop()
                        .placeholder(textDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(context)
                        .load(thumb)
                        .apply(requestOptions)
                        .into(holder.thumb);

            }catch (IllegalArgumentException e){
                holder.thumb.setImageDrawable(textDrawable);
                holder.play.setVisibility(View.VISIBLE);
            }

        }else {
            holder.play.setVisibility(View.VISIBLE);
            // Cancels any pending load from the recycled holder's previous row, so it cannot
            // replace the placeholder.
            Glide.with(context).clear(holder.thumb);
            holder.thumb.setImageDrawable(textDrawable);
        }

        /** thumb click **/
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()){
                    Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
                    intent.putExtra("fileId",fileID);
                    intent.putExtra("thumbnailUrl", thumb);
                    intent.putExtra("title",title);
                    context.startActivity(intent);
                    if (activity != null)
                        activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                }
            }
        });

        /** delete **/
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the file id is passed to delete. The list is then reloaded whole, not one
                // row removed, so positions stay in step with the database.
                playlistDB.delete(fileID);
                refresh(); // refresh data
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()){
                    Intent intent = new Intent(context, OymNMusicView.class);
                    intent.putExtra("fileID",fileID);
                    context.startActivity(intent);
                    if (activity != null)
                        activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb, play, delete;
        private final TextView title,info;

        private ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            play = itemView.findViewById(R.id.play);
            delete = itemView.findViewById(R.id.delete);

            // The delete and thumb views are drawn over their siblings in the card.
            delete.bringToFront();
            thumb.bringToFront();
        }
    }

    /**
     * Re-queries the playlist and rebinds every row, since which rows changed is not known.
     */
    public void refresh(){
        list = playlistDB.list(Integer.parseInt(playlistId));
        notifyDataSetChanged(); // refresh data
    }


}
