/*
 * Agent section of the app setting: the default assistant and the per-use choices.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppSettingAgent(
    val default: AssistantDefault? = null,
    val uses: AgentUses? = null,
)
