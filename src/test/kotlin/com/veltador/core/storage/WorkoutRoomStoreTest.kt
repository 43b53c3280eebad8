/*
 * Room storage under Robolectric's SQLite: a finished session saved with its trajectory chunks and
 * read back, the weekly fast-walk sum, and the chunk codec's error path.
 */
package com.veltador.core.storage

import android.content.Context
import androidx.room.Room
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs Room on a real SQLite provided by Robolectric, with each test building its own in-memory
 * database so nothing persists between tests. Trajectory points are packed into chunk rows by
 * TrajectoryChunkCodec. The DAO saves those rows together with the session in one call, and the
 * test then reads them back and unpacks them. Sessions differ only in id, start time and fast-walk
 * seconds, so the weekly sum can be traced by hand.
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutRoomStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Timestamps are 1 s apart and latitude moves 1e-5 per index, so every point is distinct and
     * the round trip must keep each field.
     */
    private fun point(i: Int) = FusedKinematicPoint(
        1_700_000_000_000L + i * 1000L, 35.0 + i * 1e-5, 135.0, 40.0,
        LocationSourceConfidence.HIGH_GPS_OPEN_SKY, 1.5, 120, 0.7, i * 1.5, 0.0, i * 0.05
    )

    private fun session(id: String, start: Long, fastSec: Int) =
        WorkoutSessionEntity(id, start, 1200.0, fastSec, 3.0, 80.0, "shinshu_standard_3x3", totalSteps = 900)

    /**
     * allowMainThreadQueries lets Room accept calls made from the test thread.
     */
    private fun inMemoryDao() =
        Room.inMemoryDatabaseBuilder(context, VeltaDorDatabase::class.java).allowMainThreadQueries().build().workoutDao()

    @Test
    fun savedSessionAndChunksReadBackAsTheSameTrajectory() = runBlocking {
        val dao = inMemoryDao()
        val points = (0 until 130).map(::point)
        val chunks = TrajectoryChunkCodec.packPointsToChunks("s1", points)
        dao.saveCompletedWorkoutWithChunks(session("s1", 1_700_000_000_000L, 540), chunks)

        assertEquals(session("s1", 1_700_000_000_000L, 540), dao.getSessionById("s1"))
        val stored = dao.getTrajectoryChunksForSession("s1")
        // 130 points split at 60 per chunk gives 60, 60 and 10.
        assertEquals(listOf(60, 60, 10), stored.map { it.pointCount })
        // Flattening the chunks in the order they are returned rebuilds the original list, so
        // chunks come back ordered by index.
        assertEquals(points, stored.flatMap(TrajectoryChunkCodec::unpackChunkToPoints))
    }

    @Test
    fun weeklyFastWalkSumCountsSessionsFromTheCutoffOn() = runBlocking {
        val dao = inMemoryDao()
        val weekStart = 1_700_000_000_000L
        dao.upsertWorkoutSession(session("before", weekStart - 1, 300))
        dao.upsertWorkoutSession(session("atStart", weekStart, 600))
        dao.upsertWorkoutSession(session("after", weekStart + 86_400_000L, 900))
        // The cutoff is inclusive: 600 + 900 = 1500, and the session one millisecond earlier is
        // left out.
        assertEquals(1500, dao.getTotalEffectiveFastWalkSecondsSince(weekStart))
    }

    @Test
    fun corruptChunkUnpacksToNoPoints() {
        // Truncated JSON unpacks to an empty list instead of throwing, even though pointCount
        // claims one point.
        val chunk = TrajectoryChunkEntity(sessionId = "s", chunkIndex = 0, wgs84PointsCompressedJson = "[{", pointCount = 1)
        assertTrue(TrajectoryChunkCodec.unpackChunkToPoints(chunk).isEmpty())
    }
}
