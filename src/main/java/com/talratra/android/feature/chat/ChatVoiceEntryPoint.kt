package com.talratra.android.feature.chat

import com.talratra.android.core.voice.VoiceRecorder

/**
 * Groups the input-mode store and voice recorder behind one interface.
 */
interface ChatVoiceEntryPoint {
    fun chatInputModeStore(): ChatInputModeStore
    fun voiceRecorder(): VoiceRecorder
}
