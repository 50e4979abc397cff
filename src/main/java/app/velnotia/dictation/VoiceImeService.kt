package app.velnotia.dictation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import app.velnotia.core.ModelStore
import app.velnotia.core.Recorder
import app.velnotia.core.TakeDecoder
import app.velnotia.core.Transcriber

class VoiceImeService : InputMethodService() {
    private enum class State { IDLE, LOADING, RECORDING, PAUSED, TRANSCRIBING }

    private var status: TextView? = null
    private lateinit var mic: ImageButton
    private lateinit var spinner: ProgressBar
    private lateinit var pauseBtn: android.widget.Button
    private lateinit var insertLastBtn: android.widget.Button
    private var level: View? = null
    private var takeControls: View? = null

    private var recorder: Recorder? = null
    private var decoder: TakeDecoder? = null
    private val main = Handler(Looper.getMainLooper())
    private var state = State.IDLE
    private val takeText = StringBuilder()
    private var flashing = false
    private var shownSeconds = -1
    private var micName: String = ""

    override fun onCreateInputView(): View {
        val view = layoutInflater.inflate(R.layout.ime_view, null)
        status = view.findViewById(R.id.status)
        mic = view.findViewById(R.id.mic)
        spinner = view.findViewById(R.id.spinner)
        level = view.findViewById(R.id.level)
        takeControls = view.findViewById(R.id.take_controls)
        pauseBtn = view.findViewById(R.id.pause)
        insertLastBtn = view.findViewById(R.id.insert_last)

        insertLastBtn.setOnClickListener { insertLast() }
        mic.setOnClickListener { onMic() }

        view.findViewById<ImageButton>(R.id.switch_ime).apply {
            setOnClickListener { leave() }
            setOnLongClickListener { showPicker(); true }
        }
        view.findViewById<ImageButton>(R.id.backspace).setOnClickListener {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        }
        view.findViewById<ImageButton>(R.id.space).setOnClickListener {
            currentInputConnection?.commitText(" ", 1)

        }
        view.findViewById<ImageButton>(R.id.enter).setOnClickListener { sendEnter() }
        view.findViewById<android.widget.Button>(R.id.comma).setOnClickListener { punctuate(",") }
        view.findViewById<android.widget.Button>(R.id.period).setOnClickListener { punctuate(".") }
        view.findViewById<ImageButton>(R.id.settings).setOnClickListener { openSetup() }

        pauseBtn.setOnClickListener { togglePause() }
        view.findViewById<android.widget.Button>(R.id.restart).setOnClickListener { restart() }
        view.findViewById<android.widget.Button>(R.id.discard).setOnClickListener { discard() }
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // A restart of the same field keeps the current take and any pending switch; only a fresh
        // field resets them.
        if (restarting) return
        switchWhenDone = false
        when {
            !ModelStore.isReady(this) -> show(getString(R.string.ime_no_model), spin = false)
            !hasMic() -> show(getString(R.string.ime_no_permission), spin = false)
            // Auto-start only from IDLE, so returning to the keyboard while a take is loading or
            // transcribing never starts a second recording.
            Prefs.autoStart(this) && state == State.IDLE -> startRecording()
            else -> {
                show(getString(R.string.ime_tap_to_speak), spin = false)
                preload()
            }
        }
        renderTake()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Leaving without finishing the take is treated as discarding it.
        if (state == State.RECORDING || state == State.PAUSED) {
            // Stops the recorder and decoder and releases the mic before the state changes, so no
            // late segment feeds a dropped take.
            dropTake()
            state = State.IDLE
            renderTake()
        }
    }

