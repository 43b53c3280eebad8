/*
 * Checks workout data in three shapes for anomalies: Room entities, authoritative settlements and
 * standalone saved records. Each detector returns a list of readable anomaly tags, and an empty
 * list means the input is valid. All three share the same field checks, a finite-and-non-negative
 * test for each Double, and a substrate energy conservation test. The object also holds two
 * process-wide, thread-safe event logs, for reconciliation conflicts and history-cache commit
 * failures. It also provides the number-rounding and timestamp-label helpers that the display code
 * needs.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlin.math.abs
import kotlin.math.roundToInt
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.api.UiWorkoutSessionRecord
import android.content.SharedPreferences
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import java.util.NoSuchElementException
import java.time.LocalDate

object WorkoutSettlementUiAdapter {
    const val AUTHORITATIVE_FIELD_TOLERANCE = 1e-5
    const val MAX_DISPLAY_HISTORY_RECORDS = 30
    const val PREFS_KEY_SAVED_WORKOUT_SESSIONS_JSON = "saved_workout_sessions_json_v51"
    const val SUBSTRATE_KCAL_PER_GRAM_FAT = 7.7
    const val SUBSTRATE_KCAL_PER_GRAM_CARBS = 4.0
    const val SUBSTRATE_ENERGY_CONSERVATION_TOLERANCE_KCAL = 1e-5

    /**
     * Lenient decoder settings: unknown keys are ignored, defaults are written out, and NaN or
     * Infinity doubles can round-trip instead of failing serialization.
     */
    private val historyJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        allowSpecialFloatingPointValues = true
    }

    /**
     * Shared by every caller of this singleton, and appended to on each reconciliation that finds
     * conflicts; CopyOnWriteArrayList lets concurrent settlements append without extra locking.
     */
    /**
     * This is private and only ever appended to within this object, so events from every
     * reconciliation run accumulate. The copy-on-write list lets concurrent suspended calls add
     * events without extra locking.
     */
    /**
     * In-memory history of reconciliation conflict events.
     */
    /**
     * Both logs are CopyOnWriteArrayList, so adds from any thread never break a reader that is
     * iterating. Appends are cheap at low volume, but each one copies the backing array.
     */
    private val reconciliationConflictHistory = CopyOnWriteArrayList<ReconciliationConflictEvent>()
    private val historyCacheCommitFailures = CopyOnWriteArrayList<HistoryCacheCommitFailureEvent>()

    // --- Safe numeric helpers ---

    fun Double.safeRoundToInt(defaultValue: Int = 0): Int {
        // NaN and ±Infinity have no Int value, so they map to the caller's default, which is 0
        // unless given.
        if (this.isInfinite() || this.isNaN()) return defaultValue
        // These clamps stop out-of-range values from reaching roundToInt, which would throw. For
        // example, 3e10 becomes Int.MAX_VALUE. Values in range round half up, so 2.5 gives 3 and
        // -2.5 gives -2.
        if (this >= Int.MAX_VALUE.toDouble()) return Int.MAX_VALUE
        if (this <= Int.MIN_VALUE.toDouble()) return Int.MIN_VALUE
        return this.roundToInt()
    }

    /** Plain-call form of [safeRoundToInt] for callers outside this object (`WorkoutSettlementUiAdapter.safeRoundToInt(x, 0)`). */
    @JvmName("safeRoundToIntValue")
    fun safeRoundToInt(value: Double, defaultValue: Int = 0): Int = value.safeRoundToInt(defaultValue)

    /**
     * The Locale is fixed at US so the digits and separators stay the same whatever the device
     * locale; the zone still comes from the caller.
     */
    private val TIMESTAMP_LABEL_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)

    fun formatUtcMsToTimestampLabel(epochUtcMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
        // Zero and negative epochs are treated as "no timestamp" and give an empty label. Any
        // formatting failure also falls back to an empty string, so this method never throws.
        if (epochUtcMs <= 0L) return ""
        return try {
            Instant.ofEpochMilli(epochUtcMs).atZone(zoneId).format(TIMESTAMP_LABEL_FORMATTER)
        } catch (_: Throwable) {
            ""
        }
    }

    // --- Reconciliation conflict history ---

    fun getReconciliationConflictHistory(): List<ReconciliationConflictEvent> {
        // Returns a snapshot copy, so later records do not change a list the caller already holds.
        return reconciliationConflictHistory.toList()
    }

    fun clearReconciliationConflictHistoryForTest() {
        reconciliationConflictHistory.clear()
    }

    fun recordReconciliationConflictEvent(event: ReconciliationConflictEvent) {
        reconciliationConflictHistory.add(event)
    }

    fun recordHistoryCacheCommitFailure(
        reason: String,
        affectedSessionIds: List<String>,
        timestampUtcMs: Long = System.currentTimeMillis()
    ) {
        // The session IDs are copied with toList so that later changes to the caller's list cannot
        // change the stored event.
        historyCacheCommitFailures.add(
            HistoryCacheCommitFailureEvent(
                timestampUtcMs = timestampUtcMs,
                reason = reason,
                affectedSessionIds = affectedSessionIds.toList()
            )
        )
    }

    fun getHistoryCacheCommitFailures(): List<HistoryCacheCommitFailureEvent> {
        return historyCacheCommitFailures.toList()
    }

    fun clearHistoryCacheCommitFailuresForTest() {
        historyCacheCommitFailures.clear()
    }

    // --- Substrate energy conservation ---

    fun isSubstrateEnergyConserved(
        caloriesKcal: Double,
        fatBurnGrams: Double,
        glucoseOxidizedGrams: Double,
        toleranceKcal: Double = SUBSTRATE_ENERGY_CONSERVATION_TOLERANCE_KCAL
    ): Boolean {
        // Each input must be finite; otherwise the weighted sum below would be NaN or infinite and
        // could never be compared in a meaningful way.
        if (caloriesKcal.isNaN() || caloriesKcal.isInfinite()) return false
        if (fatBurnGrams.isNaN() || fatBurnGrams.isInfinite()) return false
        if (glucoseOxidizedGrams.isNaN() || glucoseOxidizedGrams.isInfinite()) return false
        // A negative or non-finite tolerance would make the check always fail or always pass, so
        // it is rejected outright.
        if (toleranceKcal.isNaN() || toleranceKcal.isInfinite() || toleranceKcal < 0.0) return false
        if (caloriesKcal < 0.0 || fatBurnGrams < 0.0 || glucoseOxidizedGrams < 0.0) return false

        // The expected energy is fat grams × 7.7 plus carb grams × 4.0. For example, 10 g fat and
        // 20 g carbs give 77 + 80 = 157 kcal. With the default tolerance of 1e-5, 157.000005 kcal
        // passes and 157.1 kcal fails.
        val substrateEnergyKcal =
            fatBurnGrams * SUBSTRATE_KCAL_PER_GRAM_FAT +
                glucoseOxidizedGrams * SUBSTRATE_KCAL_PER_GRAM_CARBS

        // Finite inputs can still overflow when multiplied and added, such as grams near
        // Double.MAX_VALUE, so the sum is checked again.
        if (substrateEnergyKcal.isNaN() || substrateEnergyKcal.isInfinite()) return false
        return abs(substrateEnergyKcal - caloriesKcal) <= toleranceKcal
    }

    // --- Room entity anomaly detection ---

    fun detectRoomEntityAnomalies(entity: WorkoutSessionEntity): List<String> {
        // Checks are not exclusive and every one runs, so a single entity can add several tags; a
        // negative duration may also trigger the fast-walk comparison. Each tag embeds the
        // offending value for diagnosis.
        val anomalies = mutableListOf<String>()

        if (entity.sessionId.isBlank()) anomalies.add("blank_sessionId")
        if (entity.snapshotVersion <= 0) {
            anomalies.add("missing_or_non_positive_snapshotVersion(${entity.snapshotVersion})")
        }
        if (entity.startTimeUtc <= 0) {
            anomalies.add("missing_or_non_positive_startTimeUtc(${entity.startTimeUtc})")
        }
        if (entity.prescriptionId.isBlank()) anomalies.add("blank_prescriptionId")
        if (entity.totalSteps < 0) {
            anomalies.add("negative_totalSteps(${entity.totalSteps})")
        }
        if (entity.activeDurationSec < 0) {
            anomalies.add("negative_activeDurationSec(${entity.activeDurationSec})")
        }
        if (entity.effectiveFastWalkSeconds < 0) {
            anomalies.add("negative_effectiveFastWalkSeconds(${entity.effectiveFastWalkSeconds})")
        }
        // Fast-walk time is a subset of active time. Fast 400 with active 300 is flagged; fast 300
        // with active 300 passes.
        if (entity.effectiveFastWalkSeconds > entity.activeDurationSec) {
            anomalies.add(
                "effectiveFastWalkSeconds_exceeds_activeDurationSec" +
                    "(fast=${entity.effectiveFastWalkSeconds},active=${entity.activeDurationSec})"
            )
        }

        // A zero-length session is allowed only when it is fully empty. Active 0 with 5 steps, or
        // with any positive distance or calories, is flagged; active 0 with all metrics at zero
        // adds nothing here.
        if (entity.activeDurationSec <= 0) {
            val hasNonZeroMetrics = entity.effectiveFastWalkSeconds > 0 ||
                entity.totalSteps > 0 ||
                entity.totalDistanceMeters > 0.0 ||
                entity.caloriesKcal > 0.0
            if (hasNonZeroMetrics) {
                anomalies.add("non_positive_activeDurationSec(${entity.activeDurationSec})")
            }
        }

        checkRoomEntityDouble(anomalies, "totalDistanceMeters", entity.totalDistanceMeters)
        checkRoomEntityDouble(anomalies, "elevationGainMeters", entity.elevationGainMeters)
        checkRoomEntityDouble(anomalies, "caloriesKcal", entity.caloriesKcal)
        checkRoomEntityDouble(anomalies, "fatGrams", entity.fatGrams)
        checkRoomEntityDouble(anomalies, "carbsGrams", entity.carbsGrams)
        checkRoomEntityDouble(anomalies, "banisterTrimp", entity.banisterTrimp)

        // Conservation is tested only when all three values are finite and non-negative. A NaN or
        // negative field is then reported once, by the field checks above, and does not also
        // produce a second, misleading conservation tag.
        if (!entity.caloriesKcal.isNaN() && !entity.caloriesKcal.isInfinite() &&
            !entity.fatGrams.isNaN() && !entity.fatGrams.isInfinite() &&
            !entity.carbsGrams.isNaN() && !entity.carbsGrams.isInfinite() &&
            entity.caloriesKcal >= 0.0 && entity.fatGrams >= 0.0 && entity.carbsGrams >= 0.0
        ) {
            if (!isSubstrateEnergyConserved(
                    entity.caloriesKcal,
                    entity.fatGrams,
                    entity.carbsGrams,
                    SUBSTRATE_ENERGY_CONSERVATION_TOLERANCE_KCAL
                )
            ) {
                // The substrate sum is recomputed only to put it in the message, next to the raw
                // inputs, so a mismatch can be read straight from the tag.
                val substrateEnergyKcal = entity.fatGrams * SUBSTRATE_KCAL_PER_GRAM_FAT +
                    entity.carbsGrams * SUBSTRATE_KCAL_PER_GRAM_CARBS
                anomalies.add(
                    "substrate_energy_non_conservation" +
                        "(kcal=${entity.caloriesKcal},subKcal=$substrateEnergyKcal,fatG=${entity.fatGrams},carbsG=${entity.carbsGrams})"
                )
            }
        }

        return anomalies
    }

    private fun checkRoomEntityDouble(anomalies: MutableList<String>, name: String, value: Double) {
        // Each value gets at most one tag, the first match in the when. Negative infinity is
        // reported as Infinite, not negative, and NaN fails the < 0 test anyway.
        when {
            value.isNaN() -> anomalies.add("${name}_is_NaN")
            value.isInfinite() -> anomalies.add("${name}_is_Infinite($value)")
            value < 0.0 -> anomalies.add("${name}_is_negative($value)")
        }
    }

    fun isValidAuthoritativeRoomEntity(entity: WorkoutSessionEntity?): Boolean {
        // Null counts as invalid; otherwise the entity is valid only if the detector finds
        // nothing.
        if (entity == null) return false
        return detectRoomEntityAnomalies(entity).isEmpty()
    }

    // --- Settlement anomaly detection ---

    fun detectSettlementAnomalies(settlement: AuthoritativeWorkoutSettlement): List<String> {
        val anomalies = mutableListOf<String>()
        // Session ID, prescription ID, start time and steps come from the settlement itself.
        // Snapshot version, energy, substrate grams and active duration come from its settled
        // ledger.
        val ledger = settlement.settledLedger

        if (settlement.sessionId.isBlank()) anomalies.add("blank_sessionId")
        if (ledger.snapshotVersion <= 0) {
            anomalies.add("missing_or_non_positive_snapshotVersion(${ledger.snapshotVersion})")
        }
        if (settlement.startTimeUtcMs <= 0) {
            anomalies.add("missing_or_non_positive_startTimeUtcMs(${settlement.startTimeUtcMs})")
        }
        if (settlement.prescriptionId.isBlank()) anomalies.add("blank_prescriptionId")
        if (settlement.totalAcceptedSteps < 0) {
            anomalies.add("negative_totalAcceptedSteps(${settlement.totalAcceptedSteps})")
        }
        if (settlement.finalSnapshot.elapsedTotalSec < 0) {
            anomalies.add("negative_elapsedTotalSec(${settlement.finalSnapshot.elapsedTotalSec})")
        }
        if (settlement.finalSnapshot.effectiveFastWalkSeconds < 0) {
            anomalies.add("negative_effectiveFastWalkSeconds(${settlement.finalSnapshot.effectiveFastWalkSeconds})")
        }
        // The ledger duration is a Double, so it is rounded safely, where NaN becomes 0, and
        // floored at zero. The larger of it and the snapshot's elapsed seconds is used as the
        // bound. For example, ledger 119.6 rounds to 120 and the snapshot gives 118, so the bound
        // is 120; fast 121 is then flagged and fast 120 is not.
        val ledgerActiveDurationSec = ledger.activeDurationSec.safeRoundToInt().coerceAtLeast(0)
        val snapshotElapsedSec = settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0)
        val activeDurationSec = maxOf(ledgerActiveDurationSec, snapshotElapsedSec)
        if (settlement.finalSnapshot.effectiveFastWalkSeconds > activeDurationSec) {
            anomalies.add(
                "effectiveFastWalkSeconds_exceeds_activeDurationSec" +
                    "(fast=${settlement.finalSnapshot.effectiveFastWalkSeconds},active=$activeDurationSec)"
            )
        }

        checkSettlementDouble(anomalies, "totalDistanceMeters", settlement.totalDistanceMeters)
        checkSettlementDouble(anomalies, "elevationGainMeters", settlement.elevationGainMeters)
        // The raw ledger duration is still checked here, because the clamping above would hide a
        // NaN or a negative value in the bound.
        checkSettlementDouble(anomalies, "activeDurationSec", ledger.activeDurationSec)
        checkSettlementDouble(anomalies, "totalEnergyKcal", ledger.totalEnergyKcal)
        checkSettlementDouble(anomalies, "totalFatGrams", ledger.totalFatGrams)
        checkSettlementDouble(anomalies, "totalCarbsGrams", ledger.totalCarbsGrams)
        checkSettlementDouble(anomalies, "cumulativeBanisterTrimp", ledger.cumulativeBanisterTrimp)

        // The same guard as for Room entities: conservation runs only on finite, non-negative
        // ledger totals, so invalid numbers are not reported twice.
        if (!ledger.totalEnergyKcal.isNaN() && !ledger.totalEnergyKcal.isInfinite() &&
            !ledger.totalFatGrams.isNaN() && !ledger.totalFatGrams.isInfinite() &&
            !ledger.totalCarbsGrams.isNaN() && !ledger.totalCarbsGrams.isInfinite() &&
            ledger.totalEnergyKcal >= 0.0 && ledger.totalFatGrams >= 0.0 && ledger.totalCarbsGrams >= 0.0
        ) {
            if (!isSubstrateEnergyConserved(
                    ledger.totalEnergyKcal,
                    ledger.totalFatGrams,
                    ledger.totalCarbsGrams,
                    SUBSTRATE_ENERGY_CONSERVATION_TOLERANCE_KCAL
                )
            ) {
                val substrateEnergyKcal = ledger.totalFatGrams * SUBSTRATE_KCAL_PER_GRAM_FAT +
                    ledger.totalCarbsGrams * SUBSTRATE_KCAL_PER_GRAM_CARBS
                anomalies.add(
                    "substrate_energy_non_conservation" +
                        "(kcal=${ledger.totalEnergyKcal},subKcal=$substrateEnergyKcal,fatG=${ledger.totalFatGrams},carbsG=${ledger.totalCarbsGrams})"
                )
            }
        }

        return anomalies
    }

    /**
     * One tag per value at most, with the same precedence as the Room-entity checker.
     */
    private fun checkSettlementDouble(anomalies: MutableList<String>, name: String, value: Double) {
        when {
            value.isNaN() -> anomalies.add("${name}_is_NaN")
            value.isInfinite() -> anomalies.add("${name}_is_Infinite($value)")
            value < 0.0 -> anomalies.add("${name}_is_negative($value)")
        }
    }

    fun isValidAuthoritativeSettlement(settlement: AuthoritativeWorkoutSettlement?): Boolean {
        // Null is rejected; a non-null settlement is valid only when it has no anomalies.
        if (settlement == null) return false
        return detectSettlementAnomalies(settlement).isEmpty()
    }

    // --- Standalone record anomaly detection ---

    fun detectStandaloneRecordAnomalies(record: SavedWorkoutSessionRecord): List<String> {
        // Saved records have no start-time or prescription-ID checks here. Total duration is only
        // checked for being negative, and the fast-walk bound uses active workout seconds alone.
        val anomalies = mutableListOf<String>()

        if (record.sessionId.isBlank()) anomalies.add("blank_sessionId")
        if (record.snapshotVersion <= 0) {
            anomalies.add("missing_or_non_positive_snapshotVersion(${record.snapshotVersion})")
        }
        if (record.sessionSteps < 0) {
            anomalies.add("negative_sessionSteps(${record.sessionSteps})")
        }
        if (record.totalDurationSec < 0) {
            anomalies.add("negative_totalDurationSec(${record.totalDurationSec})")
        }
        if (record.activeWorkoutSec < 0) {
            anomalies.add("negative_activeWorkoutSec(${record.activeWorkoutSec})")
        }
        if (record.effectiveFastWalkSec < 0) {
            anomalies.add("negative_effectiveFastWalkSec(${record.effectiveFastWalkSec})")
        }
        // Fast 90 with active 60 is flagged, and a record with both at 0 passes.
        if (record.effectiveFastWalkSec > record.activeWorkoutSec) {
            anomalies.add(
                "effectiveFastWalkSec_exceeds_activeWorkoutSec" +
                    "(fast=${record.effectiveFastWalkSec},active=${record.activeWorkoutSec})"
            )
        }
        // The integer TRIMP score is checked separately from the Double banisterTrimp below.
        if (record.trimpScore < 0) {
            anomalies.add("negative_trimpScore(${record.trimpScore})")
        }

        checkStandaloneRecordDouble(anomalies, "fusedDistanceMeters", record.fusedDistanceMeters)
        checkStandaloneRecordDouble(anomalies, "estimatedStrideDistanceMeters", record.estimatedStrideDistanceMeters)
        checkStandaloneRecordDouble(anomalies, "caloriesKcal", record.caloriesKcal)
        checkStandaloneRecordDouble(anomalies, "fatBurnGrams", record.fatBurnGrams)
        checkStandaloneRecordDouble(anomalies, "glucoseOxidizedGrams", record.glucoseOxidizedGrams)
        checkStandaloneRecordDouble(anomalies, "ascentMeters", record.ascentMeters)
        checkStandaloneRecordDouble(anomalies, "descentMeters", record.descentMeters)
        checkStandaloneRecordDouble(anomalies, "banisterTrimp", record.banisterTrimp)

        // The conservation test is guarded on finite, non-negative calories, fat and glucose, in
        // the same way as the other two detectors.
        if (!record.caloriesKcal.isNaN() && !record.caloriesKcal.isInfinite() &&
            !record.fatBurnGrams.isNaN() && !record.fatBurnGrams.isInfinite() &&
            !record.glucoseOxidizedGrams.isNaN() && !record.glucoseOxidizedGrams.isInfinite() &&
            record.caloriesKcal >= 0.0 && record.fatBurnGrams >= 0.0 && record.glucoseOxidizedGrams >= 0.0
        ) {
            if (!isSubstrateEnergyConserved(
                    record.caloriesKcal,
                    record.fatBurnGrams,
                    record.glucoseOxidizedGrams,
                    SUBSTRATE_ENERGY_CONSERVATION_TOLERANCE_KCAL
                )
            ) {
                val substrateEnergyKcal = record.fatBurnGrams * SUBSTRATE_KCAL_PER_GRAM_FAT +
                    record.glucoseOxidizedGrams * SUBSTRATE_KCAL_PER_GRAM_CARBS
                anomalies.add(
                    "substrate_energy_non_conservation" +
                        "(kcal=${record.caloriesKcal},subKcal=$substrateEnergyKcal,fatG=${record.fatBurnGrams},carbsG=${record.glucoseOxidizedGrams})"
                )
            }
        }

        return anomalies
    }

    private fun checkStandaloneRecordDouble(
        anomalies: MutableList<String>,
        name: String,
        value: Double,
        allowNegative: Boolean = false
    ) {
        // Negative values are flagged unless allowNegative is true; NaN and Infinite are always
        // flagged, and only the first matching case adds a tag.
        when {
            value.isNaN() -> anomalies.add("${name}_is_NaN")
            value.isInfinite() -> anomalies.add("${name}_is_Infinite($value)")
            !allowNegative && value < 0.0 -> anomalies.add("${name}_is_negative($value)")
        }
    }


