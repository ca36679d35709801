/*
 * Turns a fixed list of Song values into item_song rows. Each bind fills in the title, the artist,
 * an m:ss duration from formatTime and the album art, then points both click listeners at that
 * position's Song.
 */
package com.pelnotra

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Song rows (item_song): a tap on the row and on its options button go to the given lambdas. */
class SongAdapter(
    private val songs: List<Song>,
    private val onClick: (Song) -> Unit,
    private val onOptions: (Song) -> Unit
) : RecyclerView.Adapter<SongAdapter.SongViewHolder>() {

    class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAlbumArt: ImageView = view.findViewById(R.id.imgAlbumArt)
        val txtSongTitle: TextView = view.findViewById(R.id.txtSongTitle)
        val txtArtistName: TextView = view.findViewById(R.id.txtArtistName)
        val txtSongDuration: TextView = view.findViewById(R.id.txtSongDuration)
        val btnMoreOptions: View = view.findViewById(R.id.btnMoreOptions)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself; the parent is passed only
     * for its layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun getItemCount() = songs.size

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songs[position]
        holder.txtSongTitle.text = song.title
        holder.txtArtistName.text = song.artist
        holder.txtSongDuration.text = formatTime(song.duration)
        // Rows are recycled, so every bind sets an image.
        holder.itemView.context.loadArtForAdapter(holder.imgAlbumArt, song)
        // Both listeners are set again on every bind, so a recycled row reports the Song it now
        // shows rather than the one it held before.
        holder.itemView.setOnClickListener { onClick(song) }
        holder.btnMoreOptions.setOnClickListener { onOptions(song) }
    }
}

/** Milliseconds as m:ss. */
fun formatTime(ms: Int): String {
    // Integer division drops the remainder. 215000 ms gives 215 s, shown as 3:35, and 999 ms shows
    // 0:00. Minutes are never split into hours, so 3600000 ms reads 60:00.
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
