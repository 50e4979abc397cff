package app.velnotia.dictation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.KeyEvent

/**
 * Remote/shortcut control: drive dictation from outside by sending a broadcast with one of the
 * [Action] intent actions, or by pressing a hardware key bound to an action.
 */
object Remote {
    /**
     * The intent strings are the broadcast actions outside senders use. The constant names form
     * the "key_<NAME>" preference keys, so renaming either breaks senders or loses key bindings.
     */
    enum class Action(val intent: String) {
        TOGGLE("app.velnotia.dictation.action.TOGGLE"),
        START("app.velnotia.dictation.action.START"),
        STOP("app.velnotia.dictation.action.STOP"),
        RESTART("app.velnotia.dictation.action.RESTART"),
        PAUSE("app.velnotia.dictation.action.PAUSE"),
        /** Throw away this recording. */
        DISCARD("app.velnotia.dictation.action.DISCARD");
        /**
         * A null or unrecognised action string gives null, so such broadcasts are ignored.
         */
        companion object { fun ofIntent(a: String?): Action? = entries.firstOrNull { it.intent == a } }
    }

    fun register(ctx: Context, onAction: (Action) -> Unit): BroadcastReceiver {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                Action.ofIntent(i.action)?.let(onAction)
            }
        }
        val f = IntentFilter().apply { Action.entries.forEach { addAction(it.intent) } }
        // From Android 13 a runtime receiver must declare its export flag; exported lets
        // broadcasts from other apps and shortcuts arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
        else ctx.registerReceiver(r, f)
        // The caller owns the receiver and must unregister it with the same context.
        return r
    }

    /** Which action (if any) is bound to this hardware key. */
    fun actionFor(ctx: Context, keyCode: Int): Action? =
        Action.entries.firstOrNull { keyCode != 0 && Prefs.keyFor(ctx, it) == keyCode }

    /** Display name for a key code, without the "KEYCODE_" prefix. */
    fun keyName(keyCode: Int): String =
        KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
}