/*
 * Turns either a settled workout result or a stored Room session row into one flat projection for
 * UI consumers, tagged with where its numbers came from. fromSettlement takes identity, steps and
 * distance from the settlement and energy totals and snapshot version from its settled ledger.
 * fromRoomEntity copies stored columns one-to-one. Two event records carry history-cache commit
 * failures and reconciliation conflicts, naming the sessions involved.
 */
/**
 * Shared authoritative adapter for UI consumers.
 */


    data class AuthoritativeSessionProjection(
        val sessionId: String,
        val snapshotVersion: Long,
        val startTimeUtcMs: Long,
        val sessionSteps: Int,
        val activeWorkoutSec: Int,
        val effectiveFastWalkSec: Int,
        val authoritativeDistanceMeters: Double,
        val elevationGainMeters: Double,
        val caloriesKcal: Double,
        val fatBurnGrams: Double,
        val glucoseOxidizedGrams: Double,
        val banisterTrimp: Double,
        val prescriptionId: String,
        val sourceType: AuthoritativeSourceType
    ) {
        companion object {
            /**
             * The source tag defaults to PENDING_FROZEN_SETTLEMENT, so a caller projecting a live
             * engine ledger must pass ENGINE_LIVE_LEDGER explicitly or the projection is
             * mislabelled.
             */
            fun fromSettlement(
                settlement: AuthoritativeWorkoutSettlement,
                sourceType: AuthoritativeSourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
            ): AuthoritativeSessionProjection {
                val settledLedger = settlement.settledLedger
                // Worked case for active time: a ledger duration that rounds to 600 with an
                // elapsed total of 615 gives 615, and an elapsed total of -5 is raised to 0, so
                // the ledger's 600 stands. Glucose oxidized is filled from the ledger's
                // carbohydrate total.
                return AuthoritativeSessionProjection(
                    sessionId = settlement.sessionId,
                    snapshotVersion = settledLedger.snapshotVersion,
                    startTimeUtcMs = settlement.startTimeUtcMs,
                    sessionSteps = settlement.totalAcceptedSteps,
                    // Active time is never reported below the (non-negative) elapsed time.
                    activeWorkoutSec = maxOf(
                        settledLedger.activeDurationSec.safeRoundToInt(0),
                        settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0)
                    ),
                    effectiveFastWalkSec = settlement.finalSnapshot.effectiveFastWalkSeconds,
                    authoritativeDistanceMeters = settlement.totalDistanceMeters,
                    elevationGainMeters = settlement.elevationGainMeters,
                    caloriesKcal = settledLedger.totalEnergyKcal,
                    fatBurnGrams = settledLedger.totalFatGrams,
                    glucoseOxidizedGrams = settledLedger.totalCarbsGrams,
                    banisterTrimp = settledLedger.cumulativeBanisterTrimp,
                    prescriptionId = settlement.prescriptionId,
                    sourceType = sourceType
                )
            }

            /**
             * Stored values pass through unchanged, with no rounding or clamping, and the source
             * is always VERIFIED_ROOM_ENTITY.
             */
            fun fromRoomEntity(entity: WorkoutSessionEntity): AuthoritativeSessionProjection {
                return AuthoritativeSessionProjection(
                    sessionId = entity.sessionId,
                    snapshotVersion = entity.snapshotVersion,
                    startTimeUtcMs = entity.startTimeUtc,
                    sessionSteps = entity.totalSteps,
                    activeWorkoutSec = entity.activeDurationSec,
                    effectiveFastWalkSec = entity.effectiveFastWalkSeconds,
                    authoritativeDistanceMeters = entity.totalDistanceMeters,
                    elevationGainMeters = entity.elevationGainMeters,
                    caloriesKcal = entity.caloriesKcal,
                    fatBurnGrams = entity.fatGrams,
                    glucoseOxidizedGrams = entity.carbsGrams,
                    banisterTrimp = entity.banisterTrimp,
                    prescriptionId = entity.prescriptionId,
                    sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY
                )
            }
        }
    }

    /**
     * One commit failure can name several sessions, so the affected IDs are kept as a list
     * alongside the time and reason.
     */
    data class HistoryCacheCommitFailureEvent(
        val timestampUtcMs: Long,
        val reason: String,
        val affectedSessionIds: List<String>
    )

    /**
     * Ties a disagreement to one session at one snapshot version and source, listing the field
     * names that differed plus a text summary.
     */
    data class ReconciliationConflictEvent(
        val sessionId: String,
        val snapshotVersion: Long,
        val sourceType: AuthoritativeSourceType,
        val mismatchedFields: List<String>,
        val summary: String
    )


/*
 * Compares workout figures held in three places and builds a corrected saved record from
 * authoritative data. detectAuthoritativeFieldConflicts checks a UI-side saved record against an
 * authoritative projection. detectCrossStoreConflicts projects a frozen settlement and a room
 * entity into that same shape, compares them, then appends each store's own anomaly findings.
 * isRoomEntityMatchingSettlement runs that cross-store check only after both inputs are present
 * and valid, while rebuildSavedRecordFromAuthoritative overwrites a record's metrics with
 * authoritative values. Conflict lists name each field with both values, an empty list means
 * agreement, and no state is kept between calls.
 */
// Finds where a saved workout record, a frozen settlement and the room entity
// disagree, and rebuilds a saved record from authoritative data.

    // True when either value is non-finite or negative, or when they differ by more than tol.
    private fun diffFiniteNonNegativeDouble(a: Double, b: Double, tol: Double = 0.01): Boolean {
        // Any non-finite or negative value counts as a difference even if both sides are equal, so
        // NaN vs NaN is a conflict; 5.000 vs 5.012 under the default tol conflicts because 0.012 >
        // 0.01, while 5.000 vs 5.005 does not.
        return !a.isFinite() || !b.isFinite() || a < 0.0 || b < 0.0 ||
            abs(a - b) > tol
    }

    /**
     * Returns one entry per disagreeing field, formatted as name(ui=...,auth=...), always in the
     * same field order.
     */
    fun detectAuthoritativeFieldConflicts(
        record: SavedWorkoutSessionRecord,
        auth: AuthoritativeSessionProjection,
    ): List<String> {
        val conflicts = mutableListOf<String>()
        if (record.sessionId != auth.sessionId) {
            conflicts += "sessionId(ui=${record.sessionId},auth=${auth.sessionId})"
        }
        if (record.snapshotVersion != auth.snapshotVersion) {
            conflicts += "snapshotVersion(ui=${record.snapshotVersion},auth=${auth.snapshotVersion})"
        }
        // A start time of zero or below on either side is treated as unknown, so only two
        // positive, unequal times count as a conflict.
        if (record.startTimeUtcMs > 0L &&
            auth.startTimeUtcMs > 0L &&
            record.startTimeUtcMs != auth.startTimeUtcMs
        ) {
            conflicts += "startTimeUtcMs(ui=${record.startTimeUtcMs},auth=${auth.startTimeUtcMs})"
        }
        // Prescription ids follow the same rule: a blank id on either side skips the check.
        if (record.prescriptionId.isNotBlank() &&
            auth.prescriptionId.isNotBlank() &&
            record.prescriptionId != auth.prescriptionId
        ) {
            conflicts += "prescriptionId(ui=${record.prescriptionId},auth=${auth.prescriptionId})"
        }
        // Integer fields are compared exactly, with no tolerance.
        if (record.sessionSteps != auth.sessionSteps) {
            conflicts += "sessionSteps(ui=${record.sessionSteps},auth=${auth.sessionSteps})"
        }
        if (record.activeWorkoutSec != auth.activeWorkoutSec) {
            conflicts += "activeWorkoutSec(ui=${record.activeWorkoutSec},auth=${auth.activeWorkoutSec})"
        }
        if (record.effectiveFastWalkSec != auth.effectiveFastWalkSec) {
            conflicts += "effectiveFastWalkSec(ui=${record.effectiveFastWalkSec},auth=${auth.effectiveFastWalkSec})"
        }
        // The record's distance and ascent are matched against differently named projection
        // fields.
        if (diffFiniteNonNegativeDouble(record.fusedDistanceMeters, auth.authoritativeDistanceMeters)) {
            conflicts += "fusedDistanceMeters(ui=${record.fusedDistanceMeters},auth=${auth.authoritativeDistanceMeters})"
        }
        if (diffFiniteNonNegativeDouble(record.ascentMeters, auth.elevationGainMeters)) {
            conflicts += "ascentMeters(ui=${record.ascentMeters},auth=${auth.elevationGainMeters})"
        }
        if (diffFiniteNonNegativeDouble(record.caloriesKcal, auth.caloriesKcal)) {
            conflicts += "caloriesKcal(ui=${record.caloriesKcal},auth=${auth.caloriesKcal})"
        }
        if (diffFiniteNonNegativeDouble(record.fatBurnGrams, auth.fatBurnGrams)) {
            conflicts += "fatBurnGrams(ui=${record.fatBurnGrams},auth=${auth.fatBurnGrams})"
        }
        if (diffFiniteNonNegativeDouble(record.glucoseOxidizedGrams, auth.glucoseOxidizedGrams)) {
            conflicts += "glucoseOxidizedGrams(ui=${record.glucoseOxidizedGrams},auth=${auth.glucoseOxidizedGrams})"
        }
        // The rounded score is computed once so the same value is both compared and reported.
        val authSafeScore = auth.banisterTrimp.safeRoundToInt(0)
        // The raw trimp uses a tighter tolerance of 0.0001, and a mismatch in either the raw value
        // or the integer score produces a single combined entry.
        if (diffFiniteNonNegativeDouble(record.banisterTrimp, auth.banisterTrimp, 0.0001) ||
            record.trimpScore != authSafeScore
        ) {
            conflicts += "banisterTrimp(ui=${record.banisterTrimp}/score=${record.trimpScore},auth=${auth.banisterTrimp}/score=$authSafeScore)"
        }
        return conflicts
    }

    /**
     * Both inputs are projected first so that one set of field comparisons serves both stores;
     * entries are labelled frozen and room instead of ui and auth.
     */
    fun detectCrossStoreConflicts(
        settlement: AuthoritativeWorkoutSettlement,
        roomEntity: WorkoutSessionEntity,
    ): List<String> {
        val frozen = AuthoritativeSessionProjection.fromSettlement(settlement)
        val room = AuthoritativeSessionProjection.fromRoomEntity(roomEntity)
        val conflicts = mutableListOf<String>()
        if (frozen.sessionId != room.sessionId) {
            conflicts += "sessionId(frozen=${frozen.sessionId},room=${room.sessionId})"
        }
        if (frozen.snapshotVersion != room.snapshotVersion) {
            conflicts += "snapshotVersion(frozen=${frozen.snapshotVersion},room=${room.snapshotVersion})"
        }
        // Unlike the UI check, start times are compared even when zero.
        if (frozen.startTimeUtcMs != room.startTimeUtcMs) {
            conflicts += "startTimeUtcMs(frozen=${frozen.startTimeUtcMs},room=${room.startTimeUtcMs})"
        }
        // Blank ids on either side become the same default id, so a blank id and that default
        // count as equal, while two different non-blank ids still conflict.
        val frozenPrescription = frozen.prescriptionId.ifBlank { "shinshu_standard_3x3" }
        val roomPrescription = room.prescriptionId.ifBlank { "shinshu_standard_3x3" }
        if (frozenPrescription != roomPrescription) {
            conflicts += "prescriptionId(frozen=$frozenPrescription,room=$roomPrescription)"
        }
        if (frozen.sessionSteps != room.sessionSteps) {
            conflicts += "sessionSteps(frozen=${frozen.sessionSteps},room=${room.sessionSteps})"
        }
        if (frozen.activeWorkoutSec != room.activeWorkoutSec) {
            conflicts += "activeWorkoutSec(frozen=${frozen.activeWorkoutSec},room=${room.activeWorkoutSec})"
        }
        if (frozen.effectiveFastWalkSec != room.effectiveFastWalkSec) {
            conflicts += "effectiveFastWalkSec(frozen=${frozen.effectiveFastWalkSec},room=${room.effectiveFastWalkSec})"
        }
        if (diffFiniteNonNegativeDouble(frozen.authoritativeDistanceMeters, room.authoritativeDistanceMeters)) {
            conflicts += "distanceMeters(frozen=${frozen.authoritativeDistanceMeters},room=${room.authoritativeDistanceMeters})"
        }
        if (diffFiniteNonNegativeDouble(frozen.elevationGainMeters, room.elevationGainMeters)) {
            conflicts += "elevationGainMeters(frozen=${frozen.elevationGainMeters},room=${room.elevationGainMeters})"
        }
        if (diffFiniteNonNegativeDouble(frozen.caloriesKcal, room.caloriesKcal)) {
            conflicts += "caloriesKcal(frozen=${frozen.caloriesKcal},room=${room.caloriesKcal})"
        }
        if (diffFiniteNonNegativeDouble(frozen.fatBurnGrams, room.fatBurnGrams)) {
            conflicts += "fatBurnGrams(frozen=${frozen.fatBurnGrams},room=${room.fatBurnGrams})"
        }
        if (diffFiniteNonNegativeDouble(frozen.glucoseOxidizedGrams, room.glucoseOxidizedGrams)) {
            conflicts += "glucoseOxidizedGrams(frozen=${frozen.glucoseOxidizedGrams},room=${room.glucoseOxidizedGrams})"
        }
        // Here trimp uses the default 0.01 tolerance, and no integer score is compared.
        if (diffFiniteNonNegativeDouble(frozen.banisterTrimp, room.banisterTrimp)) {
            conflicts += "banisterTrimp(frozen=${frozen.banisterTrimp},room=${room.banisterTrimp})"
        }
        // Anomalies found within each store alone are appended after the field conflicts, prefixed
        // by their source, so a pair can fail even when every field agrees.
        detectRoomEntityAnomalies(roomEntity).forEach { anomaly ->
            conflicts += "room_anomaly:$anomaly"
        }
        detectSettlementAnomalies(settlement).forEach { anomaly ->
            conflicts += "frozen_anomaly:$anomaly"
        }
        return conflicts
    }

    /**
     * Returns false for a missing input or one that fails its validity check before any comparison
     * is made, and true only when the full cross-store check yields nothing.
     */
    fun isRoomEntityMatchingSettlement(
        roomEntity: WorkoutSessionEntity?,
        settlement: AuthoritativeWorkoutSettlement?,
    ): Boolean {
        if (roomEntity == null || settlement == null) return false
        if (!isValidAuthoritativeSettlement(settlement)) return false
        if (!isValidAuthoritativeRoomEntity(roomEntity)) return false
        return detectCrossStoreConflicts(settlement, roomEntity).isEmpty()
    }

    /**
     * Metrics come from auth, while the persistence state and failure reason come from the caller;
     * conflictReason defaults to the reason already on the record.
     */
    fun rebuildSavedRecordFromAuthoritative(
        existingRecord: SavedWorkoutSessionRecord,
        auth: AuthoritativeSessionProjection,
        targetPersistenceState: WorkoutSavePersistenceState,
        lastSaveFailureReason: String?,
        conflictReason: String? = existingRecord.reconciliationConflictReason,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): SavedWorkoutSessionRecord {
        // Stride distance falls back in order: the record's value if finite and non-negative, then
        // the authoritative distance under the same test, then 0.0.
        val safeStrideDistance = existingRecord.estimatedStrideDistanceMeters.takeIf { it.isFinite() && it >= 0.0 }
            ?: auth.authoritativeDistanceMeters.takeIf { it.isFinite() && it >= 0.0 }
            ?: 0.0
        // Total duration never drops below active time, which keeps passive rest non-negative:
        // total 1500 s with active 1800 s becomes 1800 s with rest 0, and total 2000 s with active
        // 1800 s gives rest 200.
        val safeTotal = existingRecord.totalDurationSec.coerceAtLeast(auth.activeWorkoutSec)
        // A non-positive authoritative start time is taken as unknown, so the record's own start
        // time is kept.
        val authoritativeStartMs = if (auth.startTimeUtcMs > 0L) {
            auth.startTimeUtcMs
        } else {
            existingRecord.startTimeUtcMs
        }
        // Fields not named here keep their existing values, descent is kept only when finite and
        // non-negative (otherwise 0.0), and the prescription id falls back to the record's when
        // auth's is blank.
        return existingRecord.copy(
            sessionId = auth.sessionId,
            timestampLabel = existingRecord.timestampLabel.ifBlank {
                // Only a blank label is regenerated, from the chosen start time rendered in
                // zoneId.
                formatUtcMsToTimestampLabel(authoritativeStartMs, zoneId)
            },
            totalDurationSec = safeTotal,
            activeWorkoutSec = auth.activeWorkoutSec,
            pausedDurationSec = (safeTotal - auth.activeWorkoutSec).coerceAtLeast(0),
            effectiveFastWalkSec = auth.effectiveFastWalkSec,
            sessionSteps = auth.sessionSteps,
            fusedDistanceMeters = auth.authoritativeDistanceMeters,
            caloriesKcal = auth.caloriesKcal,
            fatBurnGrams = auth.fatBurnGrams,
            glucoseOxidizedGrams = auth.glucoseOxidizedGrams,
            ascentMeters = auth.elevationGainMeters,
            descentMeters = existingRecord.descentMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
            banisterTrimp = auth.banisterTrimp,
            trimpScore = auth.banisterTrimp.safeRoundToInt(0),
            estimatedStrideDistanceMeters = safeStrideDistance,
            snapshotVersion = auth.snapshotVersion,
            persistenceState = targetPersistenceState,
            lastSaveFailureReason = lastSaveFailureReason,
            startTimeUtcMs = authoritativeStartMs,
            prescriptionId = auth.prescriptionId.ifBlank { existingRecord.prescriptionId },
            reconciliationConflictReason = conflictReason,
        )
    }


