/*
 * Produces the Google-vendor map service. startLocationStream is an endless cold flow that builds
 * one sensor frame per second from a step counter and passes it through the PDR engine. The
 * pre-download call fills a ConcurrentHashMap of region codes, and isOfflineRegionReady reads it,
 * so the two can run on different threads. Coordinate conversion is an identity, and smoothing is
 * delegated to the Douglas-Peucker smoother.
 */
package com.veltador.module.map

import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine
import com.veltador.core.api.IMapService
import com.veltador.core.api.MapVendor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GoogleMapServiceImpl(
    private val pdrEngine: SensorFusionPdrEngine = SensorFusionPdrEngine(),
    private val trajectorySmoother: TrajectoryDouglasPeuckerSmoother = TrajectoryDouglasPeuckerSmoother()
) : IMapService {

    override val activeVendor: MapVendor = MapVendor.GOOGLE_MAPS_GLOBAL
    
    // 内存缓存：记录已预下载的离线区域
    private val cachedGlobalRegions = ConcurrentHashMap<String, Boolean>()

    /**
     * Each collector gets its own counter and starting coordinates, and the flow never completes.
     * Cancelling the collector stops it at the delay.
     */
    override fun startLocationStream(): Flow<FusedKinematicPoint> = flow {
        var step = 0
        var simLat = 36.2380430
        var simLon = 137.9720340
        var barometerAltitudeMeters = 592.0
        
        while (true) {
            val timestamp = System.currentTimeMillis()
            
            // 航向角围绕 42° 做周期性摆动
            val headingDegrees = (42.0 + 8.0 * Math.cos(step * 0.06)) % 360.0
            
            // 每 180 步（约 3 分钟）在平地行走与下楼梯两种状态之间切换
            val isWalkingDownstairs = (step / 180) % 2 == 1
            val cadenceSpm = if (isWalkingDownstairs) 134 else 110
            val accelPeakToPeakMps2 = if (isWalkingDownstairs) 7.1 else 4.0
            
            // Barometric altitude (metres, Matsumoto lies at about 592 m) in a 40-step cycle: it
            // rises for the first 28 steps and falls slowly for the rest.
            barometerAltitudeMeters += if (step % 40 < 28) 0.22 else -0.05
            // GPS accuracy: 14.0 m on steps 18 to 25 of every 30, 3.8 m otherwise.
            val gpsAccuracyMeters = if ((step % 30) in 18 until 26) 14.0f else 3.8f

            val heartRateIntensityRatio = if (isWalkingDownstairs) 0.78 else 0.55

            // 沿航向角推进模拟坐标
            simLat += 0.000012 * Math.cos(Math.toRadians(headingDegrees))
            // Heading stays within 42 ± 8, so 34° to 50°, which means both coordinates grow every
            // step and the % 360 never changes the value.
            simLon += 0.000014 * Math.sin(Math.toRadians(headingDegrees))

            // Over each 40-step cycle the altitude changes by 28 × 0.22 − 12 × 0.05 = +5.56 m, so it
            // keeps climbing. The ±0.000015 offsets flip sign every step, with opposite signs on
            // latitude and longitude. Emitted points therefore zigzag around the track, while
            // simLat and simLon themselves carry no offset.
            val kinematicPoint = pdrEngine.fuseSensorFrame(
                timestampMs = timestamp,
                rawLatWgs84 = simLat + (if (step % 2 == 0) 0.000015 else -0.000015),
                rawLngWgs84 = simLon + (if (step % 2 == 0) -0.000015 else 0.000015),
                gpsHorizontalAccuracyMeters = gpsAccuracyMeters,
                barometerAltitudeMeters = barometerAltitudeMeters,
                headingDegrees = headingDegrees,
                stepsDelta = 2,
                cadenceSpm = cadenceSpm,
                accelPeakToPeakMps2 = accelPeakToPeakMps2,
                heartRateIntensityRatio = heartRateIntensityRatio
            )

            emit(kinematicPoint)
            // The increment comes after emit, so the first frame uses step 0 and the flat-walking
            // values.
            step++
            delay(1000L) // 1 Hz 刷新
        }
    }

    override fun convertWgs84ToVendorCoordinate(wgsLat: Double, wgsLon: Double): GeoPoint {
        // 直接返回 WGS-84 坐标，不做转换
        return GeoPoint(latitude = wgsLat, longitude = wgsLon)
    }

    /**
     * runCatching turns the blank-code require failure into Result.failure rather than throwing.
     */
    override suspend fun preDownloadOfflineMapRegion(cityOrRegionCode: String): Result<Boolean> {
        return runCatching {
            val cleanCode = cityOrRegionCode.trim()
            require(cleanCode.isNotEmpty()) { "Region code must not be blank" }
            
            // 模拟离线区域下载耗时
            delay(40)
            // Codes are trimmed before use as keys, so " X " and "X" share one entry. Repeating a
            // download just rewrites true.
            cachedGlobalRegions[cleanCode] = true
            true
        }
    }

    /**
     * An epsilon of 2.0 m here overrides the smoother's 2.2 m default.
     */
    override fun renderTrajectorySmoothing(rawPoints: List<GeoPoint>): List<GeoPoint> {
        // 微抖动过滤 + Douglas-Peucker 简化 + Catmull-Rom 样条插值
        return trajectorySmoother.smoothTrajectory(
            rawPoints = rawPoints,
            epsilonMeters = 2.0,
            subdivisions = 5
        )
    }

    fun isOfflineRegionReady(cityOrRegionCode: String): Boolean {
        // Trimming matches the key used on download. An unknown code gives null, which compares as
        // false.
        return cachedGlobalRegions[cityOrRegionCode.trim()] == true
    }
}
