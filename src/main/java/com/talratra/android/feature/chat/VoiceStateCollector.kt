/*
 * Flow collector that copies each recorder state emission into two Compose states, the recording
 * flag and the waveform samples, so the UI recomposes from them.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState
import com.talratra.android.core.voice.VoiceRecordState
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceStateCollector(
    private val voiceRecordingState: MutableState<Boolean>,
    private val voiceWaveformState: MutableState<List<Float>>,
) : FlowCollector<VoiceRecordState> {
    override suspend fun emit(value: VoiceRecordState) {
        voiceRecordingState.value = value.recording
        voiceWaveformState.value = value.waveform
    }
}
