/*
 * Binds each Playlist to an item_playlist row, showing its name, song count and art, and sends
 * taps to the caller's onClick and onDelete. Art loading stays with the caller through loadArt.
 */
package com.pelnotra

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Playlist rows (item_playlist). The built-in playlists, with ids below 0, offer no delete. */
class PlaylistAdapter(
    private val playlists: List<Playlist>,
    private val onClick: (Playlist) -> Unit,
    private val onDelete: (Playlist) -> Unit,
    private val loadArt: (ImageView, Playlist) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    /**
     * Looks up the row's views once, when the row is created, so that later binds only set their
     * contents.
     */
    class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPlaylistArt: ImageView = view.findViewById(R.id.imgPlaylistArt)
        val txtPlaylistName: TextView = view.findViewById(R.id.txtPlaylistName)
        val txtSongCount: TextView = view.findViewById(R.id.txtSongCount)
        val btnDeletePlaylist: View = view.findViewById(R.id.btnDeletePlaylist)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaylistViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun getItemCount() = playlists.size

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val playlist = playlists[position]
        holder.txtPlaylistName.text = playlist.name
        holder.txtSongCount.text = "${playlist.songCount} songs"
        // Runs on every bind, so a recycled row's image is replaced by whatever loadArt draws for
        // this playlist.
        loadArt(holder.imgPlaylistArt, playlist)
        holder.itemView.setOnClickListener { onClick(playlist) }
        // Visibility is set in both cases because rows are recycled; otherwise a hidden button
        // could carry over to a deletable playlist.
        holder.btnDeletePlaylist.visibility = if (playlist.id < 0) View.GONE else View.VISIBLE
        holder.btnDeletePlaylist.setOnClickListener { onDelete(playlist) }
    }
}
