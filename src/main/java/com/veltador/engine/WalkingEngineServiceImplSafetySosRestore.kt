/*
 * Plays a safety cue, then after a delay lifts the SOS mute and restores metronome volume. A
 * generation check ensures that only the most recent SOS request does the restore.
 */
package com.veltador.engine

import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.delay

/**
 * 播报语音提示，等待延迟后，若 SOS 代次未变则解除安全静音并恢复节拍器音量。
 */
internal suspend fun dispatchSafetySosRestore(
    engine: WalkingEngineServiceImpl,
    customSosRestoreDelayMs: Long,
    mySosGen: Long,
    priority: AudioPriorityLevel,
    cue: PostureCueTrigger
) {
    // Voice-service errors are swallowed, so the delay and restore still run.
    runCatching {
        VeltaDorRouter.getService(IMediaVoiceService::class)
            .enqueueVoiceCue(priority, cue, WalkingEngineServiceImpl.currentVoiceLocaleTag)
    }

    delay(customSosRestoreDelayMs)

    // If either the counter or the active generation no longer equals mySosGen, this call leaves
    // the mute and ducking in place.
    if (engine.safetySosGenerationCounter.get() == mySosGen && engine.activeSafetySosGeneration == mySosGen) {
        engine.activeSafetySosGeneration = 0L
        engine.metronome.setSafetyMuted(false)
        engine.metronome.setDuckingMultiplier(1.0f)
    }
}
