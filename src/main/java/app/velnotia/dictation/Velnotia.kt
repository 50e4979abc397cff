package app.velnotia.dictation

import android.net.Uri

/**
 * The project's addresses and the links shown as buttons.
 */
object Velnotia {
    /**
     * Base for the other addresses. The templates below are resolved at compile time, so changing
     * it moves them all.
     */
    const val SITE = "https://dictation.example"

    /** Address for bug reports, feature requests and feedback. */
    const val FEEDBACK = "feedback@dictation.example"

    /**
     * These contact addresses differ only in the topic query parameter.
     */
    const val WORD = "$SITE/contact?topic=word"
    const val SAMPLES = "$SITE/contact?topic=samples"
    const val LEXICON = "$SITE/lexicon"

    /** The official F-Droid repository. */
    const val FDROID_REPO = "https://fdroid.dictation.example/repo"

    /** Its signing fingerprint. */
    const val FDROID_FINGERPRINT =
        "EF8C2D63D994A10CD489A978585510B47E47452EC09248591CB2C0F39C2BC1FA"

    /**
     * The F-Droid client's own site, not this project's repository.
     */
    const val FDROID_APP = "https://f-droid.org/"

    /** The download page, anchored at the F-Droid instructions. */
    const val DOWNLOAD_PAGE = "$SITE/download#fdroid"

    /** The APK itself, for sideloading without a store. */
    const val APK = "$SITE/get/android"

    /** The setup guide. */
    const val SETUP_GUIDE = "$SITE/setup"

    /** The support page. */
    const val CONTRIBUTE = "$SITE/support"

    /** Labels and targets, in display order. */
    val LINKS = listOf(
        R.string.velnotia_site to SITE,
        R.string.velnotia_bug to mail("Bug report"),
        R.string.velnotia_feature to mail("Feature request"),
        R.string.velnotia_feedback to mail("Feedback"),
        R.string.velnotia_word to WORD,
        R.string.velnotia_samples to SAMPLES,
        R.string.velnotia_involved to "$SITE/contact?topic=involved",
    )

    /** A mailto link with a subject line that tells what kind of mail this
        is, and which Velnotia it concerns. */
    private fun mail(subject: String): String =
        "mailto:$FEEDBACK?subject=" + Uri.encode("$subject (Velnotia for Android)")
}