/*
 * Turns the engine's authoritative workout settlement, or a stored Room entity, into the saved and
 * UI record types, and decides which calorie figure the live workout board shows. Both settlement
 * paths derive time and save state the same way. Active time is the larger of the ledger's active
 * duration and the snapshot's elapsed total. An explicit persistence state overrides the
 * settlement's isPersistedToDatabase flag. applyPersistenceOutcome ends the save flow: it may
 * rebuild the UI record through buildUiRecordFromSettlement, then stamps SAVED or
 * SAVE_FAILED_RETRYABLE. The calorie paths use the engine's authoritative energy only while the
 * queried session is the live one; otherwise computeOfflinePreviewCaloriesEstimate models energy
 * from steps, cadence, distance and elevation.
 */
/**
 * Holds no fields, so every function depends only on its arguments and, for the calorie paths, on
 * what the engine reports at call time.
 */

    /**
     * 由权威结算结果与跑后统计参数构建已保存的训练记录；非有限或为负的参数按 0 或回退值处理。
     */
    fun buildSavedRecordFromSettlement(
        settlement: AuthoritativeWorkoutSettlement,
        timestampLabel: String,
        totalDurationSec: Int,
        pausedDurationSec: Int,
        estimatedStrideDistanceMeters: Double,
        descentMeters: Double,
        maxAltMeters: Double,
        minAltMeters: Double,
        avgCadenceSpm: Int,
        avgHeartRateBpm: Int,
        maxHeartRateBpm: Int,
        hrr60DropBpm: Int,
        gaitCvPct: Float,
        stepSourceMode: Int,
        trackPoints: List<TaggedGpsTrackPoint>,
        altitudeSamples: List<Float>,
        altitudeMarkers: List<ChartVerticalEventMarker>,
        heartRateSamples: List<Int>,
        heartRateMarkers: List<ChartVerticalEventMarker>,
        planTitle: String,
        cadenceSamples: List<Int>,
        aerobicDecouplingPct: Float,
        eq6MwdMeters: Int,
        persistenceState: WorkoutSavePersistenceState?,
        lastSaveFailureReason: String?,
        reconciliationConflictReason: String?
    ): SavedWorkoutSessionRecord {
        // The snapshot supplies elapsed time and fast-walk seconds, while the ledger supplies
        // energy, macronutrients, TRIMP and the snapshot version; steps, distance and elevation
        // gain come from the settlement itself.
        val snapshot = settlement.finalSnapshot
        val ledger = settlement.settledLedger

        // 活动用时取账本活动时长与快照总时长（不小于 0）中的较大值
        val safeElapsedActiveSec = ledger.activeDurationSec.safeRoundToInt(0).coerceAtLeast(snapshot.elapsedTotalSec.coerceAtLeast(0))
        // Total duration is never shorter than active time. For example, a caller total of 1700 s
        // with 1800 s active yields 1800 s; a negative caller total is lifted the same way.
        val safeTotalDurationSec = totalDurationSec.coerceAtLeast(safeElapsedActiveSec)

        // A caller-supplied state, such as one from a retry flow, wins; only when it is null does
        // the settlement's database flag choose between SAVED and PENDING_SAVE.
        val persistence = persistenceState ?: if (settlement.isPersistedToDatabase) {
            WorkoutSavePersistenceState.SAVED
        } else {
            WorkoutSavePersistenceState.PENDING_SAVE
        }

        // A non-finite or negative stride estimate falls through to the settlement fallback; if
        // that is also unusable the value becomes 0.0.
        val safeStride = if (estimatedStrideDistanceMeters.isFinite() && estimatedStrideDistanceMeters >= 0.0) {
            estimatedStrideDistanceMeters
        } else {
            settlement.totalDistanceMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        }

        // Caller-supplied statistics are sanitized here: counts are clamped to at least 0, and
        // non-finite floats become 0. Altitude extremes keep negative values and only drop
        // non-finite ones. Settlement and ledger figures, and all sample and marker lists, are
        // passed through unchecked. A blank timestamp label is replaced by one formatted from the
        // settlement's start time.
        return SavedWorkoutSessionRecord(
            sessionId = settlement.sessionId,
            timestampLabel = if (timestampLabel.isNotBlank()) timestampLabel else formatUtcMsToTimestampLabel(settlement.startTimeUtcMs),
            totalDurationSec = safeTotalDurationSec,
            activeWorkoutSec = safeElapsedActiveSec,
            pausedDurationSec = pausedDurationSec.coerceAtLeast(0),
            effectiveFastWalkSec = snapshot.effectiveFastWalkSeconds,
            sessionSteps = settlement.totalAcceptedSteps,
            fusedDistanceMeters = settlement.totalDistanceMeters,
            caloriesKcal = ledger.totalEnergyKcal,
            fatBurnGrams = ledger.totalFatGrams,
            glucoseOxidizedGrams = ledger.totalCarbsGrams,
            ascentMeters = settlement.elevationGainMeters,
            descentMeters = if (descentMeters.isFinite() && descentMeters >= 0.0) descentMeters else 0.0,
            maxAltMeters = if (maxAltMeters.isFinite()) maxAltMeters else 0.0,
            minAltMeters = if (minAltMeters.isFinite()) minAltMeters else 0.0,
            avgCadenceSpm = avgCadenceSpm.coerceAtLeast(0),
            avgHeartRateBpm = avgHeartRateBpm.coerceAtLeast(0),
            maxHeartRateBpm = maxHeartRateBpm.coerceAtLeast(0),
            hrr60DropBpm = hrr60DropBpm.coerceAtLeast(0),
            gaitCvPct = if (gaitCvPct.isFinite()) gaitCvPct else 0f,
            stepSourceMode = stepSourceMode,
            trackPoints = trackPoints,
            altitudeSamples = altitudeSamples,
            altitudeMarkers = altitudeMarkers,
            heartRateSamples = heartRateSamples,
            heartRateMarkers = heartRateMarkers,
            planTitle = planTitle,
            cadenceSamples = cadenceSamples,
            trimpScore = ledger.cumulativeBanisterTrimp.safeRoundToInt(0),
            aerobicDecouplingPct = if (aerobicDecouplingPct.isFinite()) aerobicDecouplingPct else 0f,
            eq6MwdMeters = eq6MwdMeters.coerceAtLeast(0),
            estimatedStrideDistanceMeters = safeStride,
            snapshotVersion = ledger.snapshotVersion,
            persistenceState = persistence,
            lastSaveFailureReason = lastSaveFailureReason,
            startTimeUtcMs = settlement.startTimeUtcMs,
            banisterTrimp = ledger.cumulativeBanisterTrimp,
            prescriptionId = settlement.prescriptionId,
            reconciliationConflictReason = reconciliationConflictReason
        )
    }

    /**
     * Short form for records rebuilt from a settlement alone (stop-and-save reconciliation and the
     * retry paths), where no post-run statistics exist: those fields are zero or empty and the
     * plan title is the default one.
     */
    fun buildSavedRecordFromSettlement(
        settlement: AuthoritativeWorkoutSettlement,
        timestampLabel: String = "",
        avgCadenceSpm: Int = 0,
        persistenceState: WorkoutSavePersistenceState? = null,
        lastSaveFailureReason: String? = null,
        reconciliationConflictReason: String? = null
    ): SavedWorkoutSessionRecord = buildSavedRecordFromSettlement(
        settlement, timestampLabel, totalDurationSec = 0, pausedDurationSec = 0,
        estimatedStrideDistanceMeters = settlement.totalDistanceMeters, descentMeters = 0.0, maxAltMeters = 0.0, minAltMeters = 0.0,
        avgCadenceSpm = avgCadenceSpm, avgHeartRateBpm = 0, maxHeartRateBpm = 0, hrr60DropBpm = 0,
        gaitCvPct = 0f, stepSourceMode = 0, trackPoints = emptyList(), altitudeSamples = emptyList(),
        altitudeMarkers = emptyList(), heartRateSamples = emptyList(), heartRateMarkers = emptyList(),
        planTitle = "信州大学标准 3+3 间歇快走", cadenceSamples = emptyList(), aerobicDecouplingPct = 0f,
        eq6MwdMeters = 0, persistenceState = persistenceState, lastSaveFailureReason = lastSaveFailureReason,
        reconciliationConflictReason = reconciliationConflictReason
    )

    /**
     * 由 Room 数据库实体重建已保存的训练记录；实体中没有的字段以 0 或空列表填充。
     */
    fun buildSavedRecordFromRoomEntity(
        entity: WorkoutSessionEntity,
        trajectoryPoints: List<FusedKinematicPoint> = emptyList(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        persistenceState: WorkoutSavePersistenceState? = null,
        lastSaveFailureReason: String? = null,
        conflictReason: String? = null
    ): SavedWorkoutSessionRecord {
        // The anomaly list drives both derived values below: empty means SAVED with a fixed
        // reconstruction reason; non-empty means LEGACY_UNVERIFIED, with the anomalies joined by
        // "; " into the reason.
        val detectedAnomalies = detectRoomEntityAnomalies(entity)
        val state = persistenceState ?: if (detectedAnomalies.isEmpty()) {
            WorkoutSavePersistenceState.SAVED
        } else {
            WorkoutSavePersistenceState.LEGACY_UNVERIFIED
        }
        // The reason is chosen independently of the state. A caller who passes only a persistence
        // state still gets the anomaly-derived reason, and the reverse also holds.
        val conflictInfo = conflictReason ?: if (detectedAnomalies.isEmpty()) {
            "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
        } else {
            "LEGACY_UNVERIFIED_ROOM_RECORD: ${detectedAnomalies.joinToString("; ")}"
        }

        val activeDurationSec = entity.activeDurationSec

        // Points whose latitude or longitude is NaN or infinite are dropped, so the mapped track
        // can be shorter than the input. Every kept point gets source type 1 and keeps its
        // original timestamp.
        val mappedTrackPoints = trajectoryPoints.mapNotNull { point ->
            if (point.latitudeWgs84.isFinite() && point.longitudeWgs84.isFinite()) {
                TaggedGpsTrackPoint(
                    lat = point.latitudeWgs84,
                    lng = point.longitudeWgs84,
                    state = 1,
                    timestampMs = point.timestampMs
                )
            } else {
                null
            }
        }

        // Metrics the entity does not carry are filled with 0, 0.0, 0f or empty lists, and the
        // plan title is a fixed string. The label is formatted in the given zone, which is the
        // device default unless one is passed.
        return SavedWorkoutSessionRecord(
            sessionId = entity.sessionId,
            timestampLabel = formatUtcMsToTimestampLabel(entity.startTimeUtc, zoneId),
            totalDurationSec = activeDurationSec, // 总时长取实体的活动用时
            activeWorkoutSec = activeDurationSec,
            pausedDurationSec = 0, // 实体未保存暂停时长
            effectiveFastWalkSec = entity.effectiveFastWalkSeconds,
            sessionSteps = entity.totalSteps,
            fusedDistanceMeters = entity.totalDistanceMeters,
            caloriesKcal = entity.caloriesKcal,
            fatBurnGrams = entity.fatGrams,
            glucoseOxidizedGrams = entity.carbsGrams,
            ascentMeters = entity.elevationGainMeters,
            descentMeters = 0.0, // 实体未保存下降高度
            maxAltMeters = 0.0,
            minAltMeters = 0.0,
            avgCadenceSpm = 0,
            avgHeartRateBpm = 0,
            maxHeartRateBpm = 0,
            hrr60DropBpm = 0,
            gaitCvPct = 0f,
            stepSourceMode = 0,
            trackPoints = mappedTrackPoints,
            altitudeSamples = emptyList(),
            altitudeMarkers = emptyList(),
            heartRateSamples = emptyList(),
            heartRateMarkers = emptyList(),
            planTitle = "信州大学标准 3+3 间歇快走",
            cadenceSamples = emptyList(),
            trimpScore = entity.banisterTrimp.safeRoundToInt(0),
            aerobicDecouplingPct = 0f,
            eq6MwdMeters = 0,
            estimatedStrideDistanceMeters = if (entity.totalDistanceMeters.isFinite() && entity.totalDistanceMeters >= 0.0) entity.totalDistanceMeters else 0.0,
            snapshotVersion = entity.snapshotVersion,
            persistenceState = state,
            lastSaveFailureReason = lastSaveFailureReason,
            startTimeUtcMs = entity.startTimeUtc,
            banisterTrimp = entity.banisterTrimp,
            prescriptionId = entity.prescriptionId,
            reconciliationConflictReason = conflictInfo
        )
    }

    /**
     * 实时训练看板卡路里入口：查询的会话与引擎当前会话一致时返回引擎权威能量值，否则走离线估算。
     */
    fun computeLiveWorkoutDisplayCalories(
        engine: IWalkingEngineService?,
        hasWorkoutStarted: Boolean,
        isCurrentSessionStepsQuery: Boolean,
        steps: Int,
        gpsDistM: Double = 0.0,
        cadenceSpm: Int = 105,
        ascentM: Double = 0.0,
        descentM: Double = 0.0,
        userWeightKg: Double = 68.0,
        naturalSlowStrideM: Double = 0.68,
        targetFastStrideM: Double = 0.76,
        slowTargetSpm: Int = 100,
        fastTargetSpm: Int = 130,
        querySessionId: String? = null
    ): Double {
        // The safe cast yields null for any other IWalkingEngineService implementation, which
        // selects the interface snapshot path below.
        val impl = engine as? WalkingEngineServiceImpl
        // The ID is empty when there is no engine, no telemetry value or no session ID, and every
        // blank ID fails the match checks below.
        val liveSessionId = engine?.liveTelemetry?.value?.sessionId.orEmpty()
        // 如果提供了 querySessionId，以 ID 绑定判断：
        //   - 匹配且训练已开始 → 返回引擎权威能量值
        //   - 不匹配或训练未开始 → 走离线估算
        // 未提供时按 isCurrentSessionStepsQuery 判定。
        val isQuerySession = if (querySessionId != null) {
            // When a query ID is given, isCurrentSessionStepsQuery is ignored. A blank query ID
            // always falls through to the offline estimate, even during a live workout.
            hasWorkoutStarted && engine != null && querySessionId.isNotBlank() && liveSessionId.isNotBlank() && querySessionId == liveSessionId
        } else {
            hasWorkoutStarted && isCurrentSessionStepsQuery && engine != null && liveSessionId.isNotBlank()
        }

        // The repeated engine null check lets the compiler smart-cast engine to non-null for the
        // interface call.
        if (isQuerySession && engine != null) {
            // The concrete engine exposes a dedicated display-energy getter; other implementations
            // report totalEnergyKcal from their metabolic snapshot.
            return if (impl != null) impl.authoritativeDisplayEnergyKcal else engine.getAuthoritativeMetabolicSnapshot().totalEnergyKcal
        }

        // Every argument is forwarded unchanged, so the offline estimate uses the same defaults as
        // this function when callers omit them.
        return computeOfflinePreviewCaloriesEstimate(
            steps = steps,
            gpsDistM = gpsDistM,
            cadenceSpm = cadenceSpm,
            ascentM = ascentM,
            descentM = descentM,
            userWeightKg = userWeightKg,
            naturalSlowStrideM = naturalSlowStrideM,
            targetFastStrideM = targetFastStrideM,
            slowTargetSpm = slowTargetSpm,
            fastTargetSpm = fastTargetSpm
        )
    }

    /**
     * Estimates walking energy without the engine. Stride is interpolated from cadence between the
     * slow and fast targets, distance is the larger of GPS and steps times stride, and speed sets
     * a per-kg-per-km cost. Worked example at 68 kg with 1000 steps, cadence 115 and no GPS: ratio
     * 0.5, stride 0.72 m, distance 0.72 km, speed 1.38 m/s, cost about 0.899 kcal per kg per km,
     * result about 44 kcal.
     */
    fun computeOfflinePreviewCaloriesEstimate(
        steps: Int,
        gpsDistM: Double = 0.0,
        cadenceSpm: Int = 105,
        ascentM: Double = 0.0,
        descentM: Double = 0.0,
        userWeightKg: Double = 68.0,
        naturalSlowStrideM: Double = 0.68,
        targetFastStrideM: Double = 0.76,
        slowTargetSpm: Int = 100,
        fastTargetSpm: Int = 130
    ): Double {
        // An idle state returns 0 only when both signals are empty: no steps and under 5 m of GPS
        // distance. With zero steps but 5 m or more, distance alone drives the estimate.
        if (steps <= 0 && gpsDistM < 5.0) return 0.0

        // 1. 计算 rawRatio 及动态步长插值
        val denom = (fastTargetSpm - slowTargetSpm).coerceAtLeast(10)
        // The denominator floor of 10 keeps the division positive when the fast target is not
        // above the slow one. Cadence below the slow target gives ratio 0, and above the fast
        // target gives 1.
        val rawRatio = ((cadenceSpm - slowTargetSpm).toDouble() / denom.toDouble()).coerceIn(0.0, 1.0)
        val liveEstimatedStrideM = (1.0 - rawRatio) * naturalSlowStrideM + rawRatio * targetFastStrideM

        // 2. 计算有效距离：取 GPS 距离与插值步长乘积的较大值
        val adjustedDistanceKm = (gpsDistM / 1000.0).coerceAtLeast(steps * liveEstimatedStrideM / 1000.0)

        // 3. 由步频与插值步长估算行进速度（m/s）
        val safeCadence = cadenceSpm.coerceAtLeast(75).toDouble()
        // Cadence is floored at 75 so a zero or low reading still yields a walking pace. The 0.6
        // to 2.6 m/s clamp bounds the quadratic cost term.
        val walkingSpeedMps = (safeCadence * liveEstimatedStrideM / 60.0).coerceIn(0.6, 2.6)

        // 4. 每公斤每公里能耗系数随速度平方增长，并限制在区间内
        val kcalPerKgKm = (0.68 + 0.115 * walkingSpeedMps * walkingSpeedMps).coerceIn(0.74, 1.08)

        // 5. 基础行走代谢消耗
        var calories = adjustedDistanceKm * userWeightKg * kcalPerKgKm

        // 6. 爬坡增益
        if (ascentM > 0.5) {
            // Climb of 0.5 m or less is ignored. Above that it adds linearly; for example, 20 m at
            // 68 kg adds about 9.2 kcal.
            calories += ascentM * userWeightKg * 0.0068
        }

        // 7. 下坡增益
        if (descentM > 1.0) {
            // Descent counts only above 1 m and uses a smaller per-metre factor than the climb.
            calories += descentM * userWeightKg * 0.0028
        }

        // The floor guards against negative results, for example from a negative weight or
        // negative stride arguments.
        return calories.coerceAtLeast(0.0)
    }

    /**
     * 会话激活时返回引擎权威账本的显示端能量；未激活时返回传入的离线估算值（不小于 0）。
     *
     * @param engine 服务端核心引擎实例
     * @param isSessionActive 会话是否处于激活态
     * @param fallbackOfflineKcal 离线估算回退值（默认 0.0）
     */
    fun computeLiveWorkoutDisplayCalories(
        engine: WalkingEngineServiceImpl,
        isSessionActive: Boolean,
        fallbackOfflineKcal: Double = 0.0
    ): Double {
        // Unlike the nullable-engine overload, this one trusts the caller's active flag and does
        // no session-ID matching.
        return if (isSessionActive) {
            engine.authoritativeDisplayEnergyKcal
        } else {
            // A negative fallback shows as 0.
            fallbackOfflineKcal.coerceAtLeast(0.0)
        }
    }

    /**
     * Builds the UI-facing workout record from the authoritative settlement.
     */
    fun buildUiRecordFromSettlement(
        settlement: AuthoritativeWorkoutSettlement,
        estimatedStrideDistanceMeters: Double = 0.0,
        prescriptionId: String = settlement.prescriptionId,
        persistenceState: WorkoutSavePersistenceState? = null,
        reconciliationConflictReason: String? = null
    ): UiWorkoutSessionRecord {
        val ledger = settlement.settledLedger
        // Uses the same active-time rule as the saved record; this value fills
        // activeWorkoutSec, the only duration this record carries.
        val safeElapsedTotalSec = ledger.activeDurationSec.safeRoundToInt(0)
            .coerceAtLeast(settlement.finalSnapshot.elapsedTotalSec.coerceAtLeast(0))
        val state = persistenceState
            ?: if (settlement.isPersistedToDatabase) WorkoutSavePersistenceState.SAVED else WorkoutSavePersistenceState.PENDING_SAVE

        // The failure reason always starts as null; only applyPersistenceOutcome sets it, on a
        // failed save.
        return UiWorkoutSessionRecord(
            sessionId = settlement.sessionId,
            startTimeUtcMs = settlement.startTimeUtcMs,
            activeWorkoutSec = safeElapsedTotalSec,
            effectiveFastWalkSec = settlement.finalSnapshot.effectiveFastWalkSeconds,
            sessionSteps = settlement.totalAcceptedSteps,
            authoritativeDistanceMeters = settlement.totalDistanceMeters,
            estimatedStrideDistanceMeters = estimatedStrideDistanceMeters,
            elevationGainMeters = settlement.elevationGainMeters,
            caloriesKcal = ledger.totalEnergyKcal,
            fatBurnGrams = ledger.totalFatGrams,
            carbsOxidizedGrams = ledger.totalCarbsGrams,
            banisterTrimp = ledger.cumulativeBanisterTrimp,
            snapshotVersion = ledger.snapshotVersion,
            prescriptionId = prescriptionId,
            persistenceState = state,
            lastSaveErrorMessage = null,
            reconciliationConflictReason = reconciliationConflictReason
        )
    }

    /**
     * Applies a save result to a UI record, first rebuilding it from the matching settlement if one is given.
     */
    fun applyPersistenceOutcome(
        record: UiWorkoutSessionRecord,
        saveResult: Result<*>,
        authoritativeSettlement: AuthoritativeWorkoutSettlement? = null
    ): UiWorkoutSessionRecord {
        // A rebuild happens only when the settlement belongs to the same session, so a stale or
        // foreign settlement cannot overwrite the record. The rebuild keeps the record's stride
        // estimate and conflict reason, and takes the prescription from the settlement.
        val rebuilt = if (authoritativeSettlement != null && authoritativeSettlement.sessionId == record.sessionId) {
            buildUiRecordFromSettlement(
                settlement = authoritativeSettlement,
                estimatedStrideDistanceMeters = record.estimatedStrideDistanceMeters,
                prescriptionId = authoritativeSettlement.prescriptionId,
                reconciliationConflictReason = record.reconciliationConflictReason
            )
        } else {
            record
        }

        // The state chosen during the rebuild is always replaced here, so the save result alone
        // decides the final state.
        return if (saveResult.isSuccess) {
            rebuilt.copy(
                persistenceState = WorkoutSavePersistenceState.SAVED,
                lastSaveErrorMessage = null
            )
        } else {
            // A failed Result always carries an exception, but its message may be null, in which
            // case the fixed text is stored instead.
            rebuilt.copy(
                persistenceState = WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
                lastSaveErrorMessage = saveResult.exceptionOrNull()?.message ?: "Room database persistence failed"
            )
        }
    }

/*
 * Reconciles the UI's list of saved workout records with the engine's frozen settlement and, when
 * one exists, the persisted Room row, then orders, trims and caches that list. After a
 * stop-and-save, applyStopAndSaveOutcomeToSavedRecords picks one authoritative projection, logs
 * any field conflicts to a history shared across the process, and replaces the matching record in
 * place. The display list is then sorted by resolved UTC time, deduplicated, cut to a window that
 * still keeps retryable records, and written to SharedPreferences with a synchronous commit.
 */


    /**
     * 功能性：对前台 displayRecords 落记录执行显式权威仲裁。
     */
    suspend fun applyStopAndSaveOutcomeToSavedRecords(
        engine: IWalkingEngineService,
        records: MutableList<SavedWorkoutSessionRecord>,
        settlement: AuthoritativeWorkoutSettlement,
        saveResult: Result<String>
    ): SavedWorkoutSessionRecord {
        var index = records.indexOfFirst { it.sessionId == settlement.sessionId }
        
        // If the session is not in the list yet, a PENDING_SAVE record built from the settlement
        // is inserted at the head, so the rest of the method always has a record to reconcile.
        if (index < 0) {
            val pendingOriginal = buildSavedRecordFromSettlement(settlement, persistenceState = WorkoutSavePersistenceState.PENDING_SAVE)
            records.add(0, pendingOriginal)
            index = 0
        }

        val record = records[index]

        // Room verification applies only to a WalkingEngineServiceImpl with a DAO configured; any
        // other engine falls back to checking the settlement on its own.
        val isRoomConnected = engine is WalkingEngineServiceImpl && engine.hasWorkoutDaoConfigured()
        var roomEntity: WorkoutSessionEntity? = null
        // The Room row is looked up only after a successful save, so a failed save never reads it.
        if (saveResult.isSuccess && engine is WalkingEngineServiceImpl) {
            roomEntity = engine.getPersistedRoomSessionById(settlement.sessionId)
        }

        val crossStoreConflicts = if (roomEntity != null) {
            detectCrossStoreConflicts(settlement, roomEntity)
        } else emptyList()

        // With Room connected, a missing or mismatching row keeps the record unsaved even when
        // saveResult succeeded.
        val isActuallyPersisted = if (isRoomConnected) {
            roomEntity != null && isRoomEntityMatchingSettlement(roomEntity, settlement)
        } else {
            isValidAuthoritativeSettlement(settlement)
        }

        // Example: the save succeeds and the Room row matches, but the stores disagree on one
        // field; the conflict list is non-empty, so the record ends as SAVE_FAILED_RETRYABLE.
        val canPromoteToSaved = saveResult.isSuccess && isActuallyPersisted && crossStoreConflicts.isEmpty()

        // Without Room, the record can be promoted while roomEntity is null; the authority then
        // still comes from the settlement tagged PENDING_FROZEN_SETTLEMENT, even though the state
        // becomes SAVED.
        val authority = if (canPromoteToSaved && roomEntity != null) {
            AuthoritativeSessionProjection.fromRoomEntity(roomEntity)
        } else {
            AuthoritativeSessionProjection.fromSettlement(
                settlement = settlement,
                sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
            )
        }

        val authoritativeConflicts = detectAuthoritativeFieldConflicts(record, authority)
        val allConflicts = crossStoreConflicts + authoritativeConflicts

        val conflictReason = if (allConflicts.isNotEmpty()) {
            val rawReason = "RECONCILED_FROM_${authority.sourceType.name}: ${allConflicts.joinToString("; ")}"
            reconciliationConflictHistory.add(
                ReconciliationConflictEvent(
                    sessionId = settlement.sessionId,
                    snapshotVersion = authority.snapshotVersion,
                    sourceType = authority.sourceType,
                    mismatchedFields = allConflicts,
                    summary = rawReason
                )
            )
            rawReason
        } else {
            // When no new conflicts are found, the record's earlier reason is carried over rather
            // than cleared.
            record.reconciliationConflictReason
        }

        val persistenceState = if (canPromoteToSaved) WorkoutSavePersistenceState.SAVED
                               else WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE

        // The error text prefers the save exception's message, then a summary of the cross-store
        // conflicts, then a generic Room failure message.
        val persistenceError = if (!canPromoteToSaved) {
            saveResult.exceptionOrNull()?.message
                ?: if (crossStoreConflicts.isNotEmpty()) "Cross-store verification conflict: ${crossStoreConflicts.joinToString("; ")}"
                else "Room database persistence failed"
        } else {
            null
        }

        val reconciled = rebuildSavedRecordFromAuthoritative(
            existingRecord = record,
            auth = authority,
            targetPersistenceState = persistenceState,
            lastSaveFailureReason = persistenceError,
            conflictReason = conflictReason
        )
        // The caller's list is changed in place, and the same object is also returned.
        records[index] = reconciled
        return reconciled
    }

    /**
     * 功能性：点击停止并落库的统一 UI 入口。
     */
    suspend fun settleAndPersistWithUiRecord(
        engine: WalkingEngineServiceImpl,
        estimatedStrideDistanceMeters: Double = 0.0
    ): Pair<UiWorkoutSessionRecord, Result<String>> {
        // The settlement is frozen before stopAndSaveWorkout runs, so the optimistic record and
        // the later persistence check both use the same frozen values.
        val settlement = engine.freezeAndSettleAuthoritativeSession()
        val optimisticRecord = buildUiRecordFromSettlement(settlement, estimatedStrideDistanceMeters = estimatedStrideDistanceMeters, prescriptionId = settlement.prescriptionId)
        
        val saveResult = engine.stopAndSaveWorkout()
        val updatedRecord = applyPersistenceOutcome(optimisticRecord, saveResult, settlement)
        
        return Pair(updatedRecord, saveResult)
    }

    /**
     * 显示窗口裁剪：按会话去重后截取窗口，超出窗口的待保存/可重试记录仍予保留。
     */
    fun selectDisplayWindowPreservingRetryable(
        sortedRecords: List<SavedWorkoutSessionRecord>,
        maxDisplayCount: Int = MAX_DISPLAY_HISTORY_RECORDS
    ): List<SavedWorkoutSessionRecord> {
        // LinkedHashMap keeps the first record for each sessionId in input order. A blank id is
        // keyed by the current map size, which grows with each insert, so each blank-id record is
        // kept as its own entry.
        val dedupBySession = LinkedHashMap<String, SavedWorkoutSessionRecord>(sortedRecords.size)
        sortedRecords.forEach { item ->
            dedupBySession.putIfAbsent(item.sessionId.ifBlank { "ANON_${dedupBySession.size}" }, item)
        }
        val uniqueRecords = dedupBySession.values.toList()
        if (uniqueRecords.size <= maxDisplayCount) return uniqueRecords

        val window = uniqueRecords.take(maxDisplayCount).toMutableList()
        val seenIds = window.map { it.sessionId }.toHashSet()
        // Example: with 35 unique records and a limit of 30, the first 30 are kept, plus any of
        // the last 5 in PENDING_SAVE or SAVE_FAILED_RETRYABLE, so the result can exceed
        // maxDisplayCount.
        val suppressedRetryables = uniqueRecords.drop(maxDisplayCount).filter {
            it.persistenceState == WorkoutSavePersistenceState.PENDING_SAVE ||
            it.persistenceState == WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
        }.filter { it.sessionId !in seenIds }

        window.addAll(suppressedRetryables)
        return window
    }

    fun trimDisplayRecordsPreservingRetryable(
        records: MutableList<SavedWorkoutSessionRecord>,
        maxDisplayCount: Int = MAX_DISPLAY_HISTORY_RECORDS,
        zoneId: ZoneId = ZoneId.systemDefault()
    ) {
        val finalWindow = selectDisplayWindowPreservingRetryable(
            sortRecordsDeterministicallyByRealTime(records, zoneId),
            maxDisplayCount
        )
        // The list is refilled in place so that holders of the same list see the trimmed window.
        records.clear()
        records.addAll(finalWindow)
    }

    /**
     * 功能性：结构化排序。按解析出的 UTC 时间降序排列，无有效时间的记录排在后面，
     *         其余情况按原始顺序保持稳定。
     */
    fun sortRecordsDeterministicallyByRealTime(
        records: List<SavedWorkoutSessionRecord>,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<SavedWorkoutSessionRecord> {
        val originalEnumeratedList = records.withIndex().toList()
        return originalEnumeratedList.sortedWith { a, b ->
            val aUtcMs = resolveRecordEpochUtcMs(a.value, fallbackUtcMs = 0L, zoneId = zoneId)
            val bUtcMs = resolveRecordEpochUtcMs(b.value, fallbackUtcMs = 0L, zoneId = zoneId)
            
            when {
                aUtcMs > 0 && bUtcMs > 0 && aUtcMs != bUtcMs -> bUtcMs.compareTo(aUtcMs) // 时间降序：最新在前
                aUtcMs > 0 && bUtcMs <= 0 -> -1 // UTC 时间戳优先于占位符
                aUtcMs <= 0 && bUtcMs > 0 -> 1
                else -> a.index.compareTo(b.index) // 结构化稳定性兜底保证不抖动
            }
        }.map { it.value }
    }

    /**
     * 将已保存记录序列化并同步提交到 SharedPreferences，返回 Result<String>。
     */
    fun commitSavedRecordsToSharedPreferences(
        prefs: SharedPreferences,
        records: List<SavedWorkoutSessionRecord>,
        maxDisplayCount: Int = MAX_DISPLAY_HISTORY_RECORDS
    ): Result<String> {
        // Serialization gets the same maxDisplayCount, so the cached JSON is bounded by the
        // caller's window size.
        val serializedJson = serializeSavedWorkoutSessionsJson(records, maxDisplayCount)

        val commitResult = runCatching {
            // commit() writes synchronously and returns a boolean; runCatching sends a thrown
            // exception down the same failure path as a false result.
            prefs.edit().putString("saved_workout_sessions_json_v51", serializedJson).commit()
        }

        if (commitResult.getOrNull() == true) {
            return Result.success(serializedJson)
        } else {
            // The failure is recorded against every session id in the input list, not only the
            // serialized ones.
            val ensuingIds = records.map { it.sessionId }
            recordHistoryCacheCommitFailure(
                reason = "SharedPreferences.Editor.commit() returned false for saved_workout_sessions_json_v51",
                affectedSessionIds = ensuingIds
            )
            return Result.failure(IllegalStateException("SharedPreferences.Editor.commit() returned false for saved_workout_sessions_json_v51"))
        }
    }

/*
 * Turns saved workout session records into one compact JSON array string for display. A helper
 * first picks which records to show, bounded by maxDisplayCount. Each kept record then becomes an
 * object with abbreviated keys holding its summary metrics, save and conflict status, and capped
 * or full sample series. The object keeps no state between calls apart from its single Json
 * instance.
 */

    /**
     * One shared encoder; with prettyPrint off, the array is written with no whitespace or line
     * breaks, which keeps the string short.
     */
    private val historyJsonEncoder = Json {
        prettyPrint = false
        encodeDefaults = true
        allowSpecialFloatingPointValues = true
        isLenient = false
    }

    // Serializes the display window of saved sessions to a JSON array; any failure yields "[]".
    fun serializeSavedWorkoutSessionsJson(records: List<SavedWorkoutSessionRecord>, maxDisplayCount: Int): String = runCatching {
        // Output order follows this returned list, and only these records are encoded, so records
        // outside the window never reach the JSON.
        val selected = selectDisplayWindowPreservingRetryable(records, maxDisplayCount)
        historyJsonEncoder.encodeToString(JsonArray.serializer(), JsonArray(selected.map { r ->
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

/*
 * Turns a stored workout-history JSON string into a list of SavedWorkoutSessionRecord values,
 * reading compact short keys and replacing missing, null or mistyped fields with defaults instead
 * of failing. Each array entry passes through small local readers for scalars, then positional GPS
 * track arrays, numeric chart series and marker lists, and finally a few derived fallbacks. The
 * object keeps one shared Json instance and no mutable state, so calls are independent and need no
 * set-up order.
 */
    private val historyJsonParser = Json { explicitNulls = false }

    /** 解析已保存的训练历史 JSON；非数组或解析失败时返回空列表，非对象条目跳过。 */
    fun parseSavedWorkoutSessionsJson(rawJson: String): List<SavedWorkoutSessionRecord> {
        // Blank input returns early, so an empty or whitespace-only stored value never reaches the
        // parser.
        if (rawJson.isBlank()) return emptyList()
        // Any exception inside, such as malformed JSON or a root that is not an array (jsonArray
        // throws), discards the whole history and yields an empty list rather than a partial one.
        return runCatching {
            val arr = historyJsonParser.parseToJsonElement(rawJson).jsonArray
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
                // Several record fields come from differently named keys: snapshotVersion from
                // "snapVer" and prescriptionId from "rxId"; gaitCv and decoup are read as Double
                // and narrowed to Float.
                SavedWorkoutSessionRecord(
                    sessionId = st("id", "S_$idx"),
                    timestampLabel = st("ts", ""),
                    totalDurationSec = ni("totSec", 0), activeWorkoutSec = ni("actSec", 0), pausedDurationSec = ni("pauSec", 0), effectiveFastWalkSec = ni("fastSec", 0),
                    sessionSteps = ni("steps", 0), fusedDistanceMeters = distM,
                    caloriesKcal = nd("kcal", 0.0), fatBurnGrams = nd("fatG", 0.0), glucoseOxidizedGrams = nd("gluG", 0.0),
                    ascentMeters = nd("ascM", 0.0), descentMeters = nd("descM", 0.0), maxAltMeters = nd("maxAlt", 0.0), minAltMeters = nd("minAlt", 0.0),
                    avgCadenceSpm = ni("avgSpm", 0), avgHeartRateBpm = ni("avgHr", 0), maxHeartRateBpm = ni("maxHr", 0), hrr60DropBpm = ni("hrr60", 0),
                    gaitCvPct = nd("gaitCv", 0.0).toFloat(), stepSourceMode = ni("srcMode", 0),
                    trackPoints = tk, altitudeSamples = alt, altitudeMarkers = altMk, heartRateSamples = hrArr, heartRateMarkers = hrMk, cadenceSamples = cadArr,
                    planTitle = st("planTitle", "信州大学标准 3+3 间歇快走"),
                    trimpScore = trimp,
                    aerobicDecouplingPct = nd("decoup", 0.0).toFloat(), eq6MwdMeters = ni("eq6mwd", 0),
                    estimatedStrideDistanceMeters = estStrideDistM,
                    snapshotVersion = nl("snapVer", 0L),
                    persistenceState = persistState,
                    lastSaveFailureReason = saveErr,
                    startTimeUtcMs = nl("startUtcMs", 0L),
                    banisterTrimp = banisterTrimp,
                    prescriptionId = st("rxId", "shinshu_standard_3x3"),
                    reconciliationConflictReason = conflictReason
                )
            }
        }.getOrDefault(emptyList())
    }

/*
 * Reconciles the UI's cached list of saved workout sessions against three stores: the pending
 * frozen-settlement queue, Room entities and settled authoritative settlements. It first retries
 * all pending saves, then walks each cached record and picks the strongest valid source. Records
 * backed by a clean, verified Room entity become SAVED. Records backed by a valid frozen
 * settlement become SAVED or SAVE_FAILED_RETRYABLE. Everything else is downgraded to
 * LEGACY_UNVERIFIED with a reason string. Sessions found in the stores but missing from the cache
 * are rebuilt and appended, then the list is sorted, trimmed to the display window and written
 * back into the caller's list, while every conflict found is also logged to a shared history.
 */
/**
 * A singleton, so the conflict history below is shared by every call in the process rather than
 * kept per reconciliation.
 */


    /**
     * Reads a long field from a saved-session JSON object, falling back to [default] when the field
     * is missing, not a primitive or not a number.
     */
    private fun readLongOrDefault(obj: JsonObject, key: String, default: Long): Long {
        // longOrNull parses the primitive's content, so a quoted string such as "12" also yields
        // 12, while "abc" falls back to default.
        return (obj[key] as? JsonPrimitive)?.longOrNull ?: default
    }

    /**
     * Reads a double field from a saved-session JSON object; NaN and infinities written as strings
     * are accepted, anything else unreadable yields [default].
     */
    private fun readDoubleOrDefault(obj: JsonObject, key: String, default: Double = 0.0): Double {
        val primitive = obj[key] as? JsonPrimitive ?: return default
        // JsonNull is itself a JsonPrimitive, so it passes the cast above and has to be rejected
        // explicitly.
        if (primitive == JsonNull) return default
        primitive.doubleOrNull?.let { return it }
        return when (primitive.contentOrNull) {
            "NaN" -> Double.NaN
            "Infinity", "+Infinity" -> Double.POSITIVE_INFINITY
            "-Infinity" -> Double.NEGATIVE_INFINITY
            else -> default
        }
    }

    /**
     * Reconciles the saved workout session records with pending frozen settlements and Room entities,
     * retrying pending saves on the way.
     *
     * This is a reconciliation-based replay strategy, not a Room transaction.
     * It repairs or degrades records from the strongest available authoritative source; it cannot
     * provide cross-store atomicity.
     */
    suspend fun reconcileAndRetrySavedWorkoutSessions(
        engine: IWalkingEngineService?,
        records: MutableList<SavedWorkoutSessionRecord>,
        maxDisplayCount: Int = MAX_DISPLAY_HISTORY_RECORDS,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Int {
        // Without an engine nothing is read or retried, and the caller's list is left untouched.
        if (engine == null) return 0
        var changedCount = 0
        // This copy is compared with the final list to detect changes that changedCount did not
        // count, such as trimming by the display window.
        val originalSnapshot = records.toList()
        // Most store lookups exist only on the concrete implementation. With any other engine they
        // collapse to empty maps or nulls, and only the engine's retry calls run.
        val serviceImpl = engine as? WalkingEngineServiceImpl
        // Telemetry counts only while a workout is running; its session id is later kept out of
        // orphan reconstruction so an in-progress session is not rebuilt as saved.
        val liveWorkoutMetrics = engine.liveTelemetry.value.takeIf { it.iwtSnapshot.isRunning }
        val activeSessionId = liveWorkoutMetrics?.sessionId?.takeIf { it.isNotBlank() }
        // Pending queue captured before the retries drain it; used as a fallback lookup.
        val pendingQueueSnapshot = serviceImpl?.getAllPendingFrozenSettlements()?.associateBy { it.sessionId } ?: emptyMap()
        // Per-session results of the bulk retry, used below both to skip a second repair and as a
        // source of failure messages.
        val pendingSaveResults = engine.retryAllPendingWorkoutSaves()
        var pendingQueue = serviceImpl?.getAllPendingFrozenSettlements()?.associateBy { it.sessionId } ?: emptyMap()
        // A failed strict bulk query yields an empty map, which makes each record fall back to its
        // own strict query further down.
        var persistedRooms = serviceImpl?.queryAllRoomSessionsStrict()?.getOrNull()?.associateBy { it.sessionId } ?: emptyMap()

        var recordIndex = 0
        val reconciledSessionIds = HashSet<String>()
        val reconciledRecords = ArrayList<SavedWorkoutSessionRecord>(records.size)
        // Drop duplicate session ids; blank ids are keyed by their position.
        for (record in records) {
            // Each blank id gets a positional key such as BLANK_0 or BLANK_1, so blank records are
            // never dropped as duplicates of each other; for a non-blank id, only the first
            // occurrence is kept.
            val normalizedSessionId = record.sessionId.ifBlank { "BLANK_${reconciledRecords.size}" }
            if (!reconciledSessionIds.add(normalizedSessionId)) {
                changedCount++
                continue
            }
            reconciledRecords += record
        }

        // The loop replaces entries in place and never appends, so the bound stays fixed; orphan
        // records are appended only after the loop.
        val scanLimit = reconciledRecords.size
        while (recordIndex < scanLimit) {
            val record = reconciledRecords[recordIndex]
            val recordSessionId = record.sessionId
            val queuedSettlement = pendingQueue[recordSessionId]
            // Lookup order is the queue after retries, then the pre-retry snapshot, then the
            // settled authoritative store, so a settlement removed by a successful retry is still
            // available for comparison.
            val pendingSettlement = queuedSettlement
                ?: pendingQueueSnapshot[recordSessionId]
                ?: serviceImpl?.getSettledAuthoritativeSettlement(recordSessionId)
            // A hit in the bulk map is wrapped as a success. Otherwise a strict per-id query runs,
            // whose failure is kept so it can be told apart from a confirmed absence.
            val roomQuery = if (recordSessionId in persistedRooms) {
                Result.success(persistedRooms[recordSessionId])
            } else {
                serviceImpl?.queryRoomSessionByIdStrict(recordSessionId)
            }
            var roomEntity = roomQuery?.getOrNull()

            // Frozen settlement vs. Room entity consistency check.
            val frozenVsRoomConflicts = if (pendingSettlement != null && roomEntity != null) {
                detectCrossStoreConflicts(pendingSettlement, roomEntity)
            } else emptyList()

            // These conflicts come from before any repair, so they are logged even when the repair
            // below resolves them.
            if (frozenVsRoomConflicts.isNotEmpty() && roomEntity != null) {
                val summary = "CROSS_STORE_CONFLICT(FROZEN_VS_ROOM): ${frozenVsRoomConflicts.joinToString("; ")}"
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId = recordSessionId,
                        snapshotVersion = roomEntity.snapshotVersion,
                        sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                        mismatchedFields = frozenVsRoomConflicts,
                        summary = summary
                    )
                )
            }

            val repairResult = pendingSaveResults[recordSessionId]
            // A repair runs only when the bulk retry produced no result for this session, and
            // either the settlement is still queued or a valid settlement has no readable, present
            // or matching Room copy.
            val shouldRepair = repairResult == null && (
                queuedSettlement != null ||
                    (
                        pendingSettlement != null && isValidAuthoritativeSettlement(pendingSettlement) &&
                            (roomQuery?.isFailure == true || roomEntity == null || !isRoomEntityMatchingSettlement(roomEntity, pendingSettlement))
                        )
                )
            val finalRepairResult = if (shouldRepair) {
                // The service can write the settlement directly; without one, the engine's
                // per-session retry is the only option.
                if (pendingSettlement != null && serviceImpl != null) {
                    serviceImpl.repairOrPersistAuthoritativeSettlement(pendingSettlement)
                } else {
                    engine.retryPendingWorkoutSave(recordSessionId)
                }
            } else {
                repairResult
            }
            // Room is queried again after any repair result, including one from the bulk retry, so
            // the decision below sees what was actually written.
            val repairedRoomQuery = if (finalRepairResult != null && serviceImpl != null) {
                serviceImpl.queryRoomSessionByIdStrict(recordSessionId)
            } else {
                roomQuery
            }
            if (finalRepairResult != null && repairedRoomQuery != null) {
                // A failed or empty re-query keeps the earlier entity instead of discarding it.
                roomEntity = repairedRoomQuery.getOrNull() ?: roomEntity
            }
            val reposFrozenVsRoomConflicts = if (pendingSettlement != null && roomEntity != null) {
                detectCrossStoreConflicts(pendingSettlement, roomEntity)
            } else emptyList()
            // True when a frozen settlement for this session is still pending and not marked as
            // persisted; this blocks treating Room as final.
            val isLegacyConflictingSettlement = serviceImpl?.getPendingFrozenSettlement(recordSessionId)?.let {
                !it.isPersistedToDatabase
            } ?: false
            val hasVerifiedRoomEntity = isValidAuthoritativeRoomEntity(roomEntity)
            val hasValidFrozenSettlement = isValidAuthoritativeSettlement(pendingSettlement)
            val repairFailed = finalRepairResult?.isFailure == true || repairedRoomQuery?.isFailure == true

            // Room wins only when its entity is verified, no unpersisted settlement remains,
            // neither the repair nor the re-query failed, and no conflict survives the repair.
            if (
                roomEntity != null &&
                hasVerifiedRoomEntity &&
                !isLegacyConflictingSettlement &&
                !repairFailed &&
                reposFrozenVsRoomConflicts.isEmpty()
            ) {
                val authoritativeProjection = AuthoritativeSessionProjection.fromRoomEntity(roomEntity)
                val uiFieldConflicts = detectAuthoritativeFieldConflicts(record, authoritativeProjection)
                // Conflicts from before the repair are merged in so that a conflict fixed during
                // this run is still recorded on the record.
                val mergedConflicts = frozenVsRoomConflicts + uiFieldConflicts

                val stickyConflictReason = if (mergedConflicts.isNotEmpty()) {
                    val summary = "RECONCILED_FROM_${authoritativeProjection.sourceType.name}: ${mergedConflicts.joinToString("; ")}"
                    reconciliationConflictHistory.add(
                        ReconciliationConflictEvent(
                            sessionId = record.sessionId,
                            snapshotVersion = authoritativeProjection.snapshotVersion,
                            sourceType = authoritativeProjection.sourceType,
                            mismatchedFields = mergedConflicts,
                            summary = summary
                        )
                    )
                    summary
                } else {
                    // With no new conflicts, the previous reason is kept, so an earlier conflict
                    // note stays on the record.
                    record.reconciliationConflictReason
                }
                val expectedState = WorkoutSavePersistenceState.SAVED
                // True unless the record is already SAVED, has no failure reason and carries the
                // same conflict reason; only then is the rebuild skipped.
                val isBrandNewRecord = record.persistenceState != expectedState ||
                    record.lastSaveFailureReason != null ||
                    record.reconciliationConflictReason != stickyConflictReason

                if (mergedConflicts.isNotEmpty() || isBrandNewRecord) {
                    reconciledRecords[recordIndex] = rebuildSavedRecordFromAuthoritative(
                        existingRecord = record,
                        auth = authoritativeProjection,
                        targetPersistenceState = expectedState,
                        lastSaveFailureReason = null,
                        conflictReason = stickyConflictReason,
                        zoneId = zoneId
                    )
                    changedCount++
                }
            } else if (pendingSettlement != null && hasValidFrozenSettlement) {
                // persistFailed decides between SAVED and SAVE_FAILED_RETRYABLE for the rebuilt
                // record, and between a null and a non-null failure reason.
                val persistFailed = serviceImpl?.hasWorkoutDaoConfigured() == true ||
                    !pendingSettlement.isPersistedToDatabase || isLegacyConflictingSettlement
                val authoritativeProjection = when {
                    // Room takes over only with a strictly newer snapshot. For example, Room
                    // version 5 against settlement version 4 uses Room, while 4 against 4 uses the
                    // settlement.
                    roomEntity != null && hasVerifiedRoomEntity &&
                        roomEntity.snapshotVersion > pendingSettlement.settledLedger.snapshotVersion -> AuthoritativeSessionProjection.fromRoomEntity(roomEntity)
                    else -> AuthoritativeSessionProjection.fromSettlement(
                        pendingSettlement,
                        AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
                    )
                }
                val failureReason = when {
                    !persistFailed -> null
                    else -> finalRepairResult?.exceptionOrNull()?.message ?: if (reposFrozenVsRoomConflicts.isNotEmpty()) {
                        "CROSS_STORE_CONFLICT_UNRESOLVED: ${reposFrozenVsRoomConflicts.joinToString("; ")}"
                    } else {
                        record.lastSaveFailureReason ?: "Pending Room persistence retry"
                    }
                }
                val persistedState = if (!persistFailed) {
                    WorkoutSavePersistenceState.SAVED
                } else {
                    WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
                }
                val mergedFieldConflicts = detectAuthoritativeFieldConflicts(record, authoritativeProjection)
                val cumulativeConflicts = frozenVsRoomConflicts + reposFrozenVsRoomConflicts + mergedFieldConflicts
                val reconciliationConflictReason = if (cumulativeConflicts.isNotEmpty()) {
                    // The same conflict can appear in both the pre-repair and the post-repair
                    // lists, so duplicates are removed before the summary and the event are built.
                    cumulativeConflicts.distinct().let { conflicts ->
                        val summary = "RECONCILED_FROM_${authoritativeProjection.sourceType.name}: ${conflicts.joinToString("; ")}"
                        reconciliationConflictHistory.add(
                            ReconciliationConflictEvent(
                                sessionId = record.sessionId,
                                snapshotVersion = authoritativeProjection.snapshotVersion,
                                sourceType = authoritativeProjection.sourceType,
                                mismatchedFields = conflicts,
                                summary = summary
                            )
                        )
                        summary
                    }
                } else {
                    record.reconciliationConflictReason
                }
                // Any difference in state, failure reason or conflict reason triggers a rebuild
                // from the chosen projection, even when there are no conflicts.
                val isTargetStateDifferent = record.persistenceState != persistedState ||
                    record.lastSaveFailureReason != failureReason ||
                    record.reconciliationConflictReason != reconciliationConflictReason

                if (cumulativeConflicts.isNotEmpty() || isTargetStateDifferent) {
                    reconciledRecords[recordIndex] = rebuildSavedRecordFromAuthoritative(
                        existingRecord = record,
                        auth = authoritativeProjection,
                        targetPersistenceState = persistedState,
                        lastSaveFailureReason = failureReason,
                        conflictReason = reconciliationConflictReason,
                        zoneId = zoneId
                    )
                    changedCount++
                }
            } else if (roomEntity == null || hasVerifiedRoomEntity) {
                // A failed Room re-query with no settlement gives nothing to judge the record
                // against, so the record is left exactly as it is.
                if (repairedRoomQuery?.isFailure != true || pendingSettlement != null) {
                    val recordAnomalies = detectStandaloneRecordAnomalies(record)
                    val frozenAnomalies = pendingSettlement?.let { settlement ->
                        detectSettlementAnomalies(settlement).map { "frozen:$it" }
                    } ?: emptyList()
                    val anomalies = (recordAnomalies + frozenAnomalies).distinct()
                    val daoConfigured = serviceImpl?.hasWorkoutDaoConfigured() == true
                    // As an example, a SAVED record with no anomalies but a configured DAO becomes
                    // LEGACY_UNVERIFIED, because Room should have held it. A pending record with
                    // anomalies and no settlement also becomes LEGACY_UNVERIFIED instead of
                    // staying retryable.
                    val targetState = when (record.persistenceState) {
                        WorkoutSavePersistenceState.PENDING_SAVE,
                        WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE ->
                            if (anomalies.isNotEmpty() && pendingSettlement == null) {
                                WorkoutSavePersistenceState.LEGACY_UNVERIFIED
                            } else {
                                WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
                            }
                        WorkoutSavePersistenceState.SAVED ->
                            if (anomalies.isEmpty() && !daoConfigured) {
                                WorkoutSavePersistenceState.SAVED
                            } else {
                                WorkoutSavePersistenceState.LEGACY_UNVERIFIED
                            }
                        WorkoutSavePersistenceState.LEGACY_UNVERIFIED -> WorkoutSavePersistenceState.LEGACY_UNVERIFIED
                    }
                    val reconciliationConflictReason = when {
                        anomalies.isNotEmpty() -> "UNVERIFIED_ANOMALY: ${anomalies.joinToString("; ")}"
                        // A record claiming SAVED while a DAO exists but Room has no usable entity
                        // is flagged even when the record itself looks consistent.
                        daoConfigured && record.persistenceState == WorkoutSavePersistenceState.SAVED ->
                            "UNVERIFIED_NO_AUTHORITATIVE_SOURCE_IN_ROOM"
                        else -> record.reconciliationConflictReason
                    }
                    val failureReason = if (targetState == WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE) {
                        // The failure reason is filled in only for retryable records. It prefers
                        // the repair exception, then the earlier reason, then an anomaly summary
                        // or a note about the missing settlement.
                        finalRepairResult?.exceptionOrNull()?.message
                            ?: record.lastSaveFailureReason
                            ?: if (anomalies.isNotEmpty()) {
                                "Invalid settlement: ${anomalies.joinToString("; ")}"
                            } else {
                                "Missing pending frozen settlement for retry"
                            }
                    } else {
                        record.lastSaveFailureReason
                    }
                    if (anomalies.isNotEmpty()) {
                        reconciliationConflictHistory.add(
                            ReconciliationConflictEvent(
                                sessionId = record.sessionId,
                                snapshotVersion = record.snapshotVersion,
                                sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                                mismatchedFields = anomalies,
                                summary = reconciliationConflictReason ?: "UNVERIFIED_ANOMALY"
                            )
                        )
                    }
                    // The record is copied only when one of the three status fields actually
                    // changes, so changedCount does not grow on repeated runs over stable data.
                    if (record.persistenceState != targetState ||
                        record.lastSaveFailureReason != failureReason ||
                        record.reconciliationConflictReason != reconciliationConflictReason
                    ) {
                        reconciledRecords[recordIndex] = record.copy(
                            persistenceState = targetState,
                            lastSaveFailureReason = failureReason,
                            reconciliationConflictReason = reconciliationConflictReason
                        )
                        changedCount++
                    }
                }
            } else {
                // Reached only when Room holds an entity that fails verification. The record keeps
                // its data and its failure reason, and is marked LEGACY_UNVERIFIED with the Room
                // and record anomalies.
                val roomConflicts = detectRoomEntityAnomalies(roomEntity)
                val recordConflicts = detectStandaloneRecordAnomalies(record)
                val cumulativeConflicts = (roomConflicts.map { "room:$it" } + recordConflicts).distinct()
                val reconciliationConflictReason = "LEGACY_UNVERIFIED_ROOM_RECORD: ${cumulativeConflicts.joinToString("; ")}"
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId = record.sessionId,
                        snapshotVersion = record.snapshotVersion,
                        sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                        mismatchedFields = cumulativeConflicts,
                        summary = reconciliationConflictReason
                    )
                )
                val origin = WorkoutSavePersistenceState.LEGACY_UNVERIFIED
                val isTargetStateDifferent = record.persistenceState != origin || record.reconciliationConflictReason != reconciliationConflictReason

                if (isTargetStateDifferent) {
                    reconciledRecords[recordIndex] = record.copy(
                        persistenceState = origin,
                        reconciliationConflictReason = reconciliationConflictReason
                    )
                    changedCount++
                }
            }
            recordIndex++
        }

        // Repairs in the loop may have written Room rows or drained the queue, so both views are
        // refreshed before looking for sessions without a UI record.
        serviceImpl?.syncAndGetAllPersistedRoomSessions()?.let { synced ->
            persistedRooms = synced.associateBy { it.sessionId }
        }
        serviceImpl?.getAllPendingFrozenSettlements()?.let { freshPending ->
            pendingQueue = freshPending.associateBy { it.sessionId }
        }

        // Rebuild records for sessions known to Room or the pending queues that have no UI record yet.
        val orphanSessionIds = LinkedHashSet<String>()
            .apply {
                addAll(persistedRooms.keys)
                addAll(pendingQueue.keys)
                addAll(pendingQueueSnapshot.keys)
            }
        var appendedOrphanCount = 0

        orphanSessionIds.forEach orphan@{ orphanId ->
            if (orphanId.isBlank() || orphanId == activeSessionId || orphanId in reconciledSessionIds) return@orphan
            val reconstructed = pendingQueue[orphanId]
                ?: pendingQueueSnapshot[orphanId]
                ?: serviceImpl?.getSettledAuthoritativeSettlement(orphanId)
            val orphanRoom = persistedRooms[orphanId]
                ?: serviceImpl?.getPersistedRoomSessionById(orphanId)
            // An orphan's settlement is written to Room only if it is valid and Room has no
            // matching copy; otherwise no save is attempted.
            val orphanSaveResult = if (reconstructed != null && isValidAuthoritativeSettlement(reconstructed) &&
                (orphanRoom == null || !isRoomEntityMatchingSettlement(orphanRoom, reconstructed)) &&
                serviceImpl != null
            ) {
                serviceImpl.repairOrPersistAuthoritativeSettlement(reconstructed)
            } else {
                null
            }
            val normalizedOrphanRoom = if (orphanSaveResult != null) {
                // After a save, Room is read again; if that read returns nothing, the pre-save
                // entity is used.
                serviceImpl?.getPersistedRoomSessionById(orphanId) ?: orphanRoom
            } else {
                orphanRoom
            }
            val isLegacyConflictingSettlement = serviceImpl?.getPendingFrozenSettlement(orphanId)?.let { !it.isPersistedToDatabase } ?: false
            val orphanHasVerifiedRoom = isValidAuthoritativeRoomEntity(normalizedOrphanRoom)
            val orphanHasValidSettlement = isValidAuthoritativeSettlement(reconstructed)
            val orphanFrozenVsRoomConflicts = if (reconstructed != null && normalizedOrphanRoom != null) {
                detectCrossStoreConflicts(reconstructed, normalizedOrphanRoom)
            } else emptyList()
            val orphanRepairFailed = orphanSaveResult?.isFailure == true

            // A rebuild from Room as SAVED requires a verified entity, no unpersisted settlement,
            // no failed save and no cross-store conflict. Any other case falls to the settlement
            // or to the unverified Room entity.
            val orphanRebuilt: SavedWorkoutSessionRecord? = if (normalizedOrphanRoom == null || !orphanHasVerifiedRoom || isLegacyConflictingSettlement || orphanRepairFailed || orphanFrozenVsRoomConflicts.isNotEmpty()) {
                if (reconstructed != null && orphanHasValidSettlement) {
                    // The failure reason prefers this run's orphan save error, then the error from
                    // the bulk retry, then unresolved conflicts, then a generic retry note.
                    val failureReason = orphanSaveResult?.exceptionOrNull()?.message
                        ?: pendingSaveResults[orphanId]?.exceptionOrNull()?.message
                        ?: if (orphanFrozenVsRoomConflicts.isNotEmpty()) {
                            "CROSS_STORE_CONFLICT_UNRESOLVED: ${orphanFrozenVsRoomConflicts.joinToString("; ")}"
                        } else {
                            "Pending Room persistence retry"
                        }
                    val rebuilt = buildSavedRecordFromSettlement(
                        settlement = reconstructed,
                        timestampLabel = formatUtcMsToTimestampLabel(reconstructed.startTimeUtcMs, zoneId),
                        avgCadenceSpm = reconstructed.finalKinematics?.cadenceSpm ?: 0,
                        persistenceState = WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
                        lastSaveFailureReason = failureReason,
                        reconciliationConflictReason = "RECONSTRUCTED_FROM_PENDING_FROZEN_SETTLEMENT_MISSING_UI_CACHE"
                    )
                    reconciliationConflictHistory.add(
                        ReconciliationConflictEvent(
                            sessionId = orphanId,
                            snapshotVersion = reconstructed.settledLedger.snapshotVersion,
                            sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                            mismatchedFields = listOf("missing_ui_cache_record") + orphanFrozenVsRoomConflicts,
                            summary = "RECONSTRUCTED_FROM_PENDING_FROZEN_SETTLEMENT_MISSING_UI_CACHE"
                        )
                    )
                    rebuilt
                } else if (normalizedOrphanRoom != null && !orphanHasVerifiedRoom) {
                    val orphanRoomConflicts = detectRoomEntityAnomalies(normalizedOrphanRoom)
                    val summary = "LEGACY_UNVERIFIED_ROOM_RECORD: ${orphanRoomConflicts.joinToString("; ")}"
                    val trajectory = serviceImpl?.getPersistedTrajectoryPointsForSession(orphanId) ?: emptyList()
                    val rebuilt = buildSavedRecordFromRoomEntity(
                        normalizedOrphanRoom,
                        trajectory,
                        zoneId,
                        WorkoutSavePersistenceState.LEGACY_UNVERIFIED,
                        conflictReason = summary
                    )
                    reconciliationConflictHistory.add(
                        ReconciliationConflictEvent(
                            sessionId = orphanId,
                            snapshotVersion = normalizedOrphanRoom.snapshotVersion,
                            sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                            mismatchedFields = orphanRoomConflicts,
                            summary = summary
                        )
                    )
                    rebuilt
                } else {
                    // With neither a valid settlement nor any Room entity, the orphan is not added
                    // to the list.
                    null
                }
            } else {
                // The settlement's recorded points are preferred when non-empty; otherwise the
                // persisted trajectory is loaded, and an empty list is used when neither exists.
                val trajectory = reconstructed?.recordedTrajectoryPoints?.takeIf { it.isNotEmpty() }
                    ?: serviceImpl?.getPersistedTrajectoryPointsForSession(orphanId)
                    ?: emptyList()
                val rebuilt = buildSavedRecordFromRoomEntity(
                    normalizedOrphanRoom,
                    trajectory,
                    zoneId,
                    WorkoutSavePersistenceState.SAVED,
                    conflictReason = "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
                )
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId = orphanId,
                        snapshotVersion = normalizedOrphanRoom.snapshotVersion,
                        sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                        mismatchedFields = listOf("missing_ui_cache_record"),
                        summary = "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
                    )
                )
                rebuilt
            }
            if (orphanRebuilt != null) {
                // The id is recorded so that the same session cannot be appended twice.
                reconciledSessionIds += orphanId
                reconciledRecords += orphanRebuilt
                changedCount++
                appendedOrphanCount++
            }
        }

        // Cached records keep their original order unless orphans were appended, since those are
        // added at the end and need placing by time.
        val finalRecords = if (appendedOrphanCount > 0) {
            sortRecordsDeterministicallyByRealTime(reconciledRecords, zoneId)
        } else {
            reconciledRecords
        }
        // Trimming to maxDisplayCount happens after reconciliation, so records beyond the window
        // are still repaired and logged before they are dropped.
        val bounded = selectDisplayWindowPreservingRetryable(finalRecords, maxDisplayCount)

        // The caller's list is replaced in place, so anyone holding this reference sees the
        // reconciled, trimmed list.
        records.clear()
        records.addAll(bounded)
        // Trimming alone can change the list without increasing changedCount; in that case 1 is
        // returned, so callers still see that something changed.
        return if (originalSnapshot != records && changedCount == 0) 1 else changedCount
    }

