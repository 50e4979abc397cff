package app.velnotia.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Where a model's files live, which version of it is installed, and how to fetch and
 * verify a newer one - from Hugging Face, or from a manifest-hosted CDN.
 */
object ModelStore {

    /**
     * The bundled default manifest for each model id, used until a manifest has been
     * recorded in ModelPrefs.
     *
     * [download] checks every file that carries a sha256 against it. tokens.txt has no
     * checksum and is only size-checked. The codeswitch entry carries its own base_url,
     * and [url] downloads from there instead of constructing a Hugging Face URL.
     */
    val BUNDLED: Map<String, Manifest> = mapOf(
        "stock" to Manifest(
            version = "v2",
            revision = "1ab9323565ddb038682214b292f588070a538ce2",
            files = listOf(
                ModelFile(
                    name = "encoder.int8.onnx",
                    size = 652184296L,
                    sha256 = "a32b12d17bbbc309d0686fbbcc2987b5e9b8333a7da83fa6b089f0a2acd651ab",
                ),
                ModelFile(
                    name = "decoder.int8.onnx",
                    size = 7257753L,
                    sha256 = "b6bb64963457237b900e496ee9994b59294526439fbcc1fecf705b31a15c6b4e",
                ),
                ModelFile(
                    name = "joiner.int8.onnx",
                    size = 1739080L,
                    sha256 = "7946164367946e7f9f29a122407c3252b680dbae9a51343eb2488d057c3c43d2",
                ),
                ModelFile(name = "tokens.txt", size = 9384L, sha256 = null),
            ),
        ),
        "codeswitch" to Manifest(
            version = "v1.0",
            revision = "bb137e504b9733fc582e03936477fe190dd4a464",
            files = listOf(
                ModelFile(
                    name = "encoder.int8.onnx",
                    size = 652282307L,
                    sha256 = "aff69ffe1187d1c52a1c98ec2a4674a5cd9a1ea42af26c7576f4fbde0f877bb5",
                ),
                ModelFile(
                    name = "decoder.int8.onnx",
                    size = 7257753L,
                    sha256 = "682b2b4b99c4391fcb067199e5a39094cf69b83d3a3c26a6f6ac9f837148ec3c",
                ),
                ModelFile(
                    name = "joiner.int8.onnx",
                    size = 1739080L,
                    sha256 = "2afe3966a97ad97488b1e6a1ee32e73b1008e8adedfae10adae4a9c9fad1074a",
                ),
                ModelFile(name = "tokens.txt", size = 9384L, sha256 = null),
            ),
            baseUrl = "https://cdn.speech.example/models/parakeet-codeswitch/v1.0/sherpa-onnx-int8/",
        ),
    )

    /** The currently selected model. */
    private fun sel(ctx: Context) = Catalogue.selected(ctx)

    /** Last installed manifest for a model, or the bundled default if none was recorded. */
    fun installed(ctx: Context, model: Catalogue.Model = sel(ctx)): Manifest? = ModelPrefs
        .installedManifest(ctx, model.id)
        ?.let { Manifest.fromJson(it) }
        ?: BUNDLED[model.id]

    /** Joins the non-empty segments with "/", so an empty subdir leaves no doubled slash. */
    private fun path(vararg parts: String) =
        parts.filter { it.isNotEmpty() }.joinToString("/")

    /** One download URL: under the manifest's base_url if it has one, else the Hugging Face
     * resolve URL for the manifest's revision. */
    fun url(model: Catalogue.Model, m: Manifest, name: String) =
        m.baseUrl?.let { base -> base + name }
            ?: path("https://huggingface.co", model.repo!!, "resolve", m.revision, model.subdir, name)

    /** The on-disk folder name for a model under a custom root: the last segment of its
     * repo name, or the model id when it has no repo. */
    fun sharedFolder(model: Catalogue.Model): String = model.repo?.substringAfterLast('/') ?: model.id

    /** A model's folder: under the app-private "models" folder by id when no root is set,
     * otherwise under the root as [sharedFolder]. The actual files sit in a sub-folder named
     * {version}-{revsuffix}, so a newer download lands beside the previous one. */
    fun base(
        ctx: Context,
        root: String? = ModelPrefs.modelRoot(ctx),
        model: Catalogue.Model = sel(ctx),
    ) =
        File(
            root ?: File(ctx.filesDir, "models").absolutePath,
            if (root != null) sharedFolder(model) else model.id,
        )

