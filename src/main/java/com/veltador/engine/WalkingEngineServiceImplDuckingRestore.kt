/*
 * Plays a voice cue, then after a delay returns the ducked metronome to full volume, unless a
 * newer duck or an SOS has since taken over.
 */
package com.veltador.engine

import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.delay

/**
 * 播报语音提示，等待延迟后，若压低代次未变且没有 SOS 静音，则恢复节拍器音量。
 */
internal suspend fun dispatchDuckingRestore(
    engine: WalkingEngineServiceImpl,
    customVoiceRestoreDelayMs: Long,
    myDuckGen: Long,
    priority: AudioPriorityLevel,
    cue: PostureCueTrigger
) {
    // Failures while enqueueing the cue are dropped; the restore check still runs after the delay.
    runCatching {
        VeltaDorRouter.getService(IMediaVoiceService::class)
            .enqueueVoiceCue(priority, cue, WalkingEngineServiceImpl.currentVoiceLocaleTag)
    }

    delay(customVoiceRestoreDelayMs)

    // A later duck changes the counter and skips this restore; an active SOS generation or safety
    // mute also blocks it, so this path cannot lift an SOS mute.
    if (engine.duckingGenerationCounter.get() == myDuckGen &&
        engine.activeSafetySosGeneration == 0L &&
        !engine.metronome.isSafetyMuted()
    ) {
        engine.metronome.setDuckingMultiplier(1.0f)
    }
}
