/*
 * Describes one offline voice file: its cue, locale, file name and expected MD5.
 */
package com.veltador.module.mediavoice

data class OfflineVoiceAssetEntry(
    val cueCode: String,
    val localeTag: String,
    val fileName: String,
    val expectedMd5Hex: String
)
