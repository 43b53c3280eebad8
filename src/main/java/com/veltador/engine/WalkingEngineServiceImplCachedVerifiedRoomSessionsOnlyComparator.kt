/*
 * Sorts WorkoutSessionEntity items newest first by comparing b's startTimeUtc against a's;
 * arguments of any other type throw ClassCastException.
 */
package com.veltador.engine

import com.veltador.core.storage.WorkoutSessionEntity

/**
 * 按 startTimeUtc 降序（最新在前）排列会话的比较器。
 */
internal class WalkingEngineServiceImplCachedVerifiedRoomSessionsOnlyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as WorkoutSessionEntity).startTimeUtc,
        (a as WorkoutSessionEntity).startTimeUtc
    )
}
