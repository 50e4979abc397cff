package app.velnotia.core

import android.content.Context
import java.util.concurrent.Executors

/**
 * Transcribes a recording that is still in progress: short segments are handed
 * to [add] while recording runs, decoded one at a time on a private worker
 * thread, and stitched when you stop. Segments decode in the order they were
 * added.
 */
class TakeDecoder(
    ctx: Context,
    /**
     * When set, each segment's text is handed back the moment it decodes instead
     * of being accumulated for [finish] — a long take should land partially
     * transcribed, not in one lump at the end. The [finish] result then holds
     * only the tail.
     */
    private val onText: ((String) -> Unit)? = null,
) {
    private val app = ctx.applicationContext
    /**
     * A single thread keeps segments decoding in order and never runs two at once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val held = StringBuilder()
    @Volatile private var failure: Throwable? = null
    @Volatile private var cancelled = false

    /** Segments handed to [add] so far this take. */
    @Volatile var segmentsQueued = 0
        private set

    /** Segments the engine has finished decoding. Lags the queue on a long take. */
    @Volatile var segmentsDecoded = 0
        private set

    fun add(samples: FloatArray) {
        if (cancelled) return
        segmentsQueued++
        // A worker that is already shut down rejects the segment; it is dropped.
        runCatching {
            worker.execute {
                // After the first failure the remaining segments are skipped, and finish() reports
                // that failure.
                if (cancelled || failure != null) return@execute
                runCatching { Transcriber.transcribe(app, samples) }
                    .onSuccess { text ->
                        segmentsDecoded++
                        if (text.isNotEmpty() && !cancelled) {
                            // held is only touched on the worker thread, so it needs no lock.
                            onText?.invoke(text) ?: held.append(if (held.isEmpty()) "" else " ").append(text)
                        }
                    }
                    .onFailure { failure = it }
            }
        }
    }

    /**
     * Decode [tail] — the audio captured after the last segment was cut — and
     * join it onto what's already transcribed. Tails shorter than [minTail]
     * samples are dropped.
     */
    fun finish(tail: FloatArray, minTail: Int = 4000, done: (Result<String>) -> Unit) {
        // This is queued behind every added segment, so held is complete when it runs.
        worker.execute {
            // Decode errors must come back as a Result — never an exception in the
            // finish() caller.
            val result = runCatching {
                failure?.let { throw it }
                // 4000 samples is 0.25 s at 16 kHz.
                val last = if (tail.size >= minTail) Transcriber.transcribe(app, tail) else ""
                listOf(held.toString(), last).filter { it.isNotEmpty() }.joinToString(" ")
            }
            // done runs on the worker thread and is never called after cancel().
            if (!cancelled) done(result)
        }
        // Queued work still finishes, but any later add() is rejected.
        worker.shutdown()
    }

    /** Abandon the take: queued segments are skipped and the worker thread is
     *  interrupted. */
    fun cancel() {
        cancelled = true
        worker.shutdownNow()
    }
}
