/*
 * Effect cleanup that destroys the voice recorder when the owning effect leaves composition or its
 * keys change.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import com.talratra.android.core.voice.VoiceRecorder

/**
 * 录音器在页面离开时 destroy 释放。
 */
internal class VoiceRecorderDisposer(
    private val voiceRecorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() = voiceRecorder.destroy()
}
