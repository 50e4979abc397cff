package app.velnotia.dictation

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.math.PI
import kotlin.math.sin

/**
 * Mic feedback. The beep is a tiny synthesized tone (no audio asset to ship), the
 * vibrate a short one-shot or waveform. Each is gated independently by [Prefs]. Tones
 * are played on a throwaway thread so the caller never blocks, and their sound is
 * tagged as sonification.
 */
object Feedback {

    /** The mic state change a cue reports; each gets its own tone and its own vibration. */
    enum class Cue { START, STOP, RESTART, DISCARD }

    /**
     * Samples per second. A step of ms milliseconds yields ms * RATE / 1000 samples, so 45 ms
     * gives 1984 samples, truncated from 1984.5.
     */
    private const val RATE = 44100

    /** Play the beep and/or vibration configured for [cue]. Safe to call from the main thread. */
    fun cue(ctx: Context, cue: Cue) {
        // Any failure while building or playing the track is swallowed on the worker thread, so a
        // missing beep never reaches the caller.
        if (Prefs.beeps(ctx)) Thread { runCatching { play(cue) } }.start()
        if (Prefs.vibrate(ctx)) buzz(ctx, cue)
    }

    /**
     * Play [cue]'s tone for the settings screen, regardless of whether the toggle is on.
     * Unlike [cue] it always sounds and never vibrates.
     */
    fun preview(cue: Cue) {
        Thread { runCatching { play(cue) } }.start()
    }

    /**
     * (frequency Hz, duration ms) steps per cue; 0 Hz is silence, so more than one
     * step makes a sequence. A rising two-tone is "on", falling is "off".
     */
    private fun steps(cue: Cue): List<Pair<Int, Int>> = when (cue) {
        Cue.START   -> listOf(660 to 45, 990 to 55)                 // low -> high: dictation begins
        Cue.STOP    -> listOf(990 to 45, 660 to 55)                 // high -> low: stop
        Cue.RESTART -> listOf(990 to 45, 0 to 55, 990 to 45)        // high, pause, high again
        Cue.DISCARD -> listOf(330 to 110)                           // one long low tone
    }

    private fun play(cue: Cue) {
        val pcm = synth(steps(cue))
        // The buffer size is in bytes, and each 16-bit mono sample is 2 bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        try {
            // In static mode the whole clip must be written before play().
            track.write(pcm, 0, pcm.size)
            track.play()
            // Let it finish so release() doesn't cut the tail short.
            Thread.sleep(pcm.size * 1000L / RATE + 60)
        } finally {
            track.release()
        }
    }

    /** Sine tones with a short linear fade at each edge to avoid a click. */
    private fun synth(steps: List<Pair<Int, Int>>): ShortArray {
        val totalMs = steps.sumOf { it.second }
        // Per-step counts are truncated separately, so they never exceed this total. For START,
        // 1984 + 2425 = 4409 samples fill a 4410-sample array, and the last sample stays 0.
        val out = ShortArray(totalMs * RATE / 1000)
        var i = 0
        for ((freq, ms) in steps) {
            val n = ms * RATE / 1000
            // 176 samples is about 4 ms at 44.1 kHz. Steps shorter than twice that fade over half
            // their length instead.
            val fade = minOf(n / 2, 176)
            for (j in 0 until n) {
                val env = minOf(1f, minOf(j, n - 1 - j).toFloat() / fade)
                val s = if (freq == 0) 0.0 else sin(freq * 2.0 * PI * j / RATE) * 0.35 * env
                // The peak is 0.35 of full scale, so the conversion to Short cannot overflow.
                out[i++] = (s * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }

    private fun buzz(ctx: Context, cue: Cue) {
        val v = ctx.getSystemService(Vibrator::class.java) ?: return
        if (!v.hasVibrator()) return
        val effect = when (cue) {
            Cue.START -> VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
            Cue.STOP -> VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE)
            // Pattern is off 0, on 30, off 70, on 30 ms. A repeat index of -1 plays it once.
            Cue.RESTART -> VibrationEffect.createWaveform(longArrayOf(0, 30, 70, 30), -1)
            Cue.DISCARD -> VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        // Any exception from vibrate() is swallowed so a cue never fails its caller.
        runCatching { v.vibrate(effect) }
    }
}
