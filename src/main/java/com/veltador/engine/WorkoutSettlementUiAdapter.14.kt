/*
 * Turns either a settled workout result or a stored Room session row into one flat projection for
 * UI consumers, tagged with where its numbers came from. fromSettlement takes identity, steps and
 * distance from the settlement and energy totals and snapshot version from its settled ledger.
 * fromRoomEntity copies stored columns one-to-one. Two event records carry history-cache commit
 * failures and reconciliation conflicts, naming the sessions involved.
 */
package com.veltador.engine

import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.storage.WorkoutSessionEntity

/**
 * Shared authoritative adapter for UI consumers.
 */
object WorkoutSettlementUiAdapter {

    /**
     * Marks which origin supplied a projection, so values from a live ledger, a frozen settlement
     * or a stored row can be told apart downstream.
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,
        PENDING_FROZEN_SETTLEMENT,
        VERIFIED_ROOM_ENTITY
    }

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

}
