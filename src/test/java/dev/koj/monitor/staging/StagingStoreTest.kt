/*
 * Checks StagingStore in a temporary folder: a stage copies a stream to the key's file and returns
 * its SHA-256 and size, a repeat stage of the same key returns that result without reading the new
 * stream, and a stream that fails midway leaves the key unstaged with a ".writing" temp that
 * discardTemp deletes.
 */
package dev.koj.monitor.staging

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StagingStoreTest {
    private val root = Files.createTempDirectory("staging").toFile()
    private val staging = StagingStore(root)
    /**
     * Values cycle through 0..250, so the copy check compares varied bytes rather than one
     * repeated value.
     */
    private val bytes = ByteArray(200_000) { (it % 251).toByte() }

    @Test
    fun aStagedCopyCarriesItsDigestAndIsReusedWithoutReadingTheSource() {
        val staged = staging.stage("media-store|1", ByteArrayInputStream(bytes))
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(StagedResult(staging.fileFor("media-store|1"), digest, 200_000L), staged)
        assertTrue(staged.file.readBytes().contentEquals(bytes))
        // Any read throws, so the second stage can pass only by returning the file already staged.
        val unread = object : InputStream() {
            override fun read(): Int = throw AssertionError("the source was read")
        }
        assertEquals(staged, staging.stage("media-store|1", unread))
    }

    @Test
    fun anInterruptedStageLeavesOnlyItsTemp() {
        val failing = object : InputStream() {
            private var left = 100_000
            // Yields 100,000 bytes of 1 and then throws, so the failure comes after the copy has
            // begun.
            override fun read(): Int = if (left-- > 0) 1 else throw IOException("the source went away")
        }
        assertThrows(IOException::class.java) { staging.stage("media-store|2", failing) }
        val temp = File(root, staging.fileFor("media-store|2").name + ".writing")
        assertFalse(staging.isStaged("media-store|2"))
        assertTrue(temp.isFile)
        staging.discardTemp("media-store|2")
        assertFalse(temp.exists())
    }
}
