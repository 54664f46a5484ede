/*
 * A five-string callback that ignores its arguments and does nothing when invoked.
 */
package com.talratra.android.feature.kanban.board

internal object NoOpFiveStringAction : (String, String, String?, String?, String?) -> Unit {
    override fun invoke(
        chatId: String,
        assistantId: String,
        modelId: String?,
        workspaceId: String?,
        columnId: String?,
    ) {
    }
}
