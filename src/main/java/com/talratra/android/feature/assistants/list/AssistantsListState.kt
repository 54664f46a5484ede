/*
 * Immutable screen state for a list of Agent items.
 */
package com.talratra.android.feature.assistants.list

import com.talratra.android.data.assistants.Agent

/**
 * Defaults mean loading, with no items or error yet.
 */
data class AssistantsListState(
    val items: List<Agent> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val chatStarting: Boolean = false
)
