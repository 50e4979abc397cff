package app.velnotia.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Owns fetching and moving the model weights, independently of the UI: the
 * work runs on its own thread. Single-flight — at most one copy or download
 * runs at a time; further downloads wait in a queue.
 */
object ModelDownload {
    sealed class Status {
        object Idle : Status()
        data class Running(val done: Long, val total: Long) : Status()
        object Done : Status()
        data class Failed(val message: String) : Status()
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var status: Status = Status.Idle
        private set

    // Models waiting their turn behind the one downloading now.
    private val queue = ConcurrentLinkedQueue<Catalogue.Model>()

    // The model and manifest of the running job. null manifest = "install the
    // newest published build", resolved once on the job's thread.
    @Volatile
    var target: Pair<Catalogue.Model, ModelStore.Manifest?>? = null
        private set

    // The model whose latest install failed — so the UI can offer "retry"
    // this one rather than whatever happens to be installable, which may not
    // even be the selected model.
    @Volatile
    var failedId: String? = null
        private set

    @Volatile
    var moving = false
        private set

    @Volatile
    private var cancel = false
    var listener: ((Status) -> Unit)? = null

    /** Latest published build per catalogue model, from the Hub. */
    private val latestById = ConcurrentHashMap<String, ModelStore.Manifest>()

    // The error of the last check, null when it succeeded; reset to null when
    // a new check starts.
    @Volatile
    var checkError: String? = null
        private set

    // Checking for updates isn't a job: it runs alongside downloads and never
    // changes [status].
    @Volatile
    var checking = false
        private set

    fun latest(id: String): ModelStore.Manifest? = latestById[id]

    fun queued(id: String): Boolean = queue.any { it.id == id }

    /**
     * Ask the Hub what the published builds are. The selected model is
     * checked first so its "update" badge resolves before the others.
     */
    fun check(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        if (checking) return
        val selected = Catalogue.selected(app)
        // Auto-checks are throttled; force always reaches out —
        // but never twice at once.
        if (!force && latestById[selected.id] != null &&
            System.currentTimeMillis() - ModelPrefs.lastCheck(app) < CHECK_EVERY_MS
        ) return
        checking = true
        checkError = null
        // Republishes the unchanged status so listeners see [checking] flip.
        publish(status)
        Thread {
            try {
                Catalogue.refresh(app)
                val sel = Catalogue.selected(app)
                // A failure here fails the whole check, so lastCheck isn't advanced and the next
                // unforced check tries again.
                latestById[sel.id] = ModelStore.checkLatest(app, sel)
                // Then the other installed models; a failure there doesn't
                // fail the check.
                for (m in ModelStore.readyModels(app)) {
                    if (m.id == sel.id) continue
                    runCatching { ModelStore.checkLatest(app, m) }
                        .onSuccess { latestById[m.id] = it }
                }
                ModelPrefs.setLastCheck(app, System.currentTimeMillis())
            } catch (e: Exception) {
                checkError = e.message ?: e.javaClass.simpleName
            } finally {
                checking = false
                publish(status)
            }
        }.start()
    }

    /** The newer published build of [model], if its installed copy is behind. */
    fun updateAvailable(ctx: Context, model: Catalogue.Model = Catalogue.selected(ctx)): ModelStore.Manifest? {
        val latest = latestById[model.id] ?: return null
        val installed = ModelStore.installed(ctx, model) ?: return null
        return if (ModelStore.isReady(ctx, model = model) && !latest.sameWeights(installed)) latest
        else null
    }

    /** Fetch the selected model if it isn't already installed. */
    fun start(ctx: Context) = download(ctx, Catalogue.selected(ctx))

    /**
     * Fetch [model], starting now or waiting its turn. Unavailable models
     * and ones already on disk are ignored.
     */
    fun download(ctx: Context, model: Catalogue.Model) {
        if (!model.available || ModelStore.isReady(ctx, model = model)) return
        if (status is Status.Running) {
            // Neither the running model nor one already waiting is queued twice.
            if (target?.first?.id != model.id && !queued(model.id)) queue.add(model)
            publish(status)
            return
        }
        install(ctx, model, null)
    }

    /** Fetch or queue every catalogue model that isn't installed yet. */
    fun downloadAll(ctx: Context) {
        Catalogue.get(ctx).models.forEach { download(ctx, it) }
    }

    /** Fetch the newer published build of [model], if the last check found one. */
    fun update(ctx: Context, model: Catalogue.Model = Catalogue.selected(ctx)) {
        val latest = latestById[model.id] ?: return
        install(ctx, model, latest)
    }

