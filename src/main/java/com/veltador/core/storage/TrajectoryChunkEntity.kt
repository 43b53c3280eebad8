/*
 * Room row holding one serialized chunk of a session's trajectory, tied to its session by
 * sessionId.
 */
package com.veltador.core.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique (sessionId, chunkIndex) index, led by sessionId, lets the cascade delete find a
 * session's chunks without scanning the whole table.
 */
@Entity(
    tableName = "trajectory_chunks",
    foreignKeys = [
        ForeignKey(
            entity = WorkoutSessionEntity::class,
            parentColumns = ["sessionId"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE // 级联删除，会话删除时，所有轨迹分片自动清理 Cascade, auto-drop chunks on session deletion
        )
    ],
    indices = [Index(value = ["sessionId", "chunkIndex"], unique = true), Index("isSynced")]
)
/**
 * A chunkId of 0 lets Room assign the key on insert; createdAtUtc is taken when the object is
 * built, not when it is written.
 */
data class TrajectoryChunkEntity(
    @PrimaryKey(autoGenerate = true) val chunkId: Long = 0,
    val sessionId: String,
    val chunkIndex: Int, // 块索引（从 0 开始递增） Incremental chunk index (from 0)
    
    // GPS list serialized as compact JSON string.
    val wgs84PointsCompressedJson: String,
    
    val pointCount: Int, // 此单元格中的 GPS 记录数 Number of points in this chunk
    val createdAtUtc: Long = System.currentTimeMillis(),
    val isSynced: Boolean = false
)
