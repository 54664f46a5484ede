/*
 * Progress callback for a single attachment, which rewrites the shared attachment list with that
 * attachment's new progress value.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState
import com.talratra.android.feature.chat.components.Attachment

internal class AttachmentProgressUpdater(
    private val attachmentsState: MutableState<List<Attachment>>,
    private val attachment: Attachment,
) : (Float) -> Unit {
    override fun invoke(progress: Float) = run {
        // Matching is by id, so if the attachment was removed in the meantime the list comes back
        // unchanged.
        attachmentsState.value = attachmentsState.value.map {
            if (it.id == attachment.id) it.copy(progress = progress) else it
        }
        Unit
    }
}
