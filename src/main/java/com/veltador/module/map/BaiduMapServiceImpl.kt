/*
 * Provides Baidu map services: an endless simulated location stream fed through the PDR engine,
 * WGS-84 to BD-09 conversion, an offline-region download that only records the code after a short
 * delay, and trajectory smoothing followed by conversion. The location flow keeps its walk state
 * in local variables, so each new collection starts again from the same point at tick zero.
 * Downloads store trimmed region codes in a concurrent map, and isOfflineRegionReady trims its
 * input the same way so lookups match.
 */
package com.veltador.module.map

import com.veltador.core.algorithm.coordinate.GeoCoordinateConverter
import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.api.IMapService
import com.veltador.core.api.MapVendor
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class BaiduMapServiceImpl(
    private val pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine(),
    private val trajectorySmoother: TrajectoryDouglasPeuckerSmoother = TrajectoryDouglasPeuckerSmoother()
) : IMapService {

    override val activeVendor: MapVendor = MapVendor.BAIDU_MAP_CHINA

    /**
     * Keys are trimmed region codes, and only true is ever stored.
     */
    private val downloadedOfflineRegions: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    // Simulated walk from a fixed start point, once per second, with periodic GPS loss and degraded GPS fixes.
    override fun startLocationStream(): Flow<FusedKinematicPoint> = flow {
        var syntheticLatitude = 31.230416
        var syntheticLongitude = 121.473701
        var syntheticAltitude = 14.5
        var tick = 0

        while (true) {
            val timestampMs = System.currentTimeMillis()
            // Both windows repeat every 60 ticks: tick 50 falls in 45..59 and gets no GPS fix,
            // while tick 30 falls in 25..44 and gets a noisy one.
            val tickInCycle = tick % 60
            val isIndoorTunnelWindow = tick % 60 in 45..59
            val isGpsDegradedWindow = tickInCycle in 25..44

            // Heading swings between 53 and 77 degrees, and cadence switches between 108 and 132
            // every 180 ticks; the faster cadence also selects the higher acceleration peak and
            // 0.76 as the last engine argument.
            val stepHeadingDegrees = (65.0 + sin(tick * 0.08) * 12.0) % 360.0
            val stepCadence = if (tick % 360 >= 180) 132 else 108
            val stepAccelerationPeak = if (stepCadence >= 125) 6.8 else 3.9

            // At a 65-degree heading, latitude grows by about 0.0000046 per tick.
            syntheticLatitude += cos(Math.toRadians(stepHeadingDegrees)) * 0.000011
            syntheticLongitude += sin(Math.toRadians(stepHeadingDegrees)) * 0.000013
            syntheticAltitude += if (tickInCycle in 20..35) 0.18 else 0.02

            // On even degraded ticks, latitude shifts by +0.000065 and longitude by -0.00007, and
            // the signs flip on odd ticks; accuracy is 19.5 instead of 4.2.
            val fetchedGpsLatitude = if (isIndoorTunnelWindow) {
                null
            } else if (isGpsDegradedWindow) {
                syntheticLatitude + if (tick % 2 == 0) 0.000065 else -0.000055
            } else {
                syntheticLatitude
            }

            val fetchedGpsLongitude = if (isIndoorTunnelWindow) {
                null
            } else if (isGpsDegradedWindow) {
                syntheticLongitude + if (tick % 2 == 0) -0.00007 else 0.00006
            } else {
                syntheticLongitude
            }

            val fetchedGpsAccuracyMeters = if (isIndoorTunnelWindow) {
                null
            } else if (isGpsDegradedWindow) {
                19.5f
            } else {
                4.2f
            }

            val fusedSamplePoint = pdrEngine.fuseSensorFrame(
                timestampMs,
                fetchedGpsLatitude,
                fetchedGpsLongitude,
                fetchedGpsAccuracyMeters,
                syntheticAltitude,
                stepHeadingDegrees,
                2,
                stepCadence,
                stepAccelerationPeak,
                if (stepCadence >= 125) 0.76 else 0.54
            )

            emit(fusedSamplePoint)
            // Advances the cycle, and the delay that follows is where a cancelled collector stops
            // the otherwise endless loop.
            tick++

            delay(1000L)
        }
    }

    override fun convertWgs84ToVendorCoordinate(wgsLat: Double, wgsLon: Double): GeoPoint {
        return GeoCoordinateConverter.wgs84ToBd09(wgsLat, wgsLon)
    }

    override suspend fun preDownloadOfflineMapRegion(cityOrRegionCode: String): Result<Boolean> {
        return runCatching {
            val normalizedCode = cityOrRegionCode.trim()
            // A blank code throws here, and runCatching turns it into a failed Result instead of
            // an exception.
            require(normalizedCode.isNotEmpty()) { "City or region code must not be blank" }

            delay(50L)
            downloadedOfflineRegions[normalizedCode] = true
            true
        }
    }

    override fun renderTrajectorySmoothing(rawPoints: List<GeoPoint>): List<GeoPoint> {
        // Input is treated as WGS-84: smoothing runs first, then each remaining point is converted
        // to BD-09.
        return trajectorySmoother
            .smoothTrajectory(rawPoints, 2.5, 5)
            .map { smoothedPoint ->
                GeoCoordinateConverter.wgs84ToBd09(smoothedPoint.latitude, smoothedPoint.longitude)
            }
    }

    fun isOfflineRegionReady(cityOrRegionCode: String): Boolean {
        return downloadedOfflineRegions[cityOrRegionCode.trim()] == true
    }

}
