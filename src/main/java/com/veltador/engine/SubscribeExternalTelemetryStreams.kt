/*
 * Feeds map-service location updates into this engine's collectFusedKinematicPoint, suspending
 * while the stream runs.
 */
package com.veltador.engine

import com.veltador.core.api.IMapService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.flow.collectLatest

/** Collects the map service's location stream, if the service can be resolved. */
internal suspend fun WalkingEngineServiceImpl.collectLocationStream() {
    // A failed lookup becomes null, so the function returns instead of throwing.
    val location = runCatching {
        VeltaDorRouter.getService(IMapService::class)
    }.getOrNull() ?: return
    // collectLatest cancels unfinished handling once a newer update arrives; a null stream
    // collects nothing.
    location.startLocationStream()?.collectLatest { collectFusedKinematicPoint(it) }
}
