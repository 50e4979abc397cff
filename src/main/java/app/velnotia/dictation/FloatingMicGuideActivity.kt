/*
 * Walks the user through setting up the floating microphone and shows the live state of each step.
 * build lays out the headings, texts and buttons once and keeps the views that change in the
 * lateinit fields. render then rewrites those views from Setup on every resume and whenever a
 * permission request returns, so it must only run after build has assigned them.
 */
package app.velnotia.dictation

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView

/**
 * The guide to the floating microphone. Lists the steps to enable the
 * service, grant the microphone and exempt the app from battery
 * optimization, and shows the current state of each.
 */
class FloatingMicGuideActivity : Page() {

    private lateinit var status: TextView
    private lateinit var micStep: List<View>
    private lateinit var batteryStatus: TextView

    override fun build() {
        status = text()

        heading(R.string.guide_step1_title)
        text(R.string.guide_step1)
        button(R.string.bubble_enable) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // Two extra steps, app details and a second visit to accessibility settings, appear only
        // on Android 13 (API 33) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            heading(R.string.guide_step2_title)
            text(R.string.guide_step2)
            button(R.string.bubble_app_info) {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ))
            }

            heading(R.string.guide_step3_title)
            text(R.string.guide_step3)
            button(R.string.bubble_enable) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }

        // The heading, text and button are kept together so render can hide the whole step once
        // the microphone is granted.
        micStep = listOf(
            heading(R.string.guide_mic_title),
            text(R.string.guide_mic),
            button(R.string.grant) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            },
        )

        heading(R.string.guide_battery_title)
        text(R.string.guide_battery)
        batteryStatus = text()
        button(R.string.guide_battery_button) {
            // runCatching catches any failure to start the per-app exemption request, such as no
            // activity handling it, and falls back to the general battery-optimization list.
            runCatching {
                startActivity(Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                ))
            }.onFailure {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }

        heading(R.string.guide_done_title)
        text(R.string.guide_done)
        button(R.string.guide_position) { finish() }
    }

    /**
     * State is read again here so that changes made in Settings show when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Ignores the request code and results and simply reads the state from Setup again.
        render()
    }

    private fun render() {
        status.setText(if (Setup.bubbleOn(this)) R.string.guide_status_on else R.string.guide_status_off)
        val mic = Setup.hasMic(this)
        micStep.forEach { it.visibility = if (mic) View.GONE else View.VISIBLE }
        batteryStatus.setText(
            if (Setup.batteryExempt(this)) R.string.guide_battery_on else R.string.guide_battery_off
        )
    }
}
