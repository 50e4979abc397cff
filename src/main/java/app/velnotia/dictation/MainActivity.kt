/*
 * Builds the app's home screen as a column of cards, buttons and navigation rows, then refreshes
 * their texts from the current state each time the screen resumes. build() creates the views once
 * and keeps references in the lateinit fields. render() is the one place that fills them, reading
 * the selected model, install status, setup checklist progress, microphone permission, keyboard
 * and bubble state. While the screen is in the foreground, ModelDownload.listener points at
 * render() so download progress updates the models summary, and onPause clears it. A microphone
 * permission result re-renders the screen and, on a permanent denial, opens the app's system
 * settings page.
 */
package app.velnotia.dictation

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import app.velnotia.core.Catalogue
import app.velnotia.core.ModelDownload
import app.velnotia.core.ModelPrefs
import app.velnotia.core.ModelStore

/** Main home: short explanation of the app and what it does. */
class MainActivity : Page() {

    /**
     * render() writes to every one of these views, so it needs build() to have assigned them
     * first; reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var setupSummary: TextView
    private lateinit var versionShort: TextView
    private lateinit var version: TextView
    private lateinit var tryBtn: Button
    private lateinit var micLine: TextView
    private lateinit var micBtn: Button
    private lateinit var modelsSummary: TextView
    private lateinit var keyboardSummary: TextView
    private lateinit var bubbleSummary: TextView

    override fun build() {
        text(R.string.intro)

        // "Setup" entry, shown as a card; its summary is filled in by render()
        setupSummary = nav(R.string.title_setup, { }, SetupActivity::class.java)
        (setupSummary.parent as View).apply {
            // The styling goes on the summary's parent, so the whole entry row becomes the card,
            // not just the summary text.
            setBackgroundResource(R.drawable.card_bg)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }

        // "Try the dictation": opens TryActivity when the model is ready, otherwise ModelsActivity
        tryBtn = Button(this).apply {
            backgroundTintList = ColorStateList.valueOf(getColor(R.color.accent))
            setTextColor(Color.WHITE); textSize = 17f
            // Readiness is checked again at tap time rather than taken from the label, so a model
            // that became ready or went missing since the last render() is still routed correctly.
            setOnClickListener {
                if (ModelStore.isReady(this@MainActivity))
                    startActivity(Intent(this@MainActivity, TryActivity::class.java))
                else startActivity(Intent(this@MainActivity, ModelsActivity::class.java))
            }
        }
        column.addView(tryBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(64)).apply { topMargin = dp(16) })
        text(R.string.try_open_hint).gravity = Gravity.CENTER

        // microphone
        micLine = text(R.string.mic_missing, top = 16)
        // The result arrives in onRequestPermissionsResult, which calls render() to hide this line
        // and button once access is granted.
        micBtn = button(R.string.grant) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQ_MIC)
        }

        // main settings as detailed gateways
        heading(R.string.home_setup)
        // These summaries start empty because render() sets their text from the current state on
        // every resume.
        modelsSummary = nav(R.string.nav_models, { }, ModelsActivity::class.java)
        keyboardSummary = nav(R.string.nav_keyboard, { }, KeyboardActivity::class.java)
        bubbleSummary = nav(R.string.nav_bubble, { }, FloatingMicActivity::class.java)
        nav(R.string.nav_dictation, { setText(R.string.nav_dictation_summary) }, DictationActivity::class.java)
        nav(R.string.nav_controls, { setText(R.string.nav_controls_summary) }, ControlsActivity::class.java)

        heading(R.string.home_more)
        nav(R.string.nav_install, { setText(R.string.nav_install_summary) }, InstallActivity::class.java)
        nav(R.string.nav_contact, { setText(R.string.nav_contact_summary) }, ContactActivity::class.java)
        nav(R.string.title_about, { setText(R.string.nav_about_summary) }, AboutActivity::class.java)
        // Both version lines are left blank here and filled by render().
        versionShort = text(top = 28).apply { gravity = Gravity.CENTER; alpha = .8f }
        version = text().apply {
            gravity = Gravity.CENTER; textSize = 11f; alpha = .6f
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set on resume and cleared in onPause, so download updates re-render this
        // screen only while it is visible.
        ModelDownload.listener = { render() }
        // Runs on every resume because the user may have switched keyboards in system settings
        // while away.
        noteDefaultIme()
        ModelDownload.check(this)
        render()
    }

    override fun onPause() {
        super.onPause()
        ModelDownload.listener = null
    }

    /**
     * requestCode is not compared with REQ_MIC; any permission result re-renders the screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        render()
        // Denied with no rationale means the system will not show the dialog again,
        // so send the user to app settings instead of a tap that does nothing.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED &&
            !shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
            // The "package:" URI opens this app's own details page, where the permission can still
            // be granted by hand.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }
    }

    private fun render() {
        val model = Catalogue.selected(this)
        val installed = ModelStore.installed(this, model)
        val ready = ModelStore.isReady(this)
        // When a model is ready but no selection has been stored, the model that Catalogue
        // returned is saved as the explicit choice.
        if (ready && ModelPrefs.selectedModel(this) == null) ModelPrefs.setSelectedModel(this, model.id)
        versionShort.text = versionSummary()

        // setup status + entry text (which one depends on the state)
        val (done, total) = Checklist.progress(this)
        // For example, done 3 and total 5 shows the progress string with 3 and 5, and 5 of 5 shows
        // the all-done text.
        setupSummary.text = if (done == total) getString(R.string.setup_all_done)
                            else getString(R.string.setup_progress_home, done, total)

        version.text = if (installed != null)
            // The revision is cut to its first 12 characters; with no installed copy, the line
            // names only the app version and the model.
            getString(R.string.version_line, versionName(), model.name, installed.version, installed.revision.take(12))
        else
            getString(R.string.version_line_none, versionName(), model.name)

        // entry "Try the dictation": label depends on whether the model is ready
        tryBtn.setText(if (ready) R.string.try_open else R.string.try_open_no_model)

        val hasMic = Setup.hasMic(this)
        // The line and the grant button are hidden or shown together, based only on whether the
        // permission is currently held.
        micLine.visibility = if (hasMic) View.GONE else View.VISIBLE
        micBtn.visibility = if (hasMic) View.GONE else View.VISIBLE

        val status = ModelDownload.status
        // Counts ready models other than the selected one, for the "others" suffix.
        val others = ModelStore.readyModels(this).count { it.id != model.id }
        modelsSummary.text = when {
            // An active download takes priority over every other state unless ModelDownload.moving
            // is set. Byte counts become whole megabytes by integer division, so 45_600_000 shows
            // as 45.
            status is ModelDownload.Status.Running && !ModelDownload.moving -> {
                // With no download target, the name is shown as an empty string.
                val name = ModelDownload.target?.first?.name ?: ""
                getString(R.string.home_models_downloading, name, status.done / 1_000_000, status.total / 1_000_000)
            }
            ready -> {
                getString(R.string.home_models_ready, model.name, installed!!.version) +
                    (if (others > 0) getString(R.string.home_models_others, others) else "") +
                    (if (ModelDownload.updateAvailable(this) != null) getString(R.string.home_models_update) else "")
            }
            else -> getString(R.string.home_models_missing, model.name)
        }
        keyboardSummary.setText(if (Setup.imeEnabled(this)) R.string.home_keyboard_on else R.string.home_keyboard_off)
        bubbleSummary.setText(if (Setup.bubbleOn(this)) R.string.home_bubble_on else R.string.home_bubble_off)
    }

    /** Remember the user's default keyboard when it is not one of this app's. */
    private fun noteDefaultIme() {
        // The setting holds a component id of the form "package/class"; when it is unset the
        // method returns without storing anything.
        val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: return
        // An id that starts with this package name plus a slash is one of this app's keyboards, so
        // it is never stored as the fallback keyboard.
        if (!current.startsWith("$packageName/")) Prefs.setLastOtherIme(this, current)
    }

    private companion object { const val REQ_MIC = 1 }
}
