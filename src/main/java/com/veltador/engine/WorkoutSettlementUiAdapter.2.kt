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
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.ZoneId
import kotlin.math.abs

// Finds where a saved workout record, a frozen settlement and the room entity
// disagree, and rebuilds a saved record from authoritative data.
class WorkoutSettlementUiAdapter {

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
            passiveRestSec = (safeTotal - auth.activeWorkoutSec).coerceAtLeast(0),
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

}
