/*
 * Turns saved workout session records into one compact JSON array string for display. A helper
 * first picks which records to show, bounded by maxDisplayCount. Each kept record then becomes an
 * object with abbreviated keys holding its summary metrics, save and conflict status, and capped
 * or full sample series. The object keeps no state between calls apart from its single Json
 * instance.
 */
package com.veltador.engine

import com.veltador.core.api.SavedWorkoutSessionRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object WorkoutSettlementUiAdapter {

    /**
     * One shared encoder; with prettyPrint off, the array is written with no whitespace or line
     * breaks, which keeps the string short.
     */
    private val historyJson = Json {
        prettyPrint = false
        encodeDefaults = true
        isLenient = false
    }

    // Serializes the display window of saved sessions to a JSON array; any failure yields "[]".
    fun serializeSavedWorkoutSessionsJson(records: List<SavedWorkoutSessionRecord>, maxDisplayCount: Int): String = runCatching {
        // Output order follows this returned list, and only these records are encoded, so records
        // outside the window never reach the JSON.
        val selected = selectDisplayWindowPreservingRetryable(records, maxDisplayCount)
        historyJson.encodeToString(JsonArray.serializer(), JsonArray(selected.map { r ->
            buildJsonObject {
                // Keys are short aliases of the record fields; renaming one changes the JSON shape
                // that readers of this string rely on.
                put("id", JsonPrimitive(r.sessionId))
                put("ts", JsonPrimitive(r.timestampLabel))
                put("startUtcMs", JsonPrimitive(r.startTimeUtcMs))
                put("totSec", JsonPrimitive(r.totalDurationSec))
                put("actSec", JsonPrimitive(r.activeWorkoutSec))
                put("pauSec", JsonPrimitive(r.pausedDurationSec))
                put("fastSec", JsonPrimitive(r.effectiveFastWalkSec))
                put("steps", JsonPrimitive(r.sessionSteps))
                put("distM", JsonPrimitive(r.fusedDistanceMeters))
                put("kcal", JsonPrimitive(r.caloriesKcal))
                put("fatG", JsonPrimitive(r.fatBurnGrams))
                put("gluG", JsonPrimitive(r.glucoseOxidizedGrams))
                put("ascM", JsonPrimitive(r.ascentMeters))
                put("descM", JsonPrimitive(r.descentMeters))
                put("maxAlt", JsonPrimitive(r.maxAltMeters))
                put("minAlt", JsonPrimitive(r.minAltMeters))
                put("avgSpm", JsonPrimitive(r.avgCadenceSpm))
                put("avgHr", JsonPrimitive(r.avgHeartRateBpm))
                put("maxHr", JsonPrimitive(r.maxHeartRateBpm))
                put("hrr60", JsonPrimitive(r.hrr60DropBpm))
                put("gaitCv", JsonPrimitive(r.gaitCvPct))
                put("srcMode", JsonPrimitive(r.stepSourceMode))
                put("planTitle", JsonPrimitive(r.planTitle))
                put("rxId", JsonPrimitive(r.prescriptionId))
                put("trimp", JsonPrimitive(r.trimpScore))
                put("banisterTrimp", JsonPrimitive(r.banisterTrimp))
                put("decoup", JsonPrimitive(r.aerobicDecouplingPct))
                put("eq6mwd", JsonPrimitive(r.eq6MwdMeters))
                put("estStrideDistM", JsonPrimitive(r.estimatedStrideDistanceMeters))
                put("snapVer", JsonPrimitive(r.snapshotVersion))
                // The enum constant's name is written, so renaming a constant changes the emitted
                // value.
                put("persistState", JsonPrimitive(r.persistenceState.name))
                // A null reason is written as an explicit JSON null instead of dropping the key,
                // so every object carries the same set of keys.
                if (r.lastSaveFailureReason != null) {
                    put("saveErr", JsonPrimitive(r.lastSaveFailureReason))
                } else {
                    put("saveErr", JsonNull)
                }
                if (r.reconciliationConflictReason != null) {
                    put("conflictReason", JsonPrimitive(r.reconciliationConflictReason))
                } else {
                    put("conflictReason", JsonNull)
                }
                put("cad", buildJsonArray {
                    // Only the newest 120 cadence samples are kept; with 500 samples, indices 380
                    // to 499 are written, each converted with toInt.
                    r.cadenceSamples.takeLast(120).forEach { add(JsonPrimitive(it.toInt())) }
                })
                // Track points with non-finite coordinates are skipped.
                put("track", buildJsonArray {
                    // Truncation happens before filtering, so if 5 of the last 300 points have a
                    // NaN coordinate, only 295 are written, and older valid points do not fill the
                    // gap.
                    r.trackPoints.takeLast(300)
                        .filter { it.lat.isFinite() && it.lng.isFinite() }
                        .forEach { p ->
                            add(buildJsonArray {
                                // Each point is a positional array of latitude, longitude, state
                                // and timestamp, so element order is the format.
                                add(JsonPrimitive(p.lat))
                                add(JsonPrimitive(p.lng))
                                add(JsonPrimitive(p.state))
                                add(JsonPrimitive(p.timestampMs))
                            })
                        }
                })
                // Altitude and heart-rate series are written in full, unlike the cadence and track
                // series, which are capped.
                put("alt", buildJsonArray { r.altitudeSamples.forEach { add(JsonPrimitive(it.toFloat())) } })
                // Each marker object carries i as sampleIndex, t as eventType and l as label.
                put("altMk", buildJsonArray {
                    r.altitudeMarkers.forEach { m ->
                        add(buildJsonObject { put("i", JsonPrimitive(m.sampleIndex)); put("t", JsonPrimitive(m.eventType)); put("l", JsonPrimitive(m.label)) })
                    }
                })
                // Each heart-rate sample is converted with toInt before writing.
                put("hr", buildJsonArray { r.heartRateSamples.forEach { add(JsonPrimitive(it.toInt())) } })
                put("hrMk", buildJsonArray {
                    r.heartRateMarkers.forEach { m ->
                        add(buildJsonObject { put("i", JsonPrimitive(m.sampleIndex)); put("t", JsonPrimitive(m.eventType)); put("l", JsonPrimitive(m.label)) })
                    }
                })
            }
        }))
    }.getOrDefault("[]")
}
