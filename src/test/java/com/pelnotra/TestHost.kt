package com.pelnotra

import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Writes a silent 8 kHz, 8-bit mono WAV file of the given length. */
fun writeWav(file: File, seconds: Int): File {
    val data = seconds * 8000
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data)
    file.writeBytes(header.array() + ByteArray(data) { 0x80.toByte() })
    return file
}

/** Does the host's part for MusicService: creates it, and hands its binder to whoever binds it. */
fun hostMusicService(): MusicService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MusicService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, MusicService::class.java), service.onBind(null))
    return service
}

/** Runs what the main looper has queued, as the system would between two taps. */
fun idleMain() = shadowOf(android.os.Looper.getMainLooper()).idle()

/** The dialog on screen now. */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** Taps the dialog's list item showing the text. */
fun androidx.appcompat.app.AlertDialog.pick(text: String) {
    val list = listView
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    idleMain()
}

/** Taps one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE...). */
fun androidx.appcompat.app.AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idleMain()
}

/** Titles shown by a list of songs or playlists. */
fun androidx.recyclerview.widget.RecyclerView.titles(): List<String> {
    idleMain()
    return (0 until adapter!!.itemCount).map { i ->
        val row = findViewHolderForAdapterPosition(i)!!.itemView
        listOf(R.id.txtSongTitle, R.id.txtPlaylistName, R.id.txtAddSongTitle)
            .firstNotNullOf { row.findViewById<android.widget.TextView>(it) }.text.toString()
    }
}

/** The row of a list that shows the title. */
fun androidx.recyclerview.widget.RecyclerView.row(title: String): android.view.View =
    findViewHolderForAdapterPosition(titles().indexOf(title))!!.itemView
