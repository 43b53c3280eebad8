/*
 * Reconciles the UI's list of saved workout records with the engine's frozen settlement and, when
 * one exists, the persisted Room row, then orders, trims and caches that list. After a
 * stop-and-save, applyStopAndSaveOutcomeToSavedRecords picks one authoritative projection, logs
 * any field conflicts to a history shared across the process, and replaces the matching record in
 * place. The display list is then sorted by resolved UTC time, deduplicated, cut to a window that
 * still keeps retryable records, and written to SharedPreferences with a synchronous commit.
 */
package com.veltador.engine

import android.content.SharedPreferences
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.UiWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.core.storage.WorkoutSessionEntity
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList

object WorkoutSettlementUiAdapter {

    /**
     * 消歧化后的权威源类型
     */
    enum class AuthoritativeSourceType {
        ENGINE_LIVE_LEDGER,        // 引擎实时 Ledger
        PENDING_FROZEN_SETTLEMENT, // 冻结原子态
        VERIFIED_ROOM_ENTITY       // 已持久化 Room 交叉校验
    }

    /**
     * Shared by every caller of this singleton, and appended to on each reconciliation that finds
     * conflicts; CopyOnWriteArrayList lets concurrent settlements append without extra locking.
     */
    private val reconciliationConflictHistory = CopyOnWriteArrayList<ReconciliationConflictEvent>()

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
                    conflicts = allConflicts,
                    reason = rawReason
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
            original = record,
            authority = authority,
            persistenceState = persistenceState,
            persistenceError = persistenceError,
            reconciledReason = conflictReason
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
        maxDisplayCount: Int = 30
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
        maxDisplayCount: Int = 30,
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
        maxDisplayCount: Int = 30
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
}