/*
 * Retries one pending workout save through the engine and then checks on its own whether the save
 * really landed, instead of trusting the retry result alone. The settlement is read before the
 * retry, and the Room entity and pending queue are read after it. From these it decides a verified
 * flag, picks an authoritative projection and rewrites or inserts the matching display record in
 * the caller's mutable list. Field conflicts go into a history kept for the life of the object,
 * and the list is trimmed last.
 */
/**
 * As a singleton, its conflict history is shared by every caller in the process, and the
 * copy-on-write list lets concurrent retries append without extra locking.
 */


    /**
     * Retry a pending workout save with Room verification and authoritative reconciliation.
     *  - Verifies Room persistence after retry (valid authoritative fields, no cross-store conflicts).
     *  - Treats Room write success alone as insufficient; verifies entity matches settlement.
     *  - Rebuilds the displayed record from the authoritative projection and records field conflicts.
     */
    suspend fun retrySpecificSavedWorkoutSession(
        engine: IWalkingEngineService?,
        records: MutableList<SavedWorkoutSessionRecord>,
        sessionId: String,
        maxDisplayCount: Int = MAX_DISPLAY_HISTORY_RECORDS,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Result<SavedWorkoutSessionRecord> {
        // Fails before any lookup, so the records list is left untouched.
        if (engine == null) {
            return Result.failure(IllegalStateException("WalkingEngineService unavailable for retry"))
        }

        // Capture the settlement before the retry clears it.
        // Priority: PendingFrozenSettlement first, then SSOT
        val impl = engine as? WalkingEngineServiceImpl
        // When the engine is not WalkingEngineServiceImpl, impl is null, so the settlement and
        // entity stay null and pendingStillPresentAfterRetry is false.
        val hasWorkoutDao = impl != null && impl.hasWorkoutDaoConfigured()
        var settlement: AuthoritativeWorkoutSettlement? = impl?.getPendingFrozenSettlement(sessionId)
            ?: impl?.getSettledAuthoritativeSettlement(sessionId)

        val retryResult = engine.retryPendingWorkoutSave(sessionId)

        // Verify Room persistence result
        val savedEntity: WorkoutSessionEntity? = impl?.getPersistedRoomSessionById(sessionId)
        // A second lookup runs only when nothing was found before the retry, which catches a
        // settlement that the retry itself produced.
        if (settlement == null) {
            settlement = impl?.getPendingFrozenSettlement(sessionId)
                ?: impl?.getSettledAuthoritativeSettlement(sessionId)
        }

        // Cross-store-state conflict detection after retry
        val crossStoreConflicts = if (settlement != null && savedEntity != null) {
            // Both sides are needed for a comparison; if either is missing the result is an empty
            // list, which does not block verification.
            detectCrossStoreConflicts(settlement, savedEntity)
        } else {
            emptyList()
        }

        val roomEntityValid = isValidAuthoritativeRoomEntity(savedEntity)
        val settlementValid = isValidAuthoritativeSettlement(settlement)
        // The pending entry is still there and not yet marked as persisted.
        val pendingStillPresentAfterRetry =
            impl?.getPendingFrozenSettlement(sessionId)?.isPersistedToDatabase == false

        // With a DAO the Room entity must be valid and match the settlement; without one,
        // a valid settlement is required.
        val retryVerified = retryResult.isSuccess && !pendingStillPresentAfterRetry &&
            crossStoreConflicts.isEmpty() &&
            (if (hasWorkoutDao) {
                // With a DAO, a missing settlement does not block verification; only the entity's
                // own validity counts then.
                savedEntity != null && roomEntityValid &&
                    (settlement == null || isRoomEntityMatchingSettlement(savedEntity, settlement))
            } else {
                settlementValid
            })

        // The priority is a verified Room entity, then a valid settlement, always tagged
        // PENDING_FROZEN_SETTLEMENT even when it came from the settled lookup, then a valid but
        // unverified entity. For example, a failed retry with a valid entity and no settlement
        // still projects from Room.
        val projection = when {
            retryVerified && savedEntity != null ->
                AuthoritativeSessionProjection.fromRoomEntity(savedEntity)
            settlement != null && settlementValid ->
                AuthoritativeSessionProjection.fromSettlement(
                    settlement,
                    AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
                )
            savedEntity != null && roomEntityValid ->
                AuthoritativeSessionProjection.fromRoomEntity(savedEntity)
            else -> null
        }

        var recordIndex = records.indexOfFirst { it.sessionId == sessionId }
        // The session has no display record, so one is rebuilt, preferring the settlement over the
        // Room entity.
        if (recordIndex < 0) {
            // Record not found — create from the settlement or the Room entity if available
            val rebuilt = when {
                // Cadence falls back to 0 when the settlement has no final kinematics.
                settlement != null -> buildSavedRecordFromSettlement(
                    settlement = settlement,
                    timestampLabel = formatUtcMsToTimestampLabel(
                        settlement.startTimeUtcMs,
                        zoneId
                    ),
                    avgCadenceSpm = settlement.finalKinematics?.cadenceSpm ?: 0,
                    persistenceState = if (retryVerified) {
                        WorkoutSavePersistenceState.SAVED
                    } else {
                        WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
                    }
                )
                savedEntity != null -> buildSavedRecordFromRoomEntity(
                    entity = savedEntity,
                    trajectoryPoints = impl?.getPersistedTrajectoryPointsForSession(sessionId) ?: emptyList(),
                    zoneId = zoneId
                )
                else -> null
            }
            if (rebuilt != null) {
                // Inserted at the front, so index 0 now refers to it.
                records.add(0, rebuilt)
                recordIndex = 0
            }
        }

        if (recordIndex < 0) {
            // With neither source present, the retry's own exception wins over the generic
            // not-found error.
            return Result.failure(
                retryResult.exceptionOrNull()
                    ?: NoSuchElementException("Session $sessionId not found in Room or pending queue")
            )
        }

        val record = records[recordIndex]

        val persistenceState = when {
            retryVerified -> WorkoutSavePersistenceState.SAVED
            // LEGACY_UNVERIFIED applies only when an entity exists, fails validation and has no
            // settlement to compare against; every other unverified case stays retryable.
            savedEntity != null && !roomEntityValid && settlement == null ->
                WorkoutSavePersistenceState.LEGACY_UNVERIFIED
            else -> WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE
        }

        val failureReason = if (retryVerified) {
            null
        } else {
            // The reason comes from the retry exception message first, then the cross-store
            // conflicts, then a generic text.
            retryResult.exceptionOrNull()?.message
                ?: if (crossStoreConflicts.isNotEmpty()) {
                    "Cross-store conflict after retry: ${crossStoreConflicts.joinToString("; ")}"
                } else {
                    "Room database retry failed"
                }
        }

        val updatedRecord = if (projection != null) {
            // Cross-store and field-level conflicts are merged into one reason and kept in history.
            val fieldConflicts = detectAuthoritativeFieldConflicts(record, projection)
            // distinct drops a conflict string that both checks reported.
            val allConflicts = (crossStoreConflicts + fieldConflicts).distinct()
            val conflictReason = if (allConflicts.isNotEmpty()) {
                val reason = "RECONCILED_ON_RETRY_FROM_${projection.sourceType.name}: ${allConflicts.joinToString("; ")}"
                // History grows only when conflicts exist; otherwise the record keeps its earlier
                // conflict reason.
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId,
                        projection.snapshotVersion,
                        projection.sourceType,
                        allConflicts,
                        reason
                    )
                )
                reason
            } else {
                record.reconciliationConflictReason
            }
            rebuildSavedRecordFromAuthoritative(
                record,
                projection,
                persistenceState,
                failureReason,
                conflictReason,
                zoneId
            )
        } else {
            // Without any projection, only the status fields change and the displayed data stays
            // as it was.
            record.copy(
                persistenceState = persistenceState,
                lastSaveFailureReason = failureReason
            )
        }

        records[recordIndex] = updatedRecord
        // Trimming runs after the replacement and may reorder or drop entries, so callers should
        // use the returned record rather than recordIndex.
        trimDisplayRecordsPreservingRetryable(
            records,
            maxDisplayCount,
            zoneId
        )

        // The list is updated even when verification fails, so the UI shows the retryable state
        // along with the reason.
        return if (retryVerified) {
            Result.success(updatedRecord)
        } else {
            Result.failure(
                retryResult.exceptionOrNull()
                    ?: IllegalStateException(updatedRecord.lastSaveFailureReason ?: "Retry verification failed")
            )
        }
    }

