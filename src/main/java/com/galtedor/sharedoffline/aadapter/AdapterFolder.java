/*
 * Feeds a RecyclerView list of files described by JSON objects, which are appended one at a time
 * through add. An ad row is inserted into the same JSONArray after each tenth row.
 * onBindViewHolder reads each object's name, thumbnailUrl, size, id3 and mimeType fields to fill
 * the shared adapter_music layout, or shows a banner when the id is "ads". Every tap first offers
 * an interstitial through the shared AdSakti. Only when none is shown does a tap on an audio/mpeg
 * entry open a screen; any other entry gets a toast.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterFolder extends RecyclerView.Adapter<AdapterFolder.ViewHolder> {
	private final Context context;
	private final JsonUtil jUtil;
	private SmartUtils smartUtils;

	/**
	 * Rows in display order, both file entries and ad markers; its length is the item count.
	 */
	private JSONArray jarr;
	/**
	 * File ids already accepted by add, used only to drop duplicates; ad markers are never
	 * recorded here.
	 */
	private final ArrayList<String> listid;

	private final AdSakti adSakti;
	private final ColorGen colorGen;

	private Activity activity;

	public AdapterFolder(Context context, AdSakti adSakti) {
		this.context = context;
		this.adSakti = adSakti;

		jUtil = new JsonUtil();

		smartUtils = new SmartUtils(context);

		listid = new ArrayList<>();
		jarr = new JSONArray();

		colorGen = ColorGen.MATERIAL;

		// Transitions need an Activity. When the context is something else the cast fails,
		// activity stays null and the slide animations are skipped on click.
		try {
			activity = (Activity) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			JSONObject json = jarr.getJSONObject(position);
			String id = json.getString("id");
			// Ad markers carry only the id "ads", so none of the fields read below exist for them.
			if (StringUtils.equals(id, "ads")) {
				holder.ads.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.GONE);
				adSakti.fbBanner50(holder.ads);
			} else {
				holder.ads.setVisibility(View.GONE);
				holder.content.setVisibility(View.VISIBLE);

				// Holders are recycled, so the play overlay is reset here and shown again only
				// when no thumbnail loads.
				holder.play.setVisibility(View.GONE);

				String title = "";
				if (jUtil.has(json, "name")) {
					title = json.getString("name");
					holder.title.setText(title);
				} else {
					holder.title.setText("");
				}
				// t, tn and pu are fixed copies that the click listeners capture.
				String t = title;

				// The placeholder color is picked anew on each bind, so a row may change color
				// when it scrolls back into view.
				int color = colorGen.getRandomColor();
				TextDraw textDrawable = TextDraw.builder().beginConfig().width(86).height(86).endConfig().buildRoundRect("", color, 10);

				String thumb = "";
				if (jUtil.has(json, "thumbnailUrl")) {
					thumb = json.getString("thumbnailUrl");
					try {
						// The colored square stands in while Glide fetches. If Glide rejects the
						// request with IllegalArgumentException, the square stays and the play
						// icon shows.
						RequestOptions options = new RequestOptions().override(86,86).centerCrop().placeholder(textDrawable).diskCacheStrategy(DiskCacheStrategy.ALL);
						Glide.with(context).load(thumb).apply(options).into(holder.thumb);
					} catch (IllegalArgumentException e) {
						holder.thumb.setImageDrawable(textDrawable);
						holder.play.setVisibility(View.VISIBLE);
					}
				} else {
					holder.play.setVisibility(View.VISIBLE);
					// Clearing cancels any load that an earlier row started into this recycled
					// ImageView, so a late image can't replace the placeholder.
					Glide.with(context).clear(holder.thumb);
					holder.thumb.setImageDrawable(textDrawable);
				}
				String tn = thumb;

				String info = "";
				if (jUtil.has(json, "size")) {
					long dataSize = json.getLong("size");
					String size = smartUtils.fileSize(dataSize);
					info += "Size : " + size + "\n";
				}

				// Each id3 value that is neither empty nor "0" becomes "Label : value, ". For
				// example, bitrate "320" gives "Bitrate : 320 kbps, " and a year shorter than four
				// characters is dropped. Length is read as milliseconds: "215000" / 1000 = 215
				// seconds, shown as "03:35". It must be a whole number, or NumberFormatException
				// leaves the bind. The text keeps its trailing ", ".
				if (jUtil.has(json,"id3")) {
					JSONObject id3 = json.getJSONObject("id3");
					Iterator<String> keys = id3.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						String v = id3.getString(k);
						if (v.length() != 0 && !StringUtils.equals(v, "0")) {
							String label = StringUtils.capitalize(k);
							if ("bitrate".equals(k)) {
								v += " kbps";
							}
							if ("year".equals(k)) {
								if (v.length() < 4) {
									v = "";
								}
							}
							if ("samplerate".equals(k)) {
								label = "Sample Rate";
							}
							if ("length".equals(k)) {
								long l = Long.parseLong(v);
								v = DateUtils.formatElapsedTime(l / 1000);
							}
							if (!TextUtils.isEmpty(v)) {
								info += label + " : " + v + ", ";
							}
						}
					}
				}
				holder.info.setText(info);

				boolean isMusic;
				// Only the exact type "audio/mpeg" counts as music; a missing mimeType does not.
				if (jUtil.has(json,"mimeType")){
					String mime = json.getString("mimeType");
					isMusic = StringUtils.equals(mime, "audio/mpeg");
				} else {
					isMusic = false;
				}

				String previewUrl = "";
				if (jUtil.has(json, "previewUrl")){
					previewUrl = json.getString("previewUrl");
				}

				String pu = previewUrl;

				// When showInterstitial returns true, the ad takes this tap and nothing else
				// happens. Otherwise the thumbnail opens the player with the row's id, title,
				// thumbnail and preview URL.
				holder.thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!adSakti.showInterstitial()) {
							if (isMusic) {
								Intent goPlay = new Intent(context, GZO6ai1b4MusicPlayer.class);
								goPlay.putExtra("fileId", id);
								goPlay.putExtra("title", t);
								goPlay.putExtra("thumbnailUrl", tn);
								goPlay.putExtra("previewUrl", pu);
								context.startActivity(goPlay);
								if (activity != null) {
									activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								}
							} else {
								String notm = context.getResources().getString(R.string.not_not_music);
								Toast.makeText(context, notm, Toast.LENGTH_LONG).show();
							}
						}
					}
				});

				holder.content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!adSakti.showInterstitial()) {
							if (isMusic) {
								// This screen receives the id under the key "fileID", not the
								// "fileId" the player gets.
								Intent goPlay = new Intent(context, OymNMusicView.class);
								goPlay.putExtra("fileID", id);
								context.startActivity(goPlay);
								if (activity != null) {
									activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								}
							} else {
								String notm = context.getResources().getString(R.string.not_not_music);
								Toast.makeText(context,notm,Toast.LENGTH_LONG).show();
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
	 * Appends a row unless fileId is null, empty or already added; the check uses this parameter,
	 * not the object's own id field. The entry that brings the row count to 10 puts an ad at index
	 * 10. Because the ad counts as a row too, the next ad lands at index 20, after nine more
	 * entries.
	 */
	public void add(JSONObject json, String fileId){
		try {
			if (fileId != null && !fileId.isEmpty() && !listid.contains(fileId)){
				int pos = jarr.length();
				jarr.put(json);
				notifyItemInserted(pos);
				listid.add(fileId);

				// an ad row after every tenth item
				if (jarr.length()%10 == 0){
					JSONObject ads = new JSONObject();
					ads.put("id", "ads");
					pos = jarr.length();
					jarr.put(ads);
					notifyItemInserted(pos);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		private final LinearLayout ads;
		private final LinearLayout content;
		private final ImageView thumb;
		private final ImageView play;
		private final TextView title;
		private final TextView info;

		private ViewHolder(View view) {
			super(view);
			ads = view.findViewById(R.id.ads);
			content = view.findViewById(R.id.content);
			thumb = view.findViewById(R.id.thumb);
			play = view.findViewById(R.id.play);
			title = view.findViewById(R.id.title);
			info = view.findViewById(R.id.info);
			// play is raised last, so where both share a parent the play icon draws over the
			// thumbnail.
			thumb.bringToFront();
			play.bringToFront();
		}
	}
}
