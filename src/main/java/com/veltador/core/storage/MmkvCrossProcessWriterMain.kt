/*
 * Command-line entry point that writes one fixed workout settlement into a persistent store and
 * reports the outcome through stdout and its exit code. It checks its arguments, initialises the
 * persistent backend for the given directory, and opens the store under the given id. It then
 * builds two kinematic points and a settlement from constant values and commits it. Exit codes
 * separate usage (2), backend init (3) and commit (4) failures from success (0).
 */
package com.veltador.core.storage

import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.algorithm.iwt.IwtSegmentStageType
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import java.io.File

object MmkvCrossProcessWriterMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Arguments beyond the fourth are ignored.
        if (args.size < 4) {
            System.err.println("Usage: MmkvCrossProcessWriterMain <dirPath> <mmapId> <sessionId> <snapshotVersion>")
            System.exit(2)
        }

        val dirPath = File(args[0])
        val mmapId = args[1]
        val sessionId = args[2]
        // A non-numeric version such as "abc" silently becomes 1 instead of failing. The value
        // ends up as the ledger's snapshotVersion and in the success line.
        val snapshotVersion = args[3].toLongOrNull() ?: 1L

        // Initialisation must succeed before createPersistent is called. On failure the exception
        // message, possibly null, is printed and the process exits with 3.
        val initResult = MmkvWorkoutSnapshotStore.initializePersistentBackend(dirPath)
        if (initResult.isFailure) {
            System.err.println("Init failed: ${initResult.exceptionOrNull()?.message}")
            System.exit(3)
        }

        // The mmapId argument becomes the store's modulePublicId, in the same directory that was
        // just initialised.
        val store = MmkvWorkoutSnapshotStore.createPersistent(
            modulePublicId = mmapId,
            dirPath = dirPath
        )

        val p1 = FusedKinematicPoint(
            timestampMs = 1_700_000_005_000L,
            latitudeWgs84 = 35.00009, longitudeWgs84 = 135.00000,
            altitudeMeters = 42.5,
            confidence = LocationSourceConfidence.HIGH_GPS_OPEN_SKY,
            instantaneousSpeedMps = 1.62,
            cadenceSpm = 128,
            dynamicStrideMeters = 0.75,
            cumulativeDistanceMeters = 15.75,
            cumulativeElevationGainMeters = 3.20,
            cumulativeCaloriesKcal = 1.38,
            lastFrameCaloriesDeltaKcal = 0.08
        )
        // copy keeps every other field of p1, such as speed, confidence and stride. It advances time
        // by 5000 ms and altitude by 1.5 m (44.0 minus 42.5), which the elevation gain follows.
        val p2 = p1.copy(
            timestampMs = 1_700_000_010_000L,
            latitudeWgs84 = 35.00018, longitudeWgs84 = 135.00000,
            altitudeMeters = 44.0,
            cumulativeDistanceMeters = 31.5,
            cumulativeElevationGainMeters = 4.7,
            cumulativeCaloriesKcal = 2.775
        )

        // Arguments are positional and rely on the constructor's parameter order. The values 31.5
        // and 4.7 equal p2's distance and elevation gain, 2.775 in the ledger equals p2's calories
        // (0.2 g fat × 7.7 + 0.30875 g carbs × 4.0), and the list carries both points.
        val settlement = AuthoritativeWorkoutSettlement(
            sessionId,
            1_700_000_000_000L,
            IwtWorkoutSnapshot(
                false, false, 10, 0, 1, 1,
                IwtPhaseType.COMPLETED,
                IwtSegmentStageType.COMPLETED,
                1, 10, 0, 0
            ),
            p2,
            MetabolicLedgerSnapshot(
                10.0, 2.775,
                totalFatGrams = 0.2,
                totalCarbsGrams = 0.30875,
                instantaneousFatFraction = 0.48,
                sessionTimeWeightedMeanHrBpm = 144,
                lastEventSeqId = 10L,
                lastTimeSliceSeqId = 10L,
                snapshotVersion = snapshotVersion,
                lastSliceRawKinematicDeltaKcal = 0.14,
                lastSliceFusedEnergyDeltaKcal = 0.16,
                keytelFusionSliceCount = 10
            ),
            42,
            31.5,
            4.7,
            false,
            "shinshu_standard_3x3",
            listOf(p1, p2)
        )

        // Any commit failure prints its message and ends the process with 4.
        val commitResult = store.commitPendingFrozenSettlement(settlement)
        if (commitResult.isFailure) {
            System.err.println("Commit failed: ${commitResult.exceptionOrNull()?.message}")
            System.exit(4)
        }

        // Printed only after a successful commit, echoing the session id and version passed in so
        // stdout can be matched against them.
        println("PROCESS_A_COMMIT_OK:$sessionId:$snapshotVersion")
        // An explicit exit with 0 ends the JVM even if non-daemon threads remain.
        System.exit(0)
    }
}
