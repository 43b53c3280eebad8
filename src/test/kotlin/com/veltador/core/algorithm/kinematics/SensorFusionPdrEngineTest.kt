/*
 * Tests sensor-fusion PDR: dead reckoning along the heading when GNSS drops out, the GPS
 * confidence tiers, and frames that must add no distance (standing jitter, training inactive).
 */
package com.veltador.core.algorithm.kinematics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test builds its own engine, so cumulative distance and origin never carry over between
 * tests.
 */
class SensorFusionPdrEngineTest {
    /**
     * Turns seconds into millisecond timestamps, and a null position or accuracy means no GNSS
     * fix. The fifth argument, which the last test shows feeds altitudeMeters, is fixed at 40.0
     * here, as are the two trailing numbers.
     */
    private fun SensorFusionPdrEngine.frame(
        sec: Int,
        lat: Double?,
        lng: Double?,
        accuracy: Float?,
        steps: Int = 2,
        cadence: Int = 100,
        heading: Double = 0.0,
        active: Boolean = true,
    ) = fuseSensorFrame(sec * 1000L, lat, lng, accuracy, 40.0, heading, steps, cadence, 4.0, 0.5, active)

    @Test
    fun deadReckonsAlongHeadingWhenGnssIsLost() {
        val engine = SensorFusionPdrEngine(userWeightKg = 68.0, userHeightCm = 170.0)
        // A 4 m fix is rated as open sky and becomes the origin for dead reckoning.
        val anchor = engine.frame(1, 35.0, 139.0, 4.0f)
        assertEquals(LocationSourceConfidence.HIGH_GPS_OPEN_SKY, anchor.confidence)
        // Weinberg stride 0.405 × 4^0.25 × corrections ≈ 0.57 m; distance uses the 0.65 m floor.
        assertEquals(0.57, anchor.dynamicStrideMeters, 1e-9)

        // Ten frames without a fix at 2 steps each move 20 × 0.65 m north. The distance total is
        // 22 × 0.65 because it also counts the anchor frame's 2 steps.
        val north = (2..11).map { engine.frame(it, null, null, null) }.last()
        assertEquals(LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY, north.confidence)
        assertTrue(north.hasValidOrigin)
        assertEquals(35.0 + 20 * 0.65 / 111_320.0, north.latitudeWgs84, 1e-9)
        // Heading 0 is due north, so the longitude does not change.
        assertEquals(139.0, north.longitudeWgs84, 1e-12)
        assertEquals(22 * 0.65, north.cumulativeDistanceMeters, 1e-9)
        assertTrue(north.cumulativeCaloriesKcal > 0.0)
        // Speed uses the unrounded stride: 100 / 60 × 0.5654 ≈ 0.94 m/s, not the 0.65 m floor.
        assertEquals(100 / 60.0 * 0.5654, north.instantaneousSpeedMps, 0.01)

        // Heading 90 moves the point east, so only the longitude grows.
        val east = engine.frame(12, null, null, null, heading = 90.0)
        assertEquals(north.latitudeWgs84, east.latitudeWgs84, 1e-12)
        assertTrue(east.longitudeWgs84 > 139.0)
    }

    @Test
    fun confidenceTiersAndFramesThatAddNoDistance() {
        val engine = SensorFusionPdrEngine()
        // Accuracy of 20 m is rated degraded, and 40 m falls to PDR only.
        assertEquals(LocationSourceConfidence.DEGRADED_URBAN_CANYON, engine.frame(1, 35.0, 139.0, 20.0f).confidence)
        val tooCoarse = engine.frame(2, 35.001, 139.001, 40.0f)
        assertEquals(LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY, tooCoarse.confidence)
        val before = tooCoarse.cumulativeDistanceMeters

        // Standing still: GPS jitter with no steps neither moves the point nor adds distance.
        val standing = engine.frame(3, 35.0003, 139.0003, 5.0f, steps = 0, cadence = 0)
        assertEquals(before, standing.cumulativeDistanceMeters, 1e-9)
        assertEquals(tooCoarse.latitudeWgs84, standing.latitudeWgs84, 1e-12)

        // Training inactive: steps are ignored and the point reports zero speed and stride.
        val paused = engine.frame(4, 35.0005, 139.0005, 5.0f, steps = 3, cadence = 110, active = false)
        assertEquals(before, paused.cumulativeDistanceMeters, 1e-9)
        assertEquals(0.0, paused.instantaneousSpeedMps, 0.0)
        assertEquals(0.0, paused.dynamicStrideMeters, 0.0)
    }

    @Test
    fun elevationGainStartsFromTheFirstBarometerReading() {
        val engine = SensorFusionPdrEngine()
        // The first frame has no barometer reading.
        engine.fuseSensorFrame(1_000L, null, null, null, null, 0.0, 2, 100, 4.0, 0.5)
        val first = engine.fuseSensorFrame(2_000L, null, null, null, 500.0, 0.0, 2, 100, 4.0, 0.5)
        // The first reading becomes the baseline, so 500 m is reported as altitude, not as a climb
        // from zero.
        assertEquals(500.0, first.altitudeMeters, 0.0)
        assertEquals(0.0, first.cumulativeElevationGainMeters, 0.0)
    }
}
