package app.velnotia.dictation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.velnotia.core.ModelStore

/**
 * A live checklist of what Velnotia needs to be usable. Each step reflects the real system state
 * (re-evaluated on every [onResume], so granting a permission in system Settings visibly ticks the
 * step) and offers a one-tap, step-specific fix.
 */
class SetupActivity : Page() {

    /** Binds a step's live-state check to its UI. [actions] shows/hides the fix buttons together. */
    private class Step(
        val id: String,
        val done: () -> Boolean,
        val mark: TextView,
        val actions: View,
    ) {
        // The title's original colour, restored while the step is still open.
        val normal: ColorStateList = mark.textColors
    }

    private val steps = mutableListOf<Step>()
    private lateinit var progress: TextView

    override fun build() {
        text(R.string.setup_intro)
        // Starts empty; render() fills it on the first onResume.
        progress = text(null, null, 8).apply { setTypeface(typeface, Typeface.BOLD) }

        step("mic", R.string.setup_mic_title, R.string.setup_mic, { Setup.hasMic(this) }) { r ->
            button(R.string.setup_mic_button, r) { askMic() }
        }
        step("model", R.string.setup_model_title, R.string.setup_model, { ModelStore.isReady(this) }) { r ->
            button(R.string.setup_model_button, r) {
                startActivity(Intent(this@SetupActivity, ModelsActivity::class.java))
            }
        }
        step("keyboard", R.string.setup_keyboard_title, R.string.setup_keyboard, { Setup.imeEnabled(this) }) { r ->
            button(R.string.enable, r) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
            button(R.string.setup_more, r) { startActivity(Intent(this@SetupActivity, KeyboardActivity::class.java)) }
        }
        step("floating", R.string.setup_floating_title, R.string.setup_floating, { Setup.bubbleOn(this) }) { r ->
            button(R.string.setup_floating_button, r) {
                startActivity(Intent(this@SetupActivity, FloatingMicGuideActivity::class.java))
            }
        }
        // Falls back to the system-wide list when the per-app request can't be opened.
        step("battery", R.string.setup_battery_title, R.string.setup_battery, { Setup.batteryExempt(this) }) { r ->
            button(R.string.guide_battery_button, r) {
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                } catch (_: Throwable) {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
        }
        // Both calls used by these steps need API 30. Below it the list has five steps; from it,
        // seven.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Falls back to the app details page when the auto-revoke screen can't be opened.
            step("unused", R.string.setup_unused_title, R.string.setup_unused, { Setup.notPausedWhenUnused(this) }) { r ->
                button(R.string.setup_unused_button, r) {
                    try {
                        startActivity(Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, Uri.parse("package:$packageName")))
                    } catch (_: Throwable) {
                        appInfo()
                    }
                }
            }
            step("files", R.string.setup_files_title, R.string.setup_files, { Environment.isExternalStorageManager() }) { r ->
                button(R.string.setup_files_button, r) {
                    startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
                }
            }
        }

        heading(R.string.setup_try_title)
        text(R.string.setup_try)
        val row = row()
        button(R.string.try_open, row) { startActivity(Intent(this@SetupActivity, TryActivity::class.java)) }
        button(R.string.setup_guide_button, row) { open("https://dictation-guide.example/setup") }
    }

    /** Adds a card with a bold title, a body text and a row of fix buttons filled by [actions]. */
    private fun step(id: String, title: Int, body: Int, done: () -> Boolean, actions: (LinearLayout) -> Unit) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_bg)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        column.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        val mark = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(mark)
        // The plain title; render() prefixes it with the number or tick.
        mark.tag = getString(title)
        card.addView(TextView(this).apply { setText(body); setPadding(0, dp(4), 0, 0) })
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        card.addView(buttons)
        actions(buttons)
        // Registering after the card is added keeps the list order the same as the on-screen
        // order.
        steps += Step(id, done, mark, buttons)
    }

    override fun onResume() {
        super.onResume()
        render()  // every step reflects live system state — done steps tick themselves
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Re-render first so the mic step ticks as soon as the prompt is granted. The result is
        // treated as the microphone request without checking requestCode, as askMic is the only
        // caller.
        render()
        // Denied AND "don't ask again" → the dialog will never reappear; only the app's settings page works.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED &&
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        ) appInfo()
    }

    /** Ask once. After a declined request Android closes the prompt, but a later tap opens Settings. */
    private fun askMic() {
        // Rationale is also false before the first request, so the saved flag tells "never asked"
        // apart from "declined for good"; only the latter goes straight to the app's settings
        // page.
        if (Prefs.micAsked(this) && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            appInfo()
        } else {
            Prefs.setMicAsked(this)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    private fun appInfo() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    private fun render() {
        steps.forEachIndexed { i, step ->
            val done = step.done()
            val optional = step.id in Checklist.OPTIONAL
            // The number is the card's position in the list, so build order sets it; e.g.
            // "battery" always shows "5." while open. Because the text is rebuilt from the tag,
            // repeated renders never stack prefixes.
            step.mark.text = (if (done) "✓  " else "${i + 1}.  ") + step.mark.tag +
                (if (optional) getString(R.string.setup_optional) else "")
            // The colour is reset, not just left, because a finished step can reopen, for example
            // when a permission is revoked in Settings.
            if (done) step.mark.setTextColor(getColor(R.color.velnotia_green)) else step.mark.setTextColor(step.normal)
            // Done steps hide their fix buttons; an open step shows them again.
            step.actions.visibility = if (done) View.GONE else View.VISIBLE
        }
        // The headline count comes from Checklist.progress, not from counting the cards above.
        val (got, total) = Checklist.progress(this)
        progress.text = if (got == total) getString(R.string.setup_all_done) else getString(R.string.setup_progress, got, total)
    }
}
