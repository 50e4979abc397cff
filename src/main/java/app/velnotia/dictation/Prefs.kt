package app.velnotia.dictation

import android.content.Context
import android.content.SharedPreferences

/**
 * All app preferences, kept in one SharedPreferences file.
 */
object Prefs {
    /**
     * Floors and caps are applied only by the setters. The getters return stored values unclamped,
     * except bubbleSize.
     */
    const val ALPHA_MIN = 25
    const val BAR_ALPHA_MIN = 20
    const val EDGE_MAX = 48
    const val SIDE_FREE = "free"
    const val SIDE_LEFT = "left"
    const val SIDE_RIGHT = "right"

    /**
     * Every key lives in this one private file, so a listener passed to listen() sees changes to
     * all of them.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** Start listening automatically. On by default. */
    fun autoStart(ctx: Context): Boolean = sp(ctx).getBoolean("auto_start", true)
    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    fun setAutoStart(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("auto_start", v).apply()

    /** Switch back to the previous keyboard after a transcript. On by default. */
    fun autoReturn(ctx: Context): Boolean = sp(ctx).getBoolean("auto_return", true)
    fun setAutoReturn(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("auto_return", v).apply()

    /** Going back to the previous keyboard switches back to Velnotia. On by default. */
    fun backSwitches(ctx: Context): Boolean = sp(ctx).getBoolean("back_switches", true)
    fun setBackSwitches(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("back_switches", v).apply()

    /** The keyboard to return to after a transcript, or null. */
    fun returnIme(ctx: Context): String? = sp(ctx).getString("return_ime", null)
    /**
     * Storing null removes the key, so returnIme reads null again afterwards.
     */
    fun setReturnIme(ctx: Context, v: String?) = sp(ctx).edit().putString("return_ime", v).apply()

    /** The last keyboard used besides Velnotia's own, or null. */
    fun lastOtherIme(ctx: Context): String? = sp(ctx).getString("last_other_ime", null)
    fun setLastOtherIme(ctx: Context, v: String) = sp(ctx).edit().putString("last_other_ime", v).apply()

    /** Last transcript sent, or null. */
    fun lastTranscript(ctx: Context): String? = sp(ctx).getString("last_transcript", null)
    fun setLastTranscript(ctx: Context, v: String) = sp(ctx).edit().putString("last_transcript", v).apply()

    /** Stream words to the field live while you speak. Off by default. */
    fun typeAsYouGo(ctx: Context): Boolean = sp(ctx).getBoolean("type_as_you_go", false)
    fun setTypeAsYouGo(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("type_as_you_go", v).apply()

    /** One-shot flag: whether the mic permission has already been asked for. */
    fun micAsked(ctx: Context): Boolean = sp(ctx).getBoolean("mic_asked", false)
    /**
     * This only ever sets true; nothing here clears the flag.
     */
    fun setMicAsked(ctx: Context) = sp(ctx).edit().putBoolean("mic_asked", true).apply()

    /** Play a short cue on listen-start / stop. Off by default. */
    fun beeps(ctx: Context): Boolean = sp(ctx).getBoolean("beeps", false)
    fun setBeeps(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("beeps", v).apply()

    /** Buzz on start/stop/commit. On by default. */
    fun vibrate(ctx: Context): Boolean = sp(ctx).getBoolean("vibrate", true)
    fun setVibrate(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("vibrate", v).apply()

    /** The mic to record with — "auto" (the default) or a specific device's id. */
    fun micChoice(ctx: Context): String = sp(ctx).getString("mic_choice", Mic.AUTO) ?: Mic.AUTO
    fun setMicChoice(ctx: Context, v: String) = sp(ctx).edit().putString("mic_choice", v).apply()

    /** Bubble resting side: "right" (default), "left", or "free". */
    fun bubbleSide(ctx: Context): String = sp(ctx).getString("bubble_side", SIDE_RIGHT) ?: SIDE_RIGHT
    fun setBubbleSide(ctx: Context, v: String) = sp(ctx).edit().putString("bubble_side", v).apply()

    /** Bubble X position 0..1. */
    fun bubbleX(ctx: Context): Float = sp(ctx).getFloat("bubble_x", 0.90f)
    /**
     * Out-of-range positions are clamped, e.g. 1.3 is stored as 1.0 and -0.2 as 0.0.
     */
    fun setBubbleX(ctx: Context, v: Float) = sp(ctx).edit().putFloat("bubble_x", v.coerceIn(0f, 1f)).apply()

    /** How far from the screen edge the bubble rests (dp). */
    fun bubbleEdge(ctx: Context): Int = sp(ctx).getInt("bubble_edge", 6)
    /**
     * Clamped to 0..EDGE_MAX, e.g. 60 is stored as 48.
     */
    fun setBubbleEdge(ctx: Context, v: Int) = sp(ctx).edit().putInt("bubble_edge", v.coerceIn(0, EDGE_MAX)).apply()

    /** Bubble transparency percent (25..100 when set). Default 85. */
    fun bubbleAlpha(ctx: Context): Int = sp(ctx).getInt("bubble_alpha", 85)
    /**
     * A request of 10 is stored as 25. The default of 85 already lies inside the range.
     */
    fun setBubbleAlpha(ctx: Context, v: Int) = sp(ctx).edit().putInt("bubble_alpha", v.coerceIn(ALPHA_MIN, 100)).apply()

    /** Peek-bar transparency (min 20% when you set it). Default full. */
    fun bubbleBarAlpha(ctx: Context): Int = sp(ctx).getInt("bubble_bar_alpha", 100)
    fun setBubbleBarAlpha(ctx: Context, v: Int) = sp(ctx).edit().putInt("bubble_bar_alpha", v.coerceIn(BAR_ALPHA_MIN, 100)).apply()

    /** Bubble colour (ARGB). */
    fun bubbleColor(ctx: Context): Int = sp(ctx).getInt("bubble_color", BUBBLE_COLORS[0])
    /**
     * Any ARGB Int is accepted, not only palette entries. The palette literals are too large for
     * Int, so they are Longs; toInt() keeps the low 32 bits, and opaque colours come out negative.
     */
    fun setBubbleColor(ctx: Context, v: Int) = sp(ctx).edit().putInt("bubble_color", v).apply()

    /** The preset colour palette (first is the default). */
    val BUBBLE_COLORS = listOf(
        0xFF24527A, 0xFF0F6B5C, 0xFF6A3FA0, 0xFFB35400, 0xFF4A4F57, 0xFF111214
    ).map { it.toInt() }

    /** Bubble Y position 0..1. */
    fun bubbleY(ctx: Context): Float = sp(ctx).getFloat("bubble_y", 0.60f)
    fun setBubbleY(ctx: Context, v: Float) = sp(ctx).edit().putFloat("bubble_y", v.coerceIn(0f, 1f)).apply()

    /** Bubble size limits in dp. */
    const val SIZE_MIN = 36
    const val SIZE_MAX = 96

    /** Bubble size in dp (default 56, kept within SIZE_MIN..SIZE_MAX). */
    fun bubbleSize(ctx: Context): Int =
        sp(ctx).getInt("bubble_size", 56).coerceIn(SIZE_MIN, SIZE_MAX)
    /**
     * Clamped on write and on read, so a value stored outside 36..96 by other means still comes
     * back in range, e.g. 120 reads as 96.
     */
    fun setBubbleSize(ctx: Context, v: Int) = sp(ctx).edit().putInt("bubble_size", v.coerceIn(SIZE_MIN, SIZE_MAX)).apply()

    /** Only show the bubble while a keyboard is open. Default off. */
    fun bubbleOnlyTyping(ctx: Context): Boolean = sp(ctx).getBoolean("bubble_only_typing", false)
    fun setBubbleOnlyTyping(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("bubble_only_typing", v).apply()

    /** Clear the "listening" placeholder out of the field before the text lands. On by default. */
    fun clearPlaceholder(ctx: Context): Boolean = sp(ctx).getBoolean("clear_placeholder", true)
    fun setClearPlaceholder(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("clear_placeholder", v).apply()

    // Remote key bindings are stored under key_<ACTION> as Android key codes (0 = unbound, default).
    fun keyFor(ctx: Context, a: Remote.Action): Int =
        sp(ctx).getInt("key_" + a.name, 0)
    /**
     * Key code 0 means unbound. Bindings are not checked for duplicates; Remote.actionFor picks
     * the first matching action in enum order.
     */
    fun setKeyFor(ctx: Context, a: Remote.Action, keyCode: Int) =
        sp(ctx).edit().putInt("key_" + a.name, keyCode).apply()
    /** Action currently waiting for a press to bind ("learn mode"), or null. */
    fun learning(ctx: Context): String? = sp(ctx).getString("key_learning", null)
    /**
     * Stores the action's enum name. Null removes the key and ends learn mode.
     */
    fun setLearning(ctx: Context, a: Remote.Action?) =
        sp(ctx).edit().putString("key_learning", a?.name).apply()

    /**
     * SharedPreferences holds only a weak reference to the listener, so the caller must keep it
     * alive. unlisten needs the same instance.
     */
    fun listen(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp(ctx).registerOnSharedPreferenceChangeListener(l)
    fun unlisten(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        sp(ctx).unregisterOnSharedPreferenceChangeListener(l)
}
