package app.velnotia.dictation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/** The live system state that setup depends on. */
object Setup {
    /**
     * Recording needs RECORD_AUDIO granted at runtime. Declaring it in the manifest is not enough.
     */
    fun hasMic(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** The voice keyboard is among the enabled input methods. */
    fun imeEnabled(ctx: Context): Boolean = ctx.getSystemService(InputMethodManager::class.java)
        .enabledInputMethodList.any { it.packageName == ctx.packageName }

    /** The floating mic is among the enabled accessibility services. */
    fun bubbleOn(ctx: Context): Boolean =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?.split(':')?.any { it.startsWith("${ctx.packageName}/") } == true

    /**
     * True once the user has exempted the app from battery optimization. This is checked by
     * package name.
     */
    fun batteryExempt(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)

    /** Android 11+: the app keeps its permissions when unused for a while. */
    fun notPausedWhenUnused(ctx: Context): Boolean = ctx.packageManager.isAutoRevokeWhitelisted
}
