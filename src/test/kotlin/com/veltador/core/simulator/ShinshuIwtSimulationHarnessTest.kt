/*
 * Runs the scripted 30-minute Shinshu IWT simulation audit end to end and checks the report: the
 * full schedule, the tunnel seconds on PDR, the scripted alerts and cues, the China-datum end
 * points, and that the report survives a JSON round trip.
 */
package com.veltador.core.simulator

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShinshuIwtSimulationHarnessTest {
    @Test
    fun fullThirtyMinuteAuditReportsScriptedEvents() {
        val harness = ShinshuIwtSimulationHarness()
        val report = runBlocking { harness.runFull30MinAudit(speedMultiplier = 60) }
        assertEquals(1800, report.totalSimulatedSeconds)
        assertEquals(5, report.completedSets)
        // GNSS is absent for seconds 720..840.
        assertEquals(121, report.blindTunnelPdrSeconds)
        assertEquals(9, report.phaseSwitchCount)
        assertTrue(report.redLineSosAlertCount > 0)
        assertTrue(report.shortStrideCueCount > 0)
        assertTrue(report.keyAuditEvents.any { it.eventType == "TUNNEL_ENTERED_PDR_FALLBACK" && it.formattedTime == "12:00" })
        assertTrue(report.totalDistanceMeters > 2000.0)
        assertTrue(report.totalElevationGainMeters in 15.0..23.0)

        // The end point, moved onto a Beijing base, gets the GCJ-02 and BD-09 offsets that the
        // published conversion (npm coordtransform 2.x) gives for that point.
        val baseLat = report.endWgs84.latitude - report.startWgs84.latitude + 39.9928
        val baseLng = report.endWgs84.longitude - report.startWgs84.longitude + 116.3962
        assertEquals(0.0014035, report.endGcj02China.latitude - baseLat, 1e-6)
        assertEquals(0.0062496, report.endGcj02China.longitude - baseLng, 1e-6)
        assertEquals(0.0075281, report.endBd09Baidu.latitude - baseLat, 1e-6)
        assertEquals(0.0127177, report.endBd09Baidu.longitude - baseLng, 1e-6)

        assertEquals(report, Json.decodeFromString<SimulationSummaryReport>(Json.encodeToString(report)))
        // A second run on the same harness starts from zero totals again; only the stride
        // constants learned in the first run carry over.
        val again = runBlocking { harness.runFull30MinAudit(speedMultiplier = 60) }
        assertEquals(report.totalDistanceMeters, again.totalDistanceMeters, 10.0)
    }
}
