package app.velnotia.core

import android.content.Context
import android.content.SharedPreferences

/** Model settings kept in shared preferences. */
object ModelPrefs {
    /**
     * Every setting here shares the one "prefs" file.
     */
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** User-chosen folder for the model cache; null = the device default. */
    fun modelRoot(ctx: Context): String? = sp(ctx).getString("model_root", null)
    /**
     * apply() writes to disk asynchronously, but reads see the new value at once. Passing null
     * removes the key, so reads fall back to the default.
     */
    fun setModelRoot(ctx: Context, v: String?) =
        sp(ctx).edit().putString("model_root", v).apply()

    /** The model the user picked, by catalogue id; null = the catalogue default. */
    fun selectedModel(ctx: Context): String? = sp(ctx).getString("model_id", null)
    fun setSelectedModel(ctx: Context, v: String) =
        sp(ctx).edit().putString("model_id", v).apply()

    /**
     * The manifest each model was installed from, as JSON
     * (see [ModelStore.Manifest.toJson]); null if none was recorded.
     */
    fun installedManifest(ctx: Context, model: String): String? =
        sp(ctx).getString("installed_manifest_$model", null)

    /**
     * Keyed per model id; null removes that model's record.
     */
    fun setInstalledManifest(ctx: Context, model: String, v: String?) =
        sp(ctx).edit().putString("installed_manifest_$model", v).apply()

    /** The catalogue as last fetched, cached as JSON. */
    fun catalogueJson(ctx: Context): String? = sp(ctx).getString("catalogue", null)
    fun setCatalogueJson(ctx: Context, v: String) =
        sp(ctx).edit().putString("catalogue", v).apply()

    /** Epoch ms of the last completed update check; 0 = never. */
    fun lastCheck(ctx: Context): Long = sp(ctx).getLong("last_check", 0L)
    /**
     * Written only after a check succeeds.
     */
    fun setLastCheck(ctx: Context, v: Long) =
        sp(ctx).edit().putLong("last_check", v).apply()
}
