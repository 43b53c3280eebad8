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
package com.veltador.engine

import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A singleton, so the conflict history below is shared by every call in the process rather than
 * kept per reconciliation.
 */
object WorkoutSettlementUiAdapter {

    /**
     * This is private and only ever appended to within this object, so events from every
     * reconciliation run accumulate. The copy-on-write list lets concurrent suspended calls add
     * events without extra locking.
     */
    private val reconciliationConflictHistory = CopyOnWriteArrayList<ReconciliationConflictEvent>()

    /**
     * Labels which store a projection or a logged conflict event was taken from.
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,
        PENDING_FROZEN_SETTLEMENT,
        VERIFIED_ROOM_ENTITY
    }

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
        maxDisplayCount: Int = 30,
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
                        conflicts = frozenVsRoomConflicts,
                        message = summary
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
                            conflicts = mergedConflicts,
                            message = summary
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
                        record = record,
                        authoritativeProjection = authoritativeProjection,
                        persistenceState = expectedState,
                        failureReason = null,
                        reconciliationConflictReason = stickyConflictReason,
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
                                conflicts = conflicts,
                                message = summary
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
                        record = record,
                        authoritativeProjection = authoritativeProjection,
                        persistenceState = persistedState,
                        failureReason = failureReason,
                        reconciliationConflictReason = reconciliationConflictReason,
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
                                conflicts = anomalies,
                                message = reconciliationConflictReason ?: "UNVERIFIED_ANOMALY"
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
                        conflicts = cumulativeConflicts,
                        message = reconciliationConflictReason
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
                        averageCadenceSpm = reconstructed.finalKinematics?.cadenceSpm ?: 0,
                        confidenceScore = 0f,
                        persistenceState = WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
                        lastSaveFailureReason = failureReason,
                        reconciliationConflictReason = "RECONSTRUCTED_FROM_PENDING_FROZEN_SETTLEMENT_MISSING_UI_CACHE"
                    )
                    reconciliationConflictHistory.add(
                        ReconciliationConflictEvent(
                            sessionId = orphanId,
                            snapshotVersion = reconstructed.settledLedger.snapshotVersion,
                            sourceType = AuthoritativeSourceType.PENDING_FROZEN_SETTLEMENT,
                            conflicts = listOf("missing_ui_cache_record") + orphanFrozenVsRoomConflicts,
                            message = "RECONSTRUCTED_FROM_PENDING_FROZEN_SETTLEMENT_MISSING_UI_CACHE"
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
                        reconciliationConflictReason = summary
                    )
                    reconciliationConflictHistory.add(
                        ReconciliationConflictEvent(
                            sessionId = orphanId,
                            snapshotVersion = normalizedOrphanRoom.snapshotVersion,
                            sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                            conflicts = orphanRoomConflicts,
                            message = summary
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
                    reconciliationConflictReason = "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
                )
                reconciliationConflictHistory.add(
                    ReconciliationConflictEvent(
                        sessionId = orphanId,
                        snapshotVersion = normalizedOrphanRoom.snapshotVersion,
                        sourceType = AuthoritativeSourceType.VERIFIED_ROOM_ENTITY,
                        conflicts = listOf("missing_ui_cache_record"),
                        message = "RECONSTRUCTED_FROM_VERIFIED_ROOM_MISSING_UI_CACHE"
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
}
