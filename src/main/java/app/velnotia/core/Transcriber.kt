package app.velnotia.core

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import kotlin.math.sqrt

/**
 * Offline speech recognition via a sherpa-onnx NeMo transducer
 * (encoder + decoder + joiner, int8), read from the files in [ModelStore].
 */
object Transcriber {
    const val SAMPLE_RATE = 16000
    // Silence appended after the audio, and audio kept around detected speech.
    const val PAD_SECONDS = 0.8f
    const val MARGIN_SECONDS = 0.35f
    @Volatile private var recognizer: OfflineRecognizer? = null
    // The dir this recognizer was built from, so it reloads only when the model
    // actually changes — not on every take.
    @Volatile private var loadedDir: String? = null
    private val lock = Any()

    /** True when the recognizer is loaded and current, without building it. */
    fun isLoaded(ctx: Context): Boolean {
        // A missing model gives a null dir, which never matches a loaded path.
        return recognizer != null && loadedDir == ModelStore.dir(ctx)?.path
    }

    /** Drop the loaded recognizer; the next take rebuilds it. */
    fun unload() {
        synchronized(lock) {
            recognizer?.release()
            recognizer = null
            loadedDir = null
        }
    }

    /**
     * Build the recognizer in the background so the first take doesn't pay for
     * it. No-op if it's already loaded or the model isn't installed yet. Safe to
     * call eagerly.
     */
    fun preload(ctx: Context) {
        if (isLoaded(ctx) || !ModelStore.isReady(ctx)) return
        val app = ctx.applicationContext
        Thread {
            // Errors are dropped here, and the next transcribe() retries the build.
            runCatching { load(app) }
        }.start()
    }

    fun load(ctx: Context): OfflineRecognizer {
        val dir = ModelStore.dir(ctx)
        // Lock-free fast path; re-check under the lock before building.
        recognizer?.let { if (loadedDir == dir?.path) return it }
        synchronized(lock) {
            recognizer?.let { if (loadedDir == dir?.path) return it }
            recognizer?.release() // model changed out from under us; free it first
            recognizer = null
            val app = ctx.applicationContext
            val feat = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80)
            // transducer = encoder + decoder + joiner.
            val transducer = OfflineTransducerModelConfig(
                encoder = ModelStore.file(app, "encoder.int8.onnx").path,
                decoder = ModelStore.file(app, "decoder.int8.onnx").path,
                joiner = ModelStore.file(app, "joiner.int8.onnx").path,
            )
            val model = OfflineModelConfig(
                transducer = transducer,
                tokens = ModelStore.file(app, "tokens.txt").path,
                modelType = "nemo_transducer",
                numThreads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
            )
            val config = OfflineRecognizerConfig(
                featConfig = feat,
                modelConfig = model,
                decodingMethod = "greedy_search",
            )
            val recognizer = OfflineRecognizer(config = config)
            // The warm-up decodes half a second (8,000 samples) of silence. A failed warm-up does
            // not stop the load.
            runCatching { decode(recognizer, FloatArray(SAMPLE_RATE / 2)) } // warm-up decode
            // recognizer is published before loadedDir, so a fast-path reader that sees a
            // mismatched dir falls through to the lock.
            Transcriber.recognizer = recognizer
            loadedDir = dir?.path
            return recognizer
        }
    }

    /**
     * Transcribe already-decoded Float32 @ 16 kHz audio to text.
     *
     * [trim] shortens it to the speech, then [PAD_SECONDS] of silence is
     * appended.
     */
    fun transcribe(ctx: Context, samples: FloatArray): String {
        // 0.8 s of padding is 12,800 zero samples.
        val audio = trim(samples) + FloatArray((SAMPLE_RATE * PAD_SECONDS).toInt())
        return decode(load(ctx), audio)
    }

    private fun decode(rec: OfflineRecognizer, audio: FloatArray): String {
        val stream = rec.createStream()
        return try {
            stream.acceptWaveform(audio, SAMPLE_RATE)
            rec.decode(stream)
            rec.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    fun trim(samples: FloatArray): FloatArray {
        // Each frame is 320 samples, and under 10 frames (3,200 samples, 200 ms) the input is
        // returned as is. Samples after the last full frame are not measured.
        val window = SAMPLE_RATE / 50 // 20 ms frames
        val frames = samples.size / window
        if (frames < 10) return samples
        val rms = FloatArray(frames) { i ->
            var sum = 0.0
            for (j in i * window until (i + 1) * window) sum += samples[j].toDouble() * samples[j]
            sqrt(sum / window).toFloat()
        }
        val sorted = rms.sorted()
        // These are the 10th and 95th percentile frame levels. With 100 frames they are sorted[10]
        // and sorted[95].
        val floor = sorted[frames / 10]
        val peak = sorted[frames * 95 / 100]
        // All quiet, or speech barely above the floor: send it whole rather
        // than guess where to cut.
        if (peak < 0.01f || peak < floor * 3) return samples
        // The threshold sits 10% of the way from floor to peak. For example, a floor of 0.005 and
        // a peak of 0.105 give 0.015.
        val thresh = maxOf(0.003f, floor + 0.10f * (peak - floor))
        var first = -1
        var last = -1
        // thresh is always below peak here, so both searches find a frame and first and last are
        // never -1.
        for (i in 0 until frames) if (rms[i] > thresh) { first = i; break }
        for (i in frames - 1 downTo 0) if (rms[i] > thresh) { last = i; break }
        // The 0.35 s margin is 5,600 samples on each side, clamped to the array.
        val start = maxOf((first * window) - (MARGIN_SECONDS * SAMPLE_RATE).toInt(), 0)
        val end = minOf(((last + 1) * window) + (MARGIN_SECONDS * SAMPLE_RATE).toInt(), samples.size)
        // The input array itself is returned when nothing would be cut.
        if (start == 0 && end == samples.size) return samples
        return samples.copyOfRange(start, end)
    }
}
