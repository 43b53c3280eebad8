/*
 * Sends a posture cue to the media voice service at posture-correction priority, tagged with the
 * activity's locale tag as read at the moment of the call.
 */
package com.veltador.app.china

import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel

/** Queues a posture correction voice cue in the current locale. */
internal class PostureCueVoiceEnqueuer(
    private val activity: MainActivity,
    private val cue: PostureCueTrigger,
) {
    suspend fun run() {
        activity.mediaVoiceService.enqueueVoiceCue(
            AudioPriorityLevel.P2_POSTURE_CORRECTION,
            cue,
            activity.currentLocale.tag,
        )
    }
}
