/*
 * Drives the floating mic accessibility service as a user would. An editable, focused node holding
 * "Hello", with the cursor at its end, plays the app behind the bubble and applies any set-text
 * action to itself; windows() hands the service the windows it can see. Protected service methods
 * are reached by reflection, and overlays are read from the window manager shadow with the bubble
 * first. Bubble taps, broadcasts and bound keys start and stop takes, and each test checks the
 * node's text, the clipboard, toasts or the overlay count.
 */
package app.velnotia.dictation

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.ImageView
import app.velnotia.dictation.Support.app
import app.velnotia.dictation.Support.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating mic as a user drives it: the bubble, broadcasts and bound keys. */
@RunWith(RobolectricTestRunner::class)
class FloatingMicTest {
    /**
     * Becomes true once Support has fed all the scripted speech; stopping before then would cut
     * the take.
     */
    private lateinit var heard: () -> Boolean
    private lateinit var field: AccessibilityNodeInfo
    private lateinit var service: FloatingMicService

    @Before
    fun setUp() {
        Support.reset()
        Support.installModel()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        heard = Support.speak(1.0f, 0.6f)
        field = AccessibilityNodeInfo.obtain().apply {
            // Cursor 5 is the end of "Hello", so new text is expected after it, following a space.
            isEditable = true; isFocused = true; text = "Hello"; setTextSelection(5, 5)
        }
        // The app behind the bubble takes the text it is given.
        shadowOf(field).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                // Replaces the node's whole text with what the service sends, so the service has
                // to send the old text together with the new part.
                field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
        service = Robolectric.setupService(FloatingMicService::class.java)
        windows(field)
        // onServiceConnected is protected, so it is invoked by reflection once the windows are in
        // place.
        call("onServiceConnected")
    }

    private fun windows(vararg roots: AccessibilityNodeInfo) = shadowOf(service).setWindows(roots.map { root ->
        AccessibilityWindowInfo.obtain().also { shadowOf(it).setRoot(root); shadowOf(it).setActive(true) }
    })

    /**
     * Takes the first declared method with that name, whatever its parameters, so it suits only
     * names the service declares once.
     */
    private fun call(name: String, vararg args: Any): Any? = service.javaClass.declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(service, *args)

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
    private fun bubble() = overlays().first() as ImageView

    /**
     * Sends a press and then a release, and is true only when the service consumed both.
     */
    private fun key(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .map { call("onKeyEvent", KeyEvent(it, code)) as Boolean }.all { it }

    private fun send(a: Remote.Action) {
        app.sendBroadcast(Intent(a.intent))
        // Idling the main looper delivers the broadcast to the service's receiver before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the spoken part to be recorded, then for the text that [stop] brings. */
    private fun dictate(stop: () -> Unit, landed: () -> Boolean) {
        waitFor { heard() }
        stop()
        waitFor(done = landed)
    }

    @Test
    fun aTapDictatesIntoTheFocusedFieldAndALongPressInsertsTheLastText() {
        bubble().performClick()
        assertEquals(2, overlays().size) // the bar beside the bubble while the take runs
        dictate({ bubble().performClick() }) { field.text == "Hello 1.0s 0.6s" }
        assertEquals("1.0s 0.6s", Prefs.lastTranscript(app))
        assertEquals(1, overlays().size)

        // The long press puts the last transcript in again, after a space.
        assertTrue(bubble().performLongClick())
        assertEquals("Hello 1.0s 0.6s 1.0s 0.6s", field.text.toString())
    }

    @Test
    fun withNoFieldTheTextLandsOnTheClipboard() {
        // With no window there is no field to type into, so a tap only shows a toast.
        windows()
        bubble().performClick()
        assertEquals(app.getString(R.string.bubble_tap_field), ShadowToast.getTextOfLatestToast())

        shadowOf(field).setRefreshReturnValue(false) // the field goes away during the take
        windows(field)
        bubble().performClick()
        // The windows go before the stop, so the text goes to the clipboard and the node keeps
        // "Hello".
        windows()
        dictate({ bubble().performClick() }) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bubble_on_clipboard) }
        assertEquals("1.0s 0.6s", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Hello", field.text.toString())

        // A new take with the field gone cannot start: the take's overlay goes with the old one.
        windows(field)
        // The take is started while the field is present; then the windows go, and the long press
        // finds nothing to type into.
        bubble().performClick()
        windows()
        assertTrue(bubble().performLongClick())
        assertEquals(app.getString(R.string.bubble_tap_field), ShadowToast.getTextOfLatestToast())
        // Only the bubble is left, with no bar from a take.
        assertEquals(1, overlays().size)
    }

    @Test
    fun startAndStopBroadcastsDriveTheTake() {
        send(Remote.Action.START)
        dictate({ send(Remote.Action.STOP) }) { field.text == "Hello 1.0s 0.6s" }
    }

    @Test
    fun aLearnedKeyIsBoundAndThenStartsAndStopsATake() {
        Prefs.setLearning(app, Remote.Action.TOGGLE)
        // While learning, the first key pressed is bound to TOGGLE and consumed. Learning then
        // ends, and a toast names the key.
        assertTrue(key(KeyEvent.KEYCODE_HEADSETHOOK))
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, Prefs.keyFor(app, Remote.Action.TOGGLE))
        assertNull(Prefs.learning(app))
        assertEquals(Remote.keyName(KeyEvent.KEYCODE_HEADSETHOOK) + " bound", ShadowToast.getTextOfLatestToast())
        // An unbound key is not consumed, so the system still handles it.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))

        key(KeyEvent.KEYCODE_HEADSETHOOK)
        dictate({ key(KeyEvent.KEYCODE_HEADSETHOOK) }) { field.text == "Hello 1.0s 0.6s" }

        // Learned again for another action, the key leaves the first one.
        Prefs.setLearning(app, Remote.Action.DISCARD)
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        // 0 is the stored value for no key: binding the key to DISCARD took it away from TOGGLE.
        assertEquals(0, Prefs.keyFor(app, Remote.Action.TOGGLE))
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        assertEquals(1, overlays().size) // no take started
    }

