/*
 * Forwards every terminal text-to-speech callback (done, stopped, either error variant) to the bus
 * as finished playback keyed by utterance id; start is ignored.
 */
package com.veltador.module.mediavoice

import android.speech.tts.UtteranceProgressListener

internal class TtsProgressListener(
    private val bus: AudioArbitrationBus
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit
    override fun onDone(utteranceId: String?) = bus.onCurrentPlaybackFinished(utteranceId = utteranceId)
    /**
     * Stopped utterances count as finished whether or not they were interrupted, so the bus is
     * notified either way.
     */
    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        bus.onCurrentPlaybackFinished(utteranceId = utteranceId)
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        bus.onCurrentPlaybackFinished(utteranceId = utteranceId)
    }

    @Deprecated("Deprecated in Android SDK")
    override fun onError(utteranceId: String?) {
        bus.onCurrentPlaybackFinished(utteranceId = utteranceId)
    }
}
