/*
 * Runs the engine's stop-and-save and folds the outcome into the in-memory saved session list.
 * With an engine settlement, the update goes through WorkoutSettlementUiAdapter. Without one, the
 * record matching settledSessionId is patched directly. Stats and the screen are refreshed only
 * when a record changed, and a failed save also shows a long toast.
 */
package com.veltador.app.china

import android.widget.Toast
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.WorkoutSavePersistenceState
import com.veltador.engine.WorkoutSettlementUiAdapter

/**
 * 停止并结算运动会话
 *
 * 逻辑分支:
 *   1. engineSettlement != null → 通过 WorkoutSettlementUiAdapter.applyStopAndSaveOutcomeToSavedRecords 更新列表
 *   2. engineSettlement == null → 直接设置 persistenceState: SAVED (成功) / SAVE_FAILED_RETRYABLE (异常), lastError
 *
 * 落盘失败时提示待重试。
 */
internal suspend fun settleStoppedWorkoutSession(
    activity: MainActivity,
    engineSettlement: AuthoritativeWorkoutSettlement?,
    settledSessionId: String
) {
    // 调用异常与引擎返回的失败合并为同一个 Result
    val saveOutcomeResult = runCatching {
        activity.walkingEngine.stopAndSaveWorkout()
    }.getOrElse { Result.failure(it) }
    // This is null on success, and also for a failure whose exception has no message; the toast
    // shows fallback text in that case.
    val saveErrorMsg = saveOutcomeResult.exceptionOrNull()?.message
    var changedSessions: SavedWorkoutSessionRecord? = null
    if (engineSettlement != null) {
        changedSessions = WorkoutSettlementUiAdapter.applyStopAndSaveOutcomeToSavedRecords(
            activity.walkingEngine,
            activity.savedWorkoutSessions,
            engineSettlement,
            saveOutcomeResult
        )
    } else {
        // Only the first record with this sessionId is updated. With no match nothing changes and
        // no refresh follows, but a failure toast is still shown.
        val targetIndex = activity.savedWorkoutSessions.indexOfFirst { it.sessionId == settledSessionId }
        if (targetIndex >= 0) {
            val target = activity.savedWorkoutSessions[targetIndex]
            // copy keeps every other field. On success the error message becomes null, which
            // clears any earlier one.
            activity.savedWorkoutSessions[targetIndex] = target.copy(
                persistenceState = if (saveOutcomeResult.isSuccess) WorkoutSavePersistenceState.SAVED else WorkoutSavePersistenceState.SAVE_FAILED_RETRYABLE,
                lastSaveFailureReason = saveErrorMsg
            )
            changedSessions = activity.savedWorkoutSessions[targetIndex]
        }
    }
    if (changedSessions != null) {
        // Stats are reconciled before rendering so that the redrawn screen reflects the updated
        // record.
        activity.reconcileAuthoritativeStatsFromSavedSessions(true)
        activity.renderFullAppWithTheme()
    }
    // No toast is shown once the activity is finishing or destroyed.
    if (saveOutcomeResult.isFailure && !activity.isFinishing && !activity.isDestroyed) {
        Toast.makeText(
            activity,
            activity.tr(
                "⚠ 数据库落盘暂未完成(已冻结待重试): ${saveErrorMsg ?: "IO异常"}",
                "⚠ Database save pending retry: ${saveErrorMsg ?: "IO Error"}",
                "⚠ データベース保存再試行待ち: ${saveErrorMsg ?: "IOエラー"}"
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
