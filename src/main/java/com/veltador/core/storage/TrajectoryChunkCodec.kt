/*
 * Converts a session's fused trajectory points to and from database rows, storing each run of up
 * to 60 points as one JSON string.
 */
package com.veltador.core.storage

import com.veltador.core.algorithm.kinematics.FusedKinematicPoint
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object TrajectoryChunkCodec {

    // JSON 序列化引擎与实例 JSON serialization engine & instance
    private val compactJson = Json {
        // Unknown keys are skipped on decode and default-valued fields are still written, so
        // stored chunks carry every field.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // 每批标准分割块大小为 60 条记录 Standard split chunk size is 60 points
    const val STANDARD_CHUNK_SIZE = 60

    /**
     * 将运动过程轨迹列表按 60 条/块的标准进行切割和 JSON 序列化
     * Split session points into JSON chunks of 60 points each
     */
    fun packPointsToChunks(
        sessionId: String,
        points: List<FusedKinematicPoint>,
        startChunkIndex: Int = 0
    ): List<TrajectoryChunkEntity> {
        if (points.isEmpty()) {
            return emptyList()
        }
        // chunked leaves a short final chunk: 130 points with startChunkIndex 4 give chunks 4, 5
        // and 6 holding 60, 60 and 10 points; passing the next free index lets later batches
        // continue the numbering.
        return points.chunked(STANDARD_CHUNK_SIZE).mapIndexed { index, chunkPoints ->
            val packedJson = compactJson.encodeToString(
                ListSerializer(FusedKinematicPoint.serializer()),
                chunkPoints
            )
            TrajectoryChunkEntity(
                sessionId = sessionId,
                chunkIndex = startChunkIndex + index,
                wgs84PointsCompressedJson = packedJson,
                pointCount = chunkPoints.size
            )
        }
    }

    /**
     * 反序列化还原 JSON 压缩片段中的轨迹点集
     * Unpack compressed JSON chunk into list of FusedKinematicPoint
     */
    fun unpackChunkToPoints(chunk: TrajectoryChunkEntity): List<FusedKinematicPoint> {
        // Any decode failure yields an empty list, so a corrupt chunk looks the same as an empty
        // one to callers.
        return runCatching {
            compactJson.decodeFromString(
                ListSerializer(FusedKinematicPoint.serializer()),
                chunk.wgs84PointsCompressedJson
            )
        }.getOrDefault(emptyList())
    }
}
