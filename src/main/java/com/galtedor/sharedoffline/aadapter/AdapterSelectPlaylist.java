/*
 * Shows the playlists from MainPlayListDB.list() as a list of cards, one title per row. Tapping a
 * card parses that row's "id" to an int, passes it to the SelectListener and then dismisses the
 * dialog. refresh() re-reads the database and rebinds every row.
 */
package com.galtedor.sharedoffline.aadapter;

import android.app.Dialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtedor.sharedoffline.R;
import com.galtedor.sharedoffline.ddatabase.MainPlayListDB;
import com.galtedor.sharedoffline.ddialog.DialogSelectPlaylist;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterSelectPlaylist extends RecyclerView.Adapter<AdapterSelectPlaylist.ViewHolder> {
	private final DialogSelectPlaylist.SelectListener selectListener;
	private MainPlayListDB mainPlayListDB;
	private ArrayList<HashMap<String, String>> list;
	private final Dialog dialog;

	public AdapterSelectPlaylist(MainPlayListDB mainPlayListDB, DialogSelectPlaylist.SelectListener selectListener, Dialog dialog) {
		this.mainPlayListDB = mainPlayListDB;
		this.selectListener = selectListener;
		this.dialog = dialog;
		// The list is read once here, so later database changes stay hidden until refresh() is
		// called.
		list = mainPlayListDB.list();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_playlist, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		HashMap<String, String> map = list.get(position);
		String title = map.get("title");
		// The id is kept as text and parsed only on click, where Integer.parseInt throws
		// NumberFormatException for a null or non-numeric value.
		final String id = map.get("id");

		holder.title.setText(title);

		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss(), so it is called while the dialog is still
				// showing.
				selectListener.onSelect(Integer.parseInt(id));
				dialog.dismiss();
			}
		});
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public void refresh(){
		// The whole list is replaced, so no per-row change is known and every row is rebound.
		list = mainPlayListDB.list();
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		private final CardView cardView;
		private final TextView title;
		private ViewHolder(View view) {
			super(view);
			cardView = view.findViewById(R.id.cardView);
			title = view.findViewById(R.id.title);
		}
	}
}
