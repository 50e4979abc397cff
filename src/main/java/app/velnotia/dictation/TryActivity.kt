/*
 * An Android activity where the user dictates into a text box. The mic button starts a recording,
 * and a second tap stops it and transcribes the audio, inserting the text at the cursor. A
 * four-value State, always changed through setState, controls the mic icon, its enabled flag, the
 * level bar and the status line. Recording is possible only after the model is present and loaded
 * by preload on a worker thread. During a take, segments from the recorder go to a TakeDecoder.
 * stopAndTranscribe then hands that decoder the remaining samples, and every result is posted back
 * to the main Handler.
 */
package app.velnotia.dictation

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import app.velnotia.core.ModelStore
import app.velnotia.core.Recorder
import app.velnotia.core.TakeDecoder
import app.velnotia.core.Transcriber

/**
 * Try Velnotia — the scratch pad. Dictate, read, copy, share.
 */
class TryActivity : Activity() {
    /**
     * setState enables the mic only in IDLE and RECORDING. LOADING also covers "no model" and
     * "load failed", so both of those leave the mic disabled.
     */
    private enum class State { LOADING, IDLE, RECORDING, BUSY }

    private lateinit var text: EditText
    private lateinit var mic: ImageButton
    private lateinit var status: TextView
    private lateinit var level: ProgressBar

    private val ui = Handler(Looper.getMainLooper())
    private var state = State.LOADING
    /**
     * This is non-null only between start() and stopAndTranscribe(). Once it is cleared, late
     * onSegment callbacks fall on null and are dropped.
     */
    private var decoder: TakeDecoder? = null
    private var startedAt = 0L
    private var micName = ""

    /**
     * The level and limit callbacks post to the main thread, and a level of 0.42 becomes progress
     * 42. onLimit checks state, so a limit that arrives after a manual stop does not stop the take
     * twice.
     */
    private val recorder = Recorder(
        onLevel = { l -> ui.post { level.progress = (l * 100).toInt() } },
        onLimit = { ui.post { if (state == State.RECORDING) stopAndTranscribe() } },
        onSegment = { decoder?.add(it) },   // pauses transcribe as you speak
    )

    private val tick = object : Runnable {
        override fun run() {
            // The tick reschedules itself only while recording, so leaving RECORDING ends the loop
            // without removing callbacks.
            if (state != State.RECORDING) return
            val s = recorder.seconds
            // Elapsed seconds are split into minutes and seconds, so 125 s shows as 2 and 5.
            status.text = getString(R.string.try_listening, s / 60, s % 60) + "\n" + micName
            ui.postDelayed(this, 250)
        }
    }

    private companion object { const val REQ_MIC = 10 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_try)

        text = findViewById(R.id.try_text)
        mic = findViewById(R.id.try_mic)
        status = findViewById(R.id.try_status)
        level = findViewById(R.id.try_level)

        mic.setOnClickListener { onMic() }
        findViewById<Button>(R.id.try_copy).setOnClickListener { copy() }
        findViewById<Button>(R.id.try_share).setOnClickListener { share() }
        findViewById<Button>(R.id.try_clear).setOnClickListener { text.setText("") }
        findViewById<Button>(R.id.try_setup).setOnClickListener { finish() }

        // Tap an example to nudge the user to actually say it.
        val box = findViewById<LinearLayout>(R.id.try_examples)
        for (ex in resources.getStringArray(R.array.try_examples)) {
            box.addView(
                TextView(this).apply {
                    text = "“$ex”"
                    setPadding(0, 6, 0, 6)
                    setOnClickListener { Toast.makeText(this@TryActivity, R.string.try_example_toast, Toast.LENGTH_SHORT).show() }
                },
            )
        }

