/*
 * Freezes first, then tears down the session's jobs and the metronome, then persists. Any step
 * that throws becomes Result.failure, and the remaining steps are skipped.
 */
package com.veltador.engine

/**
 * ─── Stop and Save Workout ──────────────────────────────────────────────────────────
 * Freezes the active session into an authoritative settlement, stops the external
 * streams, pending audio restores and the metronome, then persists the settlement to Room.
 * The ticker job is cancelled only after the settlement has been persisted.
 */
internal suspend fun WalkingEngineServiceImpl.stopAndSaveWorkoutInternal(): Result<String> = kotlin.runCatching {
  val settlement = freezeAndSettleAuthoritativeSession()
  activeSessionId = settlement.sessionId
  
  // Stop external streams, pending audio restores and the metronome
  val timerJobToCancel = tickerJob
  tickerJob = null
  externalStreamsJob?.cancel()
  externalStreamsJob = null
  duckingRestoreJob?.cancel()
  safetySosRestoreJob?.cancel()
  metronome.stop()
  
  val sessionId = persistSettlementToRoomInternal(settlement, isCurrentActiveSession = true)
  
  // Cancel the background timer coroutine after successful database persistence.
  timerJobToCancel?.cancel()
  
  // Returns the id produced by persistSettlementToRoomInternal.
  sessionId
}
