/*
 * Binds a list of songs to rows showing title, artist, art and a checkbox. The caller owns the
 * checked array and reads the choices back from it; this adapter only writes to it. Slot i holds
 * row i's tick, so checked must be at least as long as songs, or a bind throws. Art loading is
 * left to the loadArt callback, which runs on every bind.
 */
package com.pelnotra

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Rows to tick (item_add_song_select); each tick is kept in checked at the row's position. */
class AddSongSelectAdapter(
    private val songs: List<Song>,
    private val checked: BooleanArray,
    private val loadArt: (ImageView, Song) -> Unit
) : RecyclerView.Adapter<AddSongSelectAdapter.SelectViewHolder>() {

    /**
     * Looks the row's views up once per inflated row, so a recycled row skips findViewById on each
     * later bind.
     */
    class SelectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAddSongArt: ImageView = view.findViewById(R.id.imgAddSongArt)
        val txtAddSongTitle: TextView = view.findViewById(R.id.txtAddSongTitle)
        val txtAddSongArtist: TextView = view.findViewById(R.id.txtAddSongArtist)
        val checkboxSelect: CheckBox = view.findViewById(R.id.checkboxSelect)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
     * only so the row's layout params are resolved.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SelectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_add_song_select, parent, false))

    override fun getItemCount() = songs.size

    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        val song = songs[position]
        holder.txtAddSongTitle.text = song.title
        holder.txtAddSongArtist.text = song.artist
        loadArt(holder.imgAddSongArt, song)
        // Rows are recycled: the old row's listener goes before the box shows this row's tick.
        holder.checkboxSelect.setOnCheckedChangeListener(null)
        holder.checkboxSelect.isChecked = checked[position]
        // The listener writes the tick back into the same slot it was read from.
        holder.checkboxSelect.setOnCheckedChangeListener { _, isChecked -> checked[position] = isChecked }
        // toggle() fires the checkbox's listener, so a tap anywhere on the row also updates
        // checked.
        holder.itemView.setOnClickListener { holder.checkboxSelect.toggle() }
    }
}
