/*
 * Runs as a JUnit test so that Robolectric can build the app; main runs that one test and turns
 * its result into the exit status. The screen is walked depth first, printing the title and then
 * each visible, non-blank text in layout order.
 */
package app.velnotia.dictation

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command: starts the manifest's launcher activity in Robolectric, as Android
 * does when the app's icon is tapped, and prints the texts on its screen.
 * `mvn -q test-compile exec:java`
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val page = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(page, intent).setup().get()
        // Runs work posted during setup, so the printed texts are the ones the screen settles on.
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.title}")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (v.visibility != View.VISIBLE) return
        // Buttons extend TextView, so their labels print as well.
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before the run, so Robolectric loads the plain Android jars rather than
            // preinstrumented ones.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            // Each failure's trace is printed first; the exit status is 0 when the test passed and
            // 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
