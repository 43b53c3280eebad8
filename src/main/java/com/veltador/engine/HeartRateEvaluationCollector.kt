/*
 * Runs once for each evaluation in the caller's coroutine, in this order: sample timestamp,
 * telemetry update, then the optional alert dispatch.
 */
package com.veltador.engine

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel

/**
 * ─── Heart Rate Evaluation Collector ──────────────────────────────────────────────────
 * Applies a heart rate evaluation from the health hub stream to the live telemetry and
 * raises the life-safety audio priority when the evaluation triggers a safety alert.
 */
internal suspend fun WalkingEngineServiceImpl.collectHeartRateEvaluation(evaluation: HeartRateEvaluation) {
  // Only real, non-zero samples update the last sample timestamp
  if (!evaluation.isSimulated && evaluation.rawBpm > 0) {
    // Simulated or zero-bpm evaluations still replace the telemetry below but leave this timestamp
    // unchanged, so it tracks only real samples.
    lastHrSampleEpochMs = System.currentTimeMillis()
  }

  // copy keeps every other telemetry field and replaces only heartRateEvaluation.
  _liveTelemetry.value = _liveTelemetry.value.copy(
    latestHeartRate = evaluation
  )
  
  // Safety alerts take the life-safety SOS audio priority
  if (evaluation.isSafetyAlertTriggered) {
    // The dispatch happens on every triggered evaluation, so consecutive alerting samples each
    // dispatch again.
    dispatchAudioPriorityAndDucking(
      priority = AudioPriorityLevel.P0_LIFE_SAFETY_SOS,
      cue = PostureCueTrigger.HEART_RATE_DANGER
    )
  }
}
