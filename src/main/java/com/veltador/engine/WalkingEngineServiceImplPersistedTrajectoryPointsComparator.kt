/*
 * Sorts TrajectoryChunkEntity items by ascending chunkIndex, lowest first; arguments of any other
 * type throw ClassCastException.
 */
package com.veltador.engine

import com.veltador.core.storage.TrajectoryChunkEntity

/**
 * 按 chunkIndex 升序排列轨迹分块的比较器。
 */
internal class WalkingEngineServiceImplPersistedTrajectoryPointsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as TrajectoryChunkEntity).chunkIndex,
        (b as TrajectoryChunkEntity).chunkIndex
    )
}
