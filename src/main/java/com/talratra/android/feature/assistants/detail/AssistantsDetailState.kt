/*
 * Holds detail-screen state. The defaults describe a load in progress with no agent, no error and
 * no chat starting.
 */
package com.talratra.android.feature.assistants.detail

import com.talratra.android.data.assistants.Agent

data class AssistantsDetailState(
    val agent: Agent? = null,
    val modelLabel: String? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val chatStarting: Boolean = false,
)