        // A missing model leaves the screen in LOADING and nothing here retries. The setup button
        // just finishes the activity.
        if (!ModelStore.isReady(this)) {
            setState(State.LOADING, getString(R.string.try_no_model))
            mic.isEnabled = false
        } else {
            preload()
        }
    }

    /**
     * Leaving the screen mid-take still transcribes what was recorded instead of discarding it.
     */
    override fun onPause() {
        super.onPause()
        if (state == State.RECORDING) stopAndTranscribe()
    }

    override fun onDestroy() {
        decoder?.cancel()
        super.onDestroy()
    }

    private fun preload() {
        // If the load fails, the state stays LOADING with the error in the status, so the mic
        // remains disabled.
        if (Transcriber.isLoaded(this)) { setState(State.IDLE, getString(R.string.try_ready)); return }
        setState(State.LOADING, getString(R.string.try_loading))
        Thread {
            val error = runCatching { Transcriber.load(this) }.exceptionOrNull()
            ui.post {
                if (error == null) setState(State.IDLE, getString(R.string.try_ready))
                else setState(State.LOADING, getString(R.string.try_load_failed, error.message ?: "?"))
            }
        }.start()
    }

    private fun onMic() {
        // Taps while LOADING or BUSY are ignored.
        when (state) {
            State.IDLE -> start()
            State.RECORDING -> stopAndTranscribe()
            else -> {}
        }
    }

    private fun start() {
        // Without permission this returns at once. onRequestPermissionsResult calls start() again
        // once access is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            return
        }
        // Partial text from queued segments is inserted on the main thread as it arrives.
        decoder = TakeDecoder(this) { s -> ui.post { insert(s) } }
        Mic.prepare(this, recorder)
        try {
            recorder.start()
        } catch (e: Exception) {
            // A failed start undoes the decoder and the mic preparation so the next tap begins
            // clean.
            decoder?.cancel(); decoder = null
            Mic.release(this)
            return setState(State.IDLE, getString(R.string.ime_mic_error, e.message ?: ""))
        }
        Feedback.cue(this, Feedback.Cue.START)
        micName = Mic.label(this, recorder.routedDevice)
        startedAt = SystemClock.elapsedRealtime()
        setState(State.RECORDING, getString(R.string.try_listening, 0, 0))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ui.post(tick)
    }

    private fun stopAndTranscribe() {
        // The duration is read from the recorder's sample count before stop() is called.
        val audioSec = recorder.samples.toFloat() / Transcriber.SAMPLE_RATE
        val samples = recorder.stop()
        Mic.release(this)
        Feedback.cue(this, Feedback.Cue.STOP)
        // With no decoder the mic is still released, but the UI is left untouched.
        val take = decoder ?: return
        decoder = null
        level.progress = 0
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A take under 5333 samples is dropped only if no segment has been queued. A short take
        // that already produced a segment still goes to finish.
        if (samples.size < 5333 && take.segmentsQueued == 0) {
            take.cancel()
            setState(State.IDLE, getString(R.string.try_too_short))
            return
        }

        setState(State.BUSY, getString(R.string.try_transcribing))
        // This length is compared in the callback so that text typed meanwhile counts as something
        // caught.
        val before = text.text.length   // guard: the user may edit while we decode

        val t0 = SystemClock.elapsedRealtime()
        // The callback's thread is not assumed, so all UI work inside it is posted to the main
        // Handler.
        take.finish(samples) { result ->
            val decodeSec = (SystemClock.elapsedRealtime() - t0) / 1000f
            ui.post {
                result.onSuccess { s ->
                    val nothing = s.isBlank()
                    if (!nothing) insert(s)
                    // Report "nothing caught" only if nothing was caught at all:
                    // no text now, no text pending, and nothing typed meanwhile.
                    val caughtNothing = nothing && take.segmentsQueued == 0 && text.text.length == before
                    if (caughtNothing) setState(State.IDLE, getString(R.string.try_nothing))
                    else setState(State.IDLE, getString(R.string.try_done, audioSec, decodeSec))
                }.onFailure { e ->
                    setState(State.IDLE, getString(R.string.try_failed, e.message ?: "?"))
                }
            }
        }
    }

    private fun insert(said: String) {
        val t = text.text
        // selectionStart can be negative with no selection, and clamping sends the text to the
        // start. For example, with "hello" and the cursor at 5, the previous char 'o' is not
        // whitespace. So "world" goes in as " world" and the cursor lands at 11.
        val pos = text.selectionStart.coerceAtLeast(0)
        val needsSpace = pos > 0 && !t[pos - 1].isWhitespace()
        val piece = if (needsSpace) " $said" else said
        t.insert(pos, piece)
        text.setSelection(pos + piece.length)
    }

    private fun setState(s: State, message: String) {
        state = s
        status.text = message
        mic.setImageResource(
            if (s == State.RECORDING) R.drawable.ic_stop else R.drawable.ic_mic,
        )
        // The 0.4 alpha makes the disabled LOADING and BUSY states visible.
        mic.isEnabled = s == State.IDLE || s == State.RECORDING
        mic.alpha = if (mic.isEnabled) 1f else 0.4f
        level.visibility = if (s == State.RECORDING) View.VISIBLE else View.INVISIBLE
        mic.contentDescription = getString(
            if (s == State.RECORDING) R.string.try_cd_stop else R.string.cd_mic,
        )
    }

    // ── clipboard + share ────────────────────────────────────────────────────

    private fun copy() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This copies even empty text, unlike share(), which returns on blank text.
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text.text))
        Toast.makeText(this, R.string.try_copied, Toast.LENGTH_SHORT).show()
    }

    private fun share() {
        if (text.text.isBlank()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        startActivity(
            Intent.createChooser(
                send.putExtra(Intent.EXTRA_TEXT, text.text.toString()),
                getString(R.string.try_share),
            ),
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A cancelled dialog gives an empty grantResults, so firstOrNull() is null and the "need
        // mic" message shows.
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
        else if (requestCode == REQ_MIC) status.setText(R.string.try_need_mic)
    }
}
