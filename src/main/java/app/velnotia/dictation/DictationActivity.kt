package app.velnotia.dictation

/**
 * Dictation settings: long recordings, typing as you go, speed and missed words.
 */
class DictationActivity : Page() {
    override fun build() {
        heading(R.string.dictation_long_title)
        // 20 fills the placeholder in the dictation_long string.
        text(getString(R.string.dictation_long, 20))
        switch(R.string.dictation_type_as_you_go, { Prefs.typeAsYouGo(this) }, {
            Prefs.setTypeAsYouGo(this, it)
        })
        small(R.string.dictation_type_as_you_go_hint)
        heading(R.string.dictation_speed_title)
        text(R.string.dictation_speed)
        heading(R.string.dictation_missed_title)
        text(R.string.dictation_missed)
    }
}
