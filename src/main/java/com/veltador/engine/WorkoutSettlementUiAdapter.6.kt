/*
 * Turns a stored workout-history JSON string into a list of SavedWorkoutSessionRecord values,
 * reading compact short keys and replacing missing, null or mistyped fields with defaults instead
 * of failing. Each array entry passes through small local readers for scalars, then positional GPS
 * track arrays, numeric chart series and marker lists, and finally a few derived fallbacks. The
 * object keeps one shared Json instance and no mutable state, so calls are independent and need no
 * set-up order.
 */
package com.veltador.engine

import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.WorkoutSavePersistenceState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

object WorkoutSettlementUiAdapter {
    private val historyJson = Json { explicitNulls = false }

    /** 解析已保存的训练历史 JSON；非数组或解析失败时返回空列表，非对象条目跳过。 */
    fun parseSavedWorkoutSessionsJson(rawJson: String): List<SavedWorkoutSessionRecord> {
        // Blank input returns early, so an empty or whitespace-only stored value never reaches the
        // parser.
        if (rawJson.isBlank()) return emptyList()
        // Any exception inside, such as malformed JSON or a root that is not an array (jsonArray
        // throws), discards the whole history and yields an empty list rather than a partial one.
        return runCatching {
            val arr = historyJson.parseToJsonElement(rawJson).jsonArray
            // idx counts every raw element, skipped non-objects included, so a third entry lacking
            // "id" gets "S_2" even if an earlier entry was dropped.
            arr.mapIndexedNotNull { idx, el ->
                val obj = el as? JsonObject ?: return@mapIndexedNotNull null
                // JSON null 与类型不符时回落到默认值
                fun st(key: String, def: String = ""): String =
                    (obj[key] as? JsonPrimitive)?.takeIf { it != JsonNull }?.contentOrNull ?: def
                // intOrNull parses the primitive's content, so a quoted "12" reads as 12, while
                // 12.5 or a JSON null falls back to the default.
                fun ni(key: String, def: Int = 0): Int = (obj[key] as? JsonPrimitive)?.intOrNull ?: def
                fun nl(key: String, def: Long = 0L): Long = (obj[key] as? JsonPrimitive)?.longOrNull ?: def
                fun nd(key: String, def: Double = 0.0): Double = (obj[key] as? JsonPrimitive)?.doubleOrNull ?: def
                val trp = obj["track"] as? JsonArray
                val tk = mutableListOf<TaggedGpsTrackPoint>()
                if (trp != null) {
                    for (el2 in trp) {
                        val p = el2 as? JsonArray
                        // Track points are positional arrays of latitude, longitude, optional
                        // accuracy and optional step count; anything with fewer than two elements
                        // is dropped.
                        if (p == null || p.size < 2) continue
                        val la = (p[0] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                        val lo = (p[1] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                        // Missing trailing fields become zero, e.g. [35.1, 137.9] yields accuracy
                        // 0 and step 0.
                        val acc = if (p.size >= 3) ((p[2] as? JsonPrimitive)?.intOrNull ?: 0) else 0
                        val stp = if (p.size >= 4) ((p[3] as? JsonPrimitive)?.longOrNull ?: 0L) else 0L
                        tk.add(TaggedGpsTrackPoint(la, lo, acc, stp))
                    }
                }
                val alt = mutableListOf<Float>()
                val altArr = obj["alt"] as? JsonArray
                if (altArr != null) {
                    // Unreadable entries become 0f instead of being skipped, so this list always
                    // has as many items as the JSON array and positions stay aligned.
                    for (el2 in altArr) alt.add(((el2 as? JsonPrimitive)?.doubleOrNull ?: 0.0).toFloat())
                }
                val altMk = mutableListOf<ChartVerticalEventMarker>()
                val altMkArr = obj["altMk"] as? JsonArray
                if (altMkArr != null) {
                    for (el2 in altMkArr) {
                        // Marker entries that are not objects are skipped; inside a marker, absent
                        // "i", "t" or "l" become 0, 0 and an empty label.
                        val mo = el2 as? JsonObject ?: continue
                        altMk.add(
                            ChartVerticalEventMarker(
                                (mo["i"] as? JsonPrimitive)?.intOrNull ?: 0,
                                (mo["t"] as? JsonPrimitive)?.intOrNull ?: 0,
                                (mo["l"] as? JsonPrimitive)?.contentOrNull ?: ""
                            )
                        )
                    }
                }
                val hrArr = mutableListOf<Int>()
                val hrJson = obj["hr"] as? JsonArray
                // As with altitude, bad heart-rate samples become 0 so the series length matches
                // the stored array.
                if (hrJson != null) { for (el2 in hrJson) hrArr.add((el2 as? JsonPrimitive)?.intOrNull ?: 0) }
                val hrMk = mutableListOf<ChartVerticalEventMarker>()
                val hrMkArr = obj["hrMk"] as? JsonArray
                if (hrMkArr != null) {
                    for (el2 in hrMkArr) {
                        val mo = el2 as? JsonObject ?: continue
                        hrMk.add(
                            ChartVerticalEventMarker(
                                (mo["i"] as? JsonPrimitive)?.intOrNull ?: 0,
                                (mo["t"] as? JsonPrimitive)?.intOrNull ?: 0,
                                (mo["l"] as? JsonPrimitive)?.contentOrNull ?: ""
                            )
                        )
                    }
                }
                val cadArr = mutableListOf<Int>()
                val cadJson = obj["cad"] as? JsonArray
                // Cadence samples follow the same zero-fill rule.
                if (cadJson != null) { for (el2 in cadJson) cadArr.add((el2 as? JsonPrimitive)?.intOrNull ?: 0) }
                // 旧记录缺 persistState 键时标为 LEGACY_UNVERIFIED
                val persistName = st("persistState", "")
                // Matching is on the exact enum name, so an unknown or misspelled value is treated
                // the same as a missing key.
                val persistState = WorkoutSavePersistenceState.entries.firstOrNull { it.name == persistName }
                    ?: WorkoutSavePersistenceState.LEGACY_UNVERIFIED
                // Both null and blank strings collapse to null, so callers only see a non-null
                // saveErr when it has text.
                val saveErr = (obj["saveErr"] as? JsonPrimitive)?.takeIf { it != JsonNull }?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                val conflictReason = (obj["conflictReason"] as? JsonPrimitive)?.takeIf { it != JsonNull }?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                // banisterTrimp 缺键时回落到 trimp。
                val trimp = ni("trimp", 0)
                // A present but non-numeric banisterTrimp also falls back to trimp, since nd uses
                // trimp as its default; e.g. trimp 42 with no usable value gives 42.0.
                val banisterTrimp = if (obj.containsKey("banisterTrimp")) nd("banisterTrimp", trimp.toDouble()) else trimp.toDouble()
                val distM = nd("distM", 0.0)
                // estStrideDistM 缺键时回落到 distM。
                val estStrideDistM = if (obj.containsKey("estStrideDistM")) nd("estStrideDistM", distM) else distM
                // Several record fields come from differently named keys: eq6mwdModelVersion from
                // "snapVer" and prescriptionId from "rxId"; gaitCv and decoup are read as Double
                // and narrowed to Float.
                SavedWorkoutSessionRecord(
                    id = st("id", "S_$idx"),
                    ts = st("ts", ""),
                    totSec = ni("totSec", 0), actSec = ni("actSec", 0), pauSec = ni("pauSec", 0), fastSec = ni("fastSec", 0),
                    steps = ni("steps", 0), distM = distM,
                    kcal = nd("kcal", 0.0), fatG = nd("fatG", 0.0), gluG = nd("gluG", 0.0),
                    ascM = nd("ascM", 0.0), descM = nd("descM", 0.0), maxAlt = nd("maxAlt", 0.0), minAlt = nd("minAlt", 0.0),
                    avgSpm = ni("avgSpm", 0), avgHr = ni("avgHr", 0), maxHr = ni("maxHr", 0), hrr60 = ni("hrr60", 0),
                    gaitCv = nd("gaitCv", 0.0).toFloat(), srcMode = ni("srcMode", 0),
                    track = tk, alt = alt, altMk = altMk, hr = hrArr, hrMk = hrMk, cad = cadArr,
                    planTitle = st("planTitle", "信州大学标准 3+3 间歇快走"),
                    trimp = trimp,
                    decoup = nd("decoup", 0.0).toFloat(), eq6mwd = ni("eq6mwd", 0),
                    estStrideDistM = estStrideDistM,
                    eq6mwdModelVersion = nl("snapVer", 0L),
                    persistState = persistState,
                    saveErr = saveErr,
                    startUtcMs = nl("startUtcMs", 0L),
                    banisterTrimp = banisterTrimp,
                    prescriptionId = st("rxId", "shinshu_standard_3x3"),
                    conflictReason = conflictReason
                )
            }
        }.getOrDefault(emptyList())
    }
}
