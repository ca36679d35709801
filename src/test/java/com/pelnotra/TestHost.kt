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

/** Drags the seek bar's thumb from where it is to the fraction of its track, as a finger does. */
fun android.widget.SeekBar.dragTo(fraction: Float) {
    val track = width - paddingLeft - paddingRight
    fun touch(action: Int, at: Float) =
        dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, paddingLeft + track * at, height / 2f, 0))
    touch(android.view.MotionEvent.ACTION_DOWN, progress.toFloat() / max)
    touch(android.view.MotionEvent.ACTION_MOVE, fraction)
    touch(android.view.MotionEvent.ACTION_UP, fraction)
    idleMain()
}

/** Runs the main looper until the condition holds, giving other threads real time (at most 10 s). */
fun waitUntil(condition: () -> Boolean): Boolean {
    repeat(500) {
        idleMain()
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}

/** Writes an MPEG-1 Layer III file of silent frames (128 kbit/s, 44.1 kHz) with the ID3 tags asked for. */
fun writeMp3(file: File, seconds: Int, title: String? = null, artist: String? = null, album: String? = null,
             v1: Boolean = false, v2: Boolean = true, cover: ByteArray? = null): File {
    val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte() }
    val raw = File(file.path + ".raw")
    raw.outputStream().use { out -> repeat(seconds * 1000 / 26) { out.write(frame) } }
    val mp3 = com.mpatric.mp3agic.Mp3File(raw)
    if (v2) mp3.id3v2Tag = com.mpatric.mp3agic.ID3v24Tag().apply {
        this.title = title; this.artist = artist; this.album = album; year = "2009"; genre = 17
        cover?.let { setAlbumImage(it, "image/png") }
    }
    if (v1) mp3.id3v1Tag = com.mpatric.mp3agic.ID3v1Tag().apply {
        this.title = title; this.artist = artist; this.album = album; year = "1999"; genre = 9
    }
    mp3.save(file.path)
    raw.delete()
    return file
}
