/*
 * Keeps one shared blanking deadline in epoch milliseconds, readable from any thread. The deadline
 * only moves later when a haptic pulse is recorded, and the verification reset is the only way to
 * clear it. Pulse durations and metronome ducking requests are passed on to optional callbacks;
 * nothing is forwarded while a callback is null.
 */
package com.veltador.core.api

/**
 * 协调触觉振动与节拍器音频：登记振动消隐窗口，并转发节拍器闪避指令。
 */
object AudioHapticCoordinationBridge {
    @Volatile
    private var blankingUntilEpochMs: Long = 0L
    
    // 节拍器闪避回调
    @Volatile
    var metronomeDuckingConsumer: ((Float, Boolean) -> Unit)? = null
    
    // 振动消隐时长登记回调
    @Volatile
    var hapticBlankingRecorder: ((Long) -> Unit)? = null

    fun recordHapticPulseBlanking(activePlusRingdownMs: Long) {
        val newUntil = System.currentTimeMillis() + activePlusRingdownMs.coerceAtLeast(0L)
        // Keeps the later deadline when pulses overlap: with an existing deadline of 1200, a 50 ms
        // pulse at time 1000 gives 1050 and leaves 1200 in place.
        if (newUntil > blankingUntilEpochMs) {
            blankingUntilEpochMs = newUntil
        }
        hapticBlankingRecorder?.invoke(activePlusRingdownMs)
    }

    fun isHapticBlankingActive(nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        return nowEpochMs <= blankingUntilEpochMs
    }

    fun clearHapticBlankingWindowForVerification() {
        blankingUntilEpochMs = 0L
        hapticBlankingRecorder?.invoke(0L)
    }

    fun dispatchMetronomeDucking(gain: Float, isSafetySosMuted: Boolean) {
        metronomeDuckingConsumer?.invoke(gain, isSafetySosMuted)
    }

    /** 当前消隐窗口截止时间（epoch 毫秒） */
    fun getBlankingUntilEpochMs(): Long = blankingUntilEpochMs
}
