package app.velnotia.dictation

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.widget.Toast

/**
 * Ways to install the app: the F-Droid repository, added through an
 * F-Droid client or by hand, and the APK for sideloading.
 */
class InstallActivity : Page() {

    override fun build() {
        // Shows the running version, so the user can compare it with what the repository offers.
        text(getString(R.string.install_version, versionName()))

        // F-Droid.
        heading(R.string.install_fdroid_title)
        text(R.string.install_fdroid_why)

        subheading(R.string.install_step1)
        button(R.string.install_get_fdroid) { open(Velnotia.FDROID_APP) }

        subheading(R.string.install_step2)
        button(R.string.install_add_repo) { addRepo() }

        subheading(R.string.install_step3)
        text(R.string.install_step3_body)

        // By hand.
        heading(R.string.install_manual_title)
        text(R.string.install_manual)
        // Selectable so the address can be copied by hand as well as with the button below.
        text(Velnotia.FDROID_REPO, top = 8).apply { setTextIsSelectable(true) }

        text(R.string.install_fingerprint, top = 8)
        // For display only, in groups of two characters separated by spaces. The 64-character
        // value gives 32 groups. The copy button copies the unspaced form.
        val fingerprint = Velnotia.FDROID_FINGERPRINT
            .chunked(2).joinToString(" ")
        text(fingerprint, top = 2).apply {
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            textSize = 12f
        }

        val layout = row()
        button(R.string.install_copy_repo, layout) { copy(Velnotia.FDROID_REPO) }
        button(R.string.install_copy_fingerprint, layout) { copy(Velnotia.FDROID_FINGERPRINT) }

        // The APK itself, for sideloading without a store at all.
        heading(R.string.install_apk_title)
        text(R.string.install_apk)
        button(R.string.install_get_apk) { open(Velnotia.APK) }

        // The download page on the web.
        button(R.string.install_web) { open(Velnotia.DOWNLOAD_PAGE) }
    }

    /** Opens the repository in an F-Droid client, with its fingerprint. */
    private fun addRepo() {
        val viaClient = Uri.parse(
            Velnotia.FDROID_REPO.replace("https://", "fdroidrepos://") +
                "?fingerprint=${Velnotia.FDROID_FINGERPRINT}"
        )
        try {
            startActivity(Intent(Intent.ACTION_VIEW, viaClient))
        } catch (e: ActivityNotFoundException) {
            // No client to receive it: say so, and open the repository
            // address instead.
            Toast.makeText(this, R.string.install_no_fdroid, Toast.LENGTH_LONG).show()
            // The fallback keeps the fingerprint in the address, so the user still has it to
            // check.
            open(Velnotia.FDROID_REPO + "?fingerprint=" + Velnotia.FDROID_FINGERPRINT)
        }
    }

    private fun copy(text: String) {
        // The app name is only the clip's label. The copied text is the argument alone.
        getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText(getString(R.string.app_name), text)
        )
        Toast.makeText(this, R.string.try_copied, Toast.LENGTH_SHORT).show()
    }
}