    /** Set while a take is being finished and the keyboard should be left once it
     *  has landed the text. */
    private var switchWhenDone = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && isInputViewShown && Prefs.backSwitches(this)) {
            // Consuming the down event and tracking it stops the system from hiding the keyboard,
            // and lets onKeyUp see isTracking.
            event.startTracking(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // A canceled or untracked release falls through to the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isInputViewShown && Prefs.backSwitches(this) &&
            event.isTracking && !event.isCanceled
        ) { leave(); return true }
        return super.onKeyUp(keyCode, event)
    }

    // ---------------------------------------------------------------- mic

    private fun hasMic() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun onMic() {
        // A missing model or permission always opens setup, whatever the state.
        if (!ModelStore.isReady(this) || !hasMic()) return openSetup()
        when (state) {
            State.IDLE -> startRecording()
            State.RECORDING, State.PAUSED -> stopAndTranscribe()
            State.LOADING, State.TRANSCRIBING -> Unit // busy
        }
    }

    /** Start loading the engine while the user is still speaking. */
    private fun preload() = Transcriber.preload(this)

    private fun startRecording(cue: Feedback.Cue = Feedback.Cue.START) {
        preload()
        // Each take starts with empty text; live parts and the final tail are appended to it.
        takeText.setLength(0)
        // The decoder is fed *while* recording, so a long take's text is mostly
        // ready the moment the mic is released instead of all of it arriving after.
        val decoder = TakeDecoder(this, if (Prefs.typeAsYouGo(this)) ({ text ->
            // Called off the main thread; commit on main.
            main.post { commitPart(text) }
        }) else null)
        // Level and limit callbacks are posted to main so state and views are only touched there.
        // The limit check runs after posting, so a take already stopped or paused is left alone.
        val rec = Recorder(
            onLevel = { amp -> main.post { setLevel(amp) } },
            onLimit = { main.post { if (state == State.RECORDING) stopAndTranscribe() } },
            onSegment = { decoder.add(it) },
        )
        // If start fails, the decoder and mic are released and the fields stay unset, so the state
        // is unchanged (IDLE when called from restart).
        Mic.prepare(this, rec)
        try { rec.start() } catch (e: Exception) {
            decoder.cancel(); Mic.release(this)
            return show(getString(R.string.ime_mic_error, e.message ?: ""), spin = false)
        }
        recorder = rec
        this.decoder = decoder
        micName = Mic.label(this, rec.routedDevice)
        state = State.RECORDING
        // -1 matches no real second, so the first level update repaints the timer.
        shownSeconds = -1
        Feedback.cue(this, cue)
        mic.setImageResource(R.drawable.ic_stop)
        show(getString(R.string.ime_listening) + " · " + micName, spin = false)
        if (cue == Feedback.Cue.RESTART) flashRetake()
        renderTake()
    }

    private fun togglePause() {
        val rec = recorder ?: return
        when (state) {
            State.RECORDING -> {
                rec.pause(); setLevel(0f)
                state = State.PAUSED
                // seconds split into minutes and seconds, e.g. 75 gives 1:15.
                show(getString(R.string.ime_paused, rec.seconds / 60, rec.seconds % 60), spin = false)
            }
            State.PAUSED -> {
                // Resuming restarts the same recorder; on failure the state stays PAUSED.
                try { rec.start() } catch (e: Exception) {
                    return show(getString(R.string.ime_mic_error, e.message ?: ""), spin = false)
                }
                state = State.RECORDING
                shownSeconds = -1
                show(getString(R.string.ime_listening) + " · " + micName, spin = false)
            }
            else -> return
        }
        renderTake()
    }

    private fun dropTake() {
        recorder?.cancel(); recorder = null
        decoder?.cancel(); decoder = null
        Mic.release(this)
    }

    /** Throw the take away and record it fresh. */
    private fun restart() {
        if (state != State.RECORDING && state != State.PAUSED) return
        dropTake()
        state = State.IDLE
        startRecording(Feedback.Cue.RESTART)
    }

    /** Throw the take away and make sure nothing is listening. */
    private fun discard() {
        if (state != State.RECORDING && state != State.PAUSED) return
        dropTake()
        state = State.IDLE
        Feedback.cue(this, Feedback.Cue.DISCARD)
        setLevel(0f)
        mic.setImageResource(R.drawable.ic_mic)
        show(getString(R.string.ime_discarded), spin = false)
        renderTake()
    }

    private fun stopAndTranscribe() {
        val rec = recorder ?: return
        val dec = decoder ?: return
        // Both fields are cleared before stopping, so a second stop from onLimit or a mic tap
        // returns early at the null checks.
        recorder = null
        decoder = null
        val pcm = rec.stop()
        Mic.release(this)
        Feedback.cue(this, Feedback.Cue.STOP)
        setLevel(0f)
        mic.setImageResource(R.drawable.ic_mic)

        // Everything was decoded during recording, so the wait here is the tail
        // after release, not the whole utterance.
        if (pcm.size < 4000 && dec.segmentsQueued == 0) {
            dec.cancel(); state = State.IDLE; renderTake()
            show(getString(R.string.ime_too_short), spin = false)
            if (switchWhenDone) switchBack()
            switchWhenDone = false
            return
        }

        // Only call it "Loading" when the engine actually still has to be loaded.
        val loading = !Transcriber.isLoaded(this)
        // A busy state makes onMic ignore taps, and spin = true disables the mic button.
        state = if (loading) State.LOADING else State.TRANSCRIBING
        renderTake()
        show(getString(if (loading) R.string.ime_loading else R.string.ime_transcribing), spin = true)

        dec.finish(pcm) { result -> main.post {
            state = State.IDLE
            // The pending switch is read and cleared first, so a later leave() starts from a clean
            // flag.
            val away = switchWhenDone
            switchWhenDone = false
            result.onSuccess { tail ->
                val inserted = tail.isEmpty() || commitPart(tail)
                when {
                    // Empty takeText means neither the live parts nor the tail produced any text.
                    takeText.isEmpty() -> { show(getString(R.string.ime_nothing_heard), spin = false)
                        if (away) switchBack() }
                    else -> {
                        // The take is kept, so it is never actually gone: the Insert
                        // last button is a paste, not a re-recording.
                        Prefs.setLastTranscript(this, takeText.toString())
                        if (inserted) {
                            show(getString(R.string.ime_tap_to_speak), spin = false)
                            if (away || Prefs.autoReturn(this)) switchBack()
                        } else show(getString(R.string.ime_not_inserted), spin = false)
                    }
                }
                renderTake()
            }.onFailure {
                show(getString(R.string.ime_error, it.message ?: it.javaClass.simpleName), spin = false)
                if (away) switchBack()
                renderTake()
            }
        } }
    }

    // ----------------------------------------------------------- insertion

    /** Add a piece of the take to the take's text and put it into the field. */
    private fun commitPart(text: String): Boolean {
        // Parts are joined by one space, e.g. "hello" then "world" gives "hello world".
        if (takeText.isNotEmpty()) takeText.append(' ')
        takeText.append(text)
        return commit(text)
    }

    private fun commit(text: String): Boolean {
        val ic = currentInputConnection ?: return false
        // Leave a space between what is already in the field and this text,
        // unless the field already ends in whitespace.
        val before = ic.getTextBeforeCursor(1, 0)
        // After "abc" this commits " text"; after whitespace, or when nothing comes before the
        // cursor, it commits "text".
        val lead = if (before.isNullOrEmpty() || before[0].isWhitespace()) "" else " "
        return ic.commitText(lead + text, 1)
    }

    private fun insertLast() {
        val last = Prefs.lastTranscript(this) ?: return
        if (!commit(last)) return show(getString(R.string.ime_no_field), spin = false)
        show(getString(R.string.ime_tap_to_speak), spin = false)
        if (Prefs.autoReturn(this)) switchBack()
    }

    private fun punctuate(mark: String) {
        val ic = currentInputConnection ?: return
        // A dictated pause leaves "word " — attach the mark to the word.
        val before = ic.getTextBeforeCursor(1, 0)
        // Only one space is removed, and only when it sits directly before the cursor.
        if (before?.toString() == " ") ic.deleteSurroundingText(1, 0)
        ic.commitText(mark, 1)
    }

    private fun sendEnter() {
        val ic = currentInputConnection ?: return
        // Honour the field's own action (Search, Go, Send …) when it has one.
        val action = currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        // Infix and binds tighter than !=, so this tests the flag bit. When the flag is set, Enter
        // is sent as a key even if the field has an action.
        val noEnter = (currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED && !noEnter)
            ic.performEditorAction(action) else sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
    }

    // --------------------------------------------------------- switching back

    private fun leave() {
        when (state) {
            // Finishing what was asked for is not discarding it, so a take still
            // being recorded or decoded is allowed to land first.
            State.RECORDING, State.PAUSED -> { switchWhenDone = true; stopAndTranscribe() }
            State.LOADING, State.TRANSCRIBING -> {
                switchWhenDone = true
                // The spinner also disables the mic, so the user cannot stop or start anything
                // while the switch waits.
                show(getString(R.string.ime_switch_after), spin = true)
            }
            State.IDLE -> switchBack()
        }
    }

    /** Return to another keyboard: the user's chosen one, else the framework's
     *  previous one, else a remembered or known one, else the picker. */
    private fun switchBack() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This IME is excluded, so a fallback never switches back to itself.
        val others = imm.enabledInputMethodList.filter { it.packageName != packageName }
        val enabled = others.map { it.id }

        // 1. The user's own choice, if it is still enabled.
        val chosen = Prefs.returnIme(this)?.takeIf { it in enabled }
        // A failed switch falls through to the next choice.
        if (chosen != null && trySwitch(chosen)) return

        // 2. The framework's answer to "which keyboard was in this field".
        if (try {
                // Returning false or throwing both fall through to the remembered or known
                // keyboards.
                switchToPreviousInputMethod()
            } catch (_: Throwable) {
                false
            }
        ) return

        // 3. Remember the last keyboard seen here, else take a known one rather
        //    than nothing.
        val fallback = Prefs.lastOtherIme(this)?.takeIf { it in enabled }
            ?: enabled.firstOrNull { it.startsWith(VELNOTIA_KEYBOARD) }
            ?: enabled.firstOrNull { it.startsWith(HELIBOARD) }
            ?: enabled.firstOrNull()
        // The picker is the last resort, used when no other keyboard is enabled or switching to it
        // failed.
        if (fallback == null || !trySwitch(fallback)) showPicker()
    }

    /**
     * Any throwable counts as a failed switch.
     */
    private fun trySwitch(id: String) = try { switchInputMethod(id); true } catch (_: Throwable) { false }

    private fun showPicker() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    // --------------------------------------------------------------- misc UI

    private fun openSetup() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun show(msg: String, spin: Boolean) {
        // status is set together with spinner and mic in onCreateInputView, so a null status also
        // guards those lateinit fields before the view exists.
        val s = status ?: return
        s.text = msg
        spinner.visibility = if (spin) View.VISIBLE else View.GONE
        mic.isEnabled = !spin
    }

    /** Take-only buttons exist only while a recording exists. */
    private fun renderTake() {
        // A null takeControls also means the lateinit buttons have not been set yet.
        val tc = takeControls ?: return
        val active = state == State.RECORDING || state == State.PAUSED
        tc.visibility = if (active) View.VISIBLE else View.GONE
        insertLastBtn.visibility = if (state == State.IDLE && Prefs.lastTranscript(this) != null) View.VISIBLE else View.GONE
        // The label shows the state it switches TO, like the mic button does.
        pauseBtn.setText(if (state == State.PAUSED) R.string.resume else R.string.pause)
    }

    /** "New take" for a moment, then give the status line back. */
    private fun flashRetake() {
        val s = status ?: return
        val amber = android.content.res.ColorStateList.valueOf(getColor(R.color.bubble_retake))
        s.setBackgroundColor(getColor(R.color.bubble_retake))
        s.setText(R.string.bubble_new_take)
        mic.backgroundTintList = amber
        // Cancel any running spin and reset it, so a quick second restart starts from 0. The end
        // action puts the rotation back to 0, which looks the same as -360.
        mic.animate().cancel(); mic.rotation = 0f
        mic.animate().rotation(-360f).setDuration(500).withEndAction { mic.rotation = 0f }
        flashing = true
        // While flashing is true, setLevel leaves the status line alone, so the "new take" text
        // stays up for the full 1000 ms.
        s.postDelayed({
            flashing = false; s.background = null; mic.backgroundTintList = null
            shownSeconds = -1 // repaint the timer as soon as it may be shown again
        }, 1000)
    }

    private fun setLevel(amp: Float) {
        val bar = level ?: return
        // Amplitude times 4, clamped, e.g. 0.1 gives 0.4 and 0.3 or more fills the bar. 0 still
        // leaves a 0.02 sliver.
        bar.scaleX = (amp * 4f).coerceIn(0.02f, 1f)
        // Repaint the status line only when the shown second changes.
        val rec = recorder ?: return
        val secs = rec.seconds
        if (state == State.RECORDING && secs != shownSeconds && !flashing) {
            shownSeconds = secs
            // Stopwatch, not a countdown.
            status?.text = getString(R.string.ime_listening_time, secs / 60, secs % 60) + " · " + micName
        }
    }

    companion object {
        // Keyboards preferred as a fallback when switching back.
        const val VELNOTIA_KEYBOARD = "app.velnotia.keyboard"
        /**
         * Matched with startsWith against enabled IME ids.
         */
        const val HELIBOARD = "helium314.keyboard"
    }
}
