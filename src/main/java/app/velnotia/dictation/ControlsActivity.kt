package app.velnotia.dictation

import android.content.SharedPreferences
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/** Sound cues, microphone choice and hand buttons, and how to trigger from a program instead. */
class ControlsActivity : Page(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One label per action, created in build and rewritten by render.
     */
    private val keyLabels = mutableMapOf<Remote.Action, TextView>()
    private lateinit var bubbleWarning: TextView
    // mic rows: the available microphones, with the current choice ticked
    private lateinit var mics: RadioGroup
    private lateinit var micNow: TextView
    /**
     * Maps each generated radio button id to its microphone key; emptied and refilled on every
     * renderMics.
     */
    private val micKeys = mutableMapOf<Int, String>()

    private val am by lazy { getSystemService(AudioManager::class.java) }
    // re-list the microphones when one comes or goes
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = renderMics()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = renderMics()
    }

    override fun build() {
        heading(R.string.controls_sound)
        switch(R.string.controls_beeps, { Prefs.beeps(this) }, { Prefs.setBeeps(this, it) })
        small(R.string.controls_beeps_hint)
        // Play each cue to hear what it sounds like.
        row().let { r ->
            button(R.string.controls_test_start, r) { Feedback.preview(Feedback.Cue.START) }
            button(R.string.controls_test_stop, r) { Feedback.preview(Feedback.Cue.STOP) }
            button(R.string.controls_test_retake, r) { Feedback.preview(Feedback.Cue.RESTART) }
        }
        switch(R.string.controls_vibrate, { Prefs.vibrate(this) }, { Prefs.setVibrate(this, it) })

        // Which microphone to open, when the phone has more than one to offer.
        heading(R.string.controls_mic)
        text(R.string.controls_mic_body)
        // One radio button per microphone; a tap chooses it.
        mics = RadioGroup(this)
        column.addView(mics)
        // Writes only when the tapped key differs from the stored one, so ticking the current
        // choice saves nothing.
        mics.setOnCheckedChangeListener { _, id ->
            micKeys[id]
                ?.takeIf { it != Prefs.micChoice(this) }
                ?.let { Prefs.setMicChoice(this, it) }
        }
        // Filled in renderMics with the microphone that will be opened next.
        micNow = text(top = 8)
        small(R.string.controls_mic_hint)

        heading(R.string.controls_buttons)
        text(R.string.controls_buttons_body)
        bubbleWarning = text(R.string.controls_needs_bubble, top = 8)
        for (a in Remote.Action.entries) {
            subheading(actionName(a))
            row().let { r ->
                TextView(this).apply { setPadding(0, 0, dp(12), 0) }
                    .also { r.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); keyLabels[a] = it }
                button(R.string.controls_learn, r) { Prefs.setLearning(this, a) }
                button(R.string.controls_clear, r) {
                    // Key code 0 means no key bound; render shows it as no key.
                    Prefs.setKeyFor(this, a, 0)
                    // Stop learning if this action was the one being learned.
                    if (Prefs.learning(this) == a.name) Prefs.setLearning(this, null)
                }
            }
        }
        small(R.string.controls_buttons_hint)

        // The broadcast names, so a program can drive dictation.
        heading(R.string.controls_intents)
        text(R.string.controls_intents_body)
        // Selectable so the broadcast names can be copied into another program.
        text(Remote.Action.entries.joinToString("\n") { it.intent }).setTextIsSelectable(true)
        small(R.string.controls_intents_hint)
    }

    override fun onResume() {
        super.onResume()
        // The preference listener and device callback are registered only while resumed and
        // removed in onPause; render runs here to pick up changes made while away. A null handler
        // delivers device callbacks on the main looper.
        Prefs.listen(this, this); am.registerAudioDeviceCallback(devices, null); render()
    }
    override fun onPause() {
        super.onPause(); Prefs.unlisten(this, this); am.unregisterAudioDeviceCallback(devices)
        // Leaving the page ends any key learning.
        if (Prefs.learning(this) != null) Prefs.setLearning(this, null)
    }

    // Re-render when a key binding or the microphone choice changes.
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Key bindings live under preference keys starting with key_; other preference changes
        // don't redraw the page.
        if (key?.startsWith("key_") == true || key == "mic_choice") render()
    }

    private fun actionName(a: Remote.Action) = when (a) {
        Remote.Action.TOGGLE -> R.string.action_toggle
        Remote.Action.START -> R.string.action_start
        Remote.Action.STOP -> R.string.action_stop
        Remote.Action.RESTART -> R.string.action_restart
        Remote.Action.PAUSE -> R.string.action_pause
        Remote.Action.DISCARD -> R.string.action_discard
    }

    private fun render() {
        renderMics()
        val learning = Prefs.learning(this)
        for ((a, view) in keyLabels) {
            val code = Prefs.keyFor(this, a)
            view.text = when {
                // While an action is being learned, its label shows the press-a-key prompt instead
                // of its binding.
                learning == a.name -> getString(R.string.controls_press_key)
                code != 0 -> getString(R.string.controls_key, Remote.keyName(code))
                else -> getString(R.string.controls_no_key)
            }
        }
        // Hand buttons need the bubble; warn while it's off.
        bubbleWarning.visibility = if (Setup.bubbleOn(this)) View.GONE else View.VISIBLE
    }

    // the microphones to choose between: a way to take the phone's own best, and
    // the ones plugged in right now, each drawn as a tickable row. A microphone
    // you've chosen that is no longer here is shown and kept, not silently
    // swapped for another
    private fun renderMics() {
        mics.setOnCheckedChangeListener(null)    // rebuild without re-entering the listener
        mics.removeAllViews()
        micKeys.clear()
        val choice = Prefs.micChoice(this)
        addMic(choice, Mic.AUTO, getString(R.string.controls_mic_auto))
        val inputs = Mic.inputs(this)
        for (d in inputs) addMic(choice, Mic.key(d), Mic.label(this, d))
        // a remembered microphone that's gone: show it as gone, but don't drop it
        if (choice != Mic.AUTO && inputs.none { Mic.key(it) == choice })
            // The gone row keeps the stored key, so it stays ticked; its label shows only the part
            // after the first colon.
            addMic(choice, choice, getString(R.string.controls_mic_gone, choice.substringAfter(':')))
        // Reattached only after every check call, so rebuilding never writes the choice back and
        // only a tap saves.
        mics.setOnCheckedChangeListener { _, id ->
            micKeys[id]?.takeIf { it != Prefs.micChoice(this) }
                ?.let { Prefs.setMicChoice(this, it) }
        }
        micNow.text = getString(R.string.controls_mic_next, Mic.label(this, Mic.preferred(this)))
    }

    // one tickable row for a microphone, ticked when it is the choice
    private fun addMic(choice: String, key: String, label: String) {
        // Fresh ids on every rebuild, so ids from the removed rows never point at a new
        // microphone.
        val id = View.generateViewId()
        micKeys[id] = key
        mics.addView(RadioButton(this).apply { this.id = id; text = label })
        // This check fires no listener, because renderMics detaches it before adding rows.
        if (key == choice) mics.check(id)
    }
}
