/*
 * Tests the health module's jobs: the hub's heart-rate stream (0x2A37 packets through the contact
 * and simulation filters into Karvonen evaluations, with the P0 SOS voice cue and its cooldown),
 * the BLE manager's Heart Rate Measurement parsing and reconnect backoff, and the resting-rate sync.
 */
package com.veltador.module.health

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import com.veltador.core.algorithm.heartrate.HeartRateEvaluation
import com.veltador.core.algorithm.heartrate.HeartRateZone
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.AudioPriorityLevel
import com.veltador.core.api.AuthProviderType
import com.veltador.core.api.BleConnectionState
import com.veltador.core.api.IHealthHubService
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.IUserService
import com.veltador.core.api.StructuredVideoPrescription
import com.veltador.core.router.VeltaDorRouter
import com.veltador.module.account.UserServiceImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Bluetooth shadows the reconnect test needs. The media voice service is
 * replaced by a recorder, and the user service is unregistered before each test, so the hub uses
 * its default profile unless a test registers a signed-in user.
 */
@RunWith(RobolectricTestRunner::class)
class HealthHubServiceTest {

    /** Records queued cues in place of the media voice service. */
    private class RecordingVoiceService : IMediaVoiceService {
        /**
         * Each queued cue as priority, trigger and locale, in call order.
         */
        val cues = mutableListOf<Triple<AudioPriorityLevel, PostureCueTrigger, String>>()
        /**
         * Only enqueueVoiceCue records anything. The other members return a failure, nothing or an
         * empty flow.
         */
        override suspend fun parseYoutubeMedicalVideo(youtubeUrl: String): Result<StructuredVideoPrescription> =
            Result.failure(UnsupportedOperationException())
        override suspend fun enqueueVoiceCue(priority: AudioPriorityLevel, cue: PostureCueTrigger, locale: String) {
            cues += Triple(priority, cue, locale)
        }
        override fun cancelAllVoiceAndResetState() = Unit
        override fun speakImmediateVoiceAnnouncement(utteranceText: String, locale: String) = Unit
        override suspend fun downloadOfflineVoicePack(voicePackId: String, locale: String): Flow<Float> = emptyFlow()
    }

    /**
     * Both are created per test, since JUnit makes a new instance for each test method.
     */
    private val voice = RecordingVoiceService()
    private val ble = BleGattHeartRateManager()

    @Before
    fun registerServices() {
        // Registering the recorder under IMediaVoiceService is what lets the SOS cues be counted.
        VeltaDorRouter.unregisterService(IUserService::class)
        VeltaDorRouter.registerService(IMediaVoiceService::class, voice)
    }

