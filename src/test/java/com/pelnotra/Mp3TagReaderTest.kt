/*
 * Checks Mp3TagReader on files that writeMp3 makes with ID3v2, ID3v1 or both tags, and on a WAV
 * file and a missing path. The expected year and genre are never passed in: "2009"/"Rock" for v2
 * and "1999"/"Metal" for v1 come from what writeMp3 writes for each tag version.
 */
package com.pelnotra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Mp3TagReaderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun id3v2FramesAreReadWithTheirCover() {
        // The path is relative to the working directory; it supplies real image bytes as the
        // embedded cover.
        val cover = File("src/main/res/drawable/noartwork.png").readBytes()
        val tags = Mp3TagReader(writeMp3(tmp.newFile("a.mp3"), 2, "Title", "Artist", "Album", cover = cover).path)
        assertEquals(listOf("Title", "Artist", "Album", "2009", "Rock"),
            listOf(tags.trackTitle, tags.trackArtist, tags.trackAlbum, tags.trackYear, tags.trackGenre))
        assertTrue(tags.isID3V2)
        assertFalse(tags.isID3V1)
        assertNotNull(tags.trackCover)
    }

    @Test
    fun id3v1FillsWhatId3v2Lacks() {
        val v1Only = Mp3TagReader(writeMp3(tmp.newFile("b.mp3"), 2, "Old", "Band", "Record", v1 = true, v2 = false).path)
        assertEquals(listOf("Old", "Band", "Record", "1999", "Metal"),
            listOf(v1Only.trackTitle, v1Only.trackArtist, v1Only.trackAlbum, v1Only.trackYear, v1Only.trackGenre))
        assertTrue(v1Only.isID3V1)
        assertFalse(v1Only.isID3V2)
        assertNull(v1Only.trackCover)

        // With both tags present, the v2 title and year win. Artist and album are passed as null
        // here, leaving fields that only v1 can fill.
        val both = Mp3TagReader(writeMp3(tmp.newFile("c.mp3"), 2, "New", null, null, v1 = true).path)
        assertEquals("New", both.trackTitle)
        assertEquals("2009", both.trackYear)
    }

    @Test
    fun aFileWithoutTagsOrNoFileGivesNothing() {
        // A file with no tags and a path that does not exist must both give empty strings and
        // clear tag flags rather than throw.
        for (path in listOf(writeWav(tmp.newFile("d.wav"), 1).path, "/nowhere/e.mp3")) {
            val tags = Mp3TagReader(path)
            assertEquals("", tags.trackTitle)
            assertFalse(tags.isID3V1 || tags.isID3V2)
        }
    }
}
