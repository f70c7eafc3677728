/*
 * Keeps search results as JSONObjects in jarr. add() takes a result only if its file id has not
 * been seen, and after every tenth entry it adds an {"id":"ads"} marker, which is shown as a
 * banner instead of a result. A result row shows its title and unescapedUrl, plus a thumbnail from
 * richSnippet.cseImage.src unless it is one of the excluded generic images. Tapping the row opens
 * OymNMusicView for a file id, or TfQSyFolder for a folder id, parsed from the URL. Tapping the
 * thumbnail opens GZO6ai1b4MusicPlayer. Each tap acts only when no interstitial is shown.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.galtedor.sharedoffline.aactivity.TfQSyFolder;
import com.galtedor.sharedoffline.aads.AdSakti;
import com.galtedor.sharedoffline.uutils.ColorGen;
import com.galtedor.sharedoffline.uutils.JsonUtil;
import com.galtedor.sharedoffline.uutils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoSearchAdapter extends RecyclerView.Adapter<GoSearchAdapter.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final JsonUtil jUtil;
    /**
     * File ids already accepted by add(), used to reject duplicates. Ad markers are not recorded
     * here.
     */
    private final ArrayList<String> listid;
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity. The cast failure is caught, and transition
     * animations are then skipped.
     */
    private Activity activity;

    public GoSearchAdapter(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        this.jUtil = new JsonUtil();
        this.listid = new ArrayList<>();
        this.jarr = new JSONArray();
        this.colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) this.context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject objLoop = this.jarr.getJSONObject(position);
            // A JSONException from this or any later lookup is caught at the end, leaving the
            // holder's views as they were last bound.
            if (StringUtils.equals(objLoop.getString("id"), "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                this.adSakti.fbBanner50(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                // Reset on every bind, because a recycled holder keeps the visibility from its
                // previous row.
                holder.play.setVisibility(View.GONE);
                holder.thumb.setClickable(false);
                String unescapedUrl = objLoop.getString("unescapedUrl");
                final String titleNoFormatting = objLoop.getString("titleNoFormatting");
                holder.title.setText(titleNoFormatting);
                holder.info.setText(unescapedUrl);
                boolean isAudio = isAudio(unescapedUrl);
                String thumbnailUrl = "";
                // The thumbnail stays "" unless richSnippet, cseImage and src are all present.
                if (this.jUtil.has(objLoop, "richSnippet")) {
                    JSONObject richSnippet = objLoop.getJSONObject("richSnippet");
                    if (this.jUtil.has(richSnippet, "cseImage")) {
                        JSONObject cseImage = richSnippet.getJSONObject("cseImage");
                        if (this.jUtil.has(cseImage, "src")) {
                            thumbnailUrl = cseImage.getString("src");
                            // Generic host images and default covers count as no thumbnail, so the
                            // placeholder, and for audio the play icon, are shown instead.
                            if (StringUtils.containsIgnoreCase(thumbnailUrl, "static.4shared.com") || StringUtils.containsIgnoreCase(thumbnailUrl, "general.png") || StringUtils.containsIgnoreCase(thumbnailUrl, "no-cover-d1-music.png")) {
                                thumbnailUrl = "";
                            }
                        }
                    }
                }
                int size = 86;
                int color = this.colorGen.getRandomColor();
                int radius = 10;
                final TextDraw textDrawable = TextDraw.builder()
                        .beginConfig()
                        .width(size)
                        .height(size)
                        .endConfig()
                        .buildRoundRect("", color, radius);
                if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
                    Glide.with(this.context).clear(holder.thumb);
                    holder.thumb.setImageDrawable(textDrawable);
                    // The play icon appears only with the placeholder. A successful Glide load
                    // leaves it hidden.
                    if (isAudio) {
                        holder.play.setVisibility(View.VISIBLE);
                    }
                } else {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(size, size)
                                .centerCrop()
                                .placeholder(textDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        Glide.with(this.context).load(thumbnailUrl).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(textDrawable);
                        if (isAudio) {
                            holder.play.setVisibility(View.VISIBLE);
                        }
                    }
                }

                holder.content.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            // The file id is checked first, so a music URL opens the file view
                            // even when folder() would also match.
                            String fileId = GoSearchAdapter.this.audioId(unescapedUrl);
                            String folderId = GoSearchAdapter.this.folder(unescapedUrl);
                            if (fileId != null && !fileId.isEmpty()) {
                                Intent intent = new Intent(GoSearchAdapter.this.context, OymNMusicView.class);
                                intent.putExtra("fileID", fileId);
                                GoSearchAdapter.this.context.startActivity(intent);
                                if (GoSearchAdapter.this.activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else if (folderId != null && !folderId.isEmpty()) {
                                Intent intent = new Intent(GoSearchAdapter.this.context, TfQSyFolder.class);
                                intent.putExtra("folderID", folderId);
                                GoSearchAdapter.this.context.startActivity(intent);
                                if (GoSearchAdapter.this.activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else {
                                // Neither a file id nor a folder id was found in the URL.
                                Toast.makeText(GoSearchAdapter.this.context, GoSearchAdapter.this.context.getResources().getString(R.string.not_not_music), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                // thumbnailUrl is reassigned above, so the click handler needs this final copy to
                // capture it.
                final String finalThumbnailUrl = thumbnailUrl;
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            String fileId = GoSearchAdapter.this.audioId(unescapedUrl);
                            // For a non-audio URL, audioId returns null and the tap does nothing.
                            if (fileId != null && !fileId.isEmpty()) {
                                Intent intent = new Intent(GoSearchAdapter.this.context, GZO6ai1b4MusicPlayer.class);
                                intent.putExtra("fileId", fileId);
                                intent.putExtra("title", titleNoFormatting);
                                intent.putExtra("thumbnailUrl", finalThumbnailUrl);
                                GoSearchAdapter.this.context.startActivity(intent);
                                if (GoSearchAdapter.this.activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        return this.jarr.length();
    }

    public void add(JSONObject itemsTmp, String fileId) {
        try {
            // A null, empty or repeated id leaves jarr unchanged.
            if (fileId != null && !fileId.isEmpty() && !this.listid.contains(fileId)) {
                int position = this.jarr.length();
                this.jarr.put(itemsTmp);
                notifyItemInserted(position);
                this.listid.add(fileId);
                // The marker count follows jarr's length, markers included. The 10th result makes
                // the length 10, so a marker goes at index 10. The next marker comes at length 20,
                // after 9 more results.
                if (this.jarr.length() % 10 == 0) {
                    JSONObject json = new JSONObject();
                    json.put("id", "ads");
                    position = this.jarr.length();
                    this.jarr.put(json);
                    notifyItemInserted(position);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isAudio(String unescapedUrl) {
        // A case-insensitive substring test on the whole URL.
        return StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/music/") || StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/mp3/");
    }

    private String audioId(String unescapedUrl) {
        // For a path such as /mp3/AbC123/song.html, the split gives "", "mp3", "AbC123",
        // "song.html", so paths[2] is AbC123.
        if (StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/music/") || StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/mp3/")) {
            Uri uri = Uri.parse(unescapedUrl);
            // StringUtils.contains returns false for a null host, so URLs without a host yield
            // null.
            if (uri != null && StringUtils.contains(uri.getHost(), "4shared.com")) {
                if (uri.getPath() != null && !uri.getPath().isEmpty() && StringUtils.contains(uri.getPath(), "/")) {
                    String[] paths = uri.getPath().split("/");
                    if (paths.length > 2) {
                        return paths[2];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Not limited to audio URLs. The first path segment must be one of the listed names in any
     * case, e.g. /folder/XyZ/name.html returns XyZ.
     */
    private String folder(String unescapedUrl) {
        Uri uri = Uri.parse(unescapedUrl);
        if (uri != null && StringUtils.contains(uri.getHost(), "4shared.com")) {
            if (uri.getPath() != null && !uri.getPath().isEmpty() && StringUtils.contains(uri.getPath(), "/")) {
                String[] paths = uri.getPath().split("/");
                if (paths.length > 2) {
                    if (StringUtils.equalsIgnoreCase(paths[1], "folder") || StringUtils.equalsIgnoreCase(paths[1], "minifolder") || StringUtils.equalsIgnoreCase(paths[1], "all-images") || StringUtils.equalsIgnoreCase(paths[1], "playlist") || StringUtils.equalsIgnoreCase(paths[1], "dir")) {
                        return paths[2];
                    }
                }
            }
        }
        return null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView info;
        private final ImageView play;

        private ViewHolder(View v) {
            super(v);
            this.ads = v.findViewById(R.id.ads);
            this.content = v.findViewById(R.id.content);
            this.thumb = v.findViewById(R.id.thumb);
            this.play = v.findViewById(R.id.play);
            this.title = v.findViewById(R.id.title);
            this.info = v.findViewById(R.id.info);
            // Both are drawn above their siblings, and play comes last so it sits over the
            // thumbnail.
            this.thumb.bringToFront();
            this.play.bringToFront();
        }
    }
}
