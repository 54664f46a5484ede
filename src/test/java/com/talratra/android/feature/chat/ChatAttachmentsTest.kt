/*
 * Drives chat attachments and voice messages in MainActivity under Robolectric: picking files with
 * upload progress, removing and sending them, recording and cancelling a voice message, playing a
 * stored one, and opening images and files. Files are picked by answering the activity's next
 * started-for-result intent with a file Uri, so no real picker runs. Robolectric shadows take the
 * place of device parts: the content resolver can hand out a throttled stream that holds an upload
 * part-way, ShadowAudioRecord supplies microphone samples, and the shadow application records the
 * view intent a file opens with. The openChat block seeds uploaded files and history on the server
 * before the chat opens.
 */
package com.talratra.android.feature.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Attachments and voice messages in a chat opened from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    private val c get() = app.compose
    /**
     * A getter, so each use fetches the application from ApplicationProvider.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clears the audio source after each test so that a later recorder does not read samples set
     * here.
     */
    @After fun clearSource() = ShadowAudioRecord.clearSource()

    /**
     * Writes the bytes to a file in the app's cache directory and returns it, so it can be picked
     * by its file Uri.
     */
    private fun cacheFile(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /** Opens the add menu, chooses "file" and answers the picker with [uri]. */
    private fun pick(uri: Uri) {
        c.onNodeWithTag("chat_add_btn").performClick()
        c.onNodeWithTag("chat_attach_file").performClick()
        // Runs on the UI thread: takes the intent the add menu started for a result and answers it
        // with RESULT_OK and the Uri as its data.
        c.runOnUiThread {
            val activity = shadowOf(c.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun attachesFilesWithUploadProgressRemovesOneAndSendsTheOtherWithAMessage() {
        app.openChat()
        pick(Uri.fromFile(cacheFile("notes.txt", "some notes".toByteArray())))
        c.await(hasContentDescription("Remove attachment"))
        c.onNode(hasContentDescription("Remove attachment")).performClick()
        // Removing the text file takes its name out of the composer.
        c.onNodeWithText("notes.txt").assertDoesNotExist()

        // The picture's content holds back after its first 8 KiB until the gate opens.
        val photo = cacheFile("photo.png", ByteArray(64_000) { it.toByte() })
        // A latch released once; reads block on it after 8192 bytes have gone through.
        val gate = CountDownLatch(1)
        // Registering a supplier for this Uri makes the content resolver open the wrapped stream
        // instead of the plain file.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.fromFile(photo)) {
            object : FilterInputStream(FileInputStream(photo)) {
                var sent = 0
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // Reads pass in chunks of at most 8192 bytes until at least 8192 have been
                    // delivered; after that each read waits until the gate opens.
                    if (sent >= 8192) gate.await()
                    return super.read(b, off, minOf(len, 8192)).also { if (it > 0) sent += it }
                }
            }
        }
        pick(Uri.fromFile(photo))
        // Progress is shown while the upload is held at the gate.
        c.await(hasText("Uploading", substring = true))
        // While the file uploads, the attachment offers no remove button.
        c.onNode(hasContentDescription("Remove attachment")).assertDoesNotExist()
        // Opening the gate lets the upload finish, and the remove button then appears.
        gate.countDown()
        c.await(hasContentDescription("Remove attachment"))

        app.send("what is this")
        // The server's reply describes the attachment it received; 64000 bytes means the whole
        // file arrived despite the pause.
        c.await(hasText("image photo.png: image/png, 64000 bytes", substring = true))
        // The removed text file was not part of the sent message.
        c.onNode(hasText("notes.txt", substring = true)).assertDoesNotExist()
    }

    @Test fun recordsAVoiceMessageCancelsBySlidingUpAndSendsItAsWav() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: a tone, delivered in real time (100 ms per read).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(100)
                // Fills the buffer with a square wave that flips sign every 20 samples, e.g.
                // samples 0–19 at 3000 and 20–39 at -3000.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i / 20 % 2 == 0) 3000 else -3000).toShort()
                return sizeInShorts
            }
        })
        app.openChat()
        // A chat opens in voice mode; the keyboard and mic buttons switch between text and voice.
        c.onNodeWithTag("chat_keyboard_btn").performClick()
        c.onNodeWithTag("chat_input").assertExists()
        c.onNodeWithTag("chat_mic_btn").performClick()
        // The centre of the hold button in root coordinates, where both presses below start.
        val at = c.onNodeWithText("Hold to talk").fetchSemanticsNode().boundsInRoot.center

        // A touch down without release starts recording, and the prompt changes.
        c.onRoot().performTouchInput { down(at) }
        c.await(hasText("Release to send"))
        // Lets a few 100 ms reads pass before the gesture changes.
        Thread.sleep(400)
        // Sliding 400 px up turns the prompt to cancel.
        c.onRoot().performTouchInput { moveBy(Offset(0f, -400f)) }
        c.await(hasText("Release to cancel"))
        c.onRoot().performTouchInput { up() }
        c.await(hasText("Release to cancel"), present = false)
        // Releasing while the prompt says cancel sends nothing, so no voice bubble appears.
        c.onNodeWithTag("chat_voice_bubble").assertDoesNotExist()

        c.onRoot().performTouchInput { down(at) }
        c.await(hasText("Release to send"))
        // About five reads of tone this time before the finger lifts and the recording is sent.
        Thread.sleep(500)
        c.onRoot().performTouchInput { up() }
        c.await(hasTestTag("chat_voice_bubble"))
        // The server's reply names the upload voice.wav with type audio/wav.
        c.await(hasText("voice message voice.wav: audio/wav", substring = true))
    }

    @Test fun playsAVoiceMessageFromItsUploadedFile() {
        // Two seconds of 16 kHz mono 16-bit silence.
        val wav = ByteArray(44 + 64_000).also { "RIFF".toByteArray().copyInto(it) }
        // The block gets the new chat's id; the 44 header bytes plus 64000 data bytes (2 × 16000
        // samples × 2 bytes) are uploaded with only the first four bytes written.
        app.openChat { id ->
            val ref = upload("voice.wav", "audio/wav", wav)
            // A user message whose only part is the uploaded file, so it shows as a voice bubble
            // when the chat opens.
            seedHistory(id, userInput("u1", listOf(mapOf("type" to "file", "file" to mapOf("url" to ref, "filename" to "voice.wav", "mime_type" to "audio/wav")))))
        }
        // The length is known from the stored file's size before anything is fetched.
        c.await(hasTestTag("chat_voice_bubble") and hasText("2″"))
        c.onNodeWithTag("chat_voice_bubble").performClick()
        val downloads = File(context.cacheDir, "downloads")
        // Tapping plays the message, which stores a download in the cache's downloads folder; the
        // wait ends when a downloaded file matches the uploaded bytes.
        c.waitUntil(10_000) { c.waitForIdle(); downloads.listFiles().orEmpty().any { it.readBytes().contentEquals(wav) } }
    }

    @Test fun opensAnImageFullScreenAndDownloadsAndOpensAFile() {
        app.openChat { id ->
            val image = upload("photo.png", "image/png", ByteArray(100))
            val notes = upload("notes.txt", "text/plain", "my notes".toByteArray())
            // One user message holding text, an image and a file, so all three render in the same
            // bubble.
            seedHistory(id, userInput("u1", listOf(
                mapOf("type" to "text", "text" to "two files"),
                mapOf("type" to "image_url", "image_url" to mapOf("url" to image)),
                mapOf("type" to "file", "file" to mapOf("url" to notes, "filename" to "notes.txt")),
            )))
        }
        c.await(hasText("notes.txt"))
        // The clickable node in that bubble that is not the file row: the image, which opens full
        // screen in a dialog.
        c.onNode(hasClickAction() and hasAnyAncestor(hasText("two files")) and hasText("notes.txt").not()).performClick()
        c.await(isDialog())
        // Tapping the full-screen dialog closes it.
        c.onNode(isDialog()).performClick()
        c.await(isDialog(), present = false)

        // Tapping the file row downloads the file and opens it with a view intent.
        c.onNode(hasText("notes.txt") and hasClickAction()).performScrollTo().performClick()
        // Polls the shadow application for a started ACTION_VIEW activity, idling compose between
        // checks.
        c.waitUntil(10_000) { c.waitForIdle(); shadowOf(context).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(context).nextStartedActivity
        // The file is handed over as a content Uri, and reading it through the content resolver
        // gives the uploaded text.
        assertEquals("content", view.data?.scheme)
        assertEquals("my notes", context.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
    }
}
