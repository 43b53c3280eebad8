/*
 * Gathers the outcome of one simulation run into a single immutable record that
 * kotlinx.serialization can encode, holding totals, event counts, start and end points, and a list
 * of audit events.
 */
package com.veltador.core.simulator

import com.veltador.core.algorithm.coordinate.GeoPoint
import kotlinx.serialization.Serializable

/**
 * This annotation needs GeoPoint and SimulationAuditEvent to be serializable too. The end position
 * is stored in three separate fields, each in the coordinate system its name gives.
 */
@Serializable
public data class SimulationSummaryReport(
    val totalSimulatedSeconds: Int,
    val speedMultiplier: Int,
    val completedSets: Int,
    val effectiveFastWalkSeconds: Int,
    val effectiveFastWalkMinutes: Double,
    val totalDistanceMeters: Double,
    val totalElevationGainMeters: Double,
    val totalCaloriesKcal: Double,
    val blindTunnelPdrSeconds: Int,
    val redLineSosAlertCount: Int,
    val shortStrideCueCount: Int,
    val phaseSwitchCount: Int,
    val startWgs84: GeoPoint,
    val endWgs84: GeoPoint,
    val endGcj02China: GeoPoint,
    val endBd09Baidu: GeoPoint,
    val keyAuditEvents: List<SimulationAuditEvent>,
)
