package app.velnotia.dictation

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

import app.velnotia.core.ModelStore
import app.velnotia.core.Recorder
import app.velnotia.core.TakeDecoder
import app.velnotia.core.Transcriber

/**
 * The floating mic: a bubble over other apps. A tap dictates into the focused text field, a
 * long press inserts the last text (or starts a new take while one runs). Broadcasts and
 * bound hardware keys ([Remote]) drive the same take.
 */
class FloatingMicService : AccessibilityService(), SharedPreferences.OnSharedPreferenceChangeListener {
    private enum class State { IDLE, RECORDING, PAUSED, BUSY }

    private val main = Handler(Looper.getMainLooper())
    private val wm by lazy { getSystemService(WindowManager::class.java) }
    private var bubble: ImageView? = null
    private val params = overlay()
    private var bar: LinearLayout? = null
    private val barParams = overlay()
    private lateinit var time: TextView
    private lateinit var pauseBtn: Button
    private var receiver: BroadcastReceiver? = null

    private var state = State.IDLE
    private var recorder: Recorder? = null
    private var decoder: TakeDecoder? = null
    private var target: AccessibilityNodeInfo? = null
    private var flashing = false

    private val tick = object : Runnable {
        override fun run() {
            val rec = recorder ?: return
            if (!flashing) time.text = getString(
                if (state == State.PAUSED) R.string.bubble_paused_time else R.string.bubble_time,
                rec.seconds / 60, rec.seconds % 60,
            )
            main.postDelayed(this, 500)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Prefs.listen(this, this)
        receiver = Remote.register(this) { act(it) }
        addBubble()
    }

    override fun onDestroy() {
        receiver?.let { unregisterReceiver(it) }
        receiver = null
        Prefs.unlisten(this, this)
        dropTake()
        bubble?.let { wm.removeView(it) }
        bar?.let { wm.removeView(it) }
        bubble = null; bar = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (Prefs.bubbleOnlyTyping(this)) layout()
    }

    override fun onInterrupt() {}

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        if (key?.startsWith("bubble_") == true) layout()
    }