    private fun install(ctx: Context, model: Catalogue.Model, m: ModelStore.Manifest?) {
        // The bar needs a denominator up front: a pin knows its own; "latest"
        // uses the build the last check found, else the installed one, and a
        // fresh install has no size hint at all until the Hub answers.
        val manifest = m ?: latestById[model.id] ?: ModelStore.installed(ctx, model)
        // Cleared when a new install starts, so a stale retry offer doesn't outlive it.
        failedId = null
        run(ctx, false, manifest?.totalBytes ?: 0, model) { app, report ->
            target = model to manifest
            // Resolution order: the pinned build, then the last check's result, then a fresh Hub
            // query (cached for later), then the installed manifest. With none of these, the job
            // fails.
            val latest = m ?: latestById[model.id]
                ?: runCatching { ModelStore.checkLatest(app, model).also { latestById[model.id] = it } }.getOrNull()
                ?: ModelStore.installed(app, model)
                ?: throw IOException("Couldn't reach Hugging Face to find ${model.name}")
            target = model to latest
            ModelStore.download(app, model, latest, { cancel }, report)
            // A model being rebuilt must not hold an open session on the old
            // directory.
            if (Catalogue.selected(app).id == model.id) Transcriber.unload()
            // Recorded only after the download completes, so an interrupted fetch leaves the
            // previous manifest in place.
            ModelPrefs.setInstalledManifest(app, model.id, latest.toJson())
            // Pruning runs after the new manifest is recorded.
            ModelStore.pruneOld(app, model)
        }
    }

    /** Move the installed model(s) to [to], off the calling thread. No-op while busy. */
    fun relocate(ctx: Context, to: String?) {
        val from = ModelPrefs.modelRoot(ctx)
        // Equal roots, including both null (the default), change nothing.
        if (from == to || status is Status.Running) return
        val app = ctx.applicationContext
        // Only models installed under [from] and not yet under [to] need
        // copying; with none, just switch the root.
        val installed = ModelStore.readyModels(app, from)
            .filter { !ModelStore.isReady(app, to, it) }
        // Nothing to copy, but an open session may still point at the old root, so it is unloaded
        // before the switch.
        if (installed.isEmpty()) {
            Transcriber.unload()
            ModelPrefs.setModelRoot(app, to)
            publish(Status.Idle)
            return
        }
        run(
            app,
            true,
            total = installed.sumOf { ModelStore.installed(app, it)!!.totalBytes },
        ) { _, report ->
            Transcriber.unload()
            // Progress is cumulative across models. With 1 GB and 500 MB models, the second
            // reports from 1 GB up to 1.5 GB.
            var offset = 0L
            for (model in installed) {
                ModelStore.move(app, model, from, to, offset, { cancel }, report)
                offset += ModelStore.installed(app, model)!!.totalBytes
            }
            ModelPrefs.setModelRoot(app, to)
        }
    }

    private fun run(
        ctx: Context,
        moving: Boolean,
        total: Long,
        model: Catalogue.Model? = null,
        job: (Context, (Long) -> Unit) -> Unit,
    ) {
        if (status is Status.Running) return
        val app = ctx.applicationContext
        // Reset per job; a cancel left over from an earlier job would otherwise stop this one at
        // once.
        cancel = false
        this.moving = moving
        // The manifest stays null here; install() fills it in from the job's thread.
        target = model?.let { it to null }
        publish(Status.Running(0, total))
        Thread {
            // Throttle: the byte callback fires per chunk, the UI needs far less.
            var lastDone = 0L
            fun report(done: Long) {
                // Moves report against the summed size. Downloads report against the resolved
                // build's size once the job sets [target]; before that, the up-front hint is used,
                // which is 0 for a fresh install.
                val t = if (moving) total else target?.second?.totalBytes ?: total
                // At most one publish per ~2 MB of progress, plus one when the total is reached,
                // so the final 100% is never skipped.
                if (done - lastDone > 2_000_000 || done == t) {
                    lastDone = done
                    publish(Status.Running(done, t))
                }
            }
            try {
                job(app, ::report)
                publish(Status.Done)
                // Lined-up models start only after this one has landed
                // cleanly: after a cancel or a failure the user asked to stop.
                queue.poll()?.let { next -> main.post { download(app, next) } }
            } catch (e: InterruptedException) {
                // Cancelled: the queue is dropped too.
                queue.clear()
                publish(Status.Idle)
            } catch (e: Exception) {
                // The failure is pinned to the model that was being fetched,
                // so the UI does not offer to retry a different one.
                failedId = target?.first?.id
                queue.clear()
                publish(Status.Failed(e.message ?: e.javaClass.simpleName))
            }
        }.start()
    }

    fun cancel() {
        // The queue is cleared here too, so a job finishing just as the cancel arrives starts
        // nothing after it.
        queue.clear()
        cancel = true
    }

    fun unqueue(model: Catalogue.Model) {
        queue.removeAll { it.id == model.id }
        publish(status)
    }

    fun clearFailure() {
        if (status is Status.Failed) publish(Status.Idle)
    }

    /** How stale Hub answers may be before an unforced check asks again. */
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L

    private fun publish(s: Status) {
        status = s
        // [status] is set immediately for readers on any thread; the listener always runs on the
        // main thread.
        main.post { listener?.invoke(s) }
    }
}
