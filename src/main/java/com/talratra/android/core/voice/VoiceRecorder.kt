/*
 * Records mono 16 kHz 16-bit microphone audio into a WAV file in the app cache, and publishes a
 * live gated level and a rolling waveform through a StateFlow. start() creates the file, opens
 * AudioRecord, writes a 44-byte placeholder header, starts capture, attaches noise suppression and
 * gain control when the device offers them, and launches a background loop. The loop reads each
 * buffer, computes RMS and peak, updates the level and waveform, and appends the samples as
 * little-endian bytes. stop() clears the recording flag, waits for the loop, peak-normalizes the
 * data in place, writes the real header and returns the file; destroy() tears everything down and
 * deletes the file in progress.
 */
package com.talratra.android.core.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 录音：始终用麦克风采样得到 RMS 电平 + 同一路 PCM 写入 WAV。
 */
@Singleton
class VoiceRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The sampling loop checks the recording flag on every pass, so resetting this state to a
     * fresh VoiceRecordState is what makes the loop exit.
     */
    private val _state = MutableStateFlow(VoiceRecordState())
    val state: StateFlow<VoiceRecordState> = _state.asStateFlow()
    val isRecording: Boolean get() = _state.value.recording

    private var audioRecord: AudioRecord? = null
    private var sampleJob: Job? = null
    private val samplingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var output: RandomAccessFile? = null
    private var outputFile: File? = null
    /**
     * Counts only PCM bytes after the header; stop() passes it to normalizePcm and uses it as the
     * data size in the WAV header.
     */
    private var bytesWritten = 0L

    private var noiseSuppressor: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * Largest absolute sample seen since start(); it is written by the sampling coroutine and read
     * by stop() only after that coroutine has been joined.
     */
    private var peakSample = 0

    /**
     * 对最终 PCM 文件做峰值归一化：把录音最响处拉到接近满幅，避免"远场录音偏小"。
     * seek(dataStart) 回到 PCM 起点，分块缩放后原地写回。
     */
    @Throws(IOException::class)
    private fun normalizePcm(raf: RandomAccessFile, dataSize: Long) {
        // An empty file or a peak of 0 or 1 is left untouched, which also keeps the division below
        // off a zero peak.
        if (dataSize <= 0L || peakSample <= 1) return
        // 32767 × 0.72 = 23592.24, which truncates to 23592.
        val target = (Short.MAX_VALUE * NORMALIZE_TARGET_PEAK).toInt()  // ≈23592
        // For a peak of 4000 the gain is about 5.9; a peak of 1000 gives 23.6, clamped to 16; a
        // peak of 30000 gives 0.79, raised to 1, so the audio is never made quieter.
        val gain = (target.toFloat() / peakSample).coerceIn(1f, NORMALIZE_MAX_GAIN)
        if (gain <= 1.001f) return  // 已经够"大"了，不动

        val dataStart = WAV_HEADER_SIZE.toLong()
        raf.seek(dataStart)
        val buf = ByteArray(NORMALIZE_CHUNK)
        var left = dataSize
        while (left > 0L) {
            val want = minOf(buf.size.toLong(), left).toInt()
            // A short read or end of file stops early and leaves the remaining data unscaled.
            val n = raf.read(buf, 0, want)
            if (n <= 0) return
            // PCM16 LE → 缩放 → 写回同一段
            val pairs = n / 2
            if (pairs * 2 != n) return  // 不该发生，pcm16 永远是偶数
            val shorts = ShortArray(pairs)
            java.nio.ByteBuffer.wrap(buf, 0, n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(shorts)
            for (i in shorts.indices) {
                // The sample is multiplied and clamped as an Int so that a product outside the
                // 16-bit range saturates instead of wrapping.
                val v = (shorts[i] * gain).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                shorts[i] = v.toShort()
            }
            // Stepping back n bytes makes the scaled chunk overwrite the bytes just read, and
            // leaves the pointer where the next read continues.
            raf.seek(raf.filePointer - n)
            java.nio.ByteBuffer.allocate(n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .also { out -> shorts.forEach { s -> out.putShort(s) } }
                .also { out -> raf.write(out.array()) }
            left -= n
        }
        Log.d(TAG, "normalizePcm: peak=$peakSample gain=$gain (dataStart=$dataStart)")
    }

    fun start() {
        // A second start() while recording is ignored.
        if (_state.value.recording) return
        Log.d(TAG, "start: begin")
        // Every failure path resets the state to not recording and releases whatever it had opened
        // so far.
        val dst = createOutputFile() ?: run {
            Log.e(TAG, "start: cannot create output file")
            _state.value = VoiceRecordState()
            return
        }

        // Any exception gives 0, and the 2560-byte floor below (1280 samples, 80 ms) also covers a
        // negative error code.
        val minBuf = runCatching {
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        }.getOrDefault(0)

        // 使用 VOICE_RECOGNITION 音源
        val ar = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 2560),
            )
        }.getOrNull()
        // The constructor can return an object that never initialized, so the state must be
        // checked before use.
        if (ar == null || ar.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "start: AudioRecord unavailable")
            ar?.release()
            dst.delete()
            _state.value = VoiceRecordState()
            return
        }
        val raf = runCatching { RandomAccessFile(dst, "rw") }.getOrNull() ?: run {
            ar.release(); dst.delete(); _state.value = VoiceRecordState(); return
        }
        // The file is truncated, then 44 zero bytes are written so the PCM starts at offset 44;
        // stop() later overwrites them with the real header.
        raf.setLength(0)
        raf.write(ByteArray(WAV_HEADER_SIZE))

        try {
            ar.startRecording()
        } catch (e: Exception) {
            Log.w(TAG, "start: startRecording failed: $e")
            runCatching { raf.close() }
            ar.release()
            dst.delete()
            _state.value = VoiceRecordState()
            return
        }

        // The fields are assigned only after every step has succeeded, so a failed start leaves no
        // half-open recording behind.
        audioRecord = ar
        outputFile = dst
        output = raf
        bytesWritten = 0L
        peakSample = 0
        attachPreprocessors(ar)
        waveformDeque.clear()
        // The waveform starts as 24 zeros; each buffer removes one value and adds one, so it
        // always holds exactly 24 bars.
        repeat(WAVEFORM_BARS) { waveformDeque.addLast(0f) }
        _state.value = VoiceRecordState(recording = true, waveform = waveformDeque.toList())
        // startSampling reads output, so output must already be set when this is called.
        startSampling(ar)
    }

    private val waveformDeque = ArrayDeque<Float>()

    /**
     * 麦克风采样：一路既算电平又写 PCM。
     *
     * 电平取高出自适应噪声底的幅度：门关时需达到 GATE_OPEN_LEVEL 才打开，
     * 门开后低于 GATE_CLOSE_LEVEL 即关门；上升立即跟随，下降按 0.25 平滑。
     */
    private fun startSampling(ar: AudioRecord) {
        sampleJob?.cancel()
        sampleJob = samplingScope.launch {
            // 1600 samples equal 100 ms at 16 kHz.
            val buf = ShortArray(1600)
            var level = 0f
            // 环境噪声底（dBFS），只在门关时随非数字静音帧自适应
            var floorDb = -46f
            var lastDebugLogAt = 0L
            // output 已为 null 时直接退出
            val raf = output ?: return@launch

            while (isActive && _state.value.recording) {
                val n = try {
                    // A non-blocking read returns 0 when nothing is ready; that case only waits
                    // SAMPLE_POLL_MS and tries again.
                    ar.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING)
                } catch (e: Exception) {
                    Log.w(TAG, "sampling: read failed: $e"); break
                }
                if (n > 0) {
                    var sum = 0.0
                    var peak = 0
                    for (i in 0 until n) {
                        val v = buf[i].toInt()
                        sum += v.toDouble() * v.toDouble()
                        // Taking the magnitude as an Int lets -32768 become 32768 without
                        // overflow.
                        val magnitude = if (v >= 0) v else -v
                        if (magnitude > peak) peak = magnitude
                    }
                    if (peak > peakSample) peakSample = peak
                    val rms = sqrt(sum / n).toFloat()
                    val rmsDb = rmsToDbFs(rms)

                    // A level above 0 means the gate is open. With level 0.5 and a target that
                    // drops below 0.14, the smoothed level falls to 0.375, 0.281, 0.211 and 0.158,
                    // then 0.119, which is below 0.14 and snaps to 0.
                    if (level > 0f) {
                        // 门已开：低于关门电平视为 0，上升直接跟随，下降平滑回落
                        val above = levelAboveFloor(rmsDb, floorDb)
                        val target = if (above >= GATE_CLOSE_LEVEL) above else 0f
                        level = if (target >= level) target else level + (target - level) * 0.25f
                        if (level < GATE_CLOSE_LEVEL) level = 0f
                    } else {
                        // 门关：非数字静音帧更新噪声底（低于底时快追，高于底时慢追）
                        val above = if (rmsDb > DIGITAL_SILENCE_DBFS) {
                            // Starting from a floor of -46 dB, a frame at -56 dB moves it halfway,
                            // to -51; a frame at -36 dB moves it 15 %, to -44.5.
                            val rate = if (rmsDb < floorDb) FLOOR_TRACK_DOWN else FLOOR_TRACK_UP
                            floorDb += (rmsDb - floorDb) * rate
                            levelAboveFloor(rmsDb, floorDb)
                        } else {
                            0f
                        }
                        // The gate opens only at 0.16 but closes below 0.14, so a level that
                        // hovers near one threshold does not flicker on and off.
                        level = if (above >= GATE_OPEN_LEVEL) above else 0f
                    }

                    waveformDeque.removeFirst()
                    waveformDeque.addLast(level)
                    // copy keeps the recording flag and changes only the level and waveform.
                    _state.update { it.copy(level = level, waveform = waveformDeque.toList()) }

                    // WAV stores 16-bit samples little-endian, so each Short is written as two
                    // bytes, low byte first.
                    val bytes = ByteArray(n * 2)
                    java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).also { b ->
                        for (i in 0 until n) b.putShort(buf[i])
                    }
                    // A failed write ends the loop while the recording flag is still set.
                    try { raf.write(bytes); bytesWritten += bytes.size } catch (e: Exception) {
                        Log.w(TAG, "sampling: write failed: $e"); break
                    }

                    // 调试：每 300ms 打一行
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastDebugLogAt >= 300) {
                        lastDebugLogAt = now
                        Log.d(TAG, "rms=$rms level=$level floor=${floorDb.toInt()}dB bytes=$bytesWritten")
                    }
                } else {
                    // Negative error codes are logged and retried after the same 30 ms wait.
                    if (n == 0) delay(SAMPLE_POLL_MS) else { Log.w(TAG, "sampling: read=$n, retrying"); delay(SAMPLE_POLL_MS) }
                }
            }
        }
    }

    suspend fun stop(): File? {
        if (!_state.value.recording) return null
        Log.d(TAG, "stop: finalize bytesWritten=$bytesWritten")
        // Clearing the flag before cancel and join means that, once join returns, the loop has
        // stopped reading and no longer writes to the file.
        _state.value = VoiceRecordState()
        sampleJob?.cancel(); sampleJob?.join(); sampleJob = null
        // The recorder is released only after the loop has ended, so no read runs on a released
        // AudioRecord.
        stopAndReleaseRecord()

        val raf = output; output = null
        val file = outputFile; outputFile = null
        if (raf != null) {
            // Any exception during normalizing, writing the header or closing is swallowed; the
            // length check below decides what is returned.
            runCatching {
                // 先归一化 PCM 数据，再回到文件起点写 WAV 头
                normalizePcm(raf, bytesWritten)
                raf.seek(0); raf.write(wavHeader(bytesWritten)); raf.close()
            }
        }
        releasePreprocessors()

        // A file is returned only when it holds data beyond the 44-byte header.
        val ok = file != null && file.exists() && file.length() > WAV_HEADER_SIZE
        return if (ok) file else null
    }

    fun destroy() {
        // runBlocking blocks the calling thread until the sampling coroutine has finished.
        sampleJob?.let { job -> runBlocking { job.cancelAndJoin() } }; sampleJob = null
        stopAndReleaseRecord()
        runCatching { output?.close() }; output = null
        // A file already returned by stop() is not deleted here, because stop() cleared
        // outputFile.
        outputFile?.delete(); outputFile = null
        bytesWritten = 0L
        releasePreprocessors()
        _state.value = VoiceRecordState()
    }

    private fun stopAndReleaseRecord() {
        val ar = audioRecord; audioRecord = null
        // stop() may throw when capture is not running; release() still runs.
        if (ar != null) { runCatching { ar.stop() }; ar.release() }
    }

    private fun createOutputFile(): File? {
        val dir = File(context.cacheDir, "voice"); dir.mkdirs()
        // The name has one-second resolution, and the result of createNewFile is ignored, so an
        // existing file with the same name is reused and truncated by start().
        val name = "voice_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            .format(Date()) + ".wav"
        return try {
            File(dir, name).apply { createNewFile() }
        } catch (e: Exception) {
            Log.w(TAG, "createOutputFile: $e")
            null
        }
    }

    private fun wavHeader(dataSize: Long): ByteArray {
        val channels = 1; val bits = 16
        // 16000 × 1 × 16 / 8 = 32000 bytes per second; blockAlign is 2.
        val byteRate = SAMPLE_RATE * channels * bits / 8
        val blockAlign = channels * bits / 8
        val header = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + dataSize; 10 s of audio (320000 bytes) gives 320036.
        header.put("RIFF".toByteArray(Charsets.US_ASCII)); header.putInt((WAV_HEADER_SIZE + dataSize - 8).toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII)); header.put("fmt ".toByteArray(Charsets.US_ASCII))
        // 16 is the fmt chunk size for PCM and 1 is the PCM format tag.
        header.putInt(16); header.putShort(1); header.putShort(channels.toShort())
        header.putInt(SAMPLE_RATE); header.putInt(byteRate)
        header.putShort(blockAlign.toShort()); header.putShort(bits.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII)); header.putInt(dataSize.toInt())
        return header.array()
    }

    private fun attachPreprocessors(ar: AudioRecord) {
        val sessionId = ar.audioSessionId
        // Without a valid session id no effect can be attached, and recording continues without
        // one.
        if (sessionId <= 0) return

        val ns = runCatching { NoiseSuppressor.create(sessionId) }.getOrNull()
        if (ns != null) {
            // An effect that fails to enable is still kept, so releasePreprocessors releases it
            // later.
            runCatching { ns.setEnabled(true) }.exceptionOrNull()?.let {
                Log.w(TAG, "attachPreprocessors: enable NS failed: $it")
            }
            noiseSuppressor = ns
        }

        val ac = runCatching { AutomaticGainControl.create(sessionId) }.getOrNull()
        if (ac != null) {
            runCatching { ac.setEnabled(true) }.exceptionOrNull()?.let {
                Log.w(TAG, "attachPreprocessors: enable AGC failed: $it")
            }
            agc = ac
        }
        Log.d(TAG, "attachPreprocessors: NS=${noiseSuppressor != null} AGC=${agc != null}")
    }

    private fun releasePreprocessors() {
        noiseSuppressor?.release(); noiseSuppressor = null
        agc?.release(); agc = null
    }

    private companion object {
        const val TAG = "YAO_VOICE"
        const val SAMPLE_RATE = 16000
        const val WAV_HEADER_SIZE = 44
        const val WAVEFORM_BARS = 24
        const val SAMPLE_POLL_MS = 30L

        // 数字静音：低于此当作无意义帧，不更新噪声底
        const val DIGITAL_SILENCE_DBFS = -65f
        // 噪声底追踪速率：电平低于底时快追，高于底时慢追
        const val FLOOR_TRACK_DOWN = 0.5f
        const val FLOOR_TRACK_UP = 0.15f
        // 门限：门关时需达到 GATE_OPEN_LEVEL 才打开，门开后低于 GATE_CLOSE_LEVEL 即关门
        const val GATE_OPEN_LEVEL = 0.16f
        const val GATE_CLOSE_LEVEL = 0.14f

        const val NORMALIZE_CHUNK = 8192
        const val NORMALIZE_MAX_GAIN = 16f
        const val NORMALIZE_TARGET_PEAK = 0.72f
    }
}