    private fun overlay() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    )

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ------------------------------------------------------------- overlay

    fun addBubble() {
        val tap: () -> Unit = BubbleTap(this)
        val longPress: () -> Boolean = BubbleLongPress(this)
        val v = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            contentDescription = getString(R.string.cd_mic)
            setOnClickListener { tap() }
            setOnLongClickListener { longPress() }
        }
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var dragging = false
        v.setOnTouchListener { view, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y; dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging && abs(e.rawX - downX) + abs(e.rawY - downY) > slop) {
                        dragging = true; view.cancelLongPress()
                    }
                    if (dragging) {
                        val dx = (e.rawX - downX).toInt()
                        params.x = if (params.gravity and Gravity.RIGHT == Gravity.RIGHT) startX - dx else startX + dx
                        params.y = startY + (e.rawY - downY).toInt()
                        wm.updateViewLayout(view, params)
                    }
                }
                MotionEvent.ACTION_UP -> if (dragging) { store(); return@setOnTouchListener true }
            }
            dragging
        }
        bubble = v
        wm.addView(v, params)
        layout()
    }

    /** Keep where a drag left the bubble: its height, and across as well when it is free. */
    private fun store() {
        val screen = resources.displayMetrics
        val size = dp(Prefs.bubbleSize(this))
        // Both read first: writing one lays the bubble out again from the preferences.
        val x = params.x; val y = params.y
        Prefs.setBubbleY(this, y.toFloat() / (screen.heightPixels - size).coerceAtLeast(1))
        if (Prefs.bubbleSide(this) == Prefs.SIDE_FREE)
            Prefs.setBubbleX(this, x.toFloat() / (screen.widthPixels - size).coerceAtLeast(1))
    }

    /** Lay the bubble (and the bar of a running take) out from the preferences. */
    private fun layout() {
        val v = bubble ?: return
        val screen = resources.displayMetrics
        val size = dp(Prefs.bubbleSize(this))
        val side = Prefs.bubbleSide(this)
        val edge = dp(Prefs.bubbleEdge(this))
        params.width = size; params.height = size
        params.gravity = Gravity.TOP or if (side == Prefs.SIDE_RIGHT) Gravity.RIGHT else Gravity.LEFT
        params.x = if (side == Prefs.SIDE_FREE) (Prefs.bubbleX(this) * (screen.widthPixels - size)).toInt() else edge
        params.y = (Prefs.bubbleY(this) * (screen.heightPixels - size)).toInt()
        val active = state == State.RECORDING || state == State.PAUSED
        v.alpha = Prefs.bubbleAlpha(this) / 100f
        (v.background as GradientDrawable).setColor(
            if (active) getColor(R.color.bubble_recording) else Prefs.bubbleColor(this),
        )
        v.setImageResource(if (active) R.drawable.ic_stop else R.drawable.ic_mic)
        v.visibility = if (!Prefs.bubbleOnlyTyping(this) || typing()) View.VISIBLE else View.GONE
        wm.updateViewLayout(v, params)

        if (active && bar == null) addBar()
        val b = bar ?: return
        if (!active) { wm.removeView(b); bar = null; return }
        b.alpha = Prefs.bubbleBarAlpha(this) / 100f
        // A free bubble in the right half gets the bar on its left, as a right-side one does.
        val leftward = side == Prefs.SIDE_FREE && params.x + size / 2 > screen.widthPixels / 2
        barParams.gravity = if (leftward) Gravity.TOP or Gravity.RIGHT else params.gravity
        barParams.x = if (leftward) screen.widthPixels - params.x + dp(4) else params.x + size + dp(4)
        barParams.y = params.y
        pauseBtn.setCompoundDrawablesWithIntrinsicBounds(0, if (state == State.PAUSED) R.drawable.ic_play else R.drawable.ic_pause, 0, 0)
        pauseBtn.setText(if (state == State.PAUSED) R.string.resume else R.string.pause)
        wm.updateViewLayout(b, barParams)
    }

    /** The bar beside the bubble while a take runs: time, pause/resume, new take, discard. */
    private fun addBar() {
        val b = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.card_bg)
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        time = TextView(this).apply { setPadding(0, 0, dp(8), 0) }
        b.addView(time)
        // Each key shows its shape over its word.
        fun key(icon: Int, word: Int, onClick: () -> Unit) = Button(this).apply {
            setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0); setText(word); textSize = 10f
            minWidth = 0; minimumWidth = 0; setOnClickListener { onClick() }
        }.also { b.addView(it) }
        pauseBtn = key(R.drawable.ic_pause, R.string.pause) { togglePause() }
        key(R.drawable.ic_retake, R.string.restart) { restart() }
        key(R.drawable.ic_close, R.string.discard) { discard() }
        bar = b
        wm.addView(b, barParams)
    }

    private fun typing() = windows.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD } || focusedField() != null

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ------------------------------------------------------------- the take

    fun onTap() {
        when (state) {
            State.IDLE -> start()
            State.RECORDING, State.PAUSED -> stop()
            State.BUSY -> Unit
        }
    }

    /** Idle: insert the last text. During a take: a new take. */
    fun onLongPress(): Boolean {
        when (state) {
            State.IDLE -> insertLast()
            State.RECORDING, State.PAUSED -> restart()
            State.BUSY -> return false
        }
        return true
    }

    private fun act(a: Remote.Action) {
        val active = state == State.RECORDING || state == State.PAUSED
        when (a) {
            Remote.Action.TOGGLE -> onTap()
            Remote.Action.START -> if (state == State.IDLE) start()
            Remote.Action.STOP -> if (active) stop()
            Remote.Action.RESTART -> if (active) restart() else if (state == State.IDLE) start()
            Remote.Action.PAUSE -> togglePause()
            Remote.Action.DISCARD -> discard()
        }
    }

    private fun start(cue: Feedback.Cue = Feedback.Cue.START) {
        if (!ModelStore.isReady(this) || !Setup.hasMic(this)) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val field = focusedField() ?: return toast(getString(R.string.bubble_tap_field))
        Transcriber.preload(this)
        val dec = TakeDecoder(this)
        val rec = Recorder(
            onLevel = {},
            onLimit = { main.post { if (state == State.RECORDING) stop() } },
            onSegment = { dec.add(it) },
        )
        Mic.prepare(this, rec)
        try { rec.start() } catch (e: Exception) {
            dec.cancel(); Mic.release(this)
            return toast(getString(R.string.ime_mic_error, e.message ?: ""))
        }
        target = field
        recorder = rec
        decoder = dec
        state = State.RECORDING
        Feedback.cue(this, cue)
        layout()
        main.removeCallbacks(tick)
        main.post(tick)
        if (cue == Feedback.Cue.RESTART) flash()
    }

    private fun stop() {
        val rec = recorder ?: return
        val dec = decoder ?: return
        recorder = null; decoder = null
        val pcm = rec.stop()
        Mic.release(this)
        Feedback.cue(this, Feedback.Cue.STOP)
        if (pcm.size < 4000 && dec.segmentsQueued == 0) {
            dec.cancel(); state = State.IDLE; layout()
            return toast(getString(R.string.ime_too_short))
        }
        state = State.BUSY
        layout()
        dec.finish(pcm) { result -> main.post {
            state = State.IDLE
            layout()
            result.onSuccess { text ->
                if (text.isEmpty()) toast(getString(R.string.ime_nothing_heard))
                else { Prefs.setLastTranscript(this, text); land(text) }
            }.onFailure { toast(getString(R.string.ime_error, it.message ?: it.javaClass.simpleName)) }
        } }
    }

    private fun togglePause() {
        val rec = recorder ?: return
        when (state) {
            State.RECORDING -> { rec.pause(); state = State.PAUSED }
            State.PAUSED -> {
                try { rec.start() } catch (e: Exception) {
                    return toast(getString(R.string.ime_mic_error, e.message ?: ""))
                }
                state = State.RECORDING
            }
            else -> return
        }
        layout()
        main.removeCallbacks(tick)
        tick.run()
    }

    private fun dropTake() {
        recorder?.cancel(); recorder = null
        decoder?.cancel(); decoder = null
        Mic.release(this)
        main.removeCallbacks(tick)
    }

    /** Throw the take away and record it fresh. */
    private fun restart() {
        if (state != State.RECORDING && state != State.PAUSED) return
        dropTake()
        state = State.IDLE
        start(Feedback.Cue.RESTART)
        if (state == State.IDLE) layout() // the new take could not start
    }

    private fun discard() {
        if (state != State.RECORDING && state != State.PAUSED) return
        dropTake()
        state = State.IDLE
        Feedback.cue(this, Feedback.Cue.DISCARD)
        layout()
        toast(getString(R.string.bubble_discarded))
    }

    /** "New take" in the bar for a moment. */
    private fun flash() {
        flashing = true
        time.setText(R.string.bubble_new_take)
        time.setBackgroundColor(getColor(R.color.bubble_retake))
        main.postDelayed({ flashing = false; time.background = null }, 1000)
    }

    private fun insertLast() {
        val last = Prefs.lastTranscript(this) ?: return toast(getString(R.string.bubble_no_last))
        bubble?.apply {
            setImageResource(R.drawable.ic_paste)
            contentDescription = getString(R.string.bubble_insert_cd)
        }
        main.postDelayed({ bubble?.contentDescription = getString(R.string.cd_mic); layout() }, 1000)
        target = null
        if (land(last)) toast(getString(R.string.bubble_insert))
    }

    // ------------------------------------------------------------- the field

    /** The focused, editable field, looking in the active window first. */
    fun focusedField(): AccessibilityNodeInfo? =
        windows.sortedWith(ActiveWindowsFirst())
            .firstNotNullOfOrNull { focusedIn(it.root) }

    private fun focusedIn(n: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (n == null) return null
        if (n.isFocused && n.isEditable) return n
        for (i in 0 until n.childCount) focusedIn(n.getChild(i))?.let { return it }
        return null
    }

    /** Put the text into the take's field (else the focused one); with no field, on the clipboard. */
    private fun land(text: String): Boolean {
        val field = target?.takeIf { it.refresh() } ?: focusedField()
        target = null
        if (field != null && insert(field, text)) return true
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        toast(getString(R.string.bubble_on_clipboard))
        return false
    }

    /** Insert at the cursor with a space where one is needed; a shown placeholder is cleared first. */
    private fun insert(field: AccessibilityNodeInfo, said: String): Boolean {
        val old = if (field.isShowingHintText && Prefs.clearPlaceholder(this)) "" else field.text?.toString() ?: ""
        val pos = field.textSelectionEnd.takeIf { it in 0..old.length } ?: old.length
        val piece = if (pos > 0 && !old[pos - 1].isWhitespace()) " $said" else said
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, old.substring(0, pos) + piece + old.substring(pos))
        }
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return false
        field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, pos + piece.length)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, pos + piece.length)
        })
        return true
    }

    // ------------------------------------------------------------- keys

    /** Learn mode binds the next key press; a bound key runs its action. Both are consumed. */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        Prefs.learning(this)?.let { name ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // A key runs one action: it leaves any other it was bound to.
                Remote.Action.entries.filter { Prefs.keyFor(this, it) == event.keyCode }
                    .forEach { Prefs.setKeyFor(this, it, 0) }
                Prefs.setKeyFor(this, Remote.Action.valueOf(name), event.keyCode)
                Prefs.setLearning(this, null)
                toast(getString(R.string.controls_key_bound, Remote.keyName(event.keyCode)))
            }
            return true
        }
        val a = Remote.actionFor(this, event.keyCode) ?: return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) act(a)
        return true
    }
}
