package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item showing its title. A tap calls onItemClick(position); a long-press opens
 * the row's context menu, which is the activity's (its choice reaches onContextItemSelected), and
 * onCreateItemContextMenu fills it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
      OnItemContextMenuListener contextListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** null when there is no item at position. */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      row.setOnClickListener(this);
      // The long-press shows the window's context menu, whose items go to the activity.
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
