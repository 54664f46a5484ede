/*
 * Tests VoiceRecorder and FileUploader on their own, without UI. Frames feeds ShadowAudioRecord
 * one queued amplitude per read and marks itself drained when the queue is empty; record installs
 * it, starts a recorder and waits for that to happen. The tests then check the recorder's waveform
 * levels, the WAV file that stop writes, that a recording with no samples yields null, and
 * FileUploader's progress, request and result against a MockWebServer.
 */
package com.talratra.android.feature.chat

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.FileUploader
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.core.voice.VoiceRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** The rules the chat's voice and attachments rest on: recorder levels and gate, its WAV, upload progress. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** 100 ms frames (1600 samples) of a square wave of the given amplitude, handed out one per read. */
    private class Frames(vararg amplitudes: Int) : ShadowAudioRecord.AudioRecordSource {
        private val queue = ConcurrentLinkedQueue(amplitudes.toList())
        // Volatile so the test thread sees the flag set by the recorder's reading thread.
        @Volatile var drained = false

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Each queued amplitude serves exactly one read; an empty queue returns 0 samples and
            // sets drained.
            val a = queue.poll() ?: return 0.also { drained = true }
            // The sign alternates every sample: amplitude 60 gives 60, -60, 60, and so on.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 2 == 0) a else -a).toShort()
            return sizeInShorts
        }
    }

    /**
     * Starts recording and blocks until every frame has been read or five seconds pass; the caller
     * then stops or destroys the recorder.
     */
    private fun record(frames: Frames): VoiceRecorder {
        ShadowAudioRecord.setSource(frames)
        return VoiceRecorder(context).apply {
            start()
            val end = System.currentTimeMillis() + 5_000
            while (!frames.drained && System.currentTimeMillis() < end) Thread.sleep(10)
        }
    }

    @After fun clearSource() = ShadowAudioRecord.clearSource()

    @Test fun levelsStayShutUnderTheGateOpenOnVoiceAndFallBackSmoothly() {
        // Background noise, a word, then background noise again; digital silence never opens.
        val recorder = record(Frames(0, 0, 60, 60, 60, 60, 60, 8000, 8000, 60, 60, 60, 60, 60, 60, 60, 60, 60))
        // The last 18 entries line up one to one with the 18 frames fed in.
        val levels = recorder.state.value.waveform.takeLast(18)
        recorder.destroy()

        // The two zero frames and the five 60-amplitude frames all leave the level at 0.
        assertTrue(levels.take(7).all { it == 0f })
        // The two 8000-amplitude frames open the gate.
        assertTrue(levels[7] > 0.16f && levels[8] > 0.16f)
        // The nine 60-amplitude frames that follow the word.
        val fall = levels.drop(9)
        // Falling takes several frames (never straight to 0), each lower than the one before, and ends shut.
        assertTrue(fall[0] > 0.14f && fall[1] > 0.14f)
        // Each step is strictly lower than the one before until the level reaches 0, where it may
        // stay.
        assertTrue(fall.zipWithNext().all { (a, b) -> b < a || b == 0f })
        assertEquals(0f, fall.last())
    }

    @Test fun aRecordingIsA16kHzMonoWavNormalisedTowardsFullScaleAndNothingWithoutSound() = runBlocking {
        // Two frames at 2000 and one at 1000 give 3 × 1600 samples.
        val recorder = record(Frames(2000, 2000, 1000))
        // stop returns the written file, which is not null here because the frames carry sound.
        val file = recorder.stop()!!
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Reads the four-byte ASCII chunk tag at a byte offset.
        fun tag(at: Int) = String(file.readBytes(), at, 4, Charsets.US_ASCII)
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        // 3 frames × 1600 samples × 2 bytes = 9600 data bytes.
        val data = 3 * 1600 * 2
        assertEquals(44 + data, file.length().toInt())
        // The RIFF size counts everything after its first 8 bytes: the other 36 header bytes plus
        // the data.
        assertEquals(36 + data, wav.getInt(4))
        // fmt size 16, PCM format 1, 1 channel, 16000 Hz, 32000 bytes per second (16000 × 2),
        // block align 2, 16 bits, then the data length.
        assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16, data), listOf(
            wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28),
            wav.getShort(32).toInt(), wav.getShort(34).toInt(), wav.getInt(40),
        ))
        // The loudest sample is raised to 72 % of full scale, the rest by the same gain.
        assertEquals(23592f, wav.getShort(44).toFloat(), 1f)
        // 0.72 × 32767 ≈ 23592 for peak 2000 gives a gain of about 11.796; 44 + 2 × 1600 × 2 lands
        // on the third frame and + 2 on its second, negative sample: -1000 × 11.796 ≈ -11796.
        assertEquals(-11796f, wav.getShort(44 + 2 * 1600 * 2 + 2).toFloat(), 1f)

        // An empty Frames yields no samples, so stop has nothing to write and returns null.
        val silent = VoiceRecorder(context).apply { ShadowAudioRecord.setSource(Frames()); start() }
        assertNull(silent.stop())
    }

    @Test fun uploadReportsRisingProgressAndNamesTheFileByItsAttachmentReference() = runBlocking {
        val server = MockWebServer().apply { start() }
        try {
            val api = ApiClient(InMemoryCookieStore())
            // connect makes one request before the upload, and it is answered with this 404.
            server.enqueue(MockResponse().setResponseCode(404))
            api.connect(server.url("/").toString())
            // Set directly so that the upload carries it in the Authorization header checked
            // below.
            api.accessToken = "tok"
            // 40000 bytes cycling through 0..250, so a shifted byte range would not match.
            val bytes = ByteArray(40_000) { (it % 251).toByte() }
            val file = File(context.cacheDir, "notes.txt").apply { writeBytes(bytes) }
            val uploader = FileUploader(context, api)
            server.enqueue(MockResponse().setBody("""{"file_id":"f1","wrapper":"__yao.attachment://f1"}"""))

            val progress = mutableListOf<Float>()
            // The callback collects each progress fraction; getOrThrow fails the test if the
            // upload returns a failed Result.
            val up = uploader.upload(Uri.fromFile(file), "notes.txt", "text/plain") { progress += it }.getOrThrow()

            assertEquals(FileUploader.Uploaded("f1", "__yao.attachment://f1"), up)
            // More than two readings, never falling, ending at exactly 1.
            assertTrue("$progress", progress.size > 2 && progress.zipWithNext().all { (a, b) -> b >= a } && progress.last() == 1f)
            // Skips the request made by connect.
            server.takeRequest()
            val request = server.takeRequest()
            assertEquals("POST /v1/file/upload", "${request.method} ${request.path}")
            assertEquals("Bearer tok", request.getHeader("Authorization"))
            val body = request.body.readByteArray()
            // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in the
            // body.
            val text = String(body, Charsets.ISO_8859_1)
            assertTrue(text.contains("name=\"file\"; filename=\"notes.txt\"") && text.contains("Content-Type: text/plain"))
            // The file's bytes begin right after the first blank line, which ends the part's
            // headers.
            val start = text.indexOf("\r\n\r\n") + 4
            assertArrayEquals(bytes, body.copyOfRange(start, start + bytes.size))

            // A refused upload or an answer without a file id fails.
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setBody("{}"))
            // The two uploads take the 401 and the empty JSON in turn, and each returns a failed
            // Result.
            repeat(2) { assertTrue(uploader.upload(Uri.fromFile(file), "notes.txt", null) {}.isFailure) }
        } finally {
            server.shutdown()
        }
    }
}
