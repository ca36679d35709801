/*
 * Stand-in for Android's media store, which Robolectric (this app's host here) doesn't have.
 * A ContentProvider for the "media" authority whose audio table is built from the audio files of one
 * folder: title, artist and album from the file's ID3 tags or its name, duration, DATA path and the
 * date the file was last changed. The table lives in SQLite, so queries, inserts, updates and deletes
 * behave for the Audio.Media columns the app uses, and a deleted row takes its file with it. Album art is never found, as on a device whose
 * songs have none. register() also tells Robolectric's shadow MediaPlayer each file's duration, and
 * lets it find a file that it is handed as an open file descriptor (Linux's /proc/self/fd).
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.mpatric.mp3agic.Mp3File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

class MediaStoreStub : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    companion object {
        private lateinit var folder: File

        /** Registers the stand-in for the "media" authority on the audio files of the folder. */
        fun register(audioFolder: File): MediaStoreStub {
            folder = audioFolder
            DataSource.setFileDescriptorTransform { fd, _ ->
                val field = java.io.FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
                val file = java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/${field.getInt(fd)}")).toFile()
                readTagsAndDuration(file, ContentValues())
                file.absolutePath
            }
            return Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        }

        /** Fills title, artist and album from the file's tags where it has them; returns its duration in ms. */
        private fun readTagsAndDuration(file: File, values: ContentValues): Int {
            var duration = 0
            try {
                when (file.extension.lowercase()) {
                    "mp3" -> {
                        val mp3 = Mp3File(file)
                        duration = mp3.lengthInMilliseconds.toInt()
                        (if (mp3.hasId3v2Tag()) mp3.id3v2Tag else mp3.id3v1Tag)?.let { tag ->
                            if (!tag.title.isNullOrEmpty()) values.put("title", tag.title)
                            values.put("artist", tag.artist)
                            values.put("album", tag.album)
                        }
                    }
                    "wav" -> RandomAccessFile(file, "r").use {
                        it.seek(28)
                        val byteRate = Integer.reverseBytes(it.readInt())
                        duration = ((file.length() - 44) * 1000 / byteRate).toInt()
                    }
                }
            } catch (e: Exception) {
                // An unreadable file keeps its name as title and has no duration.
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath),
                ShadowMediaPlayer.MediaInfo(duration, 0))
            return duration
        }

        /** The selection, narrowed to the row when the uri ends with its id. */
        private fun where(uri: Uri, selection: String?): String? {
            val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
            return DatabaseUtils.concatenateWhere(selection, "_id = $id")
        }
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT," +
                " album_id INTEGER, _data TEXT, _display_name TEXT, relative_path TEXT, mime_type TEXT," +
                " duration INTEGER, date_added INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0," +
                " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)")
        val albumIds = mutableMapOf<String?, Long>()
        val files = folder.listFiles { f -> f.isFile && f.extension.lowercase() in setOf("mp3", "wav", "ogg") }
        files?.sorted()?.forEach { file ->
            val values = ContentValues()
            values.put("title", file.nameWithoutExtension)
            values.put("_data", file.absolutePath)
            values.put("_display_name", file.name)
            values.put("date_added", file.lastModified() / 1000)
            values.put("duration", readTagsAndDuration(file, values))
            values.put("album_id", albumIds.getOrPut(values.getAsString("album")) { albumIds.size + 1L })
            db.insert("audio", null, values)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?,
                       sortOrder: String?): Cursor? {
        if ("albumart" in uri.pathSegments) return null
        return db.query("audio", projection, where(uri, selection), args, null, null, sortOrder)
    }

    /** A row given only a name and a relative path gets its file under the folder, as on a device. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values)
        val name = row.getAsString("_display_name")
        if (row.getAsString("_data") == null && name != null) {
            val file = File(File(folder, row.getAsString("relative_path") ?: ""), name)
            file.parentFile?.mkdirs()
            row.put("_data", file.absolutePath)
        }
        val id = db.insert("audio", null, row)
        return if (id == -1L) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("audio", values, where(uri, selection), args)

    /** As on a device, deleting a row deletes its file too. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        db.query("audio", arrayOf("_data"), where(uri, selection), args, null, null, null).use {
            while (it.moveToNext()) it.getString(0)?.let { path -> File(path).delete() }
        }
        return db.delete("audio", where(uri, selection), args)
    }

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/audio"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if ("albumart" in uri.pathSegments) throw FileNotFoundException("No album art: $uri")
        val path = query(uri, arrayOf("_data"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }
}
