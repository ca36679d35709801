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
