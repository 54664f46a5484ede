/*
 * Holds one attachment's upload state as an immutable data class, so each change needs copy();
 * canSend reports whether it is ready to send.
 */
package com.talratra.android.feature.chat.components

import android.net.Uri

/**
 * 一条待发送/在途/已发送的附件。状态贯穿生命周期。
 */
data class Attachment(
    val id: String,
    val name: String,
    val type: AttachmentType,
    val uri: Uri? = null,
    val mimeType: String? = null,
    val uploading: Boolean = false,
    val progress: Float = 0f,
    val fileId: String? = null,
    val wrapper: String? = null,
    val error: String? = null,
) {
    /**
     * True only when not uploading, no error is set and wrapper is filled in; fileId and progress
     * are not checked.
     */
    val canSend: Boolean get() = !uploading && error == null && wrapper != null
}
