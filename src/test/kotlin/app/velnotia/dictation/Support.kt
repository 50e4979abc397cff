package app.velnotia.dictation

import android.app.Activity
import android.content.Context
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.velnotia.core.Catalogue
import app.velnotia.core.ModelDownload
import app.velnotia.core.ModelPrefs
import app.velnotia.core.ModelStore
import hub.HubStandIn
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment

/** Helpers shared by the tests: the app's singletons reset, the Hub stand-in, sound, and the screen. */
object Support {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The singletons outlive a test in Robolectric's sandbox: start each test afresh. */
    fun reset() {
        // The fields are private, so reflection is used to clear them.
        fun set(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)
        set(Catalogue, "cached", null)
        // The download is cancelled before its fields are reset, so a running job cannot write
        // over them.
        ModelDownload.cancel()
        set(ModelDownload, "status", ModelDownload.Status.Idle)
        set(ModelDownload, "checking", false)
        set(ModelDownload, "checkError", null)
        set(ModelDownload, "failedId", null)
        (ModelDownload.javaClass.getDeclaredField("latestById").apply { isAccessible = true }.get(ModelDownload) as MutableMap<*, *>).clear()
        // A listener left over from an earlier test's page would otherwise still be called.
        ModelDownload.listener = null
        // Environment.isExternalStorageManager() asks for the shared storage and the app's package.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
    }

    /** Runs the main looper until [done], while the app's threads work. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Idling the main looper runs the callbacks that worker threads post to it.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException once the time runs out, rather than spinning forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    // ---- the screen

    /** The visible text views under [root], in screen order. */
    private fun shown(root: View): List<TextView> = buildList {
        fun walk(v: View) {
            // A hidden view hides its whole subtree, even children marked visible.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    fun texts(root: View): List<String> = shown(root).map { it.text.toString() }

    fun texts(a: Activity) = texts(a.window.decorView)

    private fun find(root: View, label: String): List<View> = shown(root).filter { it.text.toString() == label }

    /** Taps the visible view whose text is [label] (the last one, when several say it), or the
     *  one nearest the text [near], as in a card. */
    fun tap(a: Activity, label: String, near: String? = null) {
        var scope = near?.let { find(a.window.decorView, it).first() } ?: a.window.decorView
        // The search widens one parent at a time until the label is in scope.
        while (find(scope, label).isEmpty() && scope.parent is View) scope = scope.parent as View
        val found = find(scope, label)
        check(found.isNotEmpty()) { "no \"$label\" on screen: ${texts(a)}" }
        var v = found.last()
        // The text view itself may not be clickable, so the tap goes to the nearest clickable
        // ancestor, such as the row.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ---- sound

    /** [seconds] of a 440 Hz tone at [level] of full scale (0 is silence). */
    fun tone(seconds: Float, level: Float = .25f) =
        ShortArray((seconds * 16000).toInt()) { (sin(2 * PI * 440 * it / 16000) * level * 32767).toInt().toShort() }

    /**
     * Feeds each AudioRecord [script] from its start, as fast as it is read, then silence at the
     * pace of real time (or, without [silenceAfter], nothing more). Returns a check that tells
     * when the latest one has read all of it.
     */
    fun feed(script: ShortArray, silenceAfter: Boolean = true): () -> Boolean {
        // Weak keys let finished records be collected without an entry pinning them.
        val read = java.util.Collections.synchronizedMap(java.util.WeakHashMap<AudioRecord, Int>())
        var latest: AudioRecord? = null
        ShadowAudioRecord.setSourceProvider { record ->
            if (read.putIfAbsent(record, 0) == null) latest = record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val at = read[record]!!
                    if (at >= script.size) {
                        // Real-time pacing: 1600 shorts at 16000 Hz sleep 100 ms.
                        Thread.sleep(size * 1000L / 16000)
                        // Without silenceAfter, a finished script reads 0 shorts every time.
                        if (!silenceAfter) return 0
                        data.fill(0, offset, offset + size); return size
                    }
                    // A read is capped at what remains, so the last one may be shorter than size.
                    val n = minOf(size, script.size - at)
                    script.copyInto(data, offset, at, at + n)
                    read[record] = at + n
                    return n
                }
            }
        }
        // False until some record has been created.
        return { latest?.let { read[it]!! >= script.size } == true }
    }

    /** A tone for each length in [sounds] (seconds), each followed by [pause] seconds of silence. */
    fun speak(vararg sounds: Float, pause: Float = 0.8f, silenceAfter: Boolean = true) =
        feed(sounds.map { tone(it) + tone(pause, 0f) }.fold(ShortArray(0)) { a, b -> a + b }, silenceAfter)

    // ---- models

    /** Lays a model's files out where ModelStore looks, with their manifest recorded, and picks it. */
    fun installModel(id: String = "stock"): ModelStore.Manifest {
        val model = Catalogue.model(app, id)!!
        val m = ModelStore.Manifest("v2", "0123456789abcdef0123", Catalogue.get(app).files.map {
            ModelStore.ModelFile(it, 4, null)
        })
        val dir = ModelStore.dir(app, model = model, m = m)!!.apply { mkdirs() }
        m.files.forEach { File(dir, it.name).writeText("test") }
        ModelPrefs.setInstalledManifest(app, id, m.toJson())
        ModelPrefs.setSelectedModel(app, id)
        return m
    }

    var hub: HubStandIn? = null
        private set

    /**
     * Starts the Hub stand-in over a fresh folder and routes huggingface.co and the manifest
     * host to it, in this JVM only; any other https host is refused.
     */
    fun hub(): File {
        hub?.stop()
        val root = Files.createTempDirectory("hub").toFile()
        hub = HubStandIn(root)
        System.setProperty("velnotia.hub.port", hub!!.port.toString())
        try {
            // The factory can be set only once per JVM, and a second call throws an Error.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Routed else null }
        } catch (_: Error) { /* set by an earlier test: it reads the port afresh */ }
        return root
    }

    private object Routed : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host != "huggingface.co" && u.host != "cdn.speech.example") throw IOException("no network in tests: ${u.host}")
            return URL("http://127.0.0.1:${System.getProperty("velnotia.hub.port")}/${u.host}${u.file}").openConnection()
        }
    }

    /** Publishes the stock model's files on the stand-in Hub, with [tag] in each so builds differ. */
    fun publishStock(root: File, tag: String, version: String = "v2") {
        val dir = File(root, "huggingface.co/velnotia/parakeet-tdt-0.6b-v2-int8/sherpa-onnx-int8").apply { mkdirs() }
        write(dir, tag)
        File(dir, "version.json").writeText("""{"version":"$version"}""")
    }

    /** Publishes the codeswitch build [version] on the stand-in manifest host. */
    fun publishCodeswitch(root: File, version: String) {
        val dir = File(root, "cdn.speech.example/models/parakeet-codeswitch").apply { mkdirs() }
        File(dir, "version.json").writeText("""{"version":"$version"}""")
        write(File(dir, version).apply { mkdirs() }, version)
    }

    private fun write(dir: File, tag: String) {
        for (name in listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt"))
            // Fifty copies of the line give each file some size, and the tag makes builds differ
            // in content.
            File(dir, name).writeText("$name $tag\n".repeat(50))
    }
}
