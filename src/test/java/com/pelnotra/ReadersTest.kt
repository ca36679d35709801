/*
 * Checks the playlist readers against a small HTTP server on the loopback address and against
 * files in a temporary folder. The server is created and started with each test instance, on port
 * 0 so the system picks a free port, and it is stopped after every test. The radio readers are
 * expected to return the first stream entry they find. When a file is missing, has no entry, is in
 * another format or is a plain local path, they are expected to return the address they were
 * given. The last test checks the filters for audio files and for folders.
 */
package com.pelnotra

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ReadersTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** Serves each path's text on 127.0.0.1. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The stream addresses in these bodies point at port 1 and are only compared as text by
        // the assertions.
        mapOf(
            "/radio.m3u" to "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/stream\n",
            "/headers.m3u" to "#EXTM3U\n#EXTINF:-1,Only\n",
            "/radio.pls" to "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/one\nFile2=http://127.0.0.1:1/two\n",
            "/radio.asx" to "<ASX version=\"3.0\"><Entry><REF HREF=\"mms://127.0.0.1/live\" /></Entry></ASX>",
            "/empty.asx" to "<asx version=\"3.0\"></asx>"
        ).forEach { (path, text) ->
            createContext(path) { exchange ->
                val body = text.toByteArray()
                // The body length is known in advance, so it is sent as a fixed Content-Length
                // instead of in chunks.
                exchange.sendResponseHeaders(200, body.size.toLong())
                // Closing the response body completes the exchange; until then the reader would
                // keep waiting for more data.
                exchange.responseBody.use { it.write(body) }
            }
        }
        // start is called inside the field initialiser, so the server is already listening before
        // any test method runs.
        start()
    }
    /**
     * The real port is read from the bound address because port 0 was requested.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun m3uGivesTheFirstStreamOrItsOwnAddress() {
        assertEquals("http://127.0.0.1:1/stream", M3uReader("$base/radio.m3u").parseForRadioStation())
        // The file holds only header lines and no address, so the reader falls back to its own
        // address.
        assertEquals("$base/headers.m3u", M3uReader("$base/headers.m3u").parseForRadioStation())
        // No context is registered for this path, so the server answers 404 and the reader is
        // expected to return its own address.
        assertEquals("$base/missing.m3u", M3uReader("$base/missing.m3u").parseForRadioStation())
        assertEquals("/sdcard/radio.m3u", M3uReader("/sdcard/radio.m3u").parseForRadioStation())
    }

    @Test
    fun m3uListsTheMediaAfterItsHeader() {
        // The file is written in ISO-8859-1, where é is a single byte, so the expected list only
        // matches if parseForMedia decodes the file with that charset.
        val file = File(tmp.root, "list.m3u").apply { writeText("#EXTM3U\n#EXTINF:1,A\n/music/a.mp3\n/music/b é.wav\n", Charsets.ISO_8859_1) }
        assertEquals(listOf("/music/a.mp3", "/music/b é.wav"), M3uReader(file.path).parseForMedia())
        assertEquals(emptyList<String>(), M3uReader(File(tmp.root, "gone.m3u").path).parseForMedia())
    }

    @Test
    fun plsAndAsxGiveTheirFirstEntryOrTheirOwnAddress() {
        assertEquals("http://127.0.0.1:1/one", PlsReader("$base/radio.pls").parseForRadioStation())
        // An M3U body has no File1 entry for the PLS reader, so it falls back to the address it
        // was given.
        assertEquals("$base/radio.m3u", PlsReader("$base/radio.m3u").parseForRadioStation())
        assertEquals("/sdcard/radio.pls", PlsReader("/sdcard/radio.pls").parseForRadioStation())
        assertEquals("mms://127.0.0.1/live", AsxReader("$base/radio.asx").parseForRadioStation())
        assertEquals("$base/empty.asx", AsxReader("$base/empty.asx").parseForRadioStation())
        assertEquals("$base/gone.asx", AsxReader("$base/gone.asx").parseForRadioStation())
    }

    @Test
    fun foldersAndAudioFilesAreFiltered() {
        val dir = tmp.newFolder("Music")
        File(dir, ".hidden").mkdir()
        val names = listOf("a.mp3", "b.MP3", "c.ogg", "d.WAV", "e.Mp3", "f.txt", ".g.mp3")
        names.forEach { File(dir, it).writeText("x") }
        // The filter is expected to accept lower- and upper-case mp3 and wav, and ogg, but to
        // reject the mixed-case e.Mp3, the text file, hidden files and the hidden folder.
        assertEquals(listOf("a.mp3", "b.MP3", "c.ogg", "d.WAV"), dir.listFiles(SupportedExtensions())!!.map { it.name }.sorted())

        assertTrue(Folders().accept(dir))
        // Each rejected path is passed as the assertion message, so a failure names the one that
        // was accepted.
        listOf(File(dir, ".hidden"), File(dir, "a.mp3"), File("/proc/self"), File("/mnt"), File("/dev"))
            .forEach { assertFalse(it.path, Folders().accept(it)) }
    }
}