    @Test
    fun discardLeavesTheFieldAsItWas() {
        send(Remote.Action.START)
        waitFor { heard() }
        send(Remote.Action.DISCARD)
        assertEquals(app.getString(R.string.bubble_discarded), ShadowToast.getTextOfLatestToast())
        assertEquals(1, overlays().size)
        // Gives any late text from the discarded take time to land before the field is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hello", field.text.toString())
        // A discarded take leaves no last transcript.
        assertNull(Prefs.lastTranscript(app))
    }

    @Test
    fun aChangedBubblePreferenceChangesTheOverlay() {
        val density = app.resources.displayMetrics.density
        assertEquals(Gravity.TOP or Gravity.RIGHT, (bubble().layoutParams as WindowManager.LayoutParams).gravity)
        Prefs.setBubbleSide(app, Prefs.SIDE_LEFT)
        Prefs.setBubbleSize(app, 80)
        val params = bubble().layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP or Gravity.LEFT, params.gravity)
        // The size is in dp, so 80 becomes 80 × density pixels.
        assertEquals((80 * density).toInt(), params.width)

        // A free bubble dragged keeps where it was left, across as well as down.
        Prefs.setBubbleSide(app, Prefs.SIDE_FREE)
        Prefs.setBubbleX(app, .5f)
        val (x, y) = params.x to params.y
        fun touch(action: Int, dx: Float, dy: Float) =
            bubble().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f + dx, 100f + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -60f, 45f)
        touch(MotionEvent.ACTION_UP, -60f, 45f)
        val across = app.resources.displayMetrics.widthPixels - params.width
        // The stored X is the fraction of the width the bubble can move across. For example, with
        // x 500 and across 980, the drag to 440 stores about 0.449.
        assertEquals((x - 60f) / across, Prefs.bubbleX(app), 1e-4f)
        assertEquals(x - 60f, params.x.toFloat(), 1f)
        assertEquals(y + 45f, params.y.toFloat(), 1f)

        Prefs.setBubbleOnlyTyping(app, true)
        assertEquals(View.VISIBLE, bubble().visibility) // a field has focus
        windows()
        // Changing the alpha is a preference change made after the field went away. The bubble is
        // expected hidden, and 50 is expected as alpha 0.5.
        Prefs.setBubbleAlpha(app, 50)
        assertEquals(View.GONE, bubble().visibility)
        assertEquals(.5f, bubble().alpha)
    }
}
