/*
 * Room storage under Robolectric's SQLite: a finished session saved with its trajectory chunks and
 * read back, the weekly fast-walk sum, the 1 -> 2 migration, and the chunk codec's error path.
 */
package com.veltador.core.storage

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import com.veltador.core.algorithm.kinematics.LocationSourceConfidence
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutRoomStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun point(i: Int) = FusedKinematicPoint(
        1_700_000_000_000L + i * 1000L, 35.0 + i * 1e-5, 135.0, 40.0,
        LocationSourceConfidence.HIGH_GPS_OPEN_SKY, 1.5, 120, 0.7, i * 1.5, 0.0, i * 0.05
    )

    private fun session(id: String, start: Long, fastSec: Int) =
        WorkoutSessionEntity(id, start, 1200.0, fastSec, 3.0, 80.0, "shinshu_standard_3x3", totalSteps = 900)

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
        assertEquals(listOf(60, 60, 10), stored.map { it.pointCount })
        assertEquals(points, stored.flatMap(TrajectoryChunkCodec::unpackChunkToPoints))
    }

    @Test
    fun weeklyFastWalkSumCountsSessionsFromTheCutoffOn() = runBlocking {
        val dao = inMemoryDao()
        val weekStart = 1_700_000_000_000L
        dao.upsertWorkoutSession(session("before", weekStart - 1, 300))
        dao.upsertWorkoutSession(session("atStart", weekStart, 600))
        dao.upsertWorkoutSession(session("after", weekStart + 86_400_000L, 900))
        assertEquals(1500, dao.getTotalEffectiveFastWalkSecondsSince(weekStart))
    }

    @Test
    fun versionOneDatabaseMigratesAndKeepsItsRows() = runBlocking {
        val file = context.getDatabasePath("veltador_iwt_offline_first.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `workout_sessions` (`sessionId` TEXT NOT NULL, `startTimeUtc` INTEGER NOT NULL, `totalDistanceMeters` REAL NOT NULL, `effectiveFastWalkSeconds` INTEGER NOT NULL, `elevationGainMeters` REAL NOT NULL, `caloriesKcal` REAL NOT NULL, `prescriptionId` TEXT NOT NULL, `isSynced` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))")
            db.execSQL("CREATE INDEX `index_workout_sessions_startTimeUtc` ON `workout_sessions` (`startTimeUtc`)")
            db.execSQL("CREATE INDEX `index_workout_sessions_isSynced` ON `workout_sessions` (`isSynced`)")
            db.execSQL("CREATE TABLE `trajectory_chunks` (`chunkId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `wgs84PointsCompressedJson` TEXT NOT NULL, `pointCount` INTEGER NOT NULL, `createdAtUtc` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `workout_sessions`(`sessionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE UNIQUE INDEX `index_trajectory_chunks_sessionId_chunkIndex` ON `trajectory_chunks` (`sessionId`, `chunkIndex`)")
            db.execSQL("CREATE INDEX `index_trajectory_chunks_isSynced` ON `trajectory_chunks` (`isSynced`)")
            db.execSQL("INSERT INTO workout_sessions VALUES ('old', 5, 800.0, 360, 2.0, 50.0, 'p', 1)")
            db.version = 1
        }
        val migrated = VeltaDorDatabase.getInstance(context).workoutDao().getSessionById("old")
        assertEquals(WorkoutSessionEntity("old", 5, 800.0, 360, 2.0, 50.0, "p", isSynced = true), migrated)
    }

    @Test
    fun corruptChunkUnpacksToNoPoints() {
        val chunk = TrajectoryChunkEntity(sessionId = "s", chunkIndex = 0, wgs84PointsCompressedJson = "[{", pointCount = 1)
        assertTrue(TrajectoryChunkCodec.unpackChunkToPoints(chunk).isEmpty())
    }
}
