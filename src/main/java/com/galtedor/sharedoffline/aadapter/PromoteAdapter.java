/*
 * Binds a JSON array of promoted-app entries to RecyclerView card rows: onCreateViewHolder
 * inflates a card whose views the ViewHolder finds once, and onBindViewHolder fills them from the
 * object at each position.
 */
package com.galtedor.sharedoffline.aadapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtedor.sharedoffline.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of promoted apps: each object of the array gives "name", "description", "icon" and "link";
 * a tap opens the link.
 */
public class PromoteAdapter extends RecyclerView.Adapter<PromoteAdapter.ViewHolder> {

  private final Context context;
  private final JSONArray jsonArray;

  public PromoteAdapter(Context context, JSONArray jsonArray) {
    this.context = context;
    this.jsonArray = jsonArray;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // optJSONObject gives null when this element is not an object, and the next line would then
    // throw, so every element must be a JSON object.
    final JSONObject app = jsonArray.optJSONObject(position);
    holder.title.setText(app.optString("name"));
    holder.info.setText(app.optString("description"));
    String icon = app.optString("icon");
    // A missing "icon" key gives an empty string, so the Glide load is skipped and the recycled
    // view's image view is left as it was.
    if (!icon.isEmpty()) {
      Glide.with(context).load(icon).into(holder.icon);
    }
    holder.cardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each bind replaces the listener, so a tap opens the "link" of the entry this row last
        // showed.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("link"))));
      }
    });
  }

  @Override
  public int getItemCount() {
    return jsonArray.length();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final CardView cardView;
    private final ImageView icon;
    private final TextView title, info;

    private ViewHolder(View view) {
      super(view);
      cardView = view.findViewById(R.id.cardView);
      icon = view.findViewById(R.id.icon);
      title = view.findViewById(R.id.title);
      info = view.findViewById(R.id.info);
    }
  }
}
