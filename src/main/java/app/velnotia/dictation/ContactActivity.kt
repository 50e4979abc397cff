/*
 * Builds the contact page from Page's helpers, adding one button per entry in Velnotia.LINKS, then
 * model, source and terms links.
 */
package app.velnotia.dictation

import app.velnotia.core.Catalogue

/**
 * Contact: links out to the project, the model, the source and the terms.
 */
class ContactActivity : Page() {
    override fun build() {
        text(R.string.velnotia_body)
        for ((label, url) in Velnotia.LINKS) button(label) { open(url) }

        heading(R.string.links)
        row().let { r ->
            button(R.string.open_model, r) {
                // The model is read at tap time, so the link follows whichever model is selected
                // then; with no card, the address is built from its repo.
                val m = Catalogue.selected(this)
                open(m.card ?: "https://huggingface.co/${m.repo}")
            }
            button(R.string.open_source, r) { open(getString(R.string.url_source)) }
        }

        heading(R.string.terms_title)
        text(R.string.terms_body)
        button(R.string.open_terms) { open(getString(R.string.url_terms)) }
    }
}
