/*
 * Keeps the translation service settings and the automatic-translation switch in the
 * "translation" preferences file. Unset values fall back to the translation_default_* strings;
 * the default target language is found by name in translation_languages.
 */
package com.example.comiclab.core.reader.translation

import android.content.Context
import com.example.comiclab.R
import com.example.comiclab.core.store.PrefsGateway

/**
 * Holds no state of its own: every method opens the "translation" file through PrefsGateway on
 * each call, and the keys below are the stored names, so renaming one loses the values already
 * saved under it.
 */
object TranslationSettingsStore {
    private const val PREFS = "translation"
    private const val KEY_ADDRESS = "address"
    private const val KEY_MODEL = "model"
    private const val KEY_KEY = "key"
    private const val KEY_TARGET_LANGUAGE = "target_language_index"
    private const val KEY_AUTOMATIC = "automatic_translation_enabled"

    fun load(context: Context): TranslationSettings {
        val prefs = PrefsGateway.open(context, PREFS)
        // indexOf gives -1 when the default language name is not in the array, and coerceAtLeast
        // turns that into index 0, the first language.
        val defaultLanguage = context.resources.getStringArray(R.array.translation_languages)
            .indexOf(context.getString(R.string.translation_default_target_language)).coerceAtLeast(0)
        return TranslationSettings(
            address = prefs.getString(KEY_ADDRESS, null) ?: context.getString(R.string.translation_default_address),
            model = prefs.getString(KEY_MODEL, null) ?: context.getString(R.string.translation_default_model),
            key = prefs.getString(KEY_KEY, null).orEmpty(),
            targetLanguageIndex = prefs.getInt(KEY_TARGET_LANGUAGE, defaultLanguage),
        )
    }

    /**
     * Writes all four values, so once saved none of them falls back to a resource default again;
     * the automatic-translation switch is left as it is.
     */
    fun save(context: Context, settings: TranslationSettings) {
        PrefsGateway.open(context, PREFS).edit()
            .putString(KEY_ADDRESS, settings.address)
            .putString(KEY_MODEL, settings.model)
            .putString(KEY_KEY, settings.key)
            .putInt(KEY_TARGET_LANGUAGE, settings.targetLanguageIndex)
            .apply()
    }

    /**
     * Off until setAutomaticTranslationEnabled stores a value; it is kept apart from
     * TranslationSettings, so load and save never touch it.
     */
    fun isAutomaticTranslationEnabled(context: Context): Boolean =
        PrefsGateway.open(context, PREFS).getBoolean(KEY_AUTOMATIC, false)

    fun setAutomaticTranslationEnabled(context: Context, enabled: Boolean) {
        PrefsGateway.open(context, PREFS).edit().putBoolean(KEY_AUTOMATIC, enabled).apply()
    }
}
