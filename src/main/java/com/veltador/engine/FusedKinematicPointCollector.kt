/*
 * Updates the engine's latest position and altitude fields from each fused point. The position
 * keeps its previous values when the origin is invalid, while the altitude is overwritten every
 * time.
 */
package com.veltador.engine

import com.veltador.core.algorithm.kinematics.FusedKinematicPoint

/**
 * ─── Fused Kinematic Point Collector ──────────────────────────────────────────────────
 * Stores the latest raw WGS84 position (only when the point has a valid origin)
 * and the barometric altitude of a fused kinematic point.
 */
internal suspend fun WalkingEngineServiceImpl.collectFusedKinematicPoint(point: FusedKinematicPoint) {
  if (point.hasValidOrigin) {
    latestRawLatWgs84 = point.latitudeWgs84
    latestRawLngWgs84 = point.longitudeWgs84
  }
  latestBarometerAltitudeMeters = point.altitudeMeters
}
