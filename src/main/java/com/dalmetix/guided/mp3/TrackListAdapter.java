/*
 * RecyclerView adapter that reads rows directly from a Playlist and an AudioCacheApi, either of
 * which may be null or replaced later. Each replacement rebinds every row. A bound row looks up
 * its status label in the cache by the item's uri at bind time, so it shows the status as of the
 * last bind.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the episode's title and its download or playing state from
 * the audio cache. A tap goes to the OnItemClickListener, a long press raises the context menu
 * that the OnContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnContextMenuListener
	{
		void onContextMenu(ContextMenu contextMenu, int position);
	}

	/**
	 * Inner rather than static, so it can reach the adapter's two listeners; the row view serves
	 * as both its click source and its context-menu source.
	 */
	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;

		ViewHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.title);
			status = row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition gives the position at tap time; it is RecyclerView.NO_POSITION,
			// which is -1, while a data change is not yet laid out, and the value is passed on as
			// it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private AudioCacheApi audioCache;

	public TrackListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi audioCache, int rowLayoutId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.audioCache = audioCache;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, since the new list may differ in any item or in
		// size.
		notifyDataSetChanged();
	}

	public void setAudioCache(AudioCacheApi audioCache)
	{
		this.audioCache = audioCache;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// With no playlist, getItem gives null and getItemCount gives 0, so no row is bound.
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself; the parent still
		// supplies the layout params.
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// The status is blank when there is no cache yet or the item has no uri; otherwise the
		// cache's label for that uri is shown.
		holder.status.setText(((audioCache != null) && (item.uri != null)) ? audioCache.getStatus(item.uri).getLabel(context) : "");
	}
}
