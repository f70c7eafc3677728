/*
 * Each row is a map with fileId, fileName, size, thumb and state, held in dlList. A receiver
 * registered in the constructor stores every status broadcast in mapUpdate as "state-percent"
 * under its file id and asks for that row to be rebound. onBindViewHolder then lays that newer
 * state over the stored one. Tapping a row opens DialogDownload unless an interstitial is shown,
 * and its delete callback removes the entry from both the database and dlList. The same receiver
 * is passed to XK7Download.
 */
package com.galtedor.sharedoffline.aadapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.galtedor.sharedoffline.aactivity.XK7Download;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.ddatabase.DownloadDB;
import com.galtedor.sharedoffline.ddialog.DialogDownload;
import com.galtedor.sharedoffline.sservices.Q8wsDownloadServices;
import com.galtedor.sharedoffline.uutils.ColorGen;
import com.galtedor.sharedoffline.uutils.SmartUtils;
import com.galtedor.sharedoffline.uutils.FileUtils;
import com.galtedor.sharedoffline.uutils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists downloads from DownloadDB and updates rows live from Q8wsDownloadServices broadcasts.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder>{

    private final Context context;
    private final DownloadDB downloadDB;
    private final AdSakti adSakti;
    private final FileUtils fileUtils;
    private final SmartUtils smartUtils;
    /**
     * Loaded once in the constructor. remove() changes it, and onBindViewHolder writes broadcast
     * states back into its maps.
     */
    private final ArrayList<HashMap<String, String>> dlList;
    /**
     * Maps file id to the latest "state-percent" string. The shown code only adds entries, so the
     * last broadcast for a file wins.
     */
    private final HashMap<String,String> mapUpdate;
    private final ColorGen colorGen;

    public DownloadAdapter(Context context, DownloadDB downloadDB, AdSakti adSakti, XK7Download act) {
        this.context = context;
        this.downloadDB = downloadDB;
        this.adSakti = adSakti;

        this.fileUtils = new FileUtils(context);
        this.smartUtils = new SmartUtils(context);
        this.dlList = downloadDB.downloadList();
        this.mapUpdate = new HashMap<>();

        // register the download broadcast receiver
        initBroadcastReceiver();
        this.colorGen = ColorGen.MATERIAL;

        // Field initializers run before the constructor body, so broadcastReceiver is already set
        // here and in initBroadcastReceiver().
        if (broadcastReceiver != null){
            act.setBroadcastReceiver(broadcastReceiver); // from download activity
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download,parent,false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // This position picks the row. The delete callback looks the row up again, because a
        // removal above it shifts it without a rebind.
        final int pos = holder.getLayoutPosition();

        /* create value to holder */
        final HashMap<String, String> dlMap = dlList.get(pos);
        final String fileID = dlMap.get("fileId");
        final String fileName = dlMap.get("fileName");
        // Long.parseLong throws NumberFormatException when "size" is missing or not a number.
        final long fileSize = Long.parseLong(dlMap.get("size"));
        String size = smartUtils.fileSize(fileSize);
        final String thumb = dlMap.get("thumb");
        final String state = dlMap.get("state");

        holder.title.setText(fileName);
        holder.state.setText(state);
        holder.size.setText(size);

        // A new colour is picked on every bind, so the placeholder colour can change each time a
        // progress broadcast rebinds the row.
        int randomColor = colorGen.getRandomColor(); // generator color
        TextDraw textDrawable = TextDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .fontSize(18)
                .endConfig()
                .buildRoundRect("",randomColor,10);

        // A thumbnail is loaded only for rows whose stored state is DOWNLOAD_FINISH.
        // StringUtils.equals returns false for a null state.
        if (StringUtils.equals(state, Q8wsDownloadServices.DOWNLOAD_FINISH)){
            // download progress == 100
            holder.percent.setText("100%");

            if (thumb != null && !thumb.isEmpty()) {
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .override(86, 86)
                            .placeholder(textDrawable)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);

                } catch (IllegalArgumentException e) {
                    holder.thumb.setImageDrawable(textDrawable);
                }
            }else {
                // Clearing cancels any Glide load still pending for a recycled holder, so an older
                // row's image cannot replace the placeholder.
                Glide.with(context).clear(holder.thumb);
                holder.thumb.setImageDrawable(textDrawable);
            }

        }else {
            holder.percent.setText("0%");
            Glide.with(context).clear(holder.thumb);
            holder.thumb.setImageDrawable(textDrawable);
        }

        // A broadcast received since the row was stored overrides the state and percent just set
        // from dlMap.
        if (mapUpdate.containsKey(fileID)){

            String value = String.valueOf(mapUpdate.get(fileID));
            // For example, state "X" with progress 42 was stored as "X-42", which splits into st
            // "X" and per "42".
            String[] arr = value.split("-");
            String st = arr[0];
            String per = arr[1];

            // update state & percent
            dlMap.put("state",st);
            holder.state.setText(st);
            holder.percent.setText(per + "%");

            if (StringUtils.equals(st, Q8wsDownloadServices.DOWNLOAD_FINISH)){
                // download finish
                if (thumb != null && !thumb.isEmpty()) {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86, 86)
                                .placeholder(textDrawable)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);

                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(textDrawable);
                    }
                }else {
                    holder.thumb.setImageDrawable(textDrawable);
                }
            }
        }

        // click listener
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // show interstitial ads
                if (!adSakti.showInterstitial()){
                    final DialogDownload dialog = new DialogDownload(context,dlMap,downloadDB,
                            adSakti,fileUtils);
                    // remove the item once it is deleted
                    dialog.onDelete(new DialogDownload.DeleteListener() {
                        @Override
                        public void onDelete() {
                            // The index is looked up at delete time because earlier removals may
                            // have shifted the row. indexOf returns the first map equal to dlMap,
                            // or -1.
                            remove(fileID,dlList.indexOf(dlMap)); // fileID download & position
                        }
                    });
                    dialog.show(); // show dialog
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dlList.size();
    }

    private void initBroadcastReceiver(){

        IntentFilter filter = new IntentFilter();
        filter.addAction(Q8wsDownloadServices.DOWNLOAD_UPDATE);
        filter.addAction(Q8wsDownloadServices.DOWNLOAD_STOP);
        filter.addAction(Q8wsDownloadServices.DOWNLOAD_START);
        filter.addAction(Q8wsDownloadServices.DOWNLOAD_FINISH);
        // All four actions go to the same handler, which records the state and rebinds the row.
        context.registerReceiver(broadcastReceiver,filter);

    }

    /**
     * Matches on any value in a row's map, not just fileId, and returns the first matching index
     * or -1.
     */
    private int getIndexOFValue(String value){

        int c = 0;
        for (HashMap<String, String> m : dlList){
            if (m.containsValue(value))
                return c;
            c ++;
        }

        return -1;

    }

    private void updateProgress(String fileId){

        // update download adapter progress
        final int pos = getIndexOFValue(fileId);
        // -1 means the broadcast is for a file that is not in this list, so nothing is rebound.
        if (pos != -1){
            notifyItemChanged(pos);
        }

    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
                if (intent.getAction() != null){

                    String fileId = intent.getStringExtra("fileID");
                    String state = intent.getStringExtra("state");
                    // A missing percent extra counts as 0.
                    int progress = intent.getIntExtra("percent",0);

                    mapUpdate.put(fileId,state +
                            "-" + progress);

                    // update progress
                    updateProgress(fileId);
                }
            }
        }
    };

    // download remove data position
    private void remove(String selectID, int pos){

        // The database entry is deleted even if the list removal below fails.
        downloadDB.delete(selectID); // remove from database

        try {

            // An out-of-range pos such as -1 throws IndexOutOfBoundsException, which is caught,
            // leaving the list unchanged.
            dlList.remove(pos);

        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        // An emptied list or a removed top row triggers a full refresh. Any other row gets the
        // removal animation.
        if (getItemCount() == 0 || pos == 0){
            notifyDataSetChanged();
        }else {
            notifyItemRemoved(pos);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title, percent, state, size;

        private ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumb = v.findViewById(R.id.thumb);
            title = v.findViewById(R.id.title);
            percent = v.findViewById(R.id.percent);
            state = v.findViewById(R.id.state);
            size = v.findViewById(R.id.size);

        }

    }


}
