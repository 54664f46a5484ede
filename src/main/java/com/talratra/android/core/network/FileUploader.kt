package com.talratra.android.core.network

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Uploads chat attachments and voice recordings to the server's attachment store:
 * multipart `POST {baseUrl}file/upload` (part "file"), answered with `{"file_id": …}`.
 * The message then refers to the file as `__yao.attachment://<file_id>`.
 */
class FileUploader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apiClient: ApiClient,
) {
    data class Uploaded(val fileId: String, val wrapper: String)

    /** Uploads the content at [uri], reporting progress 0..1 as bytes are sent. */
    suspend fun upload(uri: Uri, fileName: String, mimeType: String?, onProgress: (Float) -> Unit): Result<Uploaded> =
        withContext(Dispatchers.IO) {
            runCatching {
                val type = (mimeType ?: "application/octet-stream").toMediaTypeOrNull()
                val length = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                val filePart = object : RequestBody() {
                    override fun contentType(): MediaType? = type
                    override fun contentLength(): Long = length
                    override fun writeTo(sink: BufferedSink) {
                        val input = context.contentResolver.openInputStream(uri) ?: error("cannot read $uri")
                        input.source().use { source ->
                            var sent = 0L
                            while (true) {
                                val n = source.read(sink.buffer, 8192)
                                if (n < 0) break
                                sink.emit()
                                sent += n
                                if (length > 0) onProgress(sent.toFloat() / length)
                            }
                        }
                    }
                }
                val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, filePart)
                    .build()
                // One-shot, so the logging interceptor does not write it a first time into its log:
                // the file is read once, to the server, and progress runs from 0 to 1 once.
                val body = object : RequestBody() {
                    override fun contentType(): MediaType? = multipart.contentType()
                    override fun contentLength(): Long = multipart.contentLength()
                    override fun isOneShot(): Boolean = true
                    override fun writeTo(sink: BufferedSink) = multipart.writeTo(sink)
                }
                val request = Request.Builder().url("${apiClient.baseUrl}file/upload").post(body).build()
                apiClient.okHttpClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    check(response.isSuccessful) { "upload failed (${response.code})" }
                    val fileId = JSONObject(text).optString("file_id").ifEmpty { error("upload: no file_id") }
                    onProgress(1f)
                    Uploaded(fileId, "__yao.attachment://$fileId")
                }
            }
        }
}
