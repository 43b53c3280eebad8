/*
 * Suspends for as long as the health hub's heart rate flow runs. collectLatest cancels unfinished
 * handling when a newer evaluation arrives. If the router lookup throws or returns null, the
 * function returns at once.
 */
package com.veltador.engine

import com.veltador.core.api.IHealthHubService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.flow.collectLatest

/**
 * ─── External Telemetry Subscriptions ─────────────────────────────────────────────────
 * Collects heart rate evaluations from the health hub service, if one can be resolved.
 */
internal suspend fun WalkingEngineServiceImpl.collectHeartRateStream() {
  val healthHub = runCatching { VeltaDorRouter.getService(IHealthHubService::class) }.getOrNull()
  
  // Heart rate stream
  healthHub?.heartRateStream?.collectLatest { evaluation ->
    collectHeartRateEvaluation(evaluation)
  }
}
