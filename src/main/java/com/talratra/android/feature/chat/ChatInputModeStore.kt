/*
 * One shared instance keeps a per-chat boolean map in memory; entries are only added or
 * overwritten, never removed.
 */
package com.talratra.android.feature.chat

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 进程内存储：每个对话是否处于「语音模式」。默认即为语音模式。
 */
@Singleton
class ChatInputModeStore @Inject constructor() {
    private val voiceModeByChat = mutableMapOf<String, Boolean>()

    fun isVoiceMode(chatId: String): Boolean = voiceModeByChat[chatId] ?: true

    /**
     * Overwrites any earlier choice for the same chatId.
     */
    fun setVoiceMode(chatId: String, enabled: Boolean) {
        voiceModeByChat[chatId] = enabled
    }
}
