/*
 * Sorts WorkoutSessionEntity items newest first: both arguments are cast and b's startTimeUtc is
 * compared against a's.
 */
package com.veltador.engine

import com.veltador.core.storage.WorkoutSessionEntity

/**
 * 按 startTimeUtc 降序（最新在前）排列会话的比较器。
 */
internal class WalkingEngineServiceImplComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as WorkoutSessionEntity).startTimeUtc,
        (a as WorkoutSessionEntity).startTimeUtc
    )
}
