/*
 * Walks the user through preparing Velnotia as a keyboard and shows the live status of each step.
 * build creates the views once and keeps the status texts and the microphone button in fields.
 * render refreshes them on every resume, after a permission request and after the return dialog,
 * so it needs build to have run first. The option switches write straight to Prefs, and the
 * return-keyboard dialog stores its choice there too.
 */
package app.velnotia.dictation

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Guides setup: microphone permission, enabling Velnotia in the input-method
 * settings, choosing how to return after dictating, and a link to HeliBoard.
 * Also provides a scratch field to try it.
 */
class KeyboardActivity : Page() {

    private lateinit var micStatus: TextView
    private lateinit var micBtn: Button
    private lateinit var imeStatus: TextView
    private lateinit var returnStatus: TextView

    override fun build() {
        text(R.string.keyboard_intro)

        heading(R.string.step_mic)
        micStatus = text()
        // Kept in a field so render can hide it once the microphone is granted.
        micBtn = button(R.string.grant) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
        }

        heading(R.string.step_ime)
        imeStatus = text()
        val layout = row()
        button(R.string.enable, layout) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        button(R.string.pick, layout) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showInputMethodPicker()
        }

        heading(R.string.step_heliboard)
        text(R.string.heliboard_body)
        button(R.string.get_heliboard) { open(getString(R.string.url_heliboard)) }

        heading(R.string.step_options)
        // Each switch takes a getter and a setter, which here read and write the matching Prefs
        // value.
        switch(R.string.auto_start, { Prefs.autoStart(this) }, { Prefs.setAutoStart(this, it) })
        switch(R.string.auto_return, { Prefs.autoReturn(this) }, { Prefs.setAutoReturn(this, it) })
        switch(R.string.back_switches, { Prefs.backSwitches(this) }, { Prefs.setBackSwitches(this, it) })

        subheading(R.string.return_title)
        returnStatus = text()
        button(R.string.return_change) { chooseReturnIme() }
        text(R.string.return_hint)

        heading(R.string.step_try)
        // The scratch field is added straight to the page's column; it is multi-line, capitalises
        // sentences and is at least three lines tall.
        column.addView(EditText(this).apply {
            setHint(R.string.try_hint)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setMinLines(3)
        })
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) = render()

    private fun render() {
        val hasMic = Setup.hasMic(this)
        micStatus.setText(if (hasMic) R.string.mic_ok else R.string.mic_missing)
        micBtn.visibility = if (hasMic) View.GONE else View.VISIBLE
        imeStatus.setText(if (Setup.imeEnabled(this)) R.string.ime_enabled else R.string.ime_disabled)

        // A fixed choice wins; otherwise we auto-return to the last keyboard used.
        val fixed = imeLabel(Prefs.returnIme(this))
        // Each label is null when its stored id is null or names no enabled keyboard outside this
        // app, so a fixed choice of a keyboard that has since been disabled falls through to the
        // automatic one.
        val auto = imeLabel(Prefs.lastOtherIme(this))
        returnStatus.text = when {
            fixed != null -> getString(R.string.return_fixed, fixed)
            auto != null -> getString(R.string.return_auto, auto)
            else -> getString(R.string.return_auto_unknown)
        }
    }

    /** Enabled input methods other than this app's own. */
    private fun otherImes(): List<InputMethodInfo> {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Filtering by package drops every input method this app provides.
        return imm.enabledInputMethodList.filter { it.packageName != packageName }
    }

    private fun imeLabel(id: String?): String? =
        otherImes().firstOrNull { it.id == id }?.loadLabel(packageManager)?.toString()

    private fun chooseReturnIme() {
        val others = otherImes()
        // Option 0 is always the automatic choice, and keyboard i appears at index i + 1.
        val options = listOf(getString(R.string.return_auto_option)) +
            others.map { it.loadLabel(packageManager).toString() }
        // indexOfFirst gives -1 when no fixed choice is set or it is no longer enabled, which
        // checks option 0; a saved keyboard at index 2 checks option 3. Picking 0 clears the
        // choice, and any other index maps back to others[which - 1].
        val checked = 1 + others.indexOfFirst { it.id == Prefs.returnIme(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.return_title)
            .setSingleChoiceItems(options.toTypedArray(), checked) { dialog, which ->
                Prefs.setReturnIme(this, if (which == 0) null else others[which - 1].id)
                dialog.dismiss()
                // Refreshes the status line so the new choice shows at once.
                render()
            }
            .show()
    }

    private companion object {
        /**
         * Request code for the microphone request; the result handler does not check it.
         */
        const val REQ_MIC = 1
    }
}
