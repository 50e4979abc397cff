/*
 * Exercises the Models screen by tapping its labelled buttons and waiting on ModelDownload and
 * ModelStore. Files are served from a local hub folder, which setUp fills with a stock build "a"
 * and codeswitch v1.1. Setting hub.held keeps downloads from going on. That lets the tests see the
 * queue, cancel it, or change a file after its manifest is in but before the file itself is
 * fetched. The last three tests check the Catalogue rules: parsing, which model counts as
 * selected, and replacing the bundled catalogue with a served one.
 */
package app.velnotia.dictation

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import app.velnotia.core.Catalogue
import app.velnotia.core.ModelDownload
import app.velnotia.core.ModelPrefs
import app.velnotia.core.ModelStore
import app.velnotia.core.Transcriber
import app.velnotia.dictation.Support.app
import app.velnotia.dictation.Support.tap
import app.velnotia.dictation.Support.texts
import app.velnotia.dictation.Support.waitFor
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Models screen against the Hub stand-in, and the catalogue rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private lateinit var hub: File
    private lateinit var page: Activity

    @Before
    fun setUp() {
        // Each test starts from a reset state, with the hub holding one build of each model and
        // the screen already built.
        Support.reset()
        hub = Support.hub()
        Support.publishStock(hub, "a")
        Support.publishCodeswitch(hub, "v1.1")
        page = Robolectric.buildActivity(ModelsActivity::class.java).setup().get()
    }

    /**
     * Throws at once if the catalogue has no model with that id.
     */
    private fun model(id: String) = Catalogue.model(app, id)!!
    private fun ready(id: String) = ModelStore.isReady(app, model = model(id))
    /**
     * Waits until no download is running, so the next step does not race the job that has just
     * finished its files.
     */
    private fun idle() = waitFor { ModelDownload.status !is ModelDownload.Status.Running }
    /**
     * Presses the positive button of the most recent dialog, then runs what that posts.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().let {
        (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun download(name: String, id: String) {
        tap(page, "Download", near = name)
        // A model can be ready before the download job ends, so the helper waits for both.
        waitFor { ready(id) }
        idle()
    }

    @Test
    fun downloadsAModelUntilItIsReadyAndTranscriberLoadsIt() {
        assertTrue(texts(page).containsAll(listOf("Parakeet", "Recommended", "Coming soon. This model is still being trained.")))
        download("Parakeet", "stock")
        assertTrue(texts(page).containsAll(listOf("Downloaded: v2", "In use: Parakeet")))

        Transcriber.load(app)
        assertTrue(Transcriber.isLoaded(app))
        // One second of square wave at 16000 samples is expected back as "1.0s".
        assertEquals("1.0s", Transcriber.transcribe(app, FloatArray(16000) { if (it % 2 == 0) .3f else -.3f }))
    }

    @Test
    fun aSecondDownloadWaitsInTheQueueAndStartsAfterTheFirst() {
        Support.hub!!.held = true
        // The button offers both models at once; with the hub held, the second one is left
        // waiting.
        tap(page, "Download all (1322 MB)")
        assertTrue(texts(page).containsAll(listOf("Waiting to download", "Cancel all")))
        Support.hub!!.held = false
        waitFor { ready("stock") && ready("codeswitch") }
        idle()
        // With both models ready, the recommended one is in use until Parakeet is chosen.
        assertTrue(texts(page).containsAll(listOf("All models are downloaded.", "In use: Parakeet Codeswitch")))
        tap(page, "Use", near = "Parakeet")
        assertEquals("stock", ModelPrefs.selectedModel(app))
        assertTrue("In use: Parakeet" in texts(page))
    }

    @Test
    fun cancelStopsTheDownloadAndDropsTheQueue() {
        Support.hub!!.held = true
        tap(page, "Download all (1322 MB)")
        tap(page, "Cancel all")
        Support.hub!!.held = false
        waitFor { ModelDownload.status == ModelDownload.Status.Idle }
        // Cancel all stops the running download and empties the queue, so neither model ends up
        // ready.
        assertFalse(ready("stock") || ready("codeswitch") || ModelDownload.queued("codeswitch"))
    }

    @Test
    fun aFileThatDoesNotMatchItsChecksumFailsAndARetrySucceeds() {
        val encoder = File(hub, "cdn.speech.example/models/parakeet-codeswitch/v1.1/encoder.int8.onnx")
        val good = encoder.readText()
        Support.hub!!.held = true
        tap(page, "Download", near = "Parakeet Codeswitch")
        waitFor { ModelDownload.latest("codeswitch") != null } // its manifest is in: the files are next
        // Replacing every e changes the file's content, so its checksum no longer matches.
        encoder.writeText(good.replace('e', 'x'))
        Support.hub!!.held = false
        waitFor { ModelDownload.status is ModelDownload.Status.Failed }
        assertTrue("Download failed: Checksum mismatch for encoder.int8.onnx; deleted, try again" in texts(page))

        encoder.writeText(good)
        download("Parakeet Codeswitch", "codeswitch")

        // A failed update: its retry installs the new build, not a no-op download of the old.
        Support.publishCodeswitch(hub, "v1.2")
        tap(page, "Check for updates")
        waitFor { !ModelDownload.checking }
        val newer = File(hub, "cdn.speech.example/models/parakeet-codeswitch/v1.2/encoder.int8.onnx")
        newer.writeText(newer.readText().replace('e', 'x'))
        tap(page, "Update", near = "Parakeet Codeswitch")
        waitFor { ModelDownload.status is ModelDownload.Status.Failed }
        // Publishing v1.2 again writes its files back unbroken, and after the failed update the
        // button reads Download.
        Support.publishCodeswitch(hub, "v1.2")
        tap(page, "Download", near = "Parakeet Codeswitch")
        waitFor { ModelStore.installed(app, model("codeswitch"))!!.version == "v1.2" }
        idle()
        assertTrue(ready("codeswitch"))
    }

    @Test
    fun checkFindsANewerBuildAndUpdateInstallsItBesideTheOldWhichIsPruned() {
        download("Parakeet", "stock")
        val old = ModelStore.dir(app, model = model("stock"))!!
        // The new stock build, published as v3, is newer than the installed v2.
        Support.publishStock(hub, "b", version = "v3")
        tap(page, "Check for updates")
        waitFor { !ModelDownload.checking }
        assertTrue("Downloaded: v2\nUpdate available: v3" in texts(page))

        tap(page, "Update", near = "Parakeet")
        waitFor { ModelStore.installed(app, model("stock"))!!.version == "v3" }
        idle()
        val now = ModelStore.dir(app, model = model("stock"))!!
        // Only the new version's folder is left under the model's folder.
        assertEquals(listOf(now.name), now.parentFile!!.list()!!.toList())
        assertFalse(old.exists())
        assertTrue(ready("stock"))
        assertTrue("Downloaded: v3" in texts(page))
    }

    @Test
    fun movesTheModelsToAChosenFolderAndBack() {
        download("Parakeet", "stock")
        val private = ModelStore.dir(app, model = model("stock"))!!
        fun choose(treeId: String) {
            tap(page, "Choose a folder")
            val asked = shadowOf(page).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
            shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId)))
        }
        // A tree on a volume other than primary is refused with a toast, and nothing moves.
        choose("1234-ABCD:Models")
        assertEquals(app.getString(R.string.location_unusable), ShadowToast.getTextOfLatestToast())

        // A plain file where the model's folder must go: the move fails and says why.
        val blocked = File(Environment.getExternalStorageDirectory(), "Blocked").apply { mkdirs() }
        // A plain file with the model folder's name makes creating that folder fail.
        File(blocked, "parakeet-tdt-0.6b-v2-int8").writeText("")
        choose("primary:Blocked")
        waitFor { ModelDownload.status is ModelDownload.Status.Failed }
        // The model stays in app storage, and the screen ends its location line with the I/O
        // reason.
        assertTrue(texts(page).any { it.startsWith("In the app's own storage.\n") && it.endsWith("(Not a directory)") })

        choose("primary:Velnotia")
        waitFor { ModelDownload.status == ModelDownload.Status.Done }
        val shared = File(Environment.getExternalStorageDirectory(), "Velnotia")
        assertEquals(shared.path, ModelPrefs.modelRoot(app))
        // The moved files keep the same layout under the chosen folder: the model folder, then the
        // version folder.
        assertTrue(File(shared, "parakeet-tdt-0.6b-v2-int8/${private.name}/encoder.int8.onnx").isFile)
        assertFalse(private.exists())
        assertTrue(ready("stock"))

        tap(page, "Back to app storage")
        // Moving back asks for confirmation first.
        confirm()
        waitFor { ModelPrefs.modelRoot(app) == null }
        assertTrue(File(private, "encoder.int8.onnx").isFile)
        assertTrue("In the app's own storage." in texts(page))
    }

    @Test
    fun deletesAModel() {
        download("Parakeet", "stock")
        tap(page, "Delete", near = "Parakeet")
        // Delete also asks first; afterwards the model's files and its kept manifest are gone.
        confirm()
        assertFalse(ready("stock"))
        assertNull(ModelPrefs.installedManifest(app, "stock"))
        assertTrue("Not downloaded · 661 MB" in texts(page))
    }

    @Test
    fun theManifestHostedModelInstallsFromItsBaseUrl() {
        download("Parakeet Codeswitch", "codeswitch")
        val m = ModelStore.installed(app, model("codeswitch"))!!
        assertEquals("v1.1", m.version)
        // Files are fetched relative to the base URL of the manifest for that version.
        assertEquals("https://cdn.speech.example/models/parakeet-codeswitch/v1.1/", m.baseUrl)
    }

    // ---- the catalogue

    private val bundled get() = app.assets.open(Catalogue.ASSET).bufferedReader().readText()

    @Test
    fun parseRefusesAnotherSchemaAndACatalogueWithNothingToInstall() {
        // The bundled catalogue lists four models.
        assertEquals(4, Catalogue.parse(bundled)!!.models.size)
        // A schema other than 1 yields null, not a partial catalogue.
        assertNull(Catalogue.parse(bundled.replace("\"schema\": 1", "\"schema\": 2")))
        // With no model marked available there is nothing to install, so the catalogue is refused.
        assertNull(Catalogue.parse(bundled.replace("\"available\"", "\"planned\"")))
    }

    @Test
    fun selectedFallsBackToRecommendedThenDefaultThenTheFirstReady() {
        assertEquals("codeswitch", Catalogue.selected(app).id)          // nothing ready: the recommended
        Support.installModel("stock")
        ModelPrefs.setSelectedModel(app, "jachnun")                      // not available: ignored
        assertEquals("stock", Catalogue.selected(app).id)               // the default, as it is ready
        Support.installModel("codeswitch")
        ModelPrefs.setSelectedModel(app, "gone")
        assertEquals("codeswitch", Catalogue.selected(app).id)          // the recommended comes first
    }

    @Test
    fun aRefreshedCatalogueReplacesTheBundledOneAndOneThatDoesNotParseIsIgnored() {
        // The catalogue's refresh address is served from this path in the hub folder.
        val served = File(hub, "huggingface.co/velnotia/catalogue/models.json").apply { parentFile!!.mkdirs() }
        served.writeText(bundled.replace("\"Parakeet\"", "\"Parakeet Two\""))
        Catalogue.refresh(app)
        assertEquals("Parakeet Two", Catalogue.model(app, "stock")!!.name)

        // A served file that is not JSON leaves the last good catalogue in place.
        served.writeText("{ not json")
        Catalogue.refresh(app)
        Support.reset()                                                  // read again from what was kept
        assertEquals("Parakeet Two", Catalogue.model(app, "stock")!!.name)
    }
}
