/*
 * Provides one shared IWalkingEngineService for the whole process, backed by a persistent MMKV
 * snapshot store. The instance is created lazily under a lock and registers itself with
 * VeltaDorRouter. The companion also holds voice settings visible to all threads, plus a helper
 * that puts sensor timestamps on the elapsed-realtime millisecond clock.
 */
package com.veltador.engine

import android.content.Context
import android.os.SystemClock
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.MmkvWorkoutSnapshotStore

/**
 * 健走引擎服务实现，实现 IWalkingEngineService 接口
 */
class WalkingEngineServiceImpl private constructor(
    private val context: Context,
    private val snapshotStore: MmkvWorkoutSnapshotStore
) : IWalkingEngineService {

    companion object {
        // Elapsed realtime in ms; falls back to wall-clock time when unavailable or not positive.
        private fun safeElapsedRealtimeMs(): Long =
            runCatching { SystemClock.elapsedRealtime() }
                .getOrDefault(0L)
                .let { realtime -> if (realtime > 0L) realtime else System.currentTimeMillis() }

        /** Sensor event time (ns) converted to ms, or the arrival elapsed-realtime ms when the event has no timestamp. */
        fun resolveUnifiedStepEventElapsedMs(
            sensorEventTimestampNs: Long,
            arrivalElapsedRealtimeMs: Long
        ): Long =
            if (sensorEventTimestampNs > 0L) {
                // Integer division truncates nanoseconds, so 5_000_999_999 ns becomes 5000 ms.
                sensorEventTimestampNs / 1_000_000L
            } else {
                // A zero or negative sensor timestamp counts as missing, so the arrival time is
                // used instead.
                arrivalElapsedRealtimeMs
            }
        
        @Volatile
        private var instance: WalkingEngineServiceImpl? = null

        /**
         * Volatile, so a change made on one thread is seen by readers on other threads.
         */
        @Volatile
        var currentVoiceLocaleTag: String = "zh-CN"

        @Volatile
        var isVoiceCoachingEnabled: Boolean = true

        fun getInstance(context: Context): WalkingEngineServiceImpl {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Only the application context is kept, so the singleton does not hold on to
                    // an Activity.
                    val appContext = context.applicationContext
                    // 持久存储使用 MMKV（默认 root），此处先初始化 MMKV
                    MmkvWorkoutSnapshotStore.initializePersistentBackend(appContext)
                    // Must come after the backend initialization above.
                    val store = MmkvWorkoutSnapshotStore.createPersistent(
                        rootDir = MmkvWorkoutSnapshotStore.defaultPersistentRootDir
                    )

                    WalkingEngineServiceImpl(appContext, store).also {
                        // Assigned before router registration, so a failed registration still
                        // leaves the instance cached and returned.
                        instance = it
                        // 自注册到路由器，注册失败时忽略
                        runCatching { VeltaDorRouter.registerService(IWalkingEngineService::class, it) }
                    }
                }
            }
        }

        /**
         * remainingSteps is mutable, so a slice's count can change while its event time stays
         * fixed.
         */
        private data class UnreconciledSingleStepSlice(
            val eventTimeMs: Long,
            var remainingSteps: Int
        )

        data class BatchPrecreditIntervalRecord(
            val intervalStartEventMs: Long,
            val intervalEndEventMs: Long,
            val counterRawVersion: Int?,
            var remainingPrecreditSteps: Int
        )
    }

}
