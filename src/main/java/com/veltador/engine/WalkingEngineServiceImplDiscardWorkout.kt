/*
 * Discards the in-progress workout. It halts the engine's background jobs and metronome, empties
 * the recorded trajectory, ledger and sequence counters, and resets tracking state under its lock.
 * It also clears the stored active-session snapshot. It then rebuilds the state machine and
 * publishes an idle snapshot with zeroed telemetry, so observers see a fresh session. All steps
 * run inside runCatching, so callers receive a Result rather than an exception.
 */
package com.veltador.engine

import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.iwt.JapaneseIntervalWalkingStateMachine

/**
 * 放弃锻炼时的清理逻辑，异常以失败的 Result 返回。
 */
internal suspend fun discardWorkoutCleanup(engine: WalkingEngineServiceImpl): Result<Unit> {
    // If any step throws, the steps after it are skipped and Result.failure is returned, so the
    // foreground service and ticker job may be left untouched.
    return runCatching {
        // 计时任务最后才取消
        val job = engine.tickerJob
        engine.tickerJob = null
        engine.externalStreamsJob?.cancel()
        engine.externalStreamsJob = null
        engine.duckingRestoreJob?.cancel()
        engine.safetySosRestoreJob?.cancel()

        engine.metronome.stop()
        engine.recordedWgs84Trajectory.clear()
        engine.metabolicLedger.reset()
        engine.ledgerEventSeqGenerator.set(0L)
        engine.timeSliceSeqGenerator.set(0L)
        engine.pdrEngine.resetSession()
        // The reset runs while holding stepDedupLock, so it does not interleave with other code
        // synchronized on that lock.
        synchronized(engine.stepDedupLock) {
            engine.resetEngineTrackingStateLocked()
        }
        engine.snapshotStore.clearActiveSessionSnapshot()
        // A new state machine built from activePrescription replaces the old one and drops its
        // progress.
        engine.stateMachine = JapaneseIntervalWalkingStateMachine(engine.activePrescription)

        val resetSnap = IwtWorkoutSnapshot(
            isRunning = false,
            isPaused = false,
            elapsedTotalSec = 0,
            remainingTotalSec = engine.activePrescription.totalDurationSec,
            currentSetIndex = 1,
            totalSets = engine.activePrescription.totalSets,
            currentPhase = IwtPhaseType.IDLE,
            currentSegmentStage = IwtSegmentStageType.IDLE,
            0,
            0,
            phaseRemainingSec = engine.activePrescription.slowDurationSec,
            0,
            null,
            0
        )
        // The copy keeps all unlisted telemetry fields; latestMetabolicLedger is read after the ledger
        // reset above, so it reflects the cleared ledger.
        engine._liveTelemetry.value = engine._liveTelemetry.value.copy(
            iwtSnapshot = resetSnap,
            latestKinematics = null,
            lastAcceptedStepsDelta = 0,
            latestMetabolicLedger = engine.metabolicLedger.currentSnapshot(),
            virtualObserverHrrRatio = 0.42,
            closedLoopTargetSpm = 0,
            closedLoopAdjustmentDeltaSpm = 0,
            totalAcceptedSteps = 0
        )
        // With no appContext, the foreground service is not stopped.
        engine.appContext?.let { ctx -> WorkoutForegroundService.stopService(ctx) }
        job?.cancel()
    }
}