/*
 * Builds one read-only statistics snapshot for the UI from four inputs: the live engine session,
 * frozen settlements not yet saved, stored Room entities, and UI records. Each finished session id
 * is claimed by the first source that holds it, in that order: settlements, then Room entities,
 * then UI records. A claimed session becomes either a persisted projection or a pending
 * projection, never both. Sessions that fail validation go only into separate legacy counters. The
 * live session is kept out of all of these and added only to today's slot and to the live totals.
 * Sessions are then grouped by local date in the given zone to build the seven-day arrays, an
 * activity bitmask and a streak.
 */
/**
 * Stateless, so every result depends only on the arguments passed to
 * computeAuthoritativeAggregateStatsReadOnly.
 */

    /**
     * 消歧化后的权威源类型
     */
    /**
     * Labels which store a projection or a logged conflict event was taken from.
     */

    /**
     * Authoritative source type for conflict detection and reconciliation.
     */
    /**
     * Marks which origin supplied a projection, so values from a live ledger, a frozen settlement
     * or a stored row can be told apart downstream.
     */
    /**
     * 统计投影的权威上游来源。
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,        // 引擎实时 Ledger
        /**
         * Set on frozen settlements, and on UI records in the PENDING_SAVE or
         * SAVE_FAILED_RETRYABLE state that pass the anomaly check.
         */
        PENDING_FROZEN_SETTLEMENT, // 冻结原子态
        /**
         * Set explicitly on UI records in the SAVED state that have no anomalies.
         */
        VERIFIED_ROOM_ENTITY       // 已持久化 Room 交叉校验
    }

    /**
     * 将 Engine 当前实时值、待保存结算、Room 持久化记录与 UI 记录统一汇总为只读统计快照。
     */
    fun computeAuthoritativeAggregateStatsReadOnly(
        uiRecords: List<SavedWorkoutSessionRecord>,
        allPersistedRoomSessions: List<WorkoutSessionEntity>,
        pendingFrozenSettlements: List<AuthoritativeWorkoutSettlement>,
        activeEngine: IWalkingEngineService?,
        isWorkoutActive: Boolean,
        activeSessionFallbackSteps: Int,
        activeSessionFallbackAscentM: Double,
        activeSessionFallbackDescentM: Double,
        phoneAllDayHardwareSteps: Int,
        isPhoneHardwareStepSensorAvailable: Boolean,
        nowEpochUtcMs: Long,
        zoneId: ZoneId
    ): AuthoritativeAggregateStatsSnapshot {
        // Read once here, so all later live figures come from the same telemetry value. It is null
        // when there is no engine or no telemetry.
        val safeEngineTelemetry = activeEngine?.liveTelemetry?.value
        // When a workout is active, the engine's non-blank session id is used. Failing that, the
        // placeholder "ACTIVE_HOST_SESSION" is used when the host reports steps. For example,
        // active with null telemetry and 120 fallback steps gives the placeholder. Otherwise the
        // id is null, which means there is no live split.
        val activeSessionId = when {
            isWorkoutActive && safeEngineTelemetry != null && safeEngineTelemetry.sessionId.isNotBlank() ->
                safeEngineTelemetry.sessionId
            isWorkoutActive && activeSessionFallbackSteps > 0 -> "ACTIVE_HOST_SESSION"
            else -> null
        }
        // Every live figure below depends on this flag and is zero when it is false. Fat and
        // glucose depend on it indirectly, because the ledger is null when there is no live split.
        val canUseActiveSplit = activeSessionId != null
        val authoritativeActiveLedger = if (canUseActiveSplit) activeEngine?.getAuthoritativeMetabolicSnapshot() else null
        // Takes the concrete engine's counter first, then the telemetry counter, then 0. It then
        // keeps the larger of that and the host fallback, floored at 0. For example, engine 950
        // and fallback 1000 give 1000.
        val activeSteps = if (canUseActiveSplit) {
            (((activeEngine as? WalkingEngineServiceImpl)?.getTotalAcceptedSteps() ?: safeEngineTelemetry?.totalAcceptedSteps ?: 0)
                .coerceAtLeast(activeSessionFallbackSteps))
                .coerceAtLeast(0)
        } else 0
        // Cumulative distance from the latest kinematics. NaN, infinite or negative values become
        // 0.
        val activeDistanceMeters = if (canUseActiveSplit) {
            (safeEngineTelemetry?.latestKinematics?.cumulativeDistanceMeters ?: 0.0)
                .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0
        // The engine's display energy takes priority over the ledger's total energy. The same NaN,
        // infinity and negative filter then applies.
        val activeCaloriesKcal = if (canUseActiveSplit) {
            (
                (activeEngine as? WalkingEngineServiceImpl)?.authoritativeDisplayEnergyKcal
                    ?: authoritativeActiveLedger?.totalEnergyKcal
                    ?: 0.0
            ).takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0
        // Glucose is taken from the ledger's carbs grams. Both values stay 0 when the ledger is
        // null.
        val activeFatGrams = (authoritativeActiveLedger?.totalFatGrams ?: 0.0)
            .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        val activeGlucoseGrams = (authoritativeActiveLedger?.totalCarbsGrams ?: 0.0)
            .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        // Uses the larger of the ledger's duration, rounded to whole seconds, and the iwtSnapshot
        // elapsed total. This means neither source alone can under-report the live duration.
        val activeDurationSec = if (canUseActiveSplit) {
            kotlin.math.max(
                (authoritativeActiveLedger?.activeDurationSec ?: 0.0).safeRoundToInt(0),
                safeEngineTelemetry?.iwtSnapshot?.elapsedTotalSec ?: 0
            ).coerceAtLeast(0)
        } else 0
        val activeFastWalkSec = if (canUseActiveSplit) {
            (safeEngineTelemetry?.iwtSnapshot?.effectiveFastWalkSeconds ?: 0).coerceAtLeast(0)
        } else 0
        // Integer division truncates, but a session with steps shows at least 1 minute. For
        // example, 45 s with 30 steps gives 1 minute, while 45 s with 0 steps gives 0.
        val activeDurationMinutes = if (activeDurationSec > 0) {
            (activeDurationSec / 60).coerceAtLeast(if (activeSteps > 0) 1 else 0)
        } else 0
        val activeFastWalkMinutes = if (activeFastWalkSec > 0) {
            (activeFastWalkSec / 60).coerceAtLeast(if (activeSteps > 0) 1 else 0)
        } else 0
        // Uses the larger of the telemetry elevation gain and the host fallback ascent, each
        // cleaned of NaN, infinite and negative values first.
        val activeElevationGainMeters = if (canUseActiveSplit) {
            kotlin.math.max(
                (safeEngineTelemetry?.latestKinematics?.cumulativeElevationGainMeters ?: 0.0)
                    .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0,
                activeSessionFallbackAscentM
                    .takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
            )
        } else 0.0
        // Live descent comes only from the host fallback, since the telemetry values read here
        // carry no descent.
        val activeDescentMeters = if (canUseActiveSplit) {
            activeSessionFallbackDescentM.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 } ?: 0.0
        } else 0.0

        // Maps keyed by session id keep insertion order, and a later write for the same id
        // replaces the earlier one. legacyIds makes each unverified id add to the legacy sums only
        // once.
        val persistedById = LinkedHashMap<String, AuthoritativeSessionProjection>()
        val pendingById = LinkedHashMap<String, AuthoritativeSessionProjection>()
        val legacyIds = LinkedHashSet<String>()
        var legacySteps = 0
        var legacyDistanceMeters = 0.0
        var legacyCaloriesKcal = 0.0

        // Settlements are processed first so they win over Room and UI copies of the same id.
        // Blank ids, the live session and settlements already persisted are skipped; persisted
        // ones are expected to arrive as Room entities.
        pendingFrozenSettlements.forEach { settlement ->
            if (settlement.sessionId.isBlank()) return@forEach
            if (settlement.sessionId == activeSessionId) return@forEach
            if (settlement.isPersistedToDatabase) return@forEach
            // An invalid settlement is only counted in the legacy sums. Only positive step counts
            // are added there.
            if (!isValidAuthoritativeSettlement(settlement)) {
                if (legacyIds.add(settlement.sessionId)) {
                    legacySteps += settlement.totalAcceptedSteps.takeIf { it > 0 } ?: 0
                    legacyDistanceMeters += finiteNonNeg(settlement.totalDistanceMeters)
                    legacyCaloriesKcal += finiteNonNeg(settlement.settledLedger.totalEnergyKcal)
                }
                return@forEach
            }
            pendingById[settlement.sessionId] =
                AuthoritativeSessionProjection.fromSettlement(settlement, AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT)
        }

        // A Room entity is dropped when a pending settlement already claims its id. Because
        // persistedById is still empty at this point, persisted and pending stay disjoint.
        allPersistedRoomSessions.forEach { entity ->
            if (entity.sessionId.isBlank()) return@forEach
            if (entity.sessionId == activeSessionId) return@forEach
            if (pendingById.containsKey(entity.sessionId)) return@forEach
            // An invalid entity whose id is already in legacyIds adds nothing, so the legacy sums
            // never double-count one id.
            if (!isValidAuthoritativeRoomEntity(entity)) {
                if (legacyIds.add(entity.sessionId)) {
                    legacySteps += entity.totalSteps.takeIf { it > 0 } ?: 0
                    legacyDistanceMeters += finiteNonNeg(entity.totalDistanceMeters)
                    legacyCaloriesKcal += finiteNonNeg(entity.caloriesKcal)
                }
                return@forEach
            }
            persistedById[entity.sessionId] =
                AuthoritativeSessionProjection.fromRoomEntity(entity)
        }

        // UI records fill in only ids that no earlier source claimed, legacy ids included. The
        // start time is resolved with 0 as the fallback, and 0 later means the date is unknown.
        uiRecords.forEach { session ->
            if (session.sessionId.isBlank()) return@forEach
            if (session.sessionId == activeSessionId) return@forEach
            if (persistedById.containsKey(session.sessionId)) return@forEach
            if (pendingById.containsKey(session.sessionId)) return@forEach
            if (legacyIds.contains(session.sessionId)) return@forEach
            val anomalies = detectStandaloneRecordAnomalies(session)
            val sessionStartUtcMs = resolveRecordEpochUtcMs(session, 0L, zoneId)
            when (session.persistenceState) {
                // A clean SAVED record becomes a persisted projection. TRIMP prefers banisterTrimp
                // when it is finite and non-negative, otherwise the integer trimpScore. For
                // example, NaN and 42 give 42.0.
                WorkoutSavePersistenceState.SAVED -> {
                    if (anomalies.isEmpty()) {
                        persistedById[session.sessionId] = AuthoritativeSessionProjection(
                            sessionId = session.sessionId,
                            snapshotVersion = session.snapshotVersion,
                            startTimeUtcMs = sessionStartUtcMs,
                            sessionSteps = session.sessionSteps.coerceAtLeast(0),
                            activeWorkoutSec = session.activeWorkoutSec.coerceAtLeast(0),
                            effectiveFastWalkSec = session.effectiveFastWalkSec.coerceAtLeast(0),
                            authoritativeDistanceMeters = finiteNonNeg(session.fusedDistanceMeters),
                            elevationGainMeters = finiteNonNeg(session.ascentMeters),
                            caloriesKcal = finiteNonNeg(session.caloriesKcal),
                            fatBurnGrams = finiteNonNeg(session.fatBurnGrams),
                            glucoseOxidizedGrams = finiteNonNeg(session.glucoseOxidizedGrams),
                            banisterTrimp = session.banisterTrimp
                                .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
                                ?: session.trimpScore.coerceAtLeast(0).toDouble(),
                            prescriptionId = session.prescriptionId,
                            sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY
                        )
                    } else if (legacyIds.add(session.sessionId)) {
                        // A SAVED record with anomalies counts only toward the legacy sums.
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
                // LEGACY_UNVERIFIED records always go to legacy, whatever the anomaly check would
                // say.
                WorkoutSavePersistenceState.LEGACY_UNVERIFIED -> {
                    if (legacyIds.add(session.sessionId)) {
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
                // Records still saving, or awaiting a retry, count as pending when clean and as
                // legacy otherwise.
                WorkoutSavePersistenceState.PENDING_SAVE,
                WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE -> {
                    if (anomalies.isEmpty()) {
                        pendingById[session.sessionId] = AuthoritativeSessionProjection(
                            sessionId = session.sessionId,
                            snapshotVersion = session.snapshotVersion,
                            startTimeUtcMs = sessionStartUtcMs,
                            sessionSteps = session.sessionSteps.coerceAtLeast(0),
                            activeWorkoutSec = session.activeWorkoutSec.coerceAtLeast(0),
                            effectiveFastWalkSec = session.effectiveFastWalkSec.coerceAtLeast(0),
                            authoritativeDistanceMeters = finiteNonNeg(session.fusedDistanceMeters),
                            elevationGainMeters = finiteNonNeg(session.ascentMeters),
                            caloriesKcal = finiteNonNeg(session.caloriesKcal),
                            fatBurnGrams = finiteNonNeg(session.fatBurnGrams),
                            glucoseOxidizedGrams = finiteNonNeg(session.glucoseOxidizedGrams),
                            banisterTrimp = session.banisterTrimp
                                .takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
                                ?: session.trimpScore.coerceAtLeast(0).toDouble(),
                            prescriptionId = session.prescriptionId,
                            sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT
                        )
                    } else if (legacyIds.add(session.sessionId)) {
                        legacySteps += session.sessionSteps.takeIf { it > 0 } ?: 0
                        legacyDistanceMeters += finiteNonNeg(session.fusedDistanceMeters)
                        legacyCaloriesKcal += finiteNonNeg(session.caloriesKcal)
                    }
                }
            }
        }

        // Every field is cleaned again while summing, so one bad value cannot turn a total into
        // NaN or a negative.
        val persistedSessionsEffective = persistedById.values.toList()
        val pendingSessionsEffective = pendingById.values.toList()
        val persistedSteps = persistedSessionsEffective.sumOf { it.sessionSteps.coerceAtLeast(0) }
        val persistedDistance = persistedSessionsEffective.sumOf { finiteNonNeg(it.authoritativeDistanceMeters) }
        val persistedKcal = persistedSessionsEffective.sumOf { finiteNonNeg(it.caloriesKcal) }
        val persistedFat = persistedSessionsEffective.sumOf { finiteNonNeg(it.fatBurnGrams) }
        val persistedGlucose = persistedSessionsEffective.sumOf { finiteNonNeg(it.glucoseOxidizedGrams) }
        val persistedActiveSec = persistedSessionsEffective.sumOf { it.activeWorkoutSec.coerceAtLeast(0) }
        val persistedFastWalkSec = persistedSessionsEffective.sumOf { it.effectiveFastWalkSec.coerceAtLeast(0) }
        val pendingSteps = pendingSessionsEffective.sumOf { it.sessionSteps.coerceAtLeast(0) }
        val pendingDistance = pendingSessionsEffective.sumOf { finiteNonNeg(it.authoritativeDistanceMeters) }
        val pendingKcal = pendingSessionsEffective.sumOf { finiteNonNeg(it.caloriesKcal) }
        val pendingFat = pendingSessionsEffective.sumOf { finiteNonNeg(it.fatBurnGrams) }
        val pendingGlucose = pendingSessionsEffective.sumOf { finiteNonNeg(it.glucoseOxidizedGrams) }
        val pendingActiveSec = pendingSessionsEffective.sumOf { it.activeWorkoutSec.coerceAtLeast(0) }
        val pendingFastWalkSec = pendingSessionsEffective.sumOf { it.effectiveFastWalkSec.coerceAtLeast(0) }

        // Legacy sessions are left out of the combined view, so they never reach the effective
        // totals, weekly arrays, streak or elevation.
        val allProjectionsEffective = persistedSessionsEffective + pendingSessionsEffective
        val allSessionCountEffective = allProjectionsEffective.size
        val allStepsEffective = persistedSteps + pendingSteps
        val allDistanceMetersEffective = persistedDistance + pendingDistance
        val allCaloriesEffective = persistedKcal + pendingKcal
        val allFatEffective = persistedFat + pendingFat
        val allGlucoseEffective = persistedGlucose + pendingGlucose
        val allActiveSecEffective = persistedActiveSec + pendingActiveSec
        val allFastWalkSecEffective = persistedFastWalkSec + pendingFastWalkSec
        // Sums truncated minutes per session, giving each session that has both time and steps at
        // least 1. For example, three 30 s sessions with steps give 3, although their 90 s total
        // is only 1 minute.
        val allActiveMinutesEffective = allProjectionsEffective.sumOf {
            (it.activeWorkoutSec.coerceAtLeast(0) / 60).coerceAtLeast(
                if (it.activeWorkoutSec > 0 && it.sessionSteps > 0) 1 else 0
            )
        }

        // last7Days runs oldest first, so index 0 is six days ago and index 6 is today. This
        // matches todayIndex below.
        val todayLocal = Instant.ofEpochMilli(nowEpochUtcMs).atZone(zoneId).toLocalDate()
        val last7Days = (6 downTo 0).map { todayLocal.minusDays(it.toLong()) }
        val dayIndexMap = last7Days.mapIndexed { index, date -> date to index }.toMap()
        val dailySteps = IntArray(7)
        val dailyFastWalkMin = IntArray(7)
        val dailyKcal = IntArray(7)
        val dailyFastWalkSec = IntArray(7)
        val dailyActiveMin = IntArray(7)
        // associateBy keeps the last UI record for a repeated id. These records supply the
        // fallback start times and the descent values.
        val sessionById = uiRecords.associateBy { it.sessionId }
        val activeDays = mutableSetOf<LocalDate>()
        var weekFastWalkSecSum = 0  // 本周快走秒数累计（秒精度）
        var devWeekStepsSum = 0
        var devWeekDistanceMeters = 0.0
        var devWeekKcalSum = 0.0
        var devWeekFatSum = 0.0
        var devWeekGlucoseSum = 0.0

        // A projection without a positive start time is skipped entirely. Active days are recorded
        // for any date, even outside the window, so the streak can reach further back. Only dates
        // inside the seven days feed the arrays and the dev week sums.
        allProjectionsEffective.forEach { projection ->
            val startUtcMs = if (projection.startTimeUtcMs > 0L) {
                projection.startTimeUtcMs
            } else {
                sessionById[projection.sessionId]?.let { resolveRecordEpochUtcMs(it, 0L, zoneId) } ?: 0L
            }
            if (startUtcMs <= 0L) return@forEach
            val sessionDate = Instant.ofEpochMilli(startUtcMs).atZone(zoneId).toLocalDate()
            if (projection.sessionSteps > 0 || projection.activeWorkoutSec > 0) {
                activeDays.add(sessionDate)
            }
            val idx = dayIndexMap[sessionDate] ?: return@forEach
            val steps = projection.sessionSteps.coerceAtLeast(0)
            val durSec = projection.activeWorkoutSec.coerceAtLeast(0)
            val fastSec = projection.effectiveFastWalkSec.coerceAtLeast(0)
            // Minutes and kcal are rounded per session, with a minimum of 1 when there are steps.
            // For example, 0.3 kcal with steps rounds to 0 and is raised to 1.
            val activeMin = (durSec / 60).coerceAtLeast(if (durSec > 0 && steps > 0) 1 else 0)
            val fastMin = (fastSec / 60).coerceAtLeast(if (fastSec > 0 && steps > 0) 1 else 0)
            val kcal = finiteNonNeg(projection.caloriesKcal)
            val kcalInt = kcal.safeRoundToInt(0).coerceAtLeast(if (steps > 0 && kcal > 0.0) 1 else 0)

            // Several sessions on the same date add into the same slot.
            dailySteps[idx] += steps
            dailyActiveMin[idx] += activeMin
            dailyKcal[idx] += kcalInt
            dailyFastWalkSec[idx] += fastSec
            dailyFastWalkMin[idx] += fastMin
            devWeekStepsSum += steps
            devWeekDistanceMeters += finiteNonNeg(projection.authoritativeDistanceMeters)
            devWeekKcalSum += kcal
            devWeekFatSum += finiteNonNeg(projection.fatBurnGrams)
            devWeekGlucoseSum += finiteNonNeg(projection.glucoseOxidizedGrams)
            weekFastWalkSecSum += fastSec
        }

        // 以持久化日状态为底座，当前 live session 只叠加到今日的副本上
        val todayIndex = 6
        // The live session alone is enough to mark today as active.
        if (activeSteps > 0 || activeDurationSec > 0) {
            activeDays.add(todayLocal)
        }
        // Live kcal follows the same rounding rule as stored sessions.
        val activeKcalInt = activeCaloriesKcal.safeRoundToInt(0)
            .coerceAtLeast(if (activeSteps > 0 && activeCaloriesKcal > 0.0) 1 else 0)
        // These are copies, so the base arrays stay free of live values. Both the base and the
        // live-inclusive versions are returned.
        val dailyStepsWithActive = dailySteps.toMutableList()
        dailyStepsWithActive[todayIndex] += activeSteps
        val dailyActiveMinWithActive = dailyActiveMin.toMutableList()
        dailyActiveMinWithActive[todayIndex] += activeDurationMinutes
        val dailyKcalWithActive = dailyKcal.toMutableList()
        dailyKcalWithActive[todayIndex] += activeKcalInt

        // Bit i is set when day i has steps or active minutes, so bit 6 means today. For example,
        // activity only yesterday and today gives 64 + 32 = 96.
        var dailyActiveMask = 0
        dailyStepsWithActive.forEachIndexed { index, value ->
            if (value > 0 || dailyActiveMinWithActive[index] > 0) {
                dailyActiveMask += (1 shl index)
            }
        }

        // 连续天数：从今天（今天无活动则从昨天）起向前数
        var streak = 0
        // Activity today, yesterday and three days ago gives a streak of 2. If neither today nor
        // yesterday is active, the pointer is null and the streak stays 0.
        var pointer: LocalDate? = if (activeDays.contains(todayLocal)) {
            todayLocal
        } else if (activeDays.contains(todayLocal.minusDays(1))) {
            todayLocal.minusDays(1)
        } else {
            null
        }
        while (pointer != null && activeDays.contains(pointer)) {
            streak += 1
            pointer = pointer.minusDays(1)
        }

        // Stored elevation comes from the projections, while live gain is added once on top.
        val totalElevationMeters =
            allProjectionsEffective.sumOf { finiteNonNeg(it.elevationGainMeters) } + activeElevationGainMeters
        // Projections carry no descent, so it is looked up on the UI record with the same id.
        // Sessions with no UI record add 0.
        val totalDescentMeters = allProjectionsEffective.sumOf { projection ->
            sessionById[projection.sessionId]?.let { finiteNonNeg(it.descentMeters) } ?: 0.0
        } + activeDescentMeters

        // The all-day hardware count is reported only when the sensor is available, and it never
        // goes below 0.
        val safeHardwareSteps = if (isPhoneHardwareStepSensorAvailable) {
            phoneAllDayHardwareSteps.coerceAtLeast(0)
        } else 0

        // 每日快走分钟：有秒数时按秒换算（至少 1 分钟），否则用逐会话分钟累计
        val safeWeekFastWalkMin = dailyFastWalkSec.mapIndexed { index, sec ->
            if (sec > 0) (sec / 60).coerceAtLeast(1) else dailyFastWalkMin[index]
        }
        // The week total converts the summed seconds once, so it can differ from the sum of the
        // daily values. For example, three 40 s sessions on different days give 2 minutes here,
        // but 1 + 1 + 1 = 3 across the daily entries.
        val safeWeekTotalMinSum = if (weekFastWalkSecSum > 0) (weekFastWalkSecSum / 60).coerceAtLeast(1) else dailyFastWalkMin.sum()

        // The arguments are positional, so their order must match the snapshot's constructor.
        // Distances are converted from meters to kilometres. Active and fast-walk minutes come
        // from summed seconds with a minimum of 1. Lists named WithActive include the live session
        // and the plain lists do not. Today's steps and minutes are read from index 6. The
        // fast-walk total adds the per-session daily minutes to the live minutes.
        return AuthoritativeAggregateStatsSnapshot(
            activeSessionId,
            activeSteps,
            activeDistanceMeters,
            activeCaloriesKcal,
            activeFatGrams,
            activeGlucoseGrams,
            activeDurationMinutes,
            activeFastWalkMinutes,
            persistedSessionsEffective.size,
            persistedSteps,
            persistedDistance,
            persistedKcal,
            persistedFat,
            persistedGlucose,
            persistedActiveSec,
            persistedFastWalkSec,
            pendingSessionsEffective.size,
            pendingSteps,
            pendingDistance,
            pendingKcal,
            pendingFat,
            pendingGlucose,
            pendingActiveSec,
            pendingFastWalkSec,
            legacyIds.size,
            legacySteps,
            legacyDistanceMeters,
            legacyCaloriesKcal,
            allSessionCountEffective,
            allStepsEffective,
            allDistanceMetersEffective / 1000.0,
            allCaloriesEffective,
            allFatEffective,
            allGlucoseEffective,
            if (allActiveSecEffective > 0) (allActiveSecEffective / 60).coerceAtLeast(1) else allActiveMinutesEffective,
            if (allFastWalkSecEffective > 0) (allFastWalkSecEffective / 60).coerceAtLeast(1) else 0,
            devWeekStepsSum,
            devWeekDistanceMeters / 1000.0,
            devWeekKcalSum,
            devWeekFatSum,
            devWeekGlucoseSum,
            safeWeekTotalMinSum,
            safeWeekFastWalkMin,
            dailySteps.toList(),
            dailyActiveMin.toList(),
            dailyKcal.toList(),
            dailyStepsWithActive,
            dailyActiveMinWithActive,
            dailyKcalWithActive,
            dailyActiveMask,
            dailyStepsWithActive[todayIndex],
            dailyStepsWithActive.sum(),
            allStepsEffective + activeSteps,
            dailyActiveMinWithActive[todayIndex],
            dailyActiveMinWithActive.sum(),
            allActiveMinutesEffective + activeDurationMinutes,
            dailyFastWalkMin.sum() + activeFastWalkMinutes,
            dailyKcalWithActive.sum(),
            totalElevationMeters,
            totalDescentMeters,
            streak,
            safeHardwareSteps,
            isPhoneHardwareStepSensorAvailable
        )
    }

/**
 * Holds no state of its own, so its methods can be called in any order and from any thread that
 * the engine calls allow.
 */

    /**
     * Turns NaN, either infinity and any negative value into 0.0 and passes everything else
     * through, so 12.5 stays 12.5 while -3.2 and NaN both become 0.0.
     */
    private fun finiteNonNeg(value: Double): Double =
        if (value.isFinite() && value >= 0.0) value else 0.0

    /**
     * Suspend wrapper around [computeAuthoritativeAggregateStatsReadOnly] with the same output
     * ([AuthoritativeAggregateStatsSnapshot]). When [engine] is a [WalkingEngineServiceImpl], rows are loaded via
     * [WalkingEngineServiceImpl.syncAndGetAllPersistedRoomSessions] and
     * [WalkingEngineServiceImpl.getAllPendingFrozenSettlements]; otherwise both are empty.
     */
    suspend fun computeAuthoritativeAggregateStatsSuspend(
        engine: IWalkingEngineService,
        uiRecords: List<SavedWorkoutSessionRecord>,
        isWorkoutActive: Boolean = false,
        activeSessionFallbackSteps: Int = 0,
        activeSessionFallbackAscentM: Double = 0.0,
        activeSessionFallbackDescentM: Double = 0.0,
        phoneAllDayHardwareSteps: Int = 0,
        isPhoneHardwareStepSensorAvailable: Boolean = true,
        nowEpochUtcMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): AuthoritativeAggregateStatsSnapshot {
        // The safe cast gives null for any other implementation of the interface, so both lookups
        // below short-circuit to empty lists instead of throwing.
        val svc = engine as? WalkingEngineServiceImpl
        // Runs before the pending lookup, and each call is awaited in turn, so the two lists are
        // not read concurrently.
        val sessions = svc?.syncAndGetAllPersistedRoomSessions() ?: emptyList()
        val pending = svc?.getAllPendingFrozenSettlements() ?: emptyList()
        // Arguments are passed by position, so their order must keep matching the parameter list
        // of the read-only function whenever that signature changes.
        return computeAuthoritativeAggregateStatsReadOnly(
            uiRecords,
            sessions,
            pending,
            engine,
            isWorkoutActive,
            activeSessionFallbackSteps,
            activeSessionFallbackAscentM,
            activeSessionFallbackDescentM,
            phoneAllDayHardwareSteps,
            isPhoneHardwareStepSensorAvailable,
            nowEpochUtcMs,
            zoneId,
        )
    }

    /**
     * Tries three sources in priority order (the record start time, then the first track point
     * with a timestamp, then a date at the front of the label) and returns the caller's fallback
     * only when all three fail.
     */
    fun resolveRecordEpochUtcMs(
        rec: SavedWorkoutSessionRecord,
        fallbackUtcMs: Long = 0L,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // A zero or negative start time counts as missing rather than as a real instant.
        if (rec.startTimeUtcMs > 0L) return rec.startTimeUtcMs
        // Takes the first positive timestamp in list order, not the smallest, so points stamped 0,
        // 0, 5000, 3000 resolve to 5000.
        val pointTs = rec.trackPoints.firstOrNull { it.timestampMs > 0L }?.timestampMs
        if (pointTs != null && pointTs > 0L) return pointTs
        // Fall back to a leading yyyy-MM-dd date in the label, taken at start of day.
        val ts = rec.timestampLabel.trim()
        // The length check keeps the character indexing in bounds, and only the year digits and
        // dash positions are checked here. Month and day characters are left for the parser, and
        // anything after the tenth character, such as a time part, is ignored.
        if (ts.length >= 10 &&
            ts[0].isDigit() && ts[1].isDigit() && ts[2].isDigit() && ts[3].isDigit() &&
            ts[4] == '-' && ts[7] == '-'
        ) {
            // An impossible date such as month 13 or day 32 makes the parser throw, and
            // runCatching turns that into null so the method moves on to the fallback.
            val parsed = runCatching { LocalDate.parse(ts.substring(0, 10)) }.getOrNull()
            if (parsed != null) {
                // Uses midnight in the given zone, so the same label gives different epoch values
                // under different zones. On a day where midnight falls in a daylight-saving gap,
                // atStartOfDay picks the first valid time of that day.
                return parsed.atStartOfDay(zoneId).toInstant().toEpochMilli()
            }
        }
        // The fallback defaults to 0L, so a caller that passes nothing gets 0 for a record with no
        // usable time.
        return fallbackUtcMs
    }

/*
 * Holds one immutable snapshot of workout totals, split into live, verified-saved,
 * pending-unsaved, legacy and combined groups, plus last-seven-day series, streak and phone
 * step-sensor figures. Nothing here computes these values; whoever builds the snapshot must fill
 * every field except the sensor flag, which defaults to true. Units differ between groups:
 * per-session and per-group distances are in meters and durations in seconds, while combined and
 * seven-day totals use kilometers and minutes.
 */
/**
 * The class has no state or methods, so it only scopes the nested data class, which is not inner
 * and is built as WorkoutSettlementUiAdapter.AuthoritativeAggregateStatsSnapshot(...) without an
 * adapter instance. Being a data class, the snapshot compares by value and can be changed field by
 * field with copy. The daily lists are plain List<Int>, so neither their length nor their day
 * order is checked here.
 */
    // Aggregate workout totals split by live, verified, pending and legacy sessions.
/*
 * Defines a value type that gathers every aggregate workout figure a screen might show into one
 * object. It is split into buckets: the live session, verified saved sessions, pending unsaved
 * sessions, legacy unverified sessions, combined completed totals, last-seven-day totals and daily
 * series, and phone-level step data. The code holds no state and has no methods, so nothing here
 * depends on call order. Being a data class, the snapshot gets structural equality, hashCode,
 * toString and copy from Kotlin.
 */
/**
 * The outer class has no members of its own and serves only as a namespace for the snapshot type.
 * Units differ between buckets. Saved and pending totals use meters and seconds, the live session
 * uses meters and minutes, and the combined and last-seven-day totals use kilometers and minutes.
 * Code that merges buckets must therefore convert, for example 1500 meters to 1.5 km or 180
 * seconds to 3 minutes. The live session id is the only nullable field, while its counters are
 * plain non-null numbers.
 */
    // Immutable snapshot of aggregate workout statistics.
/*
 * Holds one immutable data carrier that groups workout statistics into several sets: the live
 * session, saved totals, pending unsaved totals, legacy unverified totals, combined completed
 * totals, last-seven-day totals with per-day lists, today and weekly figures, ascent and descent,
 * streak and the phone's all-day step count. Nothing here computes or checks these numbers, so any
 * link between the groups, such as combined totals matching the sum of the others, depends on
 * whoever builds the snapshot.
 */
/**
 * Declares no state or methods of its own. The nested type is not marked inner, so callers can
 * create it without an instance of this class.
 */
    /**
     * Every field is a val, and copy returns a changed instance. Generated equals compares all
     * fields, including the lists by content. Many neighbouring parameters share the types Int or
     * Double, so swapped positional arguments still compile; passing named arguments avoids this.
     * Distances appear as both metres and kilometres across the groups, and only
     * activeLiveSessionId may be null.
     */
    /**
     * Aggregate workout stats: live session, verified saved, pending unsaved, legacy unverified and
     * combined totals, plus last-7-days breakdowns.
     */
    data class AuthoritativeAggregateStatsSnapshot(
        val activeLiveSessionId: String?,
        val activeLiveSessionSteps: Int,
        val activeLiveSessionDistanceMeters: Double,
        val activeLiveSessionCaloriesKcal: Double,
        val activeLiveSessionFatGrams: Double,
        val activeLiveSessionCarbsGrams: Double,
        val activeLiveSessionWorkoutMinutes: Int,
        val activeLiveSessionFastWalkMinutes: Int,
        val verifiedSavedSessionCount: Int,
        val verifiedSavedTotalSteps: Int,
        val verifiedSavedTotalDistanceMeters: Double,
        val verifiedSavedTotalCaloriesKcal: Double,
        val verifiedSavedTotalFatGrams: Double,
        val verifiedSavedTotalCarbsGrams: Double,
        val verifiedSavedTotalActiveSec: Int,
        val verifiedSavedTotalFastWalkSec: Int,
        val pendingUnsavedSessionCount: Int,
        val pendingUnsavedTotalSteps: Int,
        val pendingUnsavedTotalDistanceMeters: Double,
        val pendingUnsavedTotalCaloriesKcal: Double,
        val pendingUnsavedTotalFatGrams: Double,
        val pendingUnsavedTotalCarbsGrams: Double,
        val pendingUnsavedTotalActiveSec: Int,
        val pendingUnsavedTotalFastWalkSec: Int,
        val legacyUnverifiedSessionCount: Int,
        val legacyUnverifiedKnownSteps: Int,
        val legacyUnverifiedKnownDistanceMeters: Double,
        val legacyUnverifiedKnownCaloriesKcal: Double,
        val combinedCompletedSessionCount: Int,
        val combinedCompletedTotalSteps: Int,
        val combinedCompletedTotalDistanceKm: Double,
        val combinedCompletedTotalCaloriesKcal: Double,
        val combinedCompletedTotalFatGrams: Double,
        val combinedCompletedTotalCarbsGrams: Double,
        val combinedCompletedTotalActiveMinutes: Int,
        val combinedCompletedTotalFastWalkMinutes: Int,
        val last7DaysCompletedSteps: Int,
        val last7DaysCompletedDistanceKm: Double,
        val last7DaysCompletedCaloriesKcal: Double,
        val last7DaysCompletedFatGrams: Double,
        val last7DaysCompletedCarbsGrams: Double,
        val last7DaysCompletedFastWalkMinutes: Int,
        val dailyFastWalkMinutesLast7Days: List<Int>,
        val dailyStepsLast7Days: List<Int>,
        val dailyWorkoutMinutesLast7Days: List<Int>,
        val dailyCaloriesKcalLast7Days: List<Int>,
        val dailyStepsLast7DaysWithLive: List<Int>,
        val dailyWorkoutMinutesLast7DaysWithLive: List<Int>,
        val dailyCaloriesKcalLast7DaysWithLive: List<Int>,
        val activeDaysBitmaskLast7Days: Int,
        val completedTodaySteps: Int,
        val completedWeeklySteps: Int,
        val completedTotalStepsWithLive: Int,
        val completedTodayWorkoutMinutes: Int,
        val completedWeeklyWorkoutMinutes: Int,
        val completedTotalWorkoutMinutesWithLive: Int,
        val completedWeeklyFastWalkMinutes: Int,
        val completedWeeklyCaloriesKcal: Int,
        val totalAscentMetersWithLive: Double,
        val totalDescentMetersWithLive: Double,
        val currentConsecutiveStreakDays: Int,
        val phoneAllDayHardwareSteps: Int,
        val isPhoneHardwareStepSensorAvailable: Boolean = true,
    )
}
