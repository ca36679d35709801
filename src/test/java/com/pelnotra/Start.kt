package com.pelnotra

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreStub
import java.io.File
import java.time.Duration

/**
 * Starts one of the app's programs in Robolectric, its host here (see README):
 *   mvn -q test -Dtest=Start -Dstart=MainActivity -Dmusic=<folder of audio files> [-Dtap=<text on screen>]
 * It registers the media-store stand-in on the folder (which is also the 2010 player's saved playlist), builds
 * the start activity, runs the main looper and
 * follows the activities it starts as the system would, printing each screen's visible texts and saving a
 * PNG of it under target/start/. With -Dtap, the first view showing that text, on the first screen that shows it,
 * is tapped once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private var screens = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val music = File(System.getProperty("music", "music")).absoluteFile
        MediaStoreStub.register(music)
        // The 2010 player restores the playlist its last run saved: here, the folder's audio files.
        val saved = music.listFiles { f -> f.isFile && f.name.matches(Regex("(?i).*\\.(mp3|wav|ogg)")) }
        app.getSharedPreferences("MusicPlayer", 0).edit()
            .putString("Playlist", saved.orEmpty().map { it.path }.sorted().joinToString("<>")).commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO)
        hostMusicService()

        var tap = System.getProperty("tap")
        var intent = Intent(app, Class.forName("com.pelnotra." + System.getProperty("start", "MainActivity")))
        while (screens < 10) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            show(activity)
            val view = tap?.let { find(activity.window.decorView, it) }
            if (view != null) {
                println("-- tap \"$tap\"")
                var target: View = view
                while (!target.isClickable && target.parent is View && target.parent !is AdapterView<*>) target = target.parent as View
                // A list's row is tapped through its list, as a finger's tap reaches it.
                val list = target.parent as? AdapterView<*>
                val row = list?.getPositionForView(target)
                if (list != null && row != null) list.performItemClick(target, row, list.getItemIdAtPosition(row)) else target.performClick()
                tap = null
                show(activity)
            }
            intent = next(activity) ?: break
            if (intent.component?.packageName != app.packageName) return println("-- starts $intent")
        }
        check(tap == null) { "No screen shows \"$tap\"" }
    }

    /** What the screen starts, waiting up to 10 s for one that starts it from a thread (the splash). */
    private fun next(activity: Activity): Intent? {
        repeat(100) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/${++screens}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (${file.path})")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
