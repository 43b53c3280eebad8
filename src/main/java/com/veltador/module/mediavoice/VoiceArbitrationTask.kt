/*
 * Represents one queued voice cue. Its natural ordering sorts by priority rank, then enqueue time,
 * then generation, so ascending order puts lower ranks first.
 */
package com.veltador.module.mediavoice

import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import java.util.UUID

data class VoiceArbitrationTask(
    val taskId: String = UUID.randomUUID().toString(),
    val priority: AudioPriorityLevel,
    val cue: PostureCueTrigger,
    val localeTag: String,
    val enqueuedAtEpochMs: Long = System.currentTimeMillis(),
    val generationId: Long = 0L
) : Comparable<VoiceArbitrationTask> {
    /**
     * A rank 1 task enqueued later still precedes a rank 2 task. taskId is never compared, so
     * tasks with equal rank, time and generation return 0.
     */
    override fun compareTo(other: VoiceArbitrationTask): Int {
        val priorityCompare = priority.rank.compareTo(other.priority.rank)
        if (priorityCompare != 0) {
            return priorityCompare
        }
        val timeCompare = enqueuedAtEpochMs.compareTo(other.enqueuedAtEpochMs)
        if (timeCompare != 0) {
            return timeCompare
        }
        return generationId.compareTo(other.generationId)
    }
}
