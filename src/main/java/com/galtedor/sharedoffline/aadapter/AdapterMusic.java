/*
 * Feeds a RecyclerView list of files described by JSON objects with fileId, fileName,
 * thumbnailUrl, fileSize and metaInfo fields, appended one at a time through add. An ad row,
 * marked by the fileId "ads", joins the same JSONArray after each tenth row and binds to a banner
 * from the shared AdSakti. A file counts as music when its name has the mp3 extension, in any
 * letter case. Once no interstitial is shown, a tap on such a file opens a player or a detail
 * screen, and a tap on anything else gives a toast.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.aactivity.GZO6ai1b4MusicPlayer;
import com.galtedor.sharedoffline.aactivity.OymNMusicView;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.uutils.ColorGen;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.SmartUtils;
import com.galtedor.sharedoffline.uutils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMusic extends RecyclerView.Adapter<AdapterMusic.ViewHolder>{

    private final Context context;
    private final AdSakti adSakti;
    private final JsonUtil jUtil;
    private final SmartUtils smartUtils;
    /**
     * Ids already accepted by add; they only stop duplicates and are never removed.
     */
    private final ArrayList<String> listid;
    /**
     * Display rows, entries and ad markers alike; the row count comes from its length.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    private Activity activity;

    public AdapterMusic(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;

        this.jUtil = new JsonUtil();
        this.smartUtils = new SmartUtils(context);
        this.listid = new ArrayList<>();
        this.jarr = new JSONArray();
        this.colorGen = ColorGen.MATERIAL;

        // If the context isn't an Activity, the cast fails, activity stays null and slide
        // transitions are skipped.
        try {
            activity = (Activity) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AdapterMusic.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {
            /* get json object position */
            JSONObject jsonObject = jarr.getJSONObject(position);
            // getString throws JSONException when fileId is absent, and the catch at the end then
            // skips the rest of the bind.
            final String fileId = jsonObject.getString("fileId"); //fileId

            // The value "ads" is reserved: any row with this fileId is drawn as a banner, not as a
            // file.
            if (StringUtils.equals(fileId,"ads")){

                // ads
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.fbBanner50(holder.ads);

            }else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                // The play overlay is reset on every bind because holders are reused; it shows
                // again only when no thumbnail appears.
                holder.play.setVisibility(View.GONE);

                /** title **/
                String fileTitle = "";
                String extension = "";
                if (jUtil.has(jsonObject,"fileName")){
                    fileTitle = jsonObject.getString("fileName");
                    holder.title.setText(fileTitle);

                    // FilenameUtils.getExtension takes the text after the last dot. "Song.MP3"
                    // gives "MP3", which the click handlers accept because they compare ignoring
                    // case; "song" gives "", which they reject.
                    String fileExt = FilenameUtils.getExtension(fileTitle);
                    if (fileExt != null && !fileExt.isEmpty()){
                        extension = fileExt;
                    }

                }else {
                    holder.title.setText("");
                }

                // Fixed copies captured by the click listeners below.
                final String finalFileTitle = fileTitle;
                final String finalExtension = extension;

                /** image **/
                int randomColor = colorGen.getRandomColor();
                TextDraw textDrawable = TextDraw.builder()
                        .beginConfig()
                        .width(86)
                        .height(86)
                        .endConfig()
                        .buildRoundRect("",randomColor, 10);

                String imgUrl = "";
                if (jUtil.has(jsonObject,"thumbnailUrl")){
                    imgUrl = jsonObject.getString("thumbnailUrl");

                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86,86)
                                .centerCrop()
                                .placeholder(textDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        // The square shows until Glide delivers the image; DiskCacheStrategy.ALL
                        // keeps both the source and the 86 by 86 result on disk.
                        Glide.with(context).load(imgUrl).apply(requestOptions).into(holder.thumb);
                    }catch (IllegalArgumentException ee){
                        holder.thumb.setImageDrawable(textDrawable);
                        holder.play.setVisibility(View.VISIBLE);
                    }

                }else {
                    holder.play.setVisibility(View.VISIBLE);
                    // Clearing cancels a load started for the row this holder showed before, so
                    // its image can't land on this row.
                    Glide.with(context).clear(holder.thumb);
                    holder.thumb.setImageDrawable(textDrawable);
                }

                final String finalImgUrl = imgUrl;

                /** info **/
                String info = "";
                // Size comes first and ends with a newline. fileSize must be numeric, or getLong
                // throws and the bind stops.
                if (jUtil.has(jsonObject,"fileSize")){
                    long fSize = jsonObject.getLong("fileSize");
                    info = "Size : " + smartUtils.fileSize(fSize) + "\n";
                }

                /** metaInfo **/
                if (jUtil.has(jsonObject,"metaInfo")){

                    // The fields are appended in a fixed order and shown as stored, without
                    // conversion. With bitRate "320" and duration "3:35", the text after the size
                    // line is "BitRate : 320kbps\nDuration : 3:35\n", followed by any year with no
                    // trailing newline.
                    JSONObject metaInfo = jsonObject.getJSONObject("metaInfo");

                    /** bitRate **/
                    if (jUtil.has(metaInfo,"bitRate")){
                        String bitRate = metaInfo.getString("bitRate");
                        info += "BitRate : " + bitRate + "kbps\n";
                    }

                    /** duration **/
                    if (jUtil.has(metaInfo,"duration")){
                        String duration = metaInfo.getString("duration");
                        info += "Duration : " + duration + "\n";
                    }

                    /** year **/
                    if (jUtil.has(metaInfo,"year")){
                        String year = metaInfo.getString("year");
                        info += "Year : " + year;
                    }
                }

                holder.info.setText(info);

                // A tap that shows an interstitial does nothing else. Otherwise an mp3 opens the
                // player with fileId, title and thumbnailUrl; no previewUrl extra is sent.
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()){

                            if (StringUtils.equalsIgnoreCase(finalExtension,"mp3")){

                                Intent intent = new Intent(context, GZO6ai1b4MusicPlayer.class);
                                intent.putExtra("fileId",fileId);
                                intent.putExtra("title",finalFileTitle);
                                intent.putExtra("thumbnailUrl", finalImgUrl);
                                context.startActivity(intent);
                                if (activity != null)
                                    activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);

                            }else {
                                Toast.makeText(context, context.getResources()
                                        .getString(R.string.not_not_music),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()){

                            if (StringUtils.equalsIgnoreCase(finalExtension,"mp3")){
                                // The detail screen receives the id under "fileID", spelled
                                // differently from the player's "fileId".
                                Intent intent = new Intent(context, OymNMusicView.class);
                                intent.putExtra("fileID",fileId);
                                context.startActivity(intent);
                                if (activity != null)
                                    activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);

                            }else {
                                Toast.makeText(context, context.getResources()
                                        .getString(R.string.not_not_music),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Adds an entry unless id is null, empty or already present; the check uses this parameter,
     * not the object's own fileId. When the put brings the row count to a multiple of ten, an ad
     * row follows. The tenth entry puts an ad at index 10, and because ads count as rows, the next
     * one lands at index 20 after nine more entries.
     */
    public void add(JSONObject jsonObject, String id){

        try {

            if (id == null || id.isEmpty() || listid.contains(id))
                return;

            int n1 = jarr.length();
            jarr.put(jsonObject);
            // Notifying with the old length tells the RecyclerView that exactly one row was
            // appended at the end.
            notifyItemInserted(n1);
            listid.add(id);

            // insert an ad row after every tenth entry
            if (jarr.length() % 10 == 0){

                JSONObject obj = new JSONObject();
                obj.put("fileId","ads");

                int n2 = jarr.length();
                jarr.put(obj);
                notifyItemInserted(n2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads,content;
        private final ImageView thumb,play;
        private final TextView title,info;

        private ViewHolder(View itemView) {
            super(itemView);

            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            play = itemView.findViewById(R.id.play);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);

            // play is raised last, so where both share a parent the play icon draws above the
            // thumbnail.
            thumb.bringToFront();
            play.bringToFront();

        }
    }
}