    /** Registers a hub on [ble] and collects its heart-rate stream into the returned list. */
    private fun TestScope.collectHub(): MutableList<HeartRateEvaluation> {
        // The hub runs its work in backgroundScope, which runTest cancels at the end. The
        // collector uses an unconfined dispatcher on the test scheduler, so each evaluation is
        // appended as soon as it is emitted.
        VeltaDorRouter.registerService(IHealthHubService::class, HealthHubServiceImpl(ble, externalScope = backgroundScope))
        val evaluations = mutableListOf<HeartRateEvaluation>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            VeltaDorRouter.getService(IHealthHubService::class).heartRateStream.toList(evaluations)
        }
        return evaluations
    }

    @Test
    fun heartRateStreamEvaluatesKarvonenAndQueuesOneSosCuePerCooldown() = runTest {
        val evaluations = collectHub()

        // Contact supported and detected (flags 0x06); 150 bpm, then 190 bpm every 3 s.
        listOf(150, 190, 190, 190).forEachIndexed { i, bpm ->
            ble.onRawCharacteristicChanged(byteArrayOf(0x06, bpm.toByte()), 1_000L + i * 3_000L)
        }
        // Runs whatever the packets queued on the test scheduler before the assertions read the
        // list.
        runCurrent()

        // Default profile: resting 65, HRmax 184, reserve 119, safety ceiling 172 bpm.
        assertEquals(4, evaluations.size)
        // For 150 bpm, (150 - 65) / 119 is about 0.714, which falls in the aerobic target zone.
        assertEquals(0.714, evaluations[0].hrrIntensityRatio, 1e-3)
        assertEquals(HeartRateZone.AEROBIC_IWT_TARGET, evaluations[0].zone)
        // The first 190 packet raises no alert. By the third, the filtered value is 173, above the
        // 172 ceiling, and the alert still holds on the fourth.
        assertFalse(evaluations[1].isSafetyAlertTriggered)
        assertEquals(173, evaluations[2].filteredBpm)
        assertTrue(evaluations[2].isSafetyAlertTriggered && evaluations[3].isSafetyAlertTriggered)
        // The second alert falls inside the 10 s cooldown, so one cue is queued.
        assertEquals(1, voice.cues.size)
        // The single cue carries the life-safety priority, the heart-rate danger trigger and a
        // non-blank locale.
        assertEquals(AudioPriorityLevel.P0_LIFE_SAFETY_SOS, voice.cues[0].first)
        assertEquals(PostureCueTrigger.HEART_RATE_DANGER, voice.cues[0].second)
        assertTrue(voice.cues[0].third.isNotBlank())
    }

    @Test
    fun streamKeepsStrapsWithoutContactDetectionAndDropsLostContactAndSimulatedPackets() = runTest {
        val evaluations = collectHub()

        ble.onRawCharacteristicChanged(byteArrayOf(0x04, 90), 1_000L) // supported, no contact
        ble.onRawCharacteristicChanged(byteArrayOf(0x06, 95), 2_000L, isSimulated = true)
        ble.onRawCharacteristicChanged(byteArrayOf(0x00, 80), 3_000L) // contact not supported
        ble.onRawCharacteristicChanged(byteArrayOf(0x02, 81), 4_000L) // value 1: not supported

        // Only the two packets whose strap does not report contact support reach the stream, in
        // order. The lost-contact packet and the simulated packet are filtered out before
        // evaluation.
        assertEquals(listOf(80, 81), evaluations.map { it.rawBpm })
    }

    @Test
    fun parsesHeartRateMeasurementFormats() {
        // The second argument is the timestamp. A zero flags byte gives an 8-bit rate with no
        // energy or RR values.
        val plain = ble.parseHeartRateMeasurementPayload(byteArrayOf(0x00, 72), 5L)!!
        assertEquals(72, plain.heartRateBpm)
        assertFalse(plain.isUint16Format || plain.sensorContactSupported || plain.sensorContactDetected)
        assertNull(plain.energyExpendedKj)
        assertTrue(plain.rrIntervalsMs.isEmpty())

        // 16-bit 300 bpm, contact supported and detected, 16 kJ, RR 1024/1024 s and 512/1024 s,
        // plus an odd trailing byte.
        val full = ble.parseHeartRateMeasurementPayload(
            byteArrayOf(0x1F, 0x2C, 0x01, 0x10, 0x00, 0x00, 0x04, 0x00, 0x02, 0x7F), 5L
        )!!
        // The odd trailing byte is ignored instead of failing the parse, so only two RR values
        // come back.
        assertEquals(300, full.heartRateBpm)
        assertTrue(full.isUint16Format && full.sensorContactSupported && full.sensorContactDetected)
        assertEquals(16, full.energyExpendedKj)
        assertEquals(listOf(1000.0, 500.0), full.rrIntervalsMs)

        // A strap with contact support but no contact still parses. Dropping such packets is left
        // to the hub's stream filter.
        val lostContact = ble.parseHeartRateMeasurementPayload(byteArrayOf(0x04, 60), 5L)!!
        assertTrue(lostContact.sensorContactSupported && !lostContact.sensorContactDetected)
    }

    @Test
    fun truncatedMeasurementPayloadsAreRejected() {
        // Each payload ends before the fields its flags byte announces, and the parser returns
        // null instead of throwing. These calls omit the timestamp, so it has a default.
        assertNull(ble.parseHeartRateMeasurementPayload(byteArrayOf(0x00)))
        assertNull(ble.parseHeartRateMeasurementPayload(byteArrayOf(0x01, 0x2C)))
        assertNull(ble.parseHeartRateMeasurementPayload(byteArrayOf(0x08, 70, 0x01)))
    }

    @Test
    fun restingRateSyncClampsReadingsAndFailsWithoutOne() = runTest {
        // A hub whose resting-rate provider is a stub returning the given reading.
        fun hub(reading: Int?) = HealthHubServiceImpl(ble, restingHrProvider = object : SystemRestingHeartRateProvider {
            override suspend fun queryRecentRestingHeartRateBpm(): Int? = reading
        })

        // A reading of 120 is clamped to 100, and a missing reading makes the sync fail.
        assertEquals(100, hub(120).syncRestingHeartRateFromSystemHealth().getOrThrow())
        assertTrue(hub(null).syncRestingHeartRateFromSystemHealth().isFailure)
    }

    @Test
    fun syncedRestingRateHoldsOverTheSessionProfileOnLaterPackets() = runTest {
        // A signed-in user service gives the hub a session physiology profile to evaluate against.
        val users = UserServiceImpl()
        users.acceptPrivacyPolicy()
        users.loginWithProvider(AuthProviderType.GLOBAL_EMAIL_PASSWORD, "ann@mail.example").getOrThrow()
        VeltaDorRouter.registerService(IUserService::class, users)
        val evaluations = collectHub()

        // The default provider reads 62 bpm; the session profile's own resting rate is 64.
        assertEquals(62, VeltaDorRouter.getService(IHealthHubService::class).syncRestingHeartRateFromSystemHealth().getOrThrow())
        ble.onRawCharacteristicChanged(byteArrayOf(0x06, 120), 1_000L)
        // The expected ratio uses the session profile with only its resting rate replaced by the
        // synced 62, so packets after the sync use the synced rate over the profile's own.
        val synced = users.currentSession.value!!.physiologyProfile.copy(restingHeartRateBpm = 62)
        assertEquals((120 - 62) / synced.heartRateReserve.toDouble(), evaluations.single().hrrIntensityRatio, 1e-3)
    }

    @Test
    fun reconnectGivesUpAfterFourFailedDials() = runTest {
        val context = RuntimeEnvironment.getApplication()
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val strap = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The manager takes the application context and backgroundScope, so its reconnect delays
        // run on the test scheduler.
        val manager = BleGattHeartRateManager(context, backgroundScope)
        manager.connect(strap.address)

        // The strap is out of range: every dial, the first and each retry, ends in a disconnect.
        repeat(5) {
            // Each round fails the newest GATT connection with status 133 and a disconnected
            // state, then advances 10 s so any pending retry can dial again.
            val gatt = shadowOf(strap).bluetoothGatts.last()
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            advanceTimeBy(10_000)
        }
        // Five connection objects means the first dial plus four retries. No dial follows the
        // fifth failure, and the state ends disconnected.
        assertEquals(5, shadowOf(strap).bluetoothGatts.size)
        assertEquals(BleConnectionState.DISCONNECTED, manager.connectionState.value)
    }
}
