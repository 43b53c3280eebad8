/*
 * Reads and writes workout sessions and their trajectory chunks. Writes replace rows on key
 * conflict, reads serve history display and upload, and updates set the sync flag after data is
 * sent. Unsynced sessions and chunks are fetched separately, so a caller can upload them and then
 * mark them synced by id.
 */
package com.veltador.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkoutDao {
    /**
     * With REPLACE, saving a session whose sessionId already exists replaces the whole stored row,
     * including isSynced, instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWorkoutSession(session: WorkoutSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrajectoryChunks(chunks: List<TrajectoryChunkEntity>)

    /**
     * 累计开始时间不早于给定时间戳（含）的会话的有效快走秒数。
     */
    @Query("SELECT COALESCE(SUM(effectiveFastWalkSeconds), 0) FROM workout_sessions WHERE startTimeUtc >= :sinceEpochUtcMs")
    suspend fun getTotalEffectiveFastWalkSecondsSince(sinceEpochUtcMs: Long): Int

    /** 会话完成后在单个事务中写入 session 与全部轨迹分片。 */
    @Transaction
    suspend fun saveCompletedWorkoutWithChunks(
        session: WorkoutSessionEntity,
        chunks: List<TrajectoryChunkEntity>,
    ) {
        // The session is written first so that chunk rows referencing its sessionId satisfy the
        // foreign key; an empty chunk list skips the insert.
        upsertWorkoutSession(session)
        if (chunks.isNotEmpty()) {
            insertTrajectoryChunks(chunks)
        }
    }

    @Query("SELECT * FROM workout_sessions WHERE isSynced = 0")
    suspend fun getUnsyncedSessions(): List<WorkoutSessionEntity>

    @Query("SELECT * FROM workout_sessions ORDER BY startTimeUtc DESC")
    fun observeAllSessions(): Flow<List<WorkoutSessionEntity>>

    @Query("SELECT * FROM workout_sessions WHERE sessionId = :sessionId")
    suspend fun getSessionById(sessionId: String): WorkoutSessionEntity?

    @Query("SELECT * FROM trajectory_chunks WHERE isSynced = 0 ORDER BY createdAtUtc ASC LIMIT :batchLimit")
    suspend fun getUnsyncedTrajectoryChunks(batchLimit: Int = 50): List<TrajectoryChunkEntity>

    @Query("SELECT * FROM trajectory_chunks WHERE sessionId = :sessionId ORDER BY chunkIndex ASC")
    suspend fun getTrajectoryChunksForSession(sessionId: String): List<TrajectoryChunkEntity>

    @Query("UPDATE workout_sessions SET isSynced = 1 WHERE sessionId = :sessionId")
    suspend fun markSessionSynced(sessionId: String)

    @Query("UPDATE trajectory_chunks SET isSynced = 1 WHERE chunkId IN (:chunkIds)")
    suspend fun markTrajectoryChunksSynced(chunkIds: List<Long>)
}
