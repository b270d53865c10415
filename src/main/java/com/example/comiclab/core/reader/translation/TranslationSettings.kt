/*
 * The chat-completions service the page texts are sent to: its HTTPS base address, model name and
 * API key, plus the index of the target language in the translation_languages array.
 */
package com.example.comiclab.core.reader.translation

data class TranslationSettings(
    val address: String,
    val model: String,
    val key: String,
    val targetLanguageIndex: Int,
)
