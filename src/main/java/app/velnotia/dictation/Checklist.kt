package app.velnotia.dictation

import android.content.Context
import android.os.Build
import app.velnotia.core.ModelStore

/**
 * How far set up we are.
 */
object Checklist {
    /** Setup steps that are optional. */
    val OPTIONAL = setOf("floating", "files")

    /** done / out of how many. The Android 11 step is omitted below Android
     *  11, where there's no such setting. */
    fun progress(ctx: Context): Pair<Int, Int> {
        // listOfNotNull drops the null Android 11 step, so the total counts only steps that exist,
        // e.g. 4 below Android 11, 5 from it on.
        val steps = listOfNotNull(
            Setup.hasMic(ctx),
            ModelStore.isReady(ctx),
            Setup.imeEnabled(ctx) || Setup.bubbleOn(ctx),      // either way of starting
            Setup.batteryExempt(ctx),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Setup.notPausedWhenUnused(ctx) else null,
        )
        // Example: microphone and model done on Android 11 or later gives 2 to 5.
        return steps.count { it } to steps.size
    }
}