    /** The directory that holds the live files for [m]. */
    fun dir(
        ctx: Context,
        root: String? = ModelPrefs.modelRoot(ctx),
        model: Catalogue.Model = sel(ctx),
        m: Manifest? = installed(ctx, model),
    ) = m?.let { File(base(ctx, root, model), it.dirName) }

    /** Resolve a model file, or throw if the model was never installed. */
    fun file(ctx: Context, name: String): File =
        dir(ctx)?.let { File(it, name) } ?: error("no model")

    /** True only when [m]'s files are all present at the expected sizes. */
    fun isReady(
        ctx: Context,
        root: String? = ModelPrefs.modelRoot(ctx),
        model: Catalogue.Model = sel(ctx),
        m: Manifest? = installed(ctx, model),
    ): Boolean {
        val d = dir(ctx, root, model, m) ?: return false
        // m is non-null here, because dir returns null whenever m is null.
        return m!!.files.all { f -> File(d, f.name).let { it.exists() && it.length() == f.size } }
    }

    /**
     * Delete every entry in [model]'s base folder except the installed version's folder.
     */
    fun pruneOld(ctx: Context, model: Catalogue.Model = sel(ctx)) {
        // keep is null when no manifest resolves. Then no name matches it and every entry under
        // the base folder is deleted.
        val keep = dir(ctx, model = model)?.name
        // listFiles gives null when the base folder does not exist, so nothing happens.
        base(ctx, model = model).listFiles()?.filter { it.name != keep }
            ?.forEach { it.deleteRecursively() }
    }

    /** Remove a model's files - its whole folder in app storage, or the installed version's
     * folder under a custom root - and clear that model's manifest record. */
    fun delete(ctx: Context, model: Catalogue.Model) {
        // With no custom root the model's whole folder goes. Under a custom root only the
        // installed version's folder is removed, and other entries there stay.
        if (ModelPrefs.modelRoot(ctx) == null) base(ctx, null, model).deleteRecursively()
        else dir(ctx, model = model)?.deleteRecursively()
        // Clearing the record makes installed() fall back to the bundled manifest, if there is
        // one.
        ModelPrefs.setInstalledManifest(ctx, model.id, null)
    }

    // ---- Version discovery ----

    /**
     * Fetch the model's newest manifest. A manifest-hosted model asks its manifest URL.
     * Otherwise ask the Hugging Face repo for the current main commit and list the model's
     * subdir at that commit for the catalogue's files. Throws if the model has neither.
     */
    fun checkLatest(ctx: Context, model: Catalogue.Model = sel(ctx)): Manifest {
        val names = Catalogue.get(ctx).files
        // A manifest URL takes precedence over a repo.
        model.manifestUrl?.let { return fromCdn(it, names) }
        val repo = model.repo ?: throw IOException("${model.name} is not published yet")
        val api = "https://huggingface.co/api/models/$repo/revision/main"
        // The main branch is pinned to its commit sha, so the listing, the version file and later
        // downloads all read the same commit.
        val revision = JSONObject(get(api)).getString("sha")
        // path() drops an empty subdir, so the tree URL gets no doubled slash.
        val tree = get("https://huggingface.co/${path("api/models", repo, "tree", revision, model.subdir)}")
        val arr = org.json.JSONArray(tree)
        // Entries are keyed by their last path segment, which drops the subdir prefix. If two
        // entries share a name, the later one wins.
        val entries = (0 until arr.length()).map { arr.getJSONObject(it) }
            .associateBy { it.getString("path").substringAfterLast('/') }
        val files = names.map { name ->
            val e = entries[name]
                ?: throw IOException("$name missing from $repo/${model.subdir} at ${revision.take(12)}")
            ModelFile(
                name = name,
                size = e.getLong("size"),
                // Only LFS files carry an oid identical to the on-disk file's sha256;
                // small inline files have git-blob shas, so record their size alone.
                sha256 = e.optJSONObject("lfs")?.getString("oid"),
            )
        }
        // Prefer the version the repo's own version file states; fall back to the
        // catalogue's label, then to the short revision.
        val version = runCatching {
            // Any failure here yields null: an HTTP error, a missing file, invalid JSON or no
            // "version" key.
            JSONObject(
                get("https://huggingface.co/${path(repo, "resolve", revision, model.subdir, Catalogue.get(ctx).versionFile)}")
            ).getString("version")
        }.getOrNull()
        return Manifest(
            version = version ?: model.versionLabel ?: "rev ${revision.take(7)}",
            revision = revision,
            files = files,
        )
    }

