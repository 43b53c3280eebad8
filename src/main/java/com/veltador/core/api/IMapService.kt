/*
 * Declares the map contract: a flow of fused location points, conversion of WGS84 coordinates for
 * the active vendor, offline region download reported through Result, and smoothing of trajectory
 * point lists.
 */
package com.veltador.core.api

import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import kotlinx.coroutines.flow.Flow

interface IMapService {
    val activeVendor: MapVendor
    fun startLocationStream(): Flow<FusedKinematicPoint>
    fun convertWgs84ToVendorCoordinate(wgsLat: Double, wgsLon: Double): GeoPoint
    suspend fun preDownloadOfflineMapRegion(cityOrRegionCode: String): Result<Boolean>
    fun renderTrajectorySmoothing(rawPoints: List<GeoPoint>): List<GeoPoint>
}
