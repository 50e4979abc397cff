/*
 * Drives dictation end to end under Robolectric. The try pad activity and the voice keyboard
 * service are built, Support feeds them scripted audio, and each test waits for status or field
 * text before asserting. Spoken parts of 1.0 s and 0.6 s are expected back as "1.0s 0.6s", so
 * every expected transcript can be read off the script. The keyboard is started by hand: private
 * InputMethodService fields are set by reflection, the system's keyboard-switching calls are
 * recorded in switched, and previous is the answer given to a switch back. The last tests call
 * Recorder, Transcriber and TakeDecoder directly and count samples at 16000 a second.
 */
package app.velnotia.dictation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Parcel
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.velnotia.core.Catalogue
import app.velnotia.core.ModelStore
import app.velnotia.core.Recorder
import app.velnotia.core.TakeDecoder
import app.velnotia.core.Transcriber
import app.velnotia.dictation.Support.app
import app.velnotia.dictation.Support.tone
import app.velnotia.dictation.Support.waitFor
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Speech to text on the try pad and the voice keyboard, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @Before
    fun setUp() {
        // Every test starts from the same state: Support is reset, a model is installed and the
        // microphone is granted. The tests that need a missing model or a denied microphone take
        // these away themselves.
        Support.reset()
        Support.installModel()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    // ---- the try pad

    private fun pad(): Activity = Robolectric.buildActivity(TryActivity::class.java).setup().get()
    /**
     * The pad's status line is the main sign the tests use of what the pad is doing.
     */
    private fun Activity.status() = findViewById<TextView>(R.id.try_status).text.toString()
    private fun Activity.mic() = findViewById<ImageButton>(R.id.try_mic)

    @Test
    fun thePadTranscribesAtTheCursorAndCopiesSharesAndClears() {
        val heard = Support.speak(1.0f, 0.6f, silenceAfter = false) // 3.2 s of audio in all
        val pad = pad()
        waitFor { pad.status() == "Tap the mic and speak" }
        // Cursor 5 sits just after "Note:", so the take is expected between it and " ok". "Note:"
        // + " 1.0s 0.6s" + " ok" gives "Note: 1.0s 0.6s ok", with a space put before the inserted
        // text.
        val text = pad.findViewById<EditText>(R.id.try_text).apply { setText("Note: ok"); setSelection(5) }

        pad.mic().performClick()
        // Stops only once the script has been heard and the pad shows a clock under ten seconds
        // with the microphone's name on its second line. Stopping earlier would cut the take
        // short.
        waitFor { heard() && pad.status().startsWith("Listening 0:0") && pad.status().endsWith("\nPhone microphone") }
        pad.mic().performClick()
        waitFor { text.text.toString() == "Note: 1.0s 0.6s ok" }
        // After a take, the status reports the audio length and the time spent, each with one
        // decimal.
        assertTrue(pad.status(), Regex("3\\.2 s of audio in \\d+\\.\\d s").matches(pad.status()))

        pad.findViewById<Button>(R.id.try_copy).performClick()
        assertEquals("Note: 1.0s 0.6s ok", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        pad.findViewById<Button>(R.id.try_share).performClick()
        // Share is expected to start a chooser, so the text is read from the intent wrapped in its
        // EXTRA_INTENT.
        val sent = shadowOf(pad).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Note: 1.0s 0.6s ok", sent.getStringExtra(Intent.EXTRA_TEXT))
        pad.findViewById<Button>(R.id.try_clear).performClick()
        assertEquals("", text.text.toString())
    }

    @Test
    fun thePadSaysWhyItCannotDictate() {
        Support.speak()
        val pad = pad()
        waitFor { pad.mic().isEnabled }
        // Two clicks in a row stop the take before any audio has built up, which the pad reports
        // as too short.
        pad.mic().performClick()
        pad.mic().performClick()
        assertEquals("Too short: speak a little longer", pad.status())

        shadowOf(app as Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        pad.mic().performClick()
        // Robolectric shows no permission dialog, so the denied result is delivered by hand with
        // request code 10.
        pad.onRequestPermissionsResult(10, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Velnotia needs the microphone to hear you", pad.status())

        ModelStore.delete(app, Catalogue.model(app, "stock")!!)
        // A pad built after the model is gone starts with its mic disabled.
        val empty = pad()
        assertFalse(empty.mic().isEnabled)
        assertEquals("No model yet: download one first", empty.status())
    }

    /** An AudioRecord that cannot be opened, as when another app holds the microphone. */
    @Implements(AudioRecord::class)
    class BusyMic {
        /**
         * Counts each attempt to open the recorder and returns AudioRecord.ERROR. The AudioRecord
         * therefore stays uninitialized, and startRecording throws the message the pad shows.
         */
        @Implementation
        protected fun native_setup(
            record: Any?, attributes: Any?, rate: IntArray?, channels: Int, index: Int, format: Int, size: Int,
            session: IntArray?, source: Parcel?, nativeRecord: Long, history: Int, flags: Int,
        ): Int { opened++; return AudioRecord.ERROR }

        /**
         * Counts releases, so the test can check that each failed recorder is released.
         */
        @Implementation
        protected fun native_release() { released++ }

        /**
         * These counters are static and shared by every shadowed AudioRecord, so the test zeroes
         * them first.
         */
        companion object { var opened = 0; var released = 0 }
    }

    @Test
    @Config(shadows = [BusyMic::class])
    fun thePadSaysWhenTheMicrophoneIsBusyAndTriesItAfresh() {
        BusyMic.opened = 0; BusyMic.released = 0
        val pad = pad()
        waitFor { pad.mic().isEnabled }
        repeat(2) {
            pad.mic().performClick()
            assertEquals("Microphone error: startRecording() called on an uninitialized AudioRecord.", pad.status())
        }
        // There is one open and one release per tap: the second tap builds a fresh AudioRecord.
        assertEquals(2, BusyMic.opened)
        assertEquals(2, BusyMic.released)
    }

    // ---- the voice keyboard

    private val switched = mutableListOf<String>()
    /**
     * The answer that a recorded switchToPreviousInputMethod call gives. JUnit makes a new test
     * instance per test, so this and switched start fresh each time.
     */
    private var previous = false

    private class Keyboard(val ime: VoiceImeService, val view: View, val field: EditText) {
        /**
         * Idles the main looper after the click, so posted work has run before the test looks at
         * the field or the status.
         */
        fun tap(id: Int) { view.findViewById<View>(id).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle() }
        fun status() = view.findViewById<TextView>(R.id.status).text.toString()
    }

    /** The voice keyboard, started on a text field as the system starts it. */
    private fun keyboard(text: String = "", info: EditorInfo = EditorInfo()): Keyboard {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(app).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT; imeOptions = info.imeOptions
            setText(text); app.setContentView(this); requestFocus(); setSelection(text.length)
        }
        // setupService only creates the service; the input connection and editor info that the
        // system would pass are set next by reflection.
        val ime = Robolectric.setupService(VoiceImeService::class.java)
        fun set(name: String, v: Any) = android.inputmethodservice.InputMethodService::class.java
            .getDeclaredField(name).apply { isAccessible = true }.set(ime, v)
        // The field's side of a key press, which Robolectric does not deliver from a keyboard.
        set("mStartedInputConnection", object : InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            // Only a DEL press is acted on, deleting one character before the cursor. Every other
            // key event is swallowed and reported as sent.
            override fun sendKeyEvent(e: KeyEvent): Boolean {
                if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_DEL) deleteSurroundingText(1, 0)
                return true
            }
        })
        set("mInputEditorInfo", info)
        // The system's side of switching keyboards: it keeps what it was asked.
        val ops = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, args ->
            if (m.name == "setInputMethod" || m.name == "switchToPreviousInputMethod") switched += m.name + ((args[0] as? String)?.let { ":$it" } ?: "")
            // Switch calls carry a CompletableFuture as their last argument. It is completed so
            // that a caller waiting on it gets an answer: previous for the switch back, null
            // otherwise.
            @Suppress("UNCHECKED_CAST")
            (args?.lastOrNull() as? CompletableFuture<Any?>)?.complete(if (m.name == "switchToPreviousInputMethod") previous else null)
            // Every proxied call returns null.
            null
        } as IInputMethodPrivilegedOperations
        (android.inputmethodservice.InputMethodService::class.java.getDeclaredField("mPrivOps")
            .apply { isAccessible = true }.get(ime) as InputMethodPrivilegedOperations).set(ops)
        // The input view is created before input starts on it.
        val view = ime.onCreateInputView()
        ime.onStartInputView(info, false)
        return Keyboard(ime, view, field)
    }

    @Test
    fun theKeyboardDictatesIntoTheFieldAndSwitchesBack() {
        // The other keyboard is the only enabled one and is stored as the one to return to, so the
        // switch after the take is expected to name its id.
        val other = InputMethodInfo("org.other.keys", "org.other.keys.Ime", "Other keys", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(other))
        Prefs.setReturnIme(app, other.id)
        val heard = Support.speak(1.0f, 0.6f)
        val k = keyboard("Dear Sam,")
        // With no preference set, the keyboard starts listening as soon as input starts.
        assertEquals("Listening · Phone microphone", k.status())
        waitFor { heard() }
        k.view.findViewById<View>(R.id.mic).performClick()
        // A field opened while the take is still being transcribed starts no take over it.
        k.ime.onFinishInputView(true)
        k.ime.onStartInputView(EditorInfo(), false)
        assertEquals("Tap to speak", k.status())
        waitFor { k.field.text.toString() == "Dear Sam, 1.0s 0.6s" }
        assertEquals("1.0s 0.6s", Prefs.lastTranscript(app))
        // Exactly one switch happens after the text lands, to the stored keyboard.
        assertEquals(listOf("setInputMethod:" + other.id), switched)
    }

    @Test
    fun aTakeCanBePausedRenewedAndDiscarded() {
        Support.speak(1.0f)
        val k = keyboard("Hi")
        // While paused, the status clock reads under ten seconds and the button becomes Resume.
        k.tap(R.id.pause)
        assertTrue(k.status(), k.status().startsWith("Paused 0:0"))
        assertEquals("Resume", k.view.findViewById<Button>(R.id.pause).text.toString())
        k.tap(R.id.pause)
        assertTrue(k.status().startsWith("Listening"))
        k.tap(R.id.restart)
        assertEquals("New take", k.status())
        k.tap(R.id.discard)
        assertEquals("Discarded", k.status())
        assertEquals(View.GONE, k.view.findViewById<View>(R.id.take_controls).visibility)
        // Waits a little and drains the looper, so any text still coming from the discarded take
        // has had its chance to land.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Hi", k.field.text.toString())
    }

    @Test
    fun withTypeAsYouGoEachSegmentLandsAsItDecodes() {
        // An 8.5 s part followed by a pause passes the eight-second mark. The recorder cuts a
        // segment there, and its text is expected before the mic is tapped. The 1.0 s rest comes
        // only with the stop.
        Prefs.setTypeAsYouGo(app, true)
        val heard = Support.speak(8.5f, 1.0f)
        val k = keyboard()
        waitFor { k.field.text.toString() == "8.5s" }
        waitFor { heard() }
        k.tap(R.id.mic)
        waitFor { k.field.text.toString() == "8.5s 1.0s" }
    }

    @Test
    fun keysInsertLastAndLeaving() {
        // With auto-start off, no take runs during the key presses; the saved transcript feeds the
        // insert-last key.
        Prefs.setAutoStart(app, false)
        Prefs.setLastTranscript(app, "as said")
        var action = -1
        val k = keyboard("word ", EditorInfo().apply { imeOptions = EditorInfo.IME_ACTION_SEND })
        k.field.setOnEditorActionListener { _, a, _ -> action = a; true }
        k.tap(R.id.comma)
        k.tap(R.id.space)
        k.tap(R.id.period)
        // The expected text shows each punctuation key dropping a space just before the cursor.
        // "word " with a comma gives "word,", a space gives "word, ", and a period gives "word,.".
        assertEquals("word,.", k.field.text.toString())
        k.tap(R.id.backspace)
        assertEquals("word,", k.field.text.toString())
        k.tap(R.id.enter)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)

        previous = true
        // With previous set true, the switch back succeeds. The saved text is expected after a
        // space, and then the keyboard asks once for the previous input method.
        k.tap(R.id.insert_last)
        assertEquals("word, as said", k.field.text.toString())
        assertEquals(listOf("switchToPreviousInputMethod"), switched)
    }

    // ---- the rules under them

    @Test
    fun theRecorderCutsAfterAPauseOnceEightSecondsAreInAndHardCutsAtTheQuietestChunk() {
        // Feeds the script and runs a Recorder until the script has been heard. It returns the
        // sample count of each segment cut; the list is synchronized because segments may arrive
        // from another thread.
        fun segments(script: ShortArray): List<Int> {
            val heard = Support.feed(script)
            val cuts = java.util.Collections.synchronizedList(ArrayList<Int>())
            val rec = Recorder(onLevel = {}, onLimit = {}, onSegment = { cuts += it.size })
            rec.start()
            waitFor { heard() }
            rec.cancel()
            return cuts
        }
        // A pause at 3 s is too early; the one at 10 s cuts once 0.6 s of it is in.
        assertEquals(listOf(169600), segments(tone(3f) + tone(1f, 0f) + tone(6f) + tone(1f, 0f)))

        // Speech with short dips never pauses long enough: by 28 s it is cut after the quietest
        // chunk of the last 4 s, the silent one that ends at 25.5 s.
        val speech = (0 until 60).map { i -> tone(.4f) + tone(.1f, if (i == 50) 0f else .002f) }.reduce { a, b -> a + b }
        // Each of the 60 rounds is 0.5 s long. Round 50, the silent one, runs from 25.0 to 25.5 s,
        // and 25.5 × 16000 = 408000.
        assertEquals(408000, segments(speech).first())
    }

    @Test
    fun trimKeepsTheSpeechWithItsMarginsAndLeavesQuietAudioWhole() {
        // Three seconds of silence, with a one-second tone starting at sample 3200 (0.2 s in),
        // scaled into the −1..1 range.
        val take = FloatArray(16000 * 3).also { a -> tone(1f).forEachIndexed { i, s -> a[3200 + i] = s / 32768f } }
        // The trimmed take keeps the 3200 samples before the tone and 5600 (0.35 s) after it:
        // 24800 of the 48000.
        assertEquals(3200 + 16000 + 5600, Transcriber.trim(take).size)
        val quiet = FloatArray(16000)
        // All-silent audio comes back as the very same array, not a copy. So does the 3000-sample
        // head of take, which ends before the tone starts.
        assertTrue(Transcriber.trim(quiet) === quiet)
        val short = take.copyOf(3000)
        assertTrue(Transcriber.trim(short) === short)
    }

    @Test
    fun theDecoderKeepsTheOrderOfItsSegmentsAndReportsAFailureAsAResult() {
        fun floats(s: ShortArray) = FloatArray(s.size) { s[it] / 32768f }
        // Runs finish and waits for its callback, then returns the Result it was given.
        fun finish(take: TakeDecoder, tail: FloatArray): Result<String> {
            var result: Result<String>? = null
            take.finish(tail) { result = it }
            waitFor { result != null }
            return result!!
        }
        val take = TakeDecoder(app)
        take.add(floats(tone(1.2f)))
        take.add(floats(tone(.5f)))
        // Two added segments and the tail come back joined in the order they were given.
        assertEquals("1.2s 0.5s 0.3s", finish(take, floats(tone(.3f))).getOrThrow())

        // The model is unloaded and its joiner file deleted before a new decoder is built. The
        // failure is expected as a Result whose message names that file, not as a thrown
        // exception.
        Transcriber.unload()
        ModelStore.file(app, "joiner.int8.onnx").delete()
        val broken = TakeDecoder(app)
        broken.add(floats(tone(1f)))
        assertTrue(finish(broken, floats(tone(1f))).exceptionOrNull()!!.message!!.contains("joiner.int8.onnx"))
    }
}
