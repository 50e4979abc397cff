/*
 * Builds the About page by overriding build() from Page and stacking headings, body text and link
 * buttons onto its column in display order. Each button calls open with either a literal address
 * or one read from a string resource.
 */
package app.velnotia.dictation

import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * About: the app, its lexicon, ways to contribute, and links out.
 */
class AboutActivity : Page() {
    override fun build() {
        // The icon goes straight onto column with explicit 64 by 64 dp layout params and a 12 dp
        // top margin, so its size stays fixed.
        column.addView(ImageView(this).apply { setImageResource(R.drawable.ic_velnotia) },
            LinearLayout.LayoutParams(dp(64), dp(64)).apply { topMargin = dp(12) })
        heading(R.string.app_name)
        text(R.string.about_body)

        heading(R.string.about_lexicon_title)
        text(R.string.about_lexicon)
        button(R.string.menu_lexicon) { open("https://voice-app.example/lexicon") }

        heading(R.string.about_contribute_title)
        text(R.string.about_contribute)
        button(R.string.velnotia_samples) { open("https://voice-app.example/contact?topic=samples") }
        button(R.string.velnotia_word) { open("https://voice-app.example/contact?topic=word") }
        button(R.string.about_support) { open("https://voice-app.example/support") }

        heading(R.string.about_links_title)
        // Passing the row r as parent puts these three link buttons side by side instead of
        // stacked on the column.
        row().let { r ->
            button(R.string.velnotia_site, r) { open("https://voice-app.example") }
            button(R.string.about_source, r) { open(getString(R.string.url_source)) }
            button(R.string.about_terms, r) { open(getString(R.string.url_terms)) }
        }
        // The version line is centred and dimmed to 80% opacity, with top = 28 setting it apart
        // from the buttons above.
        text(versionSummary(), top = 28).apply { gravity = Gravity.CENTER; alpha = .8f }
        small(R.string.about_private).apply { gravity = Gravity.CENTER }
    }
}