    /**
     * A manifest-hosted model: its manifest.json lists each file's size and sha256 (or
     * null), plus its base_url, version and revision. Same Manifest shape out as the
     * Hugging Face path, so download and verify are one code path for both.
     */
    private fun fromCdn(manifestUrl: String, names: List<String>): Manifest {
        val j = JSONObject(get(manifestUrl))
        val byName = j.getJSONObject("files")
        val files = names.map { name ->
            val e = byName.optJSONObject(name)
                ?: throw IOException("$name missing from $manifestUrl")
            ModelFile(
                name = name,
                size = e.getLong("size"),
                sha256 = if (e.isNull("sha256")) null else e.getString("sha256"),
            )
        }
        // A base_url from config may lack the trailing slash url() expects.
        val base = j.getString("base_url").let { if (it.endsWith("/")) it else "$it/" }
        return Manifest(
            version = j.getString("version"),
            revision = j.getString("revision"),
            files = files,
            baseUrl = base,
        )
    }

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
        }
        try {
            // Any status other than 200 throws. The body is read whole into a String.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** Every available model with its files present, in catalogue order. */
    fun readyModels(
        ctx: Context,
        root: String? = ModelPrefs.modelRoot(ctx),
    ): List<Catalogue.Model> = Catalogue.get(ctx).models.filter { it.available && isReady(ctx, root, it) }

    /**
     * Copy every file of [model] from [from]'s folder into [to]'s (null = the app-private
     * default), reporting bytes copied on top of [offset]. Files already at full size in the
     * destination are skipped. A source in the app-private default folder is deleted afterwards.
     */
    fun move(
        ctx: Context,
        model: Catalogue.Model,
        from: String?,
        to: String?,
        offset: Long,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ) {
        // This requires an installed manifest and fails with a NullPointerException when none
        // resolves.
        val m = installed(ctx, model)!!
        val src = dir(ctx, from, model, m)!!
        val dst = dir(ctx, to, model, m)!!
        dst.mkdirs()
        var done = offset
        for (f in m.files) {
            val target = File(dst, f.name)
            // Already here at full size: an interrupted move picks up where it left off.
            if (!(target.exists() && target.length() == f.size)) {
                // The copy goes to a .part file first. It is only renamed once its length matches.
                val partFile = File("${target.path}.part")
                File(src, f.name).inputStream().use { input ->
                    partFile.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var copied = 0L
                        while (true) {
                            // Cancelling leaves the .part behind, and the next move rewrites it
                            // from the start.
                            if (cancelled()) throw InterruptedException("cancelled")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            copied += n
                            progress(done + copied)
                        }
                    }
                }
                // A short copy must never pass for the file.
                if (partFile.length() != f.size || !partFile.renameTo(target)) {
                    partFile.delete()
                    throw IOException("Could not copy ${f.name}")
                }
            }
            // done grows by the full size even for skipped files, so progress ends at offset +
            // totalBytes.
            done += f.size
            progress(done)
        }
        // Only a source in the app-private default folder is removed.
        if (from == null) src.deleteRecursively()
    }

    /**
     * Download + verify every file of [m] into [m]'s folder under [model]'s base dir. Resumes
     * partial files. Skips files already present at the right size. Calls [progress] as bytes
     * arrive. Throws on any failure (network, free space, checksum, cancellation).
     */
    fun download(
        ctx: Context,
        model: Catalogue.Model,
        m: Manifest,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ) {
        // dir is non-null here because m is passed explicitly.
        val d = dir(ctx, model = model, m = m)!!.also { it.mkdirs() }

        // Preflight: count the bytes still to fetch, so a full disk fails with one readable
        // message before any download starts.
        val needed = m.files.sumOf { f ->
            val target = File(d, f.name)
            if (target.exists() && target.length() == f.size) 0L
            else f.size - File("${target.path}.part").length().coerceAtMost(f.size)
        }
        // The bytes still missing plus 50 MB must fit. For example, 600 MB left to fetch needs at
        // least 650 MB usable.
        if (d.usableSpace < DISK_MARGIN + needed) {
            throw IOException(
                "Not enough free space: need ${needed / 1_000_000} MB, have ${d.usableSpace / 1_000_000} MB"
            )
        }

        var done = 0L
        m.files.forEach { f ->
            val target = File(d, f.name)
            // A file already in place still counts towards progress, so the total always ends at
            // totalBytes.
            if (target.exists() && target.length() == f.size) { done += f.size; progress(done); return@forEach }
            // Resume: a .part longer than the file is a corrupt leftover, so discard it
            // for a fresh start.
            val part = File("${target.path}.part")
            if (part.length() > f.size) part.delete()
            // The loop ends only when the .part reaches the manifest size. A stream that ends
            // early just triggers another ranged request from the new length.
            while (part.length() < f.size) {
                if (cancelled()) throw InterruptedException("cancelled")
                val conn = (URL(url(model, m, f.name)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000; readTimeout = 30_000
                    instanceFollowRedirects = true
                    // The Range header is sent only when some bytes already exist, so a fresh file
                    // is asked for whole.
                    if (part.length() > 0) setRequestProperty("Range", "bytes=${part.length()}-")
                }
                val resume = part.length()
                val code = conn.responseCode
                // A 206 means the server honoured the Range header and the bytes continue the
                // .part. A plain 200 resends the whole file, so the .part is rewritten from zero
                // rather than appended.
                val append = code == 206
                if (code != 200 && !append) {
                    conn.disconnect()
                    throw IOException("HTTP $code for ${f.name}")
                }
                // On a 206, progress counts from the bytes already on disk. Without this the bar
                // would jump back to the start of this file on every resume.
                val start = if (append) resume else 0L
                conn.inputStream.use { input ->
                    java.io.FileOutputStream(part, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var got = start
                        while (true) {
                            // Cancelling throws between 64 KiB chunks and keeps the .part, so the
                            // next download resumes from its length.
                            if (cancelled()) throw InterruptedException("cancelled")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n); got += n
                            progress(done + got)
                        }
                    }
                }
                // Each pass closes its connection before the loop may open a new ranged one.
                conn.disconnect()
            }
            // A file with no sha256 is accepted on its length alone. The hash is compared as a
            // lowercase hex string, case-sensitively.
            f.sha256?.let { expected -> if (sha256(part) != expected) {
                part.delete(); throw IOException("Checksum mismatch for ${f.name}; deleted, try again")
            } }
            // Publish by rename so readers never see a half file.
            if (!part.renameTo(target)) throw IOException("Could not move ${f.name} into place")
            // done grows by the full size, so the next file's progress starts from this file's
            // end.
            done += f.size; progress(done)
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Two lowercase hex digits per byte give 64 characters, the same form as the manifest
        // entries.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    data class ModelFile(val name: String, val size: Long, val sha256: String?)

    data class Manifest(
        val version: String,
        val revision: String,
        val files: List<ModelFile>,
        /** Download base for a model hosted outside Hugging Face; null means Hugging Face. */
        val baseUrl: String? = null,
    ) {
        /**
         * This is the sum of the manifest sizes, regardless of what is already on disk.
         */
        val totalBytes: Long get() = files.sumOf { it.size }

        /** Files are saved under {version}-{first-12-of-revision} so an update lands beside the
         * current copy instead of overwriting it. */
        val dirName: String get() = "$version-${revision.take(12)}"

        /** True when [other] names the same files with the same checksums - or the same sizes,
         * where a file has no checksum - regardless of the version or revision. */
        fun sameWeights(other: Manifest): Boolean {
            // Each file becomes a pair of its name and its sha256, or its size as text when it has
            // no sha256. Order and version do not matter, so two manifests whose tokens.txt are
            // both 9384 bytes and unchecksummed count as equal for that file.
            fun digest(m: Manifest) = m.files.map { it.name to (it.sha256 ?: it.size.toString()) }.toSet()
            return digest(this) == digest(other)
        }

        /** Serialized for ModelPrefs so the app knows exactly what it installed. */
        fun toJson(): String = JSONObject()
            .put("version", version).put("revision", revision)
            .apply { baseUrl?.let { put("base_url", it) } }
            .put("files", org.json.JSONArray(files.map {
                // A missing checksum is written as JSON null, which fromJson's isNull check turns
                // back into null.
                JSONObject().put("name", it.name).put("size", it.size).put("sha256", it.sha256 ?: JSONObject.NULL)
            }))
            .toString()

        companion object {
            fun fromJson(s: String): Manifest {
                val o = JSONObject(s)
                val arr = o.getJSONArray("files")
                return Manifest(
                    version = o.getString("version"), revision = o.getString("revision"),
                    baseUrl = o.optString("base_url").takeIf { it.isNotEmpty() },
                    files = (0 until arr.length()).map { i ->
                        val f = arr.getJSONObject(i)
                        ModelFile(f.getString("name"), f.getLong("size"),
                            f.let { if (it.isNull("sha256")) null else it.getString("sha256") })
                    },
                )
            }
        }
    }

    /** Free headroom required beyond the bytes left to fetch. */
    private const val DISK_MARGIN = 50_000_000L

    const val VERSION_FILE = "version.json"
}
