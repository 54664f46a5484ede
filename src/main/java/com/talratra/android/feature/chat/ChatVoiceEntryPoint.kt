/*
 * A Hilt entry point on the singleton component that gives non-injected callers the chat input
 * mode store and the voice recorder.
 */
package com.talratra.android.feature.chat

import com.talratra.android.core.voice.VoiceRecorder
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatVoiceEntryPoint {
    fun chatInputModeStore(): ChatInputModeStore
    fun voiceRecorder(): VoiceRecorder
}
