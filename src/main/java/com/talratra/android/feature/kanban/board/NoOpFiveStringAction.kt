package com.talratra.android.feature.kanban.board

/**
 * Shared do-nothing callback for five-string actions; invoking it has no effect.
 */
internal object NoOpFiveStringAction : (String, String, String?, String?, String?) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: String?,
        p3: String?,
        p4: String?,
    ) {
    }
}
