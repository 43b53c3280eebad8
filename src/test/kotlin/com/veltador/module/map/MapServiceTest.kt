/*
 * Tests the map module's jobs through the IMapService contract as the app's start registers it:
 * the simulated location stream, WGS-84 to vendor coordinate conversion, offline region download
 * and Douglas-Peucker trajectory smoothing, plus the Baidu stream's GPS-loss fallback.
 */
package com.veltador.module.map

import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.api.IMapService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapServiceTest {

    private fun registered(service: IMapService): IMapService {
        VeltaDorRouter.registerService(IMapService::class, service)
        return VeltaDorRouter.getService(IMapService::class)
    }

    @Test
    fun googleLocationStreamFusesAccuracyAltitudeAndCadenceIntoTheirParameters() = runTest {
        val points = registered(GoogleMapServiceImpl()).startLocationStream().take(20).toList()

        // 3.8 m accuracy is open sky, the 14 m fixes of steps 18..25 are degraded.
        assertEquals(LocationSourceConfidence.HIGH_GPS_OPEN_SKY, points[0].confidence)
        assertEquals(LocationSourceConfidence.DEGRADED_URBAN_CANYON, points[18].confidence)
        // The barometric altitude starts at Matsumoto's ~592 m; cadence is the flat-walk 110 spm.
        assertEquals(592.22, points[0].altitudeMeters, 0.01)
        assertEquals(110, points[0].cadenceSpm)
        assertTrue(points.last().cumulativeDistanceMeters > 0.0)
        assertTrue(points.last().latitudeWgs84 > points[0].latitudeWgs84)
    }

    @Test
    fun baiduStreamDeadReckonsThroughTheGpsLossWindow() = runTest {
        val points = registered(BaiduMapServiceImpl()).startLocationStream().take(50).toList()

        assertEquals(LocationSourceConfidence.DEGRADED_URBAN_CANYON, points[30].confidence)
        assertEquals(LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY, points[46].confidence)
        // Without GPS the position keeps moving by PDR along the ~65° heading.
        assertTrue(points[49].latitudeWgs84 > points[46].latitudeWgs84)
        assertTrue(points[49].longitudeWgs84 > points[46].longitudeWgs84)
        assertTrue(points[49].cumulativeDistanceMeters > points[46].cumulativeDistanceMeters)
    }

    @Test
    fun vendorCoordinateConversion() {
        // Reference: WGS-84 (39.915, 116.404) is GCJ-02 (39.916404, 116.410244), BD-09 below.
        val bd09 = registered(BaiduMapServiceImpl()).convertWgs84ToVendorCoordinate(39.915, 116.404)
        assertEquals(39.922700, bd09.latitude, 1e-6)
        assertEquals(116.416627, bd09.longitude, 1e-6)

        val google = registered(GoogleMapServiceImpl()).convertWgs84ToVendorCoordinate(39.915, 116.404)
        assertEquals(GeoPoint(39.915, 116.404), google)
    }

    @Test
    fun offlineRegionIsReadyOnlyAfterDownloadAndBlankCodesFail() = runTest {
        val google = GoogleMapServiceImpl()
        val map = registered(google)

        assertFalse(google.isOfflineRegionReady("matsumoto"))
        assertTrue(map.preDownloadOfflineMapRegion(" matsumoto ").getOrThrow())
        assertTrue(google.isOfflineRegionReady("matsumoto"))
        assertTrue(map.preDownloadOfflineMapRegion("  ").isFailure)
    }

    @Test
    fun smoothingDropsJitterAndKeepsTheCornerThroughTheSpline() {
        // An L-shaped walk: 10 m steps east with ±1 m sideways jitter, then north; one 0.2 m
        // duplicate sample.
        val start = GeoPoint(36.2380, 137.9720)
        val east = (0..10).map { i ->
            val jitter = if (i in 1..9) (if (i % 2 == 0) 0.000009 else -0.000009) else 0.0
            GeoPoint(start.latitude + jitter, start.longitude + i * 0.000111)
        }
        val corner = east.last()
        val north = (1..10).map { i -> GeoPoint(corner.latitude + i * 0.00009, corner.longitude) }
        val raw = east.take(3) + GeoPoint(east[2].latitude + 0.0000018, east[2].longitude) + east.drop(3) + north

        val smoothed = registered(GoogleMapServiceImpl()).renderTrajectorySmoothing(raw)

        // Douglas-Peucker keeps start, corner and end; Catmull-Rom adds 5 samples per segment.
        assertEquals(11, smoothed.size)
        assertEquals(start, smoothed[0])
        assertEquals(corner, smoothed[5])
        assertEquals(north.last(), smoothed[10])
    }
}
