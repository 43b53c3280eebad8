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
        sessionIds: List<String>,
        timestampUtcMs: Long = System.currentTimeMillis()
    ) {
        // The session IDs are copied with toList so that later changes to the caller's list cannot
        // change the stored event.
        historyCacheCommitFailures.add(
            HistoryCacheCommitFailureEvent(
                timestampUtcMs = timestampUtcMs,
                reason = reason,
                sessionIds = sessionIds.toList()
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

}
