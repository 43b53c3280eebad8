/*
 * Resubmits a queued task's priority, cue and locale to the bus.
 */
package com.veltador.module.mediavoice

internal suspend fun AudioArbitrationBus.submitDeferredTask(task: VoiceArbitrationTask) {
    submitCue(task.priority, task.cue, task.localeTag)
}
