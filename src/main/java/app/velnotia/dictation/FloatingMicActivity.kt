/*
 * Builds the floating-mic settings page and keeps it in step with stored preferences. build
 * creates every control once, and each control writes straight to Prefs when changed. render then
 * reads Prefs back and pushes the values into the controls. While the page is resumed it listens
 * for preference changes, so any write to a key starting with "bubble_" runs render again, whether
 * it comes from a slider, a nudge button or elsewhere. render also chooses which position controls
 * are visible, depending on whether the side is free.
 */
package app.velnotia.dictation

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Floating-mic step. Opens the guide and the accessibility settings, and edits the
 * bubble's side, position, size, opacity and colour, plus a few behaviour options.
 */
class FloatingMicActivity : Page(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var status: TextView
    private lateinit var guideBtn: Button
    private lateinit var side: RadioGroup
    /**
     * Maps each side key to the generated id of its radio button; the change listener searches it
     * in reverse to turn a checked id back into a key.
     */
    private val sideIds = mutableMapOf<String, Int>()
    private lateinit var height: SeekBar
    private lateinit var across: SeekBar
    /**
     * Holds the across slider, its hint and its nudge row, which are shown only when the side is
     * free; edgeViews holds the opposite group.
     */
    private lateinit var acrossViews: List<View>
    private lateinit var edge: SeekBar
    private lateinit var edgeViews: List<View>
    private lateinit var size: SeekBar
    private lateinit var alpha: SeekBar
    private lateinit var barAlpha: SeekBar
    /**
     * Keyed by ARGB value so render can compare each entry with the stored colour directly.
     */
    private val swatches = mutableMapOf<Int, GradientDrawable>()

    override fun build() {
        status = text()
        guideBtn = button(R.string.bubble_guide) {
            startActivity(Intent(this, FloatingMicGuideActivity::class.java))
        }
        button(R.string.bubble_enable) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }

        heading(R.string.bubble_how_title)
        text(R.string.bubble_body)

        heading(R.string.bubble_position)
        side = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        for ((key, label) in listOf(
            Prefs.SIDE_LEFT to R.string.bubble_left,
            Prefs.SIDE_RIGHT to R.string.bubble_right,
            Prefs.SIDE_FREE to R.string.bubble_free,
        )) {
            // Generated ids are unique, so check() and checkedRadioButtonId can tell the three
            // buttons apart.
            val id = View.generateViewId()
            sideIds[key] = id
            side.addView(
                RadioButton(this).apply {
                    this.id = id
                    setText(label)
                    setPadding(0, 0, dp(12), 0)
                },
            )
        }
        column.addView(side)
        side.setOnCheckedChangeListener { _, checkedId ->
            val key = sideIds.entries.firstOrNull { it.value == checkedId }?.key ?: return@setOnCheckedChangeListener
            // render's check() also fires this listener; the comparison skips writing a side that
            // is already stored.
            if (key != Prefs.bubbleSide(this)) Prefs.setBubbleSide(this, key)
        }
        small(R.string.bubble_drag_hint)

        val heightHint = text(top = 12)
        // Progress 0..1000 is the stored fraction times 1000, so 0.5 shows as 500 and the hint
        // divides by 10 to read 50.0.
        height = slider(
            0,
            1000,
            (Prefs.bubbleY(this) * 1000).toInt(),
            heightHint,
            { getString(R.string.bubble_height_fine, it / 10f) },
        ) { Prefs.setBubbleY(this, it / 1000f) }

        val heightRow = row()
        // Each press moves the stored fraction by NUDGE, and the preference listener then
        // re-renders so the slider follows; for example 0.500 becomes 0.495 and progress becomes
        // 495.
        button(R.string.bubble_up, heightRow) { Prefs.setBubbleY(this, Prefs.bubbleY(this) - NUDGE) }
        button(R.string.bubble_down, heightRow) { Prefs.setBubbleY(this, Prefs.bubbleY(this) + NUDGE) }

        val acrossHint = text(top = 12)
        across = slider(
            0,
            1000,
            (Prefs.bubbleX(this) * 1000).toInt(),
            acrossHint,
            { getString(R.string.bubble_across, it / 10f) },
        ) { Prefs.setBubbleX(this, it / 1000f) }

        val acrossRow = row()
        button(R.string.bubble_leftward, acrossRow) { Prefs.setBubbleX(this, Prefs.bubbleX(this) - NUDGE) }
        button(R.string.bubble_rightward, acrossRow) { Prefs.setBubbleX(this, Prefs.bubbleX(this) + NUDGE) }
        acrossViews = listOf(acrossHint, across, acrossRow)

        val edgeHint = text(top = 12)
        edge = slider(
            0,
            Prefs.EDGE_MAX,
            Prefs.bubbleEdge(this),
            edgeHint,
            { getString(R.string.bubble_edge, it) },
        ) { Prefs.setBubbleEdge(this, it) }.also {
            // also keeps the slider as edge's value while putting it in a group with its hint for
            // render's visibility toggle.
            edgeViews = listOf(edgeHint, it)
        }

        val sizeHint = text(top = 12)
        size = slider(Prefs.SIZE_MIN, Prefs.SIZE_MAX, Prefs.bubbleSize(this), sizeHint, { getString(R.string.bubble_size_dp, it) }) {
            Prefs.setBubbleSize(this, it)
        }
        val alphaHint = text(top = 12)
        alpha = slider(Prefs.ALPHA_MIN, 100, Prefs.bubbleAlpha(this), alphaHint, { getString(R.string.bubble_alpha, it) }) {
            Prefs.setBubbleAlpha(this, it)
        }
        val barAlphaHint = text(top = 12)
        barAlpha = slider(
            Prefs.BAR_ALPHA_MIN,
            100,
            Prefs.bubbleBarAlpha(this),
            barAlphaHint,
            { getString(R.string.bubble_bar_alpha, it) },
        ) { Prefs.setBubbleBarAlpha(this, it) }

        text(R.string.bubble_colour, top = 12)
        val colourRow = row()
        Prefs.BUBBLE_COLORS.forEachIndexed { i, argb ->
            val swatch = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(argb)
            }
            swatches[argb] = swatch
            colourRow.addView(
                View(this).apply {
                    background = swatch
                    contentDescription = getString(R.string.bubble_colour_cd, i + 1)
                    // Only writes the colour; render draws the ring around the chosen swatch after
                    // the preference change arrives.
                    setOnClickListener { Prefs.setBubbleColor(this@FloatingMicActivity, argb) }
                },
                LinearLayout.LayoutParams(dp(40), dp(40)).apply { setMargins(0, dp(6), dp(10), dp(6)) },
            )
        }
        small(R.string.bubble_colour_hint)

        heading(R.string.step_options)
        switch(
            R.string.bubble_only_typing,
            { Prefs.bubbleOnlyTyping(this) },
            { Prefs.setBubbleOnlyTyping(this, it) },
        )
        switch(
            R.string.bubble_clear_placeholder,
            { Prefs.clearPlaceholder(this) },
            { Prefs.setClearPlaceholder(this, it) },
        )
        small(R.string.bubble_clear_placeholder_hint)
        text(R.string.bubble_options_hint)
    }

    override fun onResume() {
        super.onResume()
        // The listener is active only while resumed, so edits made while paused are missed; render
        // runs here to catch up.
        Prefs.listen(this, this)
        render()
    }

    override fun onPause() {
        super.onPause()
        Prefs.unlisten(this, this)
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Keys without the "bubble_" prefix do not re-render the page.
        if (key?.startsWith("bubble_") == true) render()
    }

    private fun render() {
        val on = Setup.bubbleOn(this)
        // Flag a missing mic alongside the on/off state.
        status.text = getString(if (on) R.string.bubble_on else R.string.bubble_off) +
            if (Setup.hasMic(this)) "" else "\n" + getString(R.string.bubble_needs_mic)
        guideBtn.setText(if (on) R.string.bubble_guide else R.string.bubble_guide_first)

        val side = Prefs.bubbleSide(this)
        // Checking only when the button differs avoids firing the side listener needlessly.
        sideIds[side]?.let { if (this.side.checkedRadioButtonId != it) this.side.check(it) }

        val placed = side == Prefs.SIDE_FREE
        acrossViews.forEach { it.visibility = if (placed) View.VISIBLE else View.GONE }
        edgeViews.forEach { it.visibility = if (placed) View.GONE else View.VISIBLE }
        // roundToInt rather than toInt, so a stored float such as 0.49999997 gives 500 instead of
        // 499.
        height.progress = (Prefs.bubbleY(this) * 1000).roundToInt()
        across.progress = (Prefs.bubbleX(this) * 1000).roundToInt()
        edge.progress = Prefs.bubbleEdge(this)
        // These sliders have non-zero minimums, so progress is set as the value minus the minimum;
        // a size equal to SIZE_MIN puts the thumb at 0.
        size.progress = Prefs.bubbleSize(this) - Prefs.SIZE_MIN
        alpha.progress = Prefs.bubbleAlpha(this) - Prefs.ALPHA_MIN
        barAlpha.progress = Prefs.bubbleBarAlpha(this) - Prefs.BAR_ALPHA_MIN

        val chosen = Prefs.bubbleColor(this)
        // A 3 dp grey stroke rings the chosen swatch and width 0 clears the rest; a stored colour
        // that is not in BUBBLE_COLORS rings no swatch.
        swatches.forEach { (c, d) ->
            d.setStroke(
                if (c == chosen) dp(3) else 0,
                getColor(android.R.color.darker_gray),
            )
        }
    }

    private companion object {
        /**
         * A fraction of the 0..1 range, equal to 5 steps on the 1000-step sliders.
         */
        const val NUDGE = 0.005f
    }
}
