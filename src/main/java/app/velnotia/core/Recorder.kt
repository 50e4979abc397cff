package app.velnotia.core

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.velnotia.core.Transcriber.SAMPLE_RATE as SR
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Captures 16 kHz mono 16-bit PCM from the device microphone.
 *
 * Two capture styles:
 *  - **held** ([start]/[pause]/[stop]) — one take.
 *  - **segmented** ([onSegment] != null) — hands back short segments as you
 *    speak, while recording keeps running, so a long dictation can be
 *    transcribed as it goes instead of all at the end.
 */
class Recorder(
    private val onLevel: (Float) -> Unit,
    private val onLimit: () -> Unit,
    /** When set, the take is broken into segments handed back via this callback. */
    private val onSegment: ((FloatArray) -> Unit)? = null,
) {
    companion object {
        const val MAX_SECONDS = 90
        /** Ceiling for a segmented dictation. */
        const val MAX_SEGMENTED_SECONDS = 20 * 60
    }

    /** Natural-pause segmenting. */
    object Segmenting {
        const val MIN_SECONDS = 8f     // floor: never cut a fragment shorter than this
        const val PAUSE_SECONDS = 0.6f // a pause this long ends a segment
        const val MAX_SECONDS = 28f    // ceiling: hard-cut if you never pause
        const val LOOKBACK_SECONDS = 4f // hard cut searches here for a quiet split point
    }

    /**
     * A held take stops at 90 s (1,440,000 samples). A segmented one stops at 20 min (19,200,000
     * samples).
     */
    val maxSeconds: Int get() = if (onSegment == null) MAX_SECONDS else MAX_SEGMENTED_SECONDS

    // @Volatile: read from the recording thread and the caller's thread — unfenced
    // access lets each CPU see a stale `running`, so the loop never notices stop().
    @Volatile private var running = false

    /** Hardware device to capture from. Android picks the default when null. */
    @Volatile
    var preferredDevice: AudioDeviceInfo? = null

    @Volatile
    var routedDevice: AudioDeviceInfo? = null
        private set

    @Volatile var samples = 0
        private set
    private var chunks = ArrayList<ShortArray>()
    private var thread: Thread? = null

    // — segmentation state (recording thread only) —
    private var chunkRms = ArrayList<Float>() // mean amplitude per chunk, parallel to chunks
    private var segmentSamples = 0            // samples since the last cut
    private var silentSamples = 0             // consecutive samples below the floor
    private var noiseFloor = 0.01f            // adaptive floor: fan/hiss vs. speech

    fun start() {
        if (running) return
        // samples survives pause(), so a resumed take is refused once the limit has already been
        // reached.
        if (samples >= maxSeconds * SR) { onLimit(); return }
        // The buffer size is in bytes: at least SR bytes, which is 8,000 16-bit samples or half a
        // second.
        val minBuf = AudioRecord.getMinBufferSize(
            SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // VOICE_RECOGNITION skips the AGC/noise suppression.
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, SR),
        )
        preferredDevice?.let { record.preferredDevice = it }
        running = true
        // On failure the flag is cleared and the record released before rethrowing, so a later
        // start() can try again.
        try { record.startRecording() } catch (e: Exception) {
            running = false; record.release(); throw e
        }
        routedDevice = record.routedDevice
        thread = Thread {
            // Each read asks for 1,600 samples.
            val frame = ShortArray(SR / 10) // 100 ms frames
            try {
                while (running) {
                    val n = record.read(frame, 0, frame.size)
                    if (n > 0) {
                        // Every read reuses frame, so each chunk is a copy trimmed to the n
                        // samples actually read.
                        val chunk = frame.copyOf(n)
                        chunks.add(chunk)
                        samples += n
                        var peak = 0
                        var sumSq = 0.0
                        for (s in chunk) {
                            peak = maxOf(peak, abs(s.toInt()))
                            sumSq += s.toDouble() * s
                        }
                        // Dividing by 32768 keeps the level within 0..1, even for a sample of
                        // -32768.
                        onLevel(peak / 32768f)
                        if (onSegment != null) segment(chunk.size, (sqrt(sumSq / chunk.size) / 32768).toFloat())
                        // This runs on the recording thread. The loop exits, the finally block
                        // releases the record, and onLimit is called from here.
                        if (samples >= maxSeconds * SR) { running = false; onLimit() }
                    }
                }
            } finally {
                record.stop()
                record.release()
            }
        }.also { it.start() }
    }

    /** Track level and decide whether to cut a segment after this chunk. */
    private fun segment(n: Int, rms: Float) {
        chunkRms.add(rms)
        segmentSamples += n

        // Speech sits well above the hiss/fan floor; silence doesn't.
        noiseFloor = if (rms < noiseFloor) (noiseFloor + rms) / 2 else noiseFloor * 0.998f + rms * 0.002f
        // A chunk counts as speech only at three times the floor and at least 0.004.
        val speaking = rms >= maxOf(0.004f, noiseFloor * 3)
        silentSamples = if (speaking) 0 else silentSamples + n

        // 8 s is 128,000 samples. The 0.6 s pause is 9,600 samples, which is six quiet 100 ms
        // chunks in a row.
        val minSamples = Segmenting.MIN_SECONDS * SR
        // 1) A pause after enough audio — the clean boundary.
        if (segmentSamples >= minSamples && silentSamples >= Segmenting.PAUSE_SECONDS * SR) {
            cut(chunks.size)
            return
        }
        // 2) Never run past MAX: hard-cut at the quietest chunk boundary within the
        //    last LOOKBACK_SECONDS and carry the rest over into the next segment.
        if (segmentSamples >= Segmenting.MAX_SECONDS * SR) {
            // 4 s is 64,000 samples, and the 28 s ceiling is 448,000.
            val keep = (Segmenting.LOOKBACK_SECONDS * SR).toInt() // samples to carry over at most
            // Walk back until LOOKBACK_SECONDS is exceeded, picking the quietest
            // boundary along the way.
            var back = 0
            var cut = chunks.size
            var quietest = Float.MAX_VALUE
            // Setting cut to i + 1 keeps the quietest chunk in the handed-off segment. If the
            // newest chunk is the quietest, nothing is carried over.
            for (i in chunks.indices.reversed()) {
                back += chunks[i].size
                if (back > keep) break
                if (chunkRms[i] < quietest) { quietest = chunkRms[i]; cut = i + 1 }
            }
            cut(cut)
        }
    }

    /** Hand the first [k] chunks off as a finished segment, keep the rest (the overlap). */
    private fun cut(k: Int) {
        val segment = toFloats(chunks.subList(0, k))
        chunks = ArrayList(chunks.subList(k, chunks.size))
        chunkRms = ArrayList(chunkRms.subList(k, chunkRms.size))
        // Counting restarts from the carried-over audio. samples is left alone, so the take limit
        // covers everything recorded.
        segmentSamples = chunks.sumOf { it.size }
        silentSamples = 0
        // The callback is invoked on the recording thread.
        onSegment?.invoke(segment)
    }

    /** Stop capturing without collecting; a later [start] continues the take. */
    fun pause() {
        running = false
        // Joining waits for the read in flight, so chunks is no longer written once pause()
        // returns.
        thread?.join()
        thread = null
    }

    /** Stop capturing and return the audio as Float32 at 16 kHz. */
    fun stop(): FloatArray {
        pause()
        // In segmented mode this is only the tail after the last cut.
        val out = toFloats(chunks)
        reset()
        return out
    }

    /** Stop capturing and discard everything — the take was cancelled. */
    fun cancel() {
        pause()
        reset()
    }

    private fun reset() {
        chunks = ArrayList()
        chunkRms = ArrayList()
        samples = 0
        segmentSamples = 0
        silentSamples = 0
    }

    val seconds: Int get() = samples / SR

    private fun toFloats(cs: List<ShortArray>): FloatArray {
        val out = FloatArray(cs.sumOf { it.size })
        var i = 0
        // Scaling is by 32768, so -32768 maps to -1.0 and 32767 to just under 1.0.
        for (c in cs) for (s in c) { out[i++] = s / 32768f }
        return out
    }
}
