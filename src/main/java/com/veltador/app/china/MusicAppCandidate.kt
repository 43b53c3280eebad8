package com.veltador.app.china

/** 候选音乐应用：三语名称与包名。 */
data class MusicAppCandidate(
    val nameZh: String,
    val nameEn: String,
    val nameJa: String,
    val pkg: String
)
