package app.velnotia.dictation

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import app.velnotia.dictation.Support.app
import app.velnotia.dictation.Support.tap
import app.velnotia.dictation.Support.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The settings pages, used as a person would, and the rules they show. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Before
    fun setUp() {
        Support.reset()
        Support.hub()
    }

    /**
     * After this, permission checks for RECORD_AUDIO succeed for the rest of the test.
     */
    private fun grantMic() = shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Takes the next recorded started-activity intent off Robolectric's queue, or null if none.
     * Each call consumes one, so call it once per tap that starts something, in order.
     */
    private fun started() = shadowOf(app as android.app.Application).nextStartedActivity

    @Test
    fun homeShowsSetupProgressAndModelStateAndOpensSetupAndModels() {
        val page = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = page.get()
        // Fresh state: no permission and no model, so none of the five steps counts as done.
        assertTrue(texts(home).containsAll(listOf("0 of 5 setup steps done", "Parakeet Codeswitch not downloaded yet")))

        grantMic()
        Support.installModel("stock")
        // Pause then resume is what lets the page show the grant and the model installed after
        // setup.
        page.pause().resume()
        // The mic grant and the installed model move the count from 0 to 2. installModel also
        // selects "stock", so the model line changes.
        assertTrue(texts(home).containsAll(listOf("2 of 5 setup steps done", "Parakeet v2 ready", "Try the dictation")))

        tap(home, "Setup")
        // The !! fails the test if the tap started nothing or the intent has no explicit
        // component.
        assertEquals(SetupActivity::class.java.name, started().component!!.className)
        tap(home, "Models")
        assertEquals(ModelsActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun setupTicksAStepWhenItsStateChangesAndTheProgressFollows() {
        val page = Robolectric.buildActivity(SetupActivity::class.java).setup()
        // A pending step shows its number; a done step shows a tick instead.
        assertTrue(texts(page.get()).containsAll(listOf("1.  Microphone", "0 of 5 done")))

        grantMic()
        // Puts the app on the battery-optimisation exemption list, which the Battery step reads.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        page.pause().resume()
        assertTrue(texts(page.get()).containsAll(listOf("✓  Microphone", "✓  Battery", "2 of 5 done")))
        // Only the first eight visible texts are searched, so an "Allow" further down the page
        // does not fail the check.
        assertFalse("Allow" in texts(page.get()).take(8))
    }

    @Test
    fun keyboardSwitchesAndReturnKeyboardReachPrefs() {
        // A keyboard other than this app's is enabled, so the chooser has an entry at index 1.
        val other = InputMethodInfo("org.other.keys", "org.other.keys.Ime", "Other keys", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(other))
        val page = Robolectric.buildActivity(KeyboardActivity::class.java).setup().get()

        tap(page, "Start listening when the keyboard opens")
        tap(page, "Back switches to the previous keyboard")
        // The two tapped switches now read false, while the untapped autoReturn reads true: each
        // tap changed only its own pref.
        assertFalse(Prefs.autoStart(app))
        assertTrue(Prefs.autoReturn(app))
        assertFalse(Prefs.backSwitches(app))

        tap(page, "Change")
        // Picks the second list item, which the next assert expects to be the other keyboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(other.id, Prefs.returnIme(app))
        // The label follows the new choice while the same page stays open.
        assertTrue("Returns to Other keys" in texts(page))
    }

    /** Robolectric's AudioTrack takes no 16-bit samples: this one keeps how many a tone wrote. */
    @Implements(android.media.AudioTrack::class)
    class Tones : ShadowAudioTrack() {
        /**
         * Stands in for the native write of 16-bit samples. It records the size and returns it, so
         * the track counts every sample as written.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            played += size
            return size
        }

        /**
         * Synchronized because the cue may write from another thread while the test reads. It is
         * static, so it is cleared before use.
         */
        companion object { val played = java.util.Collections.synchronizedList(ArrayList<Int>()) }
    }

    @Test
    @Config(shadows = [Tones::class])
    fun controlsMicChoiceAndKeyLearningReachPrefsAndCuesPlay() {
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(wired))
        val page = Robolectric.buildActivity(ControlsActivity::class.java).setup().get()
        // With one wired headset as the only input, the automatic choice names it.
        assertTrue("Next recording uses: Wired headset" in texts(page))

        tap(page, "Automatic: a headset when one is connected")
        tap(page, "Wired headset")
        // The stored choice is Mic.key of the device, not its label.
        assertEquals(Mic.key(wired), Prefs.micChoice(app))

        tap(page, "Learn")
        // Learning mode stores the action by its enum name.
        assertEquals(Remote.Action.DISCARD.name, Prefs.learning(app))
        assertTrue("Press a key…" in texts(page))

        Tones.played.clear()
        tap(page, "Hear start")
        Support.waitFor { Tones.played.isNotEmpty() }
        // 100 ms at 44100 Hz gives 100 * 44100 / 1000 = 4410 samples in the first write.
        assertEquals(100 * 44100 / 1000, Tones.played[0]) // two steps, 45 + 55 ms
    }

    @Test
    fun floatingMicPageChangesTheBubblePrefs() {
        val page = Robolectric.buildActivity(FloatingMicActivity::class.java).setup().get()
        tap(page, "Left")
        assertEquals(Prefs.SIDE_LEFT, Prefs.bubbleSide(app))

        val size = page.window.decorView.findViewsWithText("Size: 56 dp")
        // Relies on the seek bar being the sibling right after the size label in the same parent.
        val bar = (size.parent as android.view.ViewGroup).let { it.getChildAt(it.indexOfChild(size) + 1) as SeekBar }
        // Calls the listener directly, with fromUser true, as a drag would. Progress 10 is
        // expected to store 46 dp and relabel the text.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 10, true)
        assertEquals(46, Prefs.bubbleSize(app))
        assertTrue("Size: 46 dp" in texts(page))

        tap(page, "Up")
        // Floats are compared within 1e-4.
        assertEquals(0.595f, Prefs.bubbleY(app), 1e-4f)

        // Found by content description as well as text; "Colour 3" maps to index 2 of
        // BUBBLE_COLORS.
        page.window.decorView.findViewsWithText("Colour 3").performClick()
        assertEquals(Prefs.BUBBLE_COLORS[2], Prefs.bubbleColor(app))
    }

    @Test
    fun installCopiesTheRepositoryAddress() {
        val page = Robolectric.buildActivity(InstallActivity::class.java).setup().get()
        tap(page, "Copy address")
        assertEquals(Velnotia.FDROID_REPO, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun contactAndAboutOpenTheirLinks() {
        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        tap(contact, "Website")
        assertEquals(Velnotia.SITE, started().dataString)
        tap(contact, "Report a bug")
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertTrue(it.dataString!!.startsWith("mailto:")) }

        // With activity checking on, starting an intent that nothing resolves throws, so the page
        // must catch it and show the no_email_app toast.
        shadowOf(app as android.app.Application).checkActivities(true)
        tap(contact, "Report a bug")
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast())

        // Switched off again so the About link is recorded as started.
        shadowOf(app as android.app.Application).checkActivities(false)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        tap(about, "Source")
        assertEquals(app.getString(R.string.url_source), started().dataString)
    }

    @Test
    fun checklistCountsTheUnusedAppsStepFromAndroid11Only() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${FloatingMicService::class.java.name}")
        Shadow.extract<ShadowApplicationPackageManager>(app.packageManager).setAutoRevokeWhitelisted(true)
        // With the accessibility service enabled and auto-revoke exempted, 2 of 5 steps are done
        // at the runner's SDK level.
        assertEquals(2 to 5, Checklist.progress(app))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            // At API 29 the unused-apps step is neither offered nor counted: 1 of 4.
            assertEquals(1 to 4, Checklist.progress(app))
        } finally {
            // SDK_INT is a static field, so it is restored in finally, even on a failed assert.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun micPicksAHeadsetFirstAndFallsBackWhenTheChosenOneIsGone() {
        fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        val usb = device(AudioDeviceInfo.TYPE_USB_HEADSET)
        val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))

        audio.setInputDevices(listOf(wired, usb, bluetooth))
        // Bluetooth SCO is preferred over wired and USB headsets.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, Mic.preferred(app)!!.type)
        audio.setInputDevices(listOf(wired, usb))
        // Without Bluetooth, the wired headset is preferred over USB.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, Mic.preferred(app)!!.type)
        Prefs.setMicChoice(app, Mic.key(usb))
        // A saved choice overrides the automatic order while its device is present.
        assertEquals(AudioDeviceInfo.TYPE_USB_HEADSET, Mic.preferred(app)!!.type)
        audio.setInputDevices(listOf(wired))
        // Once the chosen USB device is gone, the pick falls back to the automatic order.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, Mic.preferred(app)!!.type)
        audio.setInputDevices(listOf())
        // With no input devices at all, there is nothing to pick.
        assertNull(Mic.preferred(app))
    }
}

/** The first view whose text or description says [s]. */
private fun android.view.View.findViewsWithText(s: String): android.view.View =
    ArrayList<android.view.View>().also {
        // The three-argument call is View's own method, which fills the list. first() throws when
        // nothing matches, failing the test.
        findViewsWithText(it, s, android.view.View.FIND_VIEWS_WITH_TEXT or android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.first()
