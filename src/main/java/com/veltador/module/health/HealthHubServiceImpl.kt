/*
 * Turns raw BLE heart-rate packets into heart-rate evaluations and raises spoken danger alerts
 * from them. Packets pass two filters (simulated data, then skin contact), then the analyzer is
 * synced to the user session's physiology profile, then each packet is evaluated, and any
 * evaluation with a safety alert may queue a top-priority voice cue. The profile lives in
 * currentUserProfile and the analyzer, and every profile change writes both. Connecting and
 * disconnecting reset the analyzer, so evaluations never carry state from one device session into
 * the next.
 */
package com.veltador.module.health

import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.KarvonenHeartRateAnalyzer
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.BleConnectionState
import com.veltador.core.api.BleHeartRateDevice
import com.veltador.core.api.IHealthHubService
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.IUserService
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.SupportedLocale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Health module implementation of the BLE Heart Rate service contract.
 *
 * The service bridges [BleGattHeartRateManager] with [KarvonenHeartRateAnalyzer]: every accepted raw
 * BLE packet is evaluated and emitted as a stream of [HeartRateEvaluation]s.
 */
class HealthHubServiceImpl(
    private val bleManager: BleGattHeartRateManager = BleGattHeartRateManager(),
    private val karvonenAnalyzer: KarvonenHeartRateAnalyzer = KarvonenHeartRateAnalyzer(),
    // Fallback provider when no system health source is supplied: a fixed resting rate.
    private val restingHrProvider: SystemRestingHeartRateProvider = object : SystemRestingHeartRateProvider {
        /**
         * The sync method clamps this value to 40..100, so 62 passes through unchanged.
         */
        override suspend fun queryRecentRestingHeartRateBpm(): Int = 62
    },
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    // When true, packets flagged as simulated are let through into the Karvonen pipeline.
    private val allowSimulatedTelemetry: Boolean = false,
) : IHealthHubService {

    /**
     * Latest physiology profile fed to the Karvonen analyzer.
     */
    private val currentUserProfile = MutableStateFlow(UserPhysiologyProfile())

    // Last P0 vocal dispatch timestamp used by the anti-spam cooldown gate
    private var lastDangerVocalTimestampMs: Long = 0L

    // Resting rate from the last system health sync; it stands in for the session profile's own.
    private var syncedRestingHeartRateBpm: Int? = null


    // The chain is a cold flow, so it runs again for each collector; each collector repeats the
    // profile sync and alert side effects, and only the shared cooldown limits duplicate voice
    // alerts.
    override val heartRateStream: Flow<HeartRateEvaluation> =
        bleManager.rawPacketStream
            // Data boundary: drop simulated telemetry unless explicitly allowed, before it can
            // enter Karvonen or the safety-alert path.
            .filter { packet -> allowSimulatedTelemetry || !packet.isSimulated }
            // Safety gate: without skin contact, HR telemetry is not physiologically trusted.
            .filter { packet ->
                !packet.sensorContactSupported || packet.sensorContactDetected
            }
            // Adopt the session's physiology profile whenever it differs from the current one.
            .onEach { syncUserProfileIfNeeded() }
            // State control: every filtered BLE packet is evaluated against the latest profile.
            .map { packet ->
                karvonenAnalyzer.processSample(
                    rawBpm = packet.heartRateBpm,
                    timestampMs = packet.timestampMs,
                    isSimulated = packet.isSimulated,
                )
            }
            // Safety path: on a Karvonen alert, fan out through the router to the media voice
            // service, subject to the cooldown.
            .onEach { evaluation ->
                if (evaluation.isSafetyAlertTriggered) {
                    // Only alerting evaluations reach the cooldown gate; the evaluation still
                    // flows on to the collector either way.
                    dispatchP0SafetyAlertIfCooledDown(evaluation)
                }
            }

    override val connectionState: StateFlow<BleConnectionState>
        get() = bleManager.connectionState

    override val connectedDevice: StateFlow<BleHeartRateDevice?>
        get() = bleManager.connectedDevice

    override fun scanStandardHeartRateDevices(): Flow<List<BleHeartRateDevice>> =
        bleManager.scanHeartRateDevices()

    override suspend fun connectBleDevice(macAddress: String): Result<Unit> {
        // Resetting before connecting means the first packet from the new device starts with fresh
        // analyzer state.
        karvonenAnalyzer.reset()
        return bleManager.connect(macAddress)
    }

    override suspend fun disconnectBleDevice() {
        bleManager.disconnect()
        // The reset comes after the link is closed, so no late packet refills the analyzer.
        karvonenAnalyzer.reset()
    }

    // runCatching turns a provider or router failure into Result.failure instead of throwing to
    // the caller.
    override suspend fun syncRestingHeartRateFromSystemHealth(): Result<Int> = runCatching {
        // Out-of-range readings are clamped: 35 becomes 40 and 120 becomes 100; no reading is a
        // failure.
        val restingBpm = restingHrProvider.queryRecentRestingHeartRateBpm()?.coerceIn(40, 100)
            ?: error("No recent resting heart rate available")
        syncedRestingHeartRateBpm = restingBpm
        // The session profile is used when present, with only its resting rate replaced; it falls
        // back to the locally held profile.
        val latestProfile = resolveLatestUserProfile()
            .copy(restingHeartRateBpm = restingBpm)
        currentUserProfile.value = latestProfile
        karvonenAnalyzer.updateProfile(latestProfile)
        restingBpm
    }

    // Writes the profile to both the state flow and the analyzer, so the next packet's sync sees
    // no difference unless the session profile differs.
    fun updatePhysiologyProfile(profile: UserPhysiologyProfile) {
        currentUserProfile.value = profile
        karvonenAnalyzer.updateProfile(profile)
    }

    // Runs once per accepted packet; any router or session failure is swallowed, leaving the
    // current profile in place.
    private fun syncUserProfileIfNeeded() {
        runCatching {
            val sessionProfile =
                VeltaDorRouter.getService(IUserService::class).currentSession.value?.physiologyProfile
                    ?.let { p -> syncedRestingHeartRateBpm?.let { p.copy(restingHeartRateBpm = it) } ?: p }
            // Comparing before writing skips redundant analyzer updates when the session profile
            // is unchanged.
            if (sessionProfile != null && sessionProfile != currentUserProfile.value) {
                currentUserProfile.value = sessionProfile
                karvonenAnalyzer.updateProfile(sessionProfile)
            }
        }
    }

    // Returns the session profile when it is available, otherwise the last profile held here.
    private fun resolveLatestUserProfile(): UserPhysiologyProfile =
        runCatching {
            VeltaDorRouter.getService(IUserService::class).currentSession.value?.physiologyProfile
        }
            .getOrNull()
            ?: currentUserProfile.value

    private fun dispatchP0SafetyAlertIfCooledDown(evaluation: HeartRateEvaluation) {
        val now = System.currentTimeMillis()
        // At most one P0 voice alert every 10 seconds.
        if (now - lastDangerVocalTimestampMs < 10_000L) return

        // The window starts before the cue is queued, so a failed enqueue still blocks alerts for
        // 10 seconds.
        lastDangerVocalTimestampMs = now
        // Queuing happens on the external scope, so the flow collector is never suspended by the
        // voice service, and runCatching discards lookup or enqueue errors.
        externalScope.launch {
            runCatching {
                VeltaDorRouter.getService(IMediaVoiceService::class).enqueueVoiceCue(
                    priority = AudioPriorityLevel.P0_LIFE_SAFETY_SOS,
                    cue = PostureCueTrigger.HEART_RATE_DANGER,
                    locale = SupportedLocale.fromSystemDefault().tag,
                )
            }
        }
    }
}
