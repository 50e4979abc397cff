package app.velnotia.core

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalogue of known models, read from the bundled `models.json` asset or from a copy
 * refreshed from `catalogueUrl`. It lists every model the installer offers, plus where each
 * one's files come from and where each model card lives.
 */
object Catalogue {

    /**
     * Must equal the catalogue's "schema" field or parse() rejects it.
     */
    const val SCHEMA = 1

    data class Model(
        val id: String,
        val name: String,
        val summary: String,
        val status: String,
        /** The repo this model downloads from (`null` when none is given). */
        val repo: String?,
        /** The folder in that repo ("" = top-level). */
        val subdir: String,
        /** This model's model card (`null` when none is given). */
        val card: String?,
        /** The label for the version line (`null` when none is given). */
        val versionLabel: String?,
        /** Manifest URL; makes the model installable even without a `repo`. */
        val manifestUrl: String? = null,
    ) {
        val available get() = status == "available" && (!repo.isNullOrEmpty() || !manifestUrl.isNullOrEmpty())
    }

    data class Data(
        /** Where to re-fetch the newest catalogue. */
        val catalogueUrl: String?,
        val default: String,
        val recommended: String,
        val files: List<String>,
        val versionFile: String,
        val models: List<Model>,
    )

    const val ASSET = "models.json"

    @Volatile private var cached: Data? = null

    /** The catalogue: the last successfully-refreshed copy from `catalogueUrl` (persisted across
     *  launches), else the bundled one. The result is cached in memory. */
    fun get(ctx: Context): Data {
        cached?.let { return it }
        val app = ctx.applicationContext
        // A persisted copy that no longer parses, say after a schema bump, falls back to the
        // bundled asset instead of failing.
        val data = ModelPrefs.catalogueJson(app)?.let { parse(it) }
            ?: (app.assets.open(ASSET).bufferedReader().use { it.readText() }.let { parse(it)
                ?: error("bundled models.json does not parse") })
        cached = data
        return data
    }

    fun model(ctx: Context, id: String): Model? = get(ctx).models.firstOrNull { it.id == id }

    /** The model the picker should open on: the user's choice when it's still available; otherwise,
     *  ordering the available models as recommended, default, then the rest, the first one that's
     *  already ready on disk, else the first of them. */
    fun selected(ctx: Context): Model {
        val data = get(ctx)
        val chosen = ModelPrefs.selectedModel(ctx)
            ?.let { id -> data.models.firstOrNull { it.id == id && it.available } }
        // A stored choice that is missing or no longer available is ignored rather than returned.
        if (chosen != null) return chosen
        val ordered = data.models.filter { it.available }.sortedBy {
            // sortedBy is stable, so ties keep catalogue order; when recommended equals default,
            // that model gets rank 0.
            when (it.id) { data.recommended -> 0; data.default -> 1; else -> 2 }
        }
        return ordered.firstOrNull { ModelStore.isReady(ctx, model = it) }
            ?: ordered.first()
    }

    /** Strict decode; null on a schema mismatch, a malformed catalogue or one with no installable
     *  model. Unknown keys are ignored, so new fields are additive and only schema bumps break
     *  old clients. */
    fun parse(json: String): Data? = runCatching {
        val o = JSONObject(json)
        // A schema mismatch yields null rather than an exception, so callers treat it the same as
        // malformed JSON.
        if (o.getInt("schema") != SCHEMA) return@runCatching null
        fun JSONArray.strings() = (0 until length()).map { getString(it) }
        val files = o.getJSONArray("files").strings()
        val models = o.getJSONArray("models").let { arr ->
            (0 until arr.length()).map { i ->
                val m = arr.getJSONObject(i)
                Model(
                    id = m.getString("id"),
                    name = m.getString("name"),
                    summary = m.optString("summary"),
                    status = m.optString("status", "planned"),
                    repo = m.optString("repo").takeIf { it.isNotEmpty() },
                    subdir = m.optString("subdir").trim('/'),
                    card = m.optString("card").takeIf { it.isNotEmpty() },
                    versionLabel = m.optString("version_label").takeIf { it.isNotEmpty() },
                    manifestUrl = m.optString("manifest_url").takeIf { it.isNotEmpty() },
                )
            }
        }
        // Rejecting a catalogue with no available model is what lets selected() call
        // ordered.first() without throwing.
        if (models.none { it.available }) return@runCatching null
        val default = o.getString("default")
        Data(
            catalogueUrl = o.optString("catalogue_url").takeIf { it.isNotEmpty() },
            default = default,
            recommended = o.optString("recommended").ifEmpty { default },
            files = files,
            versionFile = o.optString("version_file", ModelStore.VERSION_FILE),
            models = models,
        )
    }.getOrNull()

    /** Re-fetch `catalogueUrl` and persist a valid catalogue for the next read (one this build
     *  can't parse is ignored — keep what we have). Network errors are swallowed: the
     *  bundled/persisted catalogue stands. */
    fun refresh(ctx: Context) {
        val url = get(ctx).catalogueUrl ?: return
        val json = runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection)
                .apply { connectTimeout = 15_000; readTimeout = 15_000 }
            try {
                // Any non-200 response counts as no catalogue, leaving the current one in place.
                if (conn.responseCode != 200) return@runCatching null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
        }.getOrNull() ?: return
        val data = parse(json) ?: return
        // The raw JSON is stored only after it parses, so a bad download never replaces the
        // working copy.
        ModelPrefs.setCatalogueJson(ctx.applicationContext, json)
        // The refreshed catalogue takes effect in memory at once, not just on the next launch.
        cached = data
    }
}
