/*
 * The app's start and its one screen. MainActivity creates the real services (walking engine,
 * user, health hub, the map service BuildConfig.MAP_VENDOR names, media voice, social store),
 * registers them with VeltaDorRouter by their core.api contracts and builds its screens in code:
 * home with the READY preview and weekly ring, the privacy acceptance card, and the live workout
 * dashboard that updateTelemetryViews (TelemetryViewUpdater.kt) redraws from every liveTelemetry
 * sample. It starts, pauses, resumes, stops and saves workouts through the engine, counts steps
 * for auto-pause/auto-resume, and holds the members, nested types and click handlers that the
 * listener classes beside it call.
 */
package com.veltador.app.china

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.PostureCueTrigger
import com.veltador.core.api.ChartVerticalEventMarker
import com.veltador.core.api.IHealthHubService
import com.veltador.core.api.IMapService
import com.veltador.core.api.IMediaVoiceService
import com.veltador.core.api.ISocialStoreService
import com.veltador.core.api.IUserService
import com.veltador.core.api.IWalkingEngineService
import com.veltador.core.api.LiveWorkoutTelemetry
import com.veltador.core.api.MapVendor
import com.veltador.core.api.SavedWorkoutSessionRecord
import com.veltador.core.api.StepEventSource
import com.veltador.core.api.TaggedGpsTrackPoint
import com.veltador.core.router.VeltaDorRouter
import com.veltador.core.storage.SupportedLocale
import com.veltador.core.storage.VeltaDorGlobalI18n
import com.veltador.engine.WalkingEngineServiceImpl
import com.veltador.engine.WorkoutSettlementUiAdapter
import com.veltador.module.account.UserServiceImpl
import com.veltador.module.health.HealthHubServiceImpl
import com.veltador.module.map.BaiduMapServiceImpl
import com.veltador.module.map.GoogleMapServiceImpl
import com.veltador.module.mediavoice.MediaVoiceServiceImpl
import com.veltador.module.socialstore.SocialStoreServiceImpl
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The launcher activity: services, home, privacy, workout dashboard and saved sessions. */
class MainActivity : Activity() {

    // ─── Services ───────────────────────────────────────────────────────────────────────────
    /** The walking engine (WalkingEngineServiceImpl.getInstance). */
    lateinit var walkingEngine: IWalkingEngineService
    /** Account service: privacy consent and sign-in. */
    lateinit var userService: IUserService
    /** Voice queue and announcements. */
    lateinit var mediaVoiceService: IMediaVoiceService
    /** UI coroutine scope, cancelled in onDestroy. */
    val mainScope: CoroutineScope = MainScope()
    /** Language of texts and voice. */
    var currentLocale: SupportedLocale = SupportedLocale.fromSystemDefault()

    // ─── Plan and statistics ────────────────────────────────────────────────────────────────
    /** The training plan the next workout runs. */
    var activeTrainingPlan: TrainingPlan = TrainingPlan()
    /** Slow and fast target cadences of the plan (SPM). */
    var currentSlowSpm: Int = activeTrainingPlan.slowSpm
    /**
     * Copied once from the default plan when the activity is built, like currentSlowSpm just
     * above. Assigning a new activeTrainingPlan does not update either one by itself, which is why
     * importVerifiedYoutubePrescriptionToPlan sets the plan and both cadences together.
     */
    var currentCustomSpm: Int = activeTrainingPlan.fastSpm
    /** Saved sessions shown in the list, newest first. */
    val savedWorkoutSessions: MutableList<SavedWorkoutSessionRecord> = mutableListOf()
    /** This week's completed fast-walk minutes, active days of the last 7 (bit 0 = today), today's steps. */
    var completedWeeklyFastMin: Int = 0
    /**
     * Only reconcileAuthoritativeStatsFromSavedSessions writes it. For example, 0b0000101 means
     * today and two days ago were active days, and bit 6 is the oldest of the seven.
     */
    var completedDaysMask: Int = 0
    /**
     * Like the other totals in this group, it is replaced as a whole on each reconcile and is
     * never incremented by step events.
     */
    var completedTodaySteps: Int = 0
    /** Climb totals over saved sessions (m). */
    var totalAscentM: Double = 0.0
    /**
     * Both climb totals are overwritten from the adapter's aggregate on every reconcile, so any
     * value set here between two reconciles is lost at the next one.
     */
    var totalDescentM: Double = 0.0
    /** Profile of the derived metrics, as the health hub takes it: the session's, else the default one. */
    val userProfile: UserPhysiologyProfile get() = userService.currentSession.value?.physiologyProfile ?: UserPhysiologyProfile()
    /**
     * A getter, not a stored value. Each read goes through userProfile, so it follows the
     * signed-in session's profile and falls back to the default profile's age when no session
     * exists.
     */
    val userAge: Int get() = userProfile.age
    /** Post-meal glucose mode shows the GLUT4 badge instead of cardio age. */
    var isPostMealGlucoseMode: Boolean = false
    /** Auto-pause when stationary. */
    var isAutoPauseEnabled: Boolean = true

    // ─── Workout state ──────────────────────────────────────────────────────────────────────
    var hasWorkoutStarted: Boolean = false
    /**
     * False both while paused and after a stop. Together with hasWorkoutStarted it chooses the
     * button labels: started but not active reads as paused. startWorkout sets neither flag, and
     * stopAndSettleWorkoutSession clears both in its finally block.
     */
    var isWorkoutActive: Boolean = false
    /**
     * Guards against re-entry. A second stop call made while one is running returns at once, and
     * onStartButton will not start a new workout while this is true.
     */
    var isStoppingOrDiscardingWorkout: Boolean = false
    /**
     * registerStepEvents sets it only while a workout is started and active. Start and every
     * resume clear it, so it tells whether the current active stretch has had at least one real
     * step.
     */
    var hasWalkedInCurrentActiveSegment: Boolean = false
    /**
     * startWorkout zeroes it. reconcileAuthoritativeStatsFromSavedSessions passes it to the
     * adapter as the live session's fallback step count.
     */
    var sessionRealSteps: Int = 0
    /**
     * noteEngineAcceptedSteps only ever raises it, taking the larger of itself and the engine's
     * cumulative distance. Within one session it therefore never goes down, even if the engine
     * later reports a smaller figure.
     */
    var sessionGpsDistanceM: Double = 0.0
    var sessionPausedDurationSec: Int = 0
    /**
     * Follows the same max rule as the distance: it holds the highest cumulative elevation gain
     * the engine has reported this session.
     */
    var sessionAscentM: Double = 0.0
    /**
     * Unlike the ascent, this total is summed here. Each drop between consecutive non-zero
     * altitude samples is added: 120.0 m followed by 117.5 m adds 2.5, and a rise adds nothing.
     */
    var sessionDescentM: Double = 0.0
    /**
     * Null until the session's first non-zero altitude arrives; computeAbsElevationDeltaM can also
     * fill it from currentAltitudeM. startWorkout clears it, so each session is measured from its
     * own first sample.
     */
    private var sessionStartAltitudeM: Double? = null
    @Volatile var realLiveCadenceSpm: Int = 0
    /** elapsedRealtime of the last real step (every step and uptime clock here reads elapsedRealtime). */
    @Volatile var lastStepEventTimeMs: Long = 0L
    /**
     * registerStepEvents stamps this field and lastStepEventTimeMs with the same time. Both
     * therefore hold the moment of the last step on the elapsedRealtime clock.
     */
    @Volatile var lastRealStepUptimeMs: Long = 0L
    /**
     * Holds one timestamp per step, at most 25 per call, and only those from the last 10 s. Its
     * size and its oldest entry give the live cadence.
     */
    val recentStepTimestampsMs: ArrayDeque<Long> = ArrayDeque()
    var lastZuptAndPauseTickUptimeMs: Long = 0L
    /**
     * startWorkout and resumeWorkout both set it to elapsedRealtime, so it marks when the current
     * active stretch began.
     */
    var lastStartOrResumeUptimeMs: Long = 0L
    /**
     * Cleared at start and at every resume.
     */
    var stationaryZeroCadenceSeconds: Int = 0
    /**
     * While true, registerStepEvents counts confirming steps toward the automatic resume. A manual
     * pause, a resume and a stop all clear it.
     */
    var isAutoPausedByStationary: Boolean = false
    /**
     * Counts the steps seen since the automatic pause whose gaps were 2 s or less; four or more
     * trigger the resume. It is zeroed at each resume.
     */
    var autoResumeConfirmedStepCount: Int = 0
    /**
     * Time of the last step counted toward auto-resume. Only registerStepEvents writes it, and a
     * resume does not clear it, so the first step after a later auto-pause is usually more than 2
     * s away and starts a fresh count.
     */
    var autoResumeLastStepUptimeMs: Long = 0L
    /**
     * Zeroed when a workout starts and when it stops.
     */
    var activePauseSegmentStartUptimeMs: Long = 0L
    var lastObserverUpdateUptimeMs: Long = 0L
    /**
     * The last text that passed speakAdaptiveTempoVoiceCue's checks and was handed to the voice
     * service.
     */
    var lastAdaptiveVoiceAnnouncement: String = ""
    /**
     * 0 means there is no lock. In that case tickInsInertialGaitFlywheel returns at once and never
     * replaces the cadence.
     */
    @Volatile var insLockedCadenceSpm: Int = 0
    /**
     * The reference time for the 3 s hold in tickInsInertialGaitFlywheel.
     */
    @Volatile var insLastConfirmedWalkingUptimeMs: Long = 0L
    /**
     * When blank, the sensor topology strip shows the phone-steps label instead.
     */
    var activeStepSourceLiveTag: String = ""
    /**
     * Holds -1 until a session is seen. startWorkout puts it back to -1, and
     * noteEngineAcceptedSteps re-bases it to the engine's total when the session id changes, so
     * the first sample of a session counts no steps.
     */
    private var lastSeenAcceptedSteps: Int = -1
    /**
     * When a telemetry sample carries a different sessionId, noteEngineAcceptedSteps stores it
     * here and re-bases lastSeenAcceptedSteps.
     */
    private var lastSeenSessionId: String = ""
    /**
     * Throttles evaluateDualSmartMetronomeAdaptation: a new hint is shown only once at least 10
     * 000 ms of elapsedRealtime have passed since the last one.
     */
    private var lastAdaptiveBannerUptimeMs: Long = 0L

    // ─── Sensors ────────────────────────────────────────────────────────────────────────────
    @Volatile var currentGpsSpeedMps: Float = 0f
    /**
     * tremorListener rewrites it on every linear-acceleration event while phone measurements run.
     */
    @Volatile var imuMicroTremorRms: Float = 0f
    /**
     * The GPS latitude, longitude and accuracy fields stay null until the first fix.
     * buildLiveSensorTopologySummaryText reads a non-null latitude, or any speed above zero, as a
     * working GPS.
     */
    var currentGpsLat: Double? = null
    var currentGpsLng: Double? = null
    var currentGpsAccuracyM: Float? = null
    /** Squared linear-acceleration magnitudes with their sensor times (ns), the last second's only. */
    private val recentAccelSquares: ArrayDeque<Pair<Long, Float>> = ArrayDeque()
    /** True once a real altitude sample has arrived; gates both passing and showing altitude. */
    var hasRealAltitudeSample: Boolean = false
    /**
     * Updated only from non-zero engine altitudes, so the engine's 0.0 "no altitude" value never
     * lands here. It also serves as the previous sample when the next drop is added to the
     * descent.
     */
    var currentAltitudeM: Double = 0.0

    // ─── Heart rate and BLE ─────────────────────────────────────────────────────────────────
    @Volatile var activeBleGatt: BluetoothGatt? = null
    /**
     * Read by releaseBleWakeLockIfIdle, the BLE status line and the waveform's dimming. The sleep
     * dialog's simulation button is also disabled while it is true.
     */
    @Volatile var isBleHrDeviceConnected: Boolean = false
    /**
     * Captured as the anchor heart rate at every pause, automatic pause and stop.
     */
    @Volatile var liveBleHeartRateBpm: Int = 0
    var connectedBleDeviceName: String = ""
    var connectedBleDeviceMac: String = ""
    var connectedBleAddress: String = ""
    var activeBleScannerStatusUpdater: ((String) -> Unit)? = null
    var activeBleScannerListUpdater: (() -> Unit)? = null
    var activeBleScannerAutoDismissOnHrReady: (() -> Unit)? = null
    /**
     * Cleared by connectToRealBleGattDevice on every connect attempt, retries included.
     */
    @Volatile var isManualBleDisconnect: Boolean = false
    /**
     * While true, noteEngineAcceptedSteps skips the engine's step delta. Band steps are already
     * counted in onRealHardwareStepsDetected, so this keeps them from being counted twice.
     */
    @Volatile var isBleWearableStepConnected: Boolean = false
    /**
     * onRealHardwareStepsDetected prefers it over realLiveCadenceSpm, but only for wearable steps
     * and only when it is above 0.
     */
    @Volatile var liveBleWearableCadenceSpm: Int = 0
    /**
     * Set to the target device on every connect attempt.
     */
    @Volatile var lastConnectedBleDeviceObj: BluetoothDevice? = null
    /**
     * Reset to 0 only on a first attempt (isRetry false); retries keep the running count.
     */
    @Volatile var bleReconnectAttemptCount: Int = 0
    @Volatile var bleHasVerifiedHrOrWearableService: Boolean = false
    /**
     * Picks the transport in connectToRealBleGattDevice: true gives TRANSPORT_AUTO and false gives
     * TRANSPORT_LE.
     */
    @Volatile var blePreferAutoTransportOnRetry: Boolean = false
    /**
     * connectToRealBleGattDevice sets it to the target MAC. While no heart-rate device is
     * connected, a non-blank value makes the status line read "Connecting…".
     */
    @Volatile var bleConnectingTargetMac: String = ""
    /** Devices found by the last scan. */
    val scannedBleDevices: MutableList<RealScannedBleDevice> = mutableListOf()
    /** The running scan's callback (the scanner dialog); null when no scan runs. */
    var activeBleScanCallback: ScanCallback? = null
    @Volatile var lastBleRscPacketUptimeMs: Long = 0L
    @Volatile var bleRscStepRemainder: Double = 0.0
    /** Last raw band step total; negative until the first packet. */
    @Volatile var bleWearableStepBaseline: Int = -1
    /**
     * Zeroed by startWorkout.
     */
    var peakWorkoutHeartRateBpm: Int = 0
    /**
     * Together with pauseOrStopAnchorUptimeMs, this is the heart rate and time captured at a
     * pause, automatic pause or stop. The pair is where the recovery reading starts.
     */
    var pauseOrStopAnchorHrBpm: Int = 0
    var pauseOrStopAnchorUptimeMs: Long = 0L
    var measuredHrr60DropBpm: Int = 0
    var simulatedHrr60DropBpm: Int = 0
    /** Last 48 heart-rate samples and the chart markers placed on them. */
    val realHeartRateHistory: MutableList<Int> = mutableListOf()
    /**
     * Each marker's sampleIndex is realHeartRateHistory.size at the moment it was recorded.
     * startWorkout clears the list, so markers never carry over between sessions.
     */
    val liveHeartRateEventMarkers: MutableList<ChartVerticalEventMarker> = mutableListOf()
    /**
     * At most one lock at a time. It is set back to null after release, so the next acquire
     * creates a fresh one.
     */
    private var bleWakeLock: PowerManager.WakeLock? = null
    /**
     * A handler on the main looper behind postOnBleMain, so every posted block runs on the UI
     * thread.
     */
    private val bleMainHandler = Handler(Looper.getMainLooper())

    // ─── Sleep sanctuary state ───────────────────────────────────────────
    var isSleepSanctuaryPlaying: Boolean = false
    /**
     * onSleepPauseClick flips it only while a session is playing; while idle, taps leave it
     * unchanged.
     */
    var isSleepSanctuaryPaused: Boolean = false
    /**
     * updateLiveTelemetry shows this heart rate whenever it is not replaying, and the calibration
     * probe samples it on every tick.
     */
    var sleepFusedHrBpm: Int = 0
    /**
     * The target tempo, which onSleepTempoClick cycles through a list of options. The starting 60
     * need not be in that list: a value the list lacks makes the cycle restart at the first
     * option.
     */
    var sleepCurrentBpm: Int = 60
    /**
     * The live night's heart-rate trace. The nebula view receives a copy of it (toList) whenever
     * no record is picked.
     */
    val sleepSessionHrTrace: MutableList<Int> = mutableListOf()
    /**
     * Stored as Float and rounded to Int for the scientific chart's tempo series. A picked record
     * shows an empty tempo series instead.
     */
    val sleepSessionTargetBpmTrace: MutableList<Float> = mutableListOf()
    val sleepChartHrSeries: MutableList<Int> = mutableListOf()
    var activeSleepDialog: Dialog? = null
    var activeSleepDialogTickCallback: (() -> Unit)? = null
    /**
     * onReplayPlayPauseClick reads it to choose between pausing and starting; onCancelDialogClick
     * clears it.
     */
    var isSleepReplayPlaying: Boolean = false
    /**
     * onCancelDialogClick cancels it when the dialog is closed.
     */
    var sleepReplayTickerJob: Job? = null
    /**
     * The cursor across the shown heart-rate series, from 0 to 1. updateLiveTelemetry clamps it
     * again before use. The restart, live-night, record-pick, nadir and scrub handlers set it.
     */
    var sleepReplayCursorFrac: Float = 0f
    /**
     * Shown in the replay readout as "<n>x" and passed to the scientific chart;
     * onReplaySpeedChipClick sets it.
     */
    var sleepReplaySpeedMultiplier: Int = 1
    /** R-R intervals (ms) received during a sleep session, newest last. */
    val sleepRrIntervalsMs: MutableList<Int> = mutableListOf()
    /** Stored nights, newest first; the one picked for the chart and replay (null = live night). */
    val sleepSessionRecords: MutableList<SleepSessionRecord> = mutableListOf()
    /**
     * Null means the live night: updateLiveTelemetry then uses the live traces and elapsed time
     * instead of the record's series and duration.
     */
    var selectedSleepRecord: SleepSessionRecord? = null
    /** Sleep session start (epoch ms) and the epoch ticker that adds one heart-rate point per epoch. */
    var sleepSessionStartUtcMs: Long = 0L
    var sleepSessionTickerJob: Job? = null
    /** Sleep dialog choices: chart mode, scene, binaural band, breath guide, timer (min), volume (%), trend nights. */
    var sleepChartMode: Int = 0
    /**
     * This index, the binaural band index and the breath pattern index must stay valid positions
     * in SLEEP_SCENES, SLEEP_BINAURAL_HZ and SLEEP_BREATH_PATTERNS, because updateLiveTelemetry
     * indexes those directly.
     */
    var sleepSceneIndex: Int = 0
    var sleepBinauralBandIndex: Int = 0
    var sleepBreathPatternIndex: Int = 0
    /**
     * Taken from SLEEP_TIMER_MINUTES at the chip's index and shown in the banner detail line.
     */
    var sleepTimerMinutes: Int = 0
    /**
     * Taken from SLEEP_VOLUME_PCTS at the chip's index.
     */
    var sleepVolumePct: Int = 50
    /**
     * How many of the newest records the trend chart uses. With fewer stored records the chart
     * simply gets fewer points.
     */
    var sleepTrendNights: Int = 7
    /** The running calibration probe (SleepCalibrationProbe), invoked on every dialog tick. */
    var sleepCalibrationProbe: Function0<Any?>? = null

    // ─── Views (rebuilt by renderFullAppWithTheme) ──────────────────────────────────────────
    lateinit var homeRingView: DualRingView
    /**
     * A separate instance from homeRingView. Both are replaced every time renderFullAppWithTheme
     * runs, so a reference kept across a rebuild points at a view that is no longer shown.
     */
    lateinit var workoutRingView: DualRingView
    lateinit var tvHomeWeeklyMin: TextView
    lateinit var btnStartStopWorkout: Button
    lateinit var btnCockpitPauseResume: Button
    lateinit var btnStopAndSave: Button
    lateinit var nrcHeroCardContainer: LinearLayout
    lateinit var tvNrcGiantClock: TextView
    lateinit var tvNrcGiantPhaseLabel: TextView
    lateinit var tvNrcGiantSpmValue: TextView
    lateinit var tvNrcGiantHrValue: TextView
    lateinit var tvProTelemetryClock: TextView
    lateinit var tvProTelemetryPhase: TextView
    lateinit var tvWorkoutSetInfo: TextView
    lateinit var tvWorkoutPhaseBadge: TextView
    lateinit var tvMetricCadence: TextView
    lateinit var tvMetricStride: TextView
    lateinit var tvMetricHr: TextView
    lateinit var tvMetricEffectiveMin: TextView
    lateinit var tvMetricDistance: TextView
    lateinit var tvMetricCalorie: TextView
    lateinit var tvLiveVoiceCueTitle: TextView
    lateinit var tvLiveVoiceCueBody: TextView
    lateinit var tvBleStatus: TextView
    lateinit var karvonenZoneBarView: KarvonenZoneBarView
    lateinit var heartRateWaveView: HeartRateWaveformView
    lateinit var chronoGaugeView: ChronoGaugeView
    lateinit var metronomePendulumView: MetronomePendulumView
    lateinit var zenHorizonView: ZenHorizonView
    lateinit var savedSessionsContainer: LinearLayout
    /**
     * One plain View per plan set, rebuilt from the plan's set count on every render.
     */
    var setCapsuleViews: List<View> = emptyList()
    /**
     * These nullable views stay null until the first renderFullAppWithTheme. Callers write through
     * ?. so writes made before then are dropped.
     */
    var tvSmartTempoStatusBanner: TextView? = null
    var tvLiveSensorTopologyStrip: TextView? = null
    var tvMetricLiveSteps: TextView? = null
    var tvMetricLiveAscentDescent: TextView? = null
    var tvMetricLiveElevationDelta: TextView? = null
    var tvMetricMetsVo2: TextView? = null
    var tvMetricFatEpoc: TextView? = null
    var tvMetricBmiKnee: TextView? = null
    var tvMetricGlut4: TextView? = null
    var tvMetricTrimp: TextView? = null
    var tvClinicalGlucose: TextView? = null
    var liveHrZoneDistChartView: HrZoneDistributionChartView? = null
    /**
     * Held so that the privacy collector started in onCreate can hide or show whichever card the
     * latest render built.
     */
    private var privacyCard: View? = null
    var clinicalStagesCard: LinearLayout? = null

    // ─── Start ──────────────────────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first so the request goes out before anything needs the permissions. It does not
        // wait for the user's answer.
        requestMissingRuntimePermissions()
        // Must come before the render: renderFullAppWithTheme reads userService and walkingEngine
        // (startButtonText reads liveTelemetry), and both are lateinit, so reading them unset
        // throws.
        startServices()
        renderFullAppWithTheme()
        // Every liveTelemetry sample redraws the dashboard (and drives auto-pause/auto-finish).
        mainScope.launch {
            // collect suspends for as long as the scope lives. Each sample updates the step
            // bookkeeping before the views are redrawn, so the drawn counts already include it.
            walkingEngine.liveTelemetry.collect { telemetry ->
                noteEngineAcceptedSteps(telemetry)
                // Kept so speakShownPostureCue can repeat the last cue even after the engine has
                // cleared it.
                telemetry.iwtSnapshot.activePostureCue?.let { lastShownPostureCue = it }
                updateTelemetryViews(telemetry)
            }
        }
        // Ties the card's visibility to consent. privacyCard is read again on each emission, so
        // the card from the latest render is the one updated.
        mainScope.launch { userService.isPrivacyPolicyAccepted.collect { privacyCard?.visibility = if (it) View.GONE else View.VISIBLE } }
        // A separate coroutine from the telemetry collector, so loading and reconciling can
        // suspend without holding up live samples.
        mainScope.launch {
            // The order matters: the saved list must be loaded before the adapter retries pending
            // settlements against it and before stats are computed from it.
            loadSavedSessionsFromRoom()
            WorkoutSettlementUiAdapter.reconcileAndRetrySavedWorkoutSessions(walkingEngine, savedWorkoutSessions)
            // Passing true also counts the engine's Room rows and pending settlements.
            reconcileAuthoritativeStatsFromSavedSessions(true)
            // Redrawn in place: a rebuild here would undo what the user has tapped since the screen opened.
            fillSavedSessionsList()
            refreshClinicalStagesCard()
            // Redraws from the latest telemetry value, so the home ring shows the stats just
            // computed without waiting for a new sample.
            updateTelemetryViews(walkingEngine.liveTelemetry.value)
        }
    }

    override fun onDestroy() {
        // Cancelled first, so no collector or launched job touches the views after destruction.
        mainScope.cancel()
        stopPhoneMeasurements()
        // Releases only when idle. If a BLE device is still connected, or a workout or sleep
        // session is still running, the lock stays held until its own timeout.
        releaseBleWakeLockIfIdle()
        super.onDestroy()
    }

    /**
     * Asks the user, in one request, for the runtime permissions not yet granted that the workout's
     * GPS, step detector, strap scan and notification use; the service and scanner check them when they run.
     */
    private fun requestMissingRuntimePermissions() {
        // Location and activity recognition are requested on every supported version.
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12 (S), so earlier versions
        // never ask for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) wanted += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The notification permission exists from Android 13. On such a device with nothing
        // granted yet, one request lists six permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        // Only permissions not yet granted are requested, so a launch with everything granted
        // shows no dialog.
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), RUNTIME_PERMISSIONS_REQUEST)
    }

    /** Creates the real services and registers each under its core.api contract. */
    private fun startServices() {
        // Constructed with BuildConfig.REGION_FLAVOR.
        val userSvc = UserServiceImpl(configuredRegionFlavor = BuildConfig.REGION_FLAVOR)
        // Registration keys each instance by its core.api interface, so lookups through
        // VeltaDorRouter return these exact objects.
        VeltaDorRouter.registerService(IUserService::class, userSvc)
        userService = userSvc
        val voice = MediaVoiceServiceImpl(applicationContext)
        VeltaDorRouter.registerService(IMediaVoiceService::class, voice)
        mediaVoiceService = voice
        VeltaDorRouter.registerService(IHealthHubService::class, HealthHubServiceImpl())
        // Only an exact match with BAIDU_MAP_CHINA's name selects the Baidu implementation. Any
        // other MAP_VENDOR value gives the Google one.
        val map: IMapService = if (BuildConfig.MAP_VENDOR == MapVendor.BAIDU_MAP_CHINA.name) BaiduMapServiceImpl() else GoogleMapServiceImpl()
        VeltaDorRouter.registerService(IMapService::class, map)
        // Given the app's cache directory.
        VeltaDorRouter.registerService(ISocialStoreService::class, SocialStoreServiceImpl(cacheDir))
        // getInstance registers the engine with the router itself.
        walkingEngine = WalkingEngineServiceImpl.getInstance(this)
        // Seeds the engine's voice locale from the locale picked when the activity was built.
        // startWorkout and the voice-settings confirm handler set it again later.
        WalkingEngineServiceImpl.currentVoiceLocaleTag = currentLocale.tag
    }

    // ─── Texts, colours, drawables ──────────────────────────────────────────────────────────
    /** The text for the current locale (Chinese, English, Japanese; other locales read English). */
    fun tr(zh: String, en: String, ja: String): String = VeltaDorGlobalI18n.translate(currentLocale, zh, en, ja)

    /** Colour palette of the app, hex strings. */
    data class ThemePalette(
        val bg: String = "#0B1220",
        val card: String = "#111A2E",
        val textPrimary: String = "#F8FAFC",
        val textSecondary: String = "#94A3B8",
        val accentFast: String = "#F97316",
        val accentSlow: String = "#22D3EE",
        val accentSoftBg: String = "#1E293B",
        val bgSubtle: String = "#334155",
        val borderHex: String = "#475569",
    )

    /**
     * One palette for the whole life of the activity; theme() always returns this instance.
     */
    private val palette = ThemePalette()

    /** The active palette. */
    fun theme(): ThemePalette = palette

    /** [n] density-independent pixels in pixels. */
    fun dp(n: Int): Int = (n * resources.displayMetrics.density).roundToInt()

    /** Rounded rectangle with fill, stroke, corner radius (px) and stroke width (dp). */
    fun roundedRect(fillHex: String, strokeHex: String, radius: Int, strokeWidth: Int): Drawable =
        GradientDrawable().apply {
            // Color.parseColor throws IllegalArgumentException on a malformed string, so every hex
            // passed to these helpers must be in "#RRGGBB" or "#AARRGGBB" form.
            setColor(Color.parseColor(fillHex))
            cornerRadius = radius.toFloat()
            // Only the stroke width goes through dp(). The corner radius is used as given, so
            // callers pass it already in pixels, for example dp(14).
            setStroke(dp(strokeWidth), Color.parseColor(strokeHex))
        }

    /** A training plan as the screens show it (durations in seconds, cadences in SPM). */
    data class TrainingPlan(
        val titleZh: String = "信州大学标准 3+3 间歇快走",
        val titleEn: String = "Shinshu IWT 3+3 × 5",
        val titleJa: String = "信州大学式インターバル速歩 3+3",
        val warmUpSec: Int = 0,
        val fastSec: Int = 180,
        val slowSec: Int = 180,
        val sets: Int = 5,
        val coolDownSec: Int = 0,
        val startWithFastPhase: Boolean = false,
        val slowSpm: Int = 100,
        val fastSpm: Int = 130,
        val weeklyGoalMin: Int = 60,
        val prescriptionId: String = "shinshu_iwt_standard_30m",
    ) {
        /** Whole minutes of the plan. */
        val totalDurationMin: Int get() = (warmUpSec + (fastSec + slowSec) * sets + coolDownSec) / 60

        /** Short badge such as "3+3×5". */
        fun badge(locale: SupportedLocale): String =
            VeltaDorGlobalI18n.translate(locale, "快${fastSec / 60}+慢${slowSec / 60}×$sets", "${fastSec / 60}+${slowSec / 60}×$sets", "速${fastSec / 60}+緩${slowSec / 60}×$sets")

        /** The engine prescription for this plan. */
        fun toPrescription(): IwtPrescriptionConfig = IwtPrescriptionConfig(
            prescriptionId = prescriptionId, nameCn = titleZh, slowDurationSec = slowSec, fastDurationSec = fastSec,
            totalSets = sets, slowTargetSpm = slowSpm, fastTargetSpm = fastSpm, warmUpDurationSec = warmUpSec,
            coolDownDurationSec = coolDownSec, startWithFastPhase = startWithFastPhase,
        )
    }

    // ─── Screen ─────────────────────────────────────────────────────────────────────────────
    /** A text line in the app's style. */
    internal fun label(text: String, sizeSp: Float, colorHex: String = theme().textPrimary, bold: Boolean = false): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(Color.parseColor(colorHex))
            // Non-bold labels keep the default typeface.
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(4), dp(3), dp(4), dp(3))
        }

    /** A rounded button in the app's style; [onClick] runs on a tap. */
    internal fun button(text: String, fillHex: String = theme().accentSoftBg, onClick: () -> Unit = {}): Button =
        Button(this).apply {
            this.text = text
            // Turning off all-caps keeps mixed-case and emoji labels exactly as written.
            isAllCaps = false
            setTextColor(Color.parseColor(theme().textPrimary))
            // The 14 dp radius is converted here because roundedRect expects pixels; the 1 is a
            // stroke width in dp.
            background = roundedRect(fillHex, theme().borderHex, dp(14), 1)
            // The platform listener wraps the Kotlin lambda, so the View argument is dropped and
            // onClick takes none.
            setOnClickListener { onClick() }
        }

    /** A padded card on the card colour. */
    internal fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The 16 dp radius is converted to pixels before roundedRect, and the border is 1 dp.
        background = roundedRect(theme().card, theme().borderHex, dp(16), 1)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /** A row sharing its width evenly among [views]. */
    internal fun row(vararg views: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // A width of 0 with weight 1 gives every child an equal share, so three views each get a
        // third of the row.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun LinearLayout.addBlock(v: View, heightDp: Int? = null) {
        // A null heightDp keeps WRAP_CONTENT; otherwise the value is converted, so 120 becomes
        // dp(120) pixels.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDp?.let { dp(it) } ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        // Every block gets an 8 dp gap above it.
        lp.topMargin = dp(8)
        addView(v, lp)
    }

    /** Rebuilds the whole screen with the current theme, state and saved list, then redraws it from the latest telemetry. */
    fun renderFullAppWithTheme() {
        // The whole tree is built anew. Every lateinit view field is reassigned, so earlier
        // references become detached views.
        val t = theme()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(24))
        }
        // Privacy consent card; hidden once the policy is accepted.
        val privacy = card().apply {
            addView(label(tr("请阅读并同意隐私政策后使用账号与第三方服务。", "Please accept the privacy policy to use your account and third-party services.", "アカウントと外部サービスの利用にはプライバシーポリシーへの同意が必要です。"), 14f))
            addView(row(
                button(tr("同意隐私政策", "Accept Privacy Policy", "プライバシーポリシーに同意"), t.accentSlow) { mainScope.launch { PrivacyPolicyCardAcceptJob(this@MainActivity).run() } },
                button(tr("阅读政策", "Read Policy", "ポリシーを読む"), t.accentSoftBg) { showPrivacyPolicyDialog() },
            ))
        }
        // Stored before its visibility is set, so the collector in onCreate always updates the
        // card from this render.
        privacyCard = privacy
        // The starting visibility comes from the current value; later changes arrive through the
        // collector.
        privacy.visibility = if (userService.isPrivacyPolicyAccepted.value) View.GONE else View.VISIBLE
        column.addBlock(privacy)

        // Home: weekly ring and the start control.
        val home = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = roundedRect(t.card, t.borderHex, dp(16), 1)
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        homeRingView = DualRingView(this)
        home.addView(homeRingView, LinearLayout.LayoutParams(dp(110), dp(110)))
        val homeSide = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        tvHomeWeeklyMin = label("", 14f, t.textSecondary)
        homeSide.addView(tvHomeWeeklyMin)
        // The label is computed at build time; refreshControlTexts updates it after each start,
        // pause, resume or stop.
        btnStartStopWorkout = button(startButtonText(), t.accentFast) { onStartButton() }
        homeSide.addBlock(btnStartStopWorkout)
        // The side column takes the row's remaining width (weight 1) beside the fixed 110 dp ring.
        home.addView(homeSide, LinearLayout.LayoutParams(0, dp(110), 1f).apply { marginStart = dp(10) })
        column.addBlock(home)

        // Workout cockpit: hero ring, clocks and the pause/stop controls.
        nrcHeroCardContainer = card()
        tvNrcGiantPhaseLabel = label("", 13f, t.accentSlow, bold = true)
        nrcHeroCardContainer.addView(tvNrcGiantPhaseLabel)
        workoutRingView = DualRingView(this)
        tvNrcGiantClock = label("00:00", 30f, bold = true)
        tvNrcGiantSpmValue = label("0 SPM", 16f, bold = true)
        tvNrcGiantHrValue = label("-- BPM", 16f, bold = true)
        val heroSide = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        listOf(tvNrcGiantClock, tvNrcGiantSpmValue, tvNrcGiantHrValue).forEach { heroSide.addView(it) }
        nrcHeroCardContainer.addBlock(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(workoutRingView, LinearLayout.LayoutParams(dp(150), dp(150)))
            addView(heroSide, LinearLayout.LayoutParams(0, dp(150), 1f).apply { marginStart = dp(10) })
        })
        val capsules = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // One capsule per set, so a five-set plan gets five. A plan with 0 sets gives an empty
        // range and no capsules.
        setCapsuleViews = (1..activeTrainingPlan.sets).map { View(this) }
        // The capsules share the width equally, each 8 dp high with a 4 dp gap after it.
        setCapsuleViews.forEach { capsules.addView(it, LinearLayout.LayoutParams(0, dp(8), 1f).apply { marginEnd = dp(4) }) }
        nrcHeroCardContainer.addBlock(capsules)
        tvWorkoutSetInfo = label("", 13f, t.textSecondary)
        tvWorkoutPhaseBadge = label("", 13f, t.accentSlow)
        tvSmartTempoStatusBanner = label("", 12f, t.textSecondary)
        tvLiveSensorTopologyStrip = label("", 11f, t.textSecondary)
        // The !! only unwraps the values assigned just above.
        listOf(tvWorkoutSetInfo, tvWorkoutPhaseBadge, tvSmartTempoStatusBanner!!, tvLiveSensorTopologyStrip!!).forEach { nrcHeroCardContainer.addView(it) }
        btnCockpitPauseResume = button(cockpitButtonText(), t.accentSoftBg) { onCockpitPauseResume() }
        btnStopAndSave = button(tr("■ 结束并保存", "■ Stop & Save", "■ 終了して保存"), t.bgSubtle) {
            // This button always saves. Discarding happens only when stopAndSettleWorkoutSession
            // is called with saveToHistory false.
            mainScope.launch { stopAndSettleWorkoutSession(autoStop = false, saveToHistory = true) }
        }
        nrcHeroCardContainer.addBlock(row(btnCockpitPauseResume, btnStopAndSave))
        column.addBlock(nrcHeroCardContainer)

        // PRO telemetry and metrics.
        val pro = card()
        tvProTelemetryClock = label("00:00", 22f, bold = true)
        tvProTelemetryPhase = label("", 12f, t.textSecondary)
        pro.addView(tvProTelemetryClock); pro.addView(tvProTelemetryPhase)
        tvMetricCadence = label("0 SPM", 14f); tvMetricStride = label("0.00 m", 14f); tvMetricHr = label("--", 14f)
        tvMetricEffectiveMin = label("0.0 min", 14f); tvMetricDistance = label("0.0 m", 14f); tvMetricCalorie = label("0.0 kcal", 14f)
        tvMetricLiveSteps = label("0", 13f); tvMetricLiveAscentDescent = label("", 13f); tvMetricLiveElevationDelta = label("", 13f)
        tvMetricMetsVo2 = label("", 13f); tvMetricFatEpoc = label("", 13f); tvMetricBmiKnee = label("", 13f)
        tvMetricGlut4 = label("", 13f); tvMetricTrimp = label("", 13f); tvClinicalGlucose = label("", 13f)
        pro.addView(row(tvMetricCadence, tvMetricStride, tvMetricHr))
        pro.addView(row(tvMetricEffectiveMin, tvMetricDistance, tvMetricCalorie))
        pro.addView(row(tvMetricLiveSteps!!, tvMetricLiveAscentDescent!!, tvMetricLiveElevationDelta!!))
        pro.addView(row(tvMetricMetsVo2!!, tvMetricFatEpoc!!, tvMetricBmiKnee!!))
        pro.addView(row(tvMetricGlut4!!, tvMetricTrimp!!, tvClinicalGlucose!!))
        column.addBlock(pro)

        // Gauges and heart-rate charts.
        val gauges = card()
        chronoGaugeView = ChronoGaugeView(this); metronomePendulumView = MetronomePendulumView(this); zenHorizonView = ZenHorizonView(this)
        // The three gauges share one 120 dp row, each taking a third of the width.
        gauges.addBlock(row(chronoGaugeView, metronomePendulumView, zenHorizonView), 120)
        // The lambda is evaluated on every draw, so a changed profile moves the thresholds without
        // a rebuild.
        karvonenZoneBarView = KarvonenZoneBarView(this) { computeKarvonenThresholds() }
        gauges.addBlock(karvonenZoneBarView, 18)
        liveHrZoneDistChartView = HrZoneDistributionChartView(this)
        gauges.addBlock(liveHrZoneDistChartView!!, 60)
        // Replays the kept history into the new waveform, so a rebuild does not blank the chart.
        heartRateWaveView = HeartRateWaveformView(this).apply { setBleConnectedState(isBleHrDeviceConnected); realHeartRateHistory.forEach { appendBpmSample(it) } }
        gauges.addBlock(heartRateWaveView, 70)
        tvBleStatus = label("", 12f, t.textSecondary)
        gauges.addView(tvBleStatus)
        gauges.addView(button(tr("📡 扫描心率设备", "📡 Scan HR Devices", "📡 心拍デバイスを検索"), t.accentSoftBg) { showBleDeviceScannerDialog() })
        column.addBlock(gauges)

        // Posture cue card: tapping it speaks the shown cue again.
        val cueCard = card()
        tvLiveVoiceCueTitle = label(tr("姿态提示", "Posture Cue", "姿勢ガイド"), 14f, t.accentFast, bold = true)
        tvLiveVoiceCueBody = label(tr("开始后这里显示实时姿态语音提示", "Live posture voice cues appear here once you start", "開始後ここに姿勢ガイドが表示されます"), 13f, t.textSecondary)
        cueCard.addView(tvLiveVoiceCueTitle); cueCard.addView(tvLiveVoiceCueBody)
        cueCard.setOnClickListener { speakShownPostureCue() }
        column.addBlock(cueCard)

        // Saved sessions.
        val saved = card()
        saved.addView(label(tr("已保存的训练", "Saved Workouts", "保存済みトレーニング"), 16f, bold = true))
        savedSessionsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        saved.addView(savedSessionsContainer)
        saved.addView(button(tr("📈 训练历史与回放", "📈 History & Replay", "📈 履歴と再生"), t.accentSoftBg) { showWorkoutHistoryPickerDialog() })
        // Filled at once from the current saved list; onCreate fills it again after the Room load.
        fillSavedSessionsList()
        column.addBlock(saved)
        column.addBlock(voiceImportMixerCard())
        column.addBlock(button(tr("🌙 睡眠舱", "🌙 Sleep Sanctuary", "🌙 睡眠サンクチュアリ"), t.accentSoftBg) { showNeuroAcousticSleepSanctuaryDialog() })

        appendStationAndToolCards(column)
        // Runs after tvBleStatus and heartRateWaveView are assigned, so the status line is filled
        // on this render.
        refreshBleConnectionUiInPlace()
        // Replacing the content view drops the previous tree, and the new column sits inside a
        // ScrollView on the background colour.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(t.bg))
            addView(column)
        })
        // Skips the redraw if walkingEngine is not yet assigned. In onCreate, startServices always
        // runs first.
        if (::walkingEngine.isInitialized) {
            // Read before launching, so the coroutine draws the value that was current when the
            // render finished.
            val latest = walkingEngine.liveTelemetry.value
            mainScope.launch { updateTelemetryViews(latest) }
        }
    }

    private fun fillSavedSessionsList() {
        // Cleared first, so repeated calls never duplicate rows.
        savedSessionsContainer.removeAllViews()
        if (savedWorkoutSessions.isEmpty()) {
            savedSessionsContainer.addView(label(tr("暂无记录", "No saved workouts yet", "記録はまだありません"), 13f, theme().textSecondary))
        }
        // Each row reads like "label · 2:05 · 300 steps · 1.23 km · 45.0 kcal · STATE". 125 active
        // seconds give 2:05, 1234.5 m gives "1.23 km" and 850 m gives "850 m".
        savedWorkoutSessions.forEach { r ->
            val dist = if (r.fusedDistanceMeters >= 1000.0) String.format("%.2f km", r.fusedDistanceMeters / 1000.0) else String.format("%.0f m", r.fusedDistanceMeters)
            savedSessionsContainer.addView(label(
                "${r.timestampLabel} · ${r.activeWorkoutSec / 60}:${String.format("%02d", r.activeWorkoutSec % 60)} · ${r.sessionSteps} " +
                    tr("步", "steps", "歩") + " · $dist · ${String.format("%.1f kcal", r.caloriesKcal)} · ${r.persistenceState.name}",
                13f,
            ))
        }
    }

    private fun showPrivacyPolicyDialog() {
        // A new dialog each call; it is dismissed only from the accept button's coroutine.
        val dialog = Dialog(this)
        val body = card().apply {
            addView(label(tr("隐私政策", "Privacy Policy", "プライバシーポリシー"), 18f, bold = true))
            addView(label(tr(
                "运动、心率与位置数据仅保存在本机，用于计算训练指标；同意后才会初始化账号与第三方服务。",
                "Workout, heart-rate and location data stay on this device to compute your training metrics; account and third-party services start only after you accept.",
                "運動・心拍・位置データは端末内にのみ保存され、指標の計算に使われます。同意後にのみアカウントと外部サービスを開始します。"
            ), 14f, theme().textSecondary))
        }
        body.addBlock(button(tr("同意", "Accept", "同意する"), theme().accentSlow) {
            // Dismisses only after the accept job's run() returns, inside the same coroutine.
            mainScope.launch { PrivacyPolicyDialogAcceptJob(this@MainActivity).run(); dialog.dismiss() }
        })
        dialog.setContentView(body)
        dialog.show()
    }

    /**
     * The cases are checked in order. Not started and engine idle gives Start; started but paused
     * gives Resume; everything else gives Pause, including the moment when the engine runs but
     * hasWorkoutStarted is still false.
     */
    private fun startButtonText(): String = when {
        !hasWorkoutStarted && !walkingEngine.liveTelemetry.value.iwtSnapshot.isRunning -> tr("▶ 开始间歇快走", "▶ Start Interval Walk", "▶ インターバル速歩開始")
        hasWorkoutStarted && !isWorkoutActive -> tr("▶ 继续", "▶ Resume", "▶ 再開")
        else -> tr("⏸ 暂停", "⏸ Pause", "⏸ 一時停止")
    }

    /**
     * Shows Resume only when a workout has started and is not active; otherwise, even before any
     * start, it shows Pause.
     */
    private fun cockpitButtonText(): String =
        if (hasWorkoutStarted && !isWorkoutActive) tr("▶ 继续训练", "▶ Resume Workout", "▶ トレーニング再開") else tr("⏸ 暂停训练", "⏸ Pause Workout", "⏸ トレーニング一時停止")

    private fun refreshControlTexts() {
        btnStartStopWorkout.text = startButtonText()
        btnCockpitPauseResume.text = cockpitButtonText()
    }

    // ─── Workout control ────────────────────────────────────────────────────────────────────
    private fun onStartButton() {
        // Reads the engine's own running flag, because hasWorkoutStarted can still be false right
        // after startWorkout.
        val running = walkingEngine.liveTelemetry.value.iwtSnapshot.isRunning
        when {
            // Starts only when neither the app nor the engine has a workout running and no stop is
            // under way.
            !hasWorkoutStarted && !running && !isStoppingOrDiscardingWorkout -> mainScope.launch { startWorkout() }
            // Started but not yet latched by the first tick: nothing to toggle yet.
            !hasWorkoutStarted -> Unit
            // Once started, isWorkoutActive alone decides between pause and resume.
            isWorkoutActive -> mainScope.launch { pauseWorkout(fromCockpit = false) }
            else -> mainScope.launch { resumeWorkout(fromCockpit = false) }
        }
    }

    private fun onCockpitPauseResume() {
        // There is nothing to pause or resume before a workout has started.
        if (!hasWorkoutStarted) return
        // isWorkoutActive is read inside the coroutine, when it runs, not at tap time.
        mainScope.launch { if (isWorkoutActive) pauseWorkout(fromCockpit = true) else resumeWorkout(fromCockpit = true) }
    }

    /** Resets the session counters and starts the plan on the engine. */
    suspend fun startWorkout() {
        // Every per-session counter is reset before the engine starts, so the first telemetry
        // sample builds on zero.
        sessionRealSteps = 0; sessionGpsDistanceM = 0.0; sessionPausedDurationSec = 0
        sessionAscentM = 0.0; sessionDescentM = 0.0; sessionStartAltitudeM = null
        peakWorkoutHeartRateBpm = 0; stationaryZeroCadenceSeconds = 0; isAutoPausedByStationary = false
        activePauseSegmentStartUptimeMs = 0L; hasWalkedInCurrentActiveSegment = false
        // Setting -1 makes noteEngineAcceptedSteps re-base on the next sample rather than count
        // against the previous session's total.
        liveHeartRateEventMarkers.clear(); lastSeenAcceptedSteps = -1
        lastStartOrResumeUptimeMs = SystemClock.elapsedRealtime()
        WalkingEngineServiceImpl.currentVoiceLocaleTag = currentLocale.tag
        // The engine starts before the phone listeners, so tremor and GPS begin only once a
        // session exists.
        walkingEngine.startIntervalWorkout(activeTrainingPlan.toPrescription())
        startPhoneMeasurements()
        refreshControlTexts()
    }

    /** Pauses through TelemetryPauseTask (home control) or WorkoutCockpitPauseTask (cockpit). */
    suspend fun pauseWorkout(fromCockpit: Boolean) {
        // The control that was tapped picks the task. The flags below change only after that
        // task's run() returns.
        if (fromCockpit) WorkoutCockpitPauseTask(this).run() else TelemetryPauseTask(this).run()
        isWorkoutActive = false
        // Clearing the automatic flag means later steps do not resume a manual pause.
        isAutoPausedByStationary = false
        pauseOrStopAnchorHrBpm = liveBleHeartRateBpm
        pauseOrStopAnchorUptimeMs = SystemClock.elapsedRealtime()
        // Marker types as used in this file: 1 pause, 2 resume, 3 automatic stop.
        recordWorkoutChartLifecycleMarker(1, "⏸暂停", "PAUSE", "一時停止")
        refreshControlTexts()
    }

    /** Resumes through QuickStartResumeTask (home control) or WorkoutCockpitResumeTask (cockpit). */
    suspend fun resumeWorkout(fromCockpit: Boolean) {
        // Chosen the same way as pause; the flags are set after run() returns.
        if (fromCockpit) WorkoutCockpitResumeTask(this).run() else QuickStartResumeTask(this).run()
        isWorkoutActive = true
        isAutoPausedByStationary = false
        // Resume clears every piece of auto-pause state, so the next automatic pause counts its
        // confirming steps from zero.
        stationaryZeroCadenceSeconds = 0
        autoResumeConfirmedStepCount = 0
        hasWalkedInCurrentActiveSegment = false
        lastStartOrResumeUptimeMs = SystemClock.elapsedRealtime()
        recordWorkoutChartLifecycleMarker(2, "▶恢复", "RESUME", "再開")
        refreshControlTexts()
    }

    /**
     * Ends the session: with [saveToHistory] the engine's settlement is frozen and saved through
     * settleStoppedWorkoutSession, otherwise the session is discarded. [autoStop] marks a stop the
     * app made by itself on the heart-rate chart.
     */
    suspend fun stopAndSettleWorkoutSession(autoStop: Boolean, saveToHistory: Boolean) {
        // Returns at once while another stop is running, so one session is never settled twice.
        if (isStoppingOrDiscardingWorkout) return
        isStoppingOrDiscardingWorkout = true
        // try/finally: the sensors and flags are reset even if settling throws.
        try {
            if (autoStop) recordWorkoutChartLifecycleMarker(3, "⏹自动结束", "AUTO-STOP", "自動終了")
            pauseOrStopAnchorHrBpm = liveBleHeartRateBpm
            pauseOrStopAnchorUptimeMs = SystemClock.elapsedRealtime()
            // The safe cast gives null for any other engine implementation, which skips both the
            // freeze and the discard.
            val engineImpl = walkingEngine as? WalkingEngineServiceImpl
            // Read before stopping, so settleStoppedWorkoutSession receives the id of the session
            // being ended.
            val sessionId = walkingEngine.liveTelemetry.value.sessionId
            if (saveToHistory) {
                // Freezing first gives the settlement the adapter folds into the saved list;
                // stopAndSaveWorkout reuses the same frozen settlement.
                val settlement = engineImpl?.let { runCatching { it.freezeAndSettleAuthoritativeSession() }.getOrNull() }
                settlement?.let { addSavedRecordWithSessionSamples(it) }
                settleStoppedWorkoutSession(this, settlement, sessionId)
            } else {
                // Without saving, the session is thrown away and nothing is added to the list.
                engineImpl?.discardWorkout()
            }
        } finally {
            // Both phone listeners are removed whether the session was saved or discarded.
            stopPhoneMeasurements()
            hasWorkoutStarted = false
            isWorkoutActive = false
            isAutoPausedByStationary = false
            activePauseSegmentStartUptimeMs = 0L
            isStoppingOrDiscardingWorkout = false
            // Runs after the record was added, so a saved session shows at once.
            fillSavedSessionsList()
            refreshControlTexts()
        }
    }

    /** Loads the sessions Room holds into the saved list (newest first). */
    private suspend fun loadSavedSessionsFromRoom() {
        // With any other engine implementation nothing is loaded and the list is left as it is.
        val engineImpl = walkingEngine as? WalkingEngineServiceImpl ?: return
        // A failed Room read counts as no rows, not as an error.
        val rows = runCatching { engineImpl.syncAndGetAllPersistedRoomSessions() }.getOrDefault(emptyList())
        // Rows whose sessionId is already in the list are skipped, so loading again never
        // duplicates entries.
        val known = savedWorkoutSessions.map { it.sessionId }.toSet()
        rows.filter { it.sessionId !in known }
            .map { WorkoutSettlementUiAdapter.buildSavedRecordFromRoomEntity(it, engineImpl.getPersistedTrajectoryPointsForSession(it.sessionId)) }
            .forEach { savedWorkoutSessions.add(it) }
        // Sorts the whole list, including entries added earlier, by resolved epoch, newest first.
        savedWorkoutSessions.sortByDescending { WorkoutSettlementUiAdapter.resolveRecordEpochUtcMs(it) }
    }

    /**
     * Recomputes weekly minutes, active days, today's steps and climb totals from the saved list;
     * with [includeRoomRows] the engine's Room rows and pending settlements are counted too.
     */
    suspend fun reconcileAuthoritativeStatsFromSavedSessions(includeRoomRows: Boolean) {
        val stats = if (includeRoomRows) {
            // The suspending path also takes the engine's Room rows; hasWorkoutStarted is passed
            // as isWorkoutActive, so a paused session still counts as live.
            WorkoutSettlementUiAdapter.computeAuthoritativeAggregateStatsSuspend(
                walkingEngine, savedWorkoutSessions, isWorkoutActive = hasWorkoutStarted, activeSessionFallbackSteps = sessionRealSteps,
            )
        } else {
            // The read-only path passes empty lists and zero or false for its extra inputs, with
            // the current time and the system zone, so "today" and the seven-day window follow the
            // device's zone.
            WorkoutSettlementUiAdapter.computeAuthoritativeAggregateStatsReadOnly(
                savedWorkoutSessions, emptyList(), emptyList(), walkingEngine, hasWorkoutStarted, sessionRealSteps,
                sessionAscentM, sessionDescentM, 0, false, System.currentTimeMillis(), ZoneId.systemDefault(),
            )
        }
        // All five totals are overwritten from one stats result, so they always agree with each
        // other.
        completedWeeklyFastMin = stats.completedWeeklyFastWalkMinutes
        completedDaysMask = stats.activeDaysBitmaskLast7Days
        completedTodaySteps = stats.completedTodaySteps
        totalAscentM = stats.totalAscentMetersWithLive
        totalDescentM = stats.totalDescentMetersWithLive
    }

    // ─── Steps, cadence, auto-pause/resume ──────────────────────────────────────────────────
    /**
     * Counts the steps the engine accepted since the last sample (phone sensors reach the engine directly) and takes
     * the engine's distance, climb and altitude.
     */
    private fun noteEngineAcceptedSteps(telemetry: LiveWorkoutTelemetry) {
        // A changed sessionId only re-bases the counter. For example, the first sample of session
        // B with 40 accepted steps counts nothing, and a next sample with 43 counts 3.
        if (telemetry.sessionId != lastSeenSessionId) {
            lastSeenSessionId = telemetry.sessionId
            lastSeenAcceptedSteps = telemetry.totalAcceptedSteps
            return
        }
        // Computed before the stored total is replaced; a drop in the engine's total gives a
        // negative delta, which is ignored.
        val delta = telemetry.totalAcceptedSteps - lastSeenAcceptedSteps
        lastSeenAcceptedSteps = telemetry.totalAcceptedSteps
        // BLE steps are counted where they arrive (onRealHardwareStepsDetected).
        if (delta > 0 && !isBleWearableStepConnected) registerStepEvents(delta, SystemClock.elapsedRealtime())
        // Kinematics are read only while a workout has started; before that, distance, climb and
        // altitude stay as they are.
        telemetry.latestKinematics?.let { k ->
            if (hasWorkoutStarted) {
                sessionGpsDistanceM = sessionGpsDistanceM.coerceAtLeast(k.cumulativeDistanceMeters)
                sessionAscentM = sessionAscentM.coerceAtLeast(k.cumulativeElevationGainMeters)
                // The engine gives 0.0 while it has no altitude; each drop from the last sample adds to the descent.
                if (k.altitudeMeters != 0.0) {
                    // The first non-zero altitude becomes the start, and that sample adds no
                    // descent.
                    if (sessionStartAltitudeM == null) sessionStartAltitudeM = k.altitudeMeters
                    else sessionDescentM += (currentAltitudeM - k.altitudeMeters).coerceAtLeast(0.0)
                    // Updated after the descent step, so currentAltitudeM is the previous sample
                    // when the next drop is measured.
                    currentAltitudeM = k.altitudeMeters
                    hasRealAltitudeSample = true
                }
            }
        }
    }

    /** Records [count] real steps at [nowElapsedMs]: cadence window, walked flag and the 4-step auto-resume. */
    fun registerStepEvents(count: Int, nowElapsedMs: Long) {
        // Zero or negative counts change nothing, not even the last-step times.
        if (count <= 0) return
        lastStepEventTimeMs = nowElapsedMs
        lastRealStepUptimeMs = nowElapsedMs
        // Capped at 25 per call. A burst of 40 steps adds 25 timestamps, which limits how far one
        // late batch can push the cadence.
        repeat(count.coerceAtMost(25)) { recentStepTimestampsMs.addLast(nowElapsedMs) }
        // Drops stamps older than 10 s. The newest was just added at nowElapsedMs, so the deque is
        // never emptied here.
        while (recentStepTimestampsMs.isNotEmpty() && nowElapsedMs - recentStepTimestampsMs.first() > 10_000L) recentStepTimestampsMs.removeFirst()
        // At least two stamps are needed; with one, the previous cadence stays.
        if (recentStepTimestampsMs.size >= 2) {
            // The span is floored at 1 s. Two stamps 300 ms apart count as 1 000 ms and give 60
            // SPM, not 200.
            val spanMs = (nowElapsedMs - recentStepTimestampsMs.first()).coerceAtLeast(1_000L)
            // One interval fewer than stamps: 11 stamps over 5 000 ms give 10 × 60 000 / 5 000 =
            // 120 SPM, clamped to 0..220.
            realLiveCadenceSpm = ((recentStepTimestampsMs.size - 1) * 60_000L / spanMs).toInt().coerceIn(0, 220)
        }
        if (hasWorkoutStarted && isWorkoutActive) hasWalkedInCurrentActiveSegment = true
        // Only steps taken during an automatic pause count toward resuming.
        if (hasWorkoutStarted && isAutoPausedByStationary) {
            // Steps more than 2 s apart restart the confirmation count.
            autoResumeConfirmedStepCount =
                if (autoResumeLastStepUptimeMs == 0L || nowElapsedMs - autoResumeLastStepUptimeMs <= 2_000L) autoResumeConfirmedStepCount + count else count
            // Worked trace: 1 step at 0 ms gives 1, 2 steps at 1 500 ms give 3, 1 step at 4 000 ms
            // (a 2.5 s gap) restarts at 1, and 3 more within 2 s reach 4.
            autoResumeLastStepUptimeMs = nowElapsedMs
            if (autoResumeConfirmedStepCount >= 4) {
                // Cleared before the resume is launched, so further steps in the same burst do not
                // launch a second resume.
                isAutoPausedByStationary = false
                mainScope.launch { resumeWorkout(fromCockpit = false) }
            }
        }
    }

    /** Steps from BLE hardware (wearable RSC or band totals): counted here and fed to the engine. */
    fun onRealHardwareStepsDetected(steps: Int, timestampMs: Long, fromWearable: Boolean) {
        if (steps <= 0) return
        // Counted first, so realLiveCadenceSpm is up to date when the engine frame below reads it.
        registerStepEvents(steps, timestampMs)
        (walkingEngine as? WalkingEngineServiceImpl)?.ingestRawSensorFrame(
            stepsDelta = steps,
            cadenceSpm = if (fromWearable && liveBleWearableCadenceSpm > 0) liveBleWearableCadenceSpm else realLiveCadenceSpm,
            stepSource = StepEventSource.HARDWARE_STEP_DETECTOR_ACTIVITY,
            monotonicTimestampMs = timestampMs,
        )
    }

    /** Holds the locked cadence through gaps of up to 3 s after the last confirmed walking step. */
    fun tickInsInertialGaitFlywheel(nowElapsedMs: Long) {
        // Example: with a lock of 120 and the last confirmed walking step at 10 000 ms, a tick at
        // 12 500 keeps 120, and a tick at 13 500 drops the lock to 0.
        if (insLockedCadenceSpm <= 0) return
        if (nowElapsedMs - insLastConfirmedWalkingUptimeMs <= 3_000L) {
            realLiveCadenceSpm = insLockedCadenceSpm
        } else {
            // Once dropped, the lock stays off until something sets insLockedCadenceSpm again.
            insLockedCadenceSpm = 0
        }
    }

    /**
     * Marks the automatic pause with a haptic pulse and anchors the heart-rate recovery reading.
     * The engine is left running so that it keeps crediting steps: four of them resume the workout.
     */
    fun announceAutoPause() {
        // Captured the same way as a manual pause, but isWorkoutActive is left unchanged.
        pauseOrStopAnchorHrBpm = liveBleHeartRateBpm
        pauseOrStopAnchorUptimeMs = SystemClock.elapsedRealtime()
        // runCatching ignores any failure from the vibrator, so a device without one just skips
        // the pulse.
        runCatching {
            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(VibrationEffect.createOneShot(120L, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /** Speaks [text] now in the current language when voice coaching is on. */
    fun speakAdaptiveTempoVoiceCue(text: String) {
        // A blank text or disabled coaching returns before lastAdaptiveVoiceAnnouncement is
        // touched.
        if (!WalkingEngineServiceImpl.isVoiceCoachingEnabled || text.isBlank()) return
        lastAdaptiveVoiceAnnouncement = text
        // Passes the locale tag so the voice service speaks in the app's current language.
        mediaVoiceService.speakImmediateVoiceAnnouncement(text, currentLocale.tag)
    }

    /** Places a marker of [type] at the current end of the heart-rate chart. */
    fun recordWorkoutChartLifecycleMarker(type: Int, zh: String, en: String, ja: String) {
        // The marker sits at index realHeartRateHistory.size, which is the index the next
        // heart-rate sample will take.
        liveHeartRateEventMarkers.add(ChartVerticalEventMarker(sampleIndex = realHeartRateHistory.size, eventType = type, label = tr(zh, en, ja)))
    }

    /** Compares cadence with the phase target and shows (at most every 10 s) a tempo hint in the banner. */
    fun evaluateDualSmartMetronomeAdaptation(isSlow: Boolean, targetSpm: Int, cadenceSpm: Int, hrBpm: Int) {
        val now = SystemClock.elapsedRealtime()
        // The throttle time is stamped before the text is chosen, so even an "on beat" result
        // holds off the next hint for 10 s.
        if (targetSpm <= 0 || cadenceSpm <= 0 || now - lastAdaptiveBannerUptimeMs < 10_000L) return
        lastAdaptiveBannerUptimeMs = now
        // Example: a target of 130 with a cadence of 120 gives -10, which reads as low.
        val gap = cadenceSpm - targetSpm
        val hrNote = if (hrBpm > 0) " · $hrBpm BPM" else ""
        tvSmartTempoStatusBanner?.text = when {
            // Low cadence is flagged at 8 SPM or more under the target, in either phase.
            gap <= -8 -> tr("步频偏低 $cadenceSpm/$targetSpm，请跟上节拍$hrNote", "Cadence low $cadenceSpm/$targetSpm, follow the beat$hrNote", "歩調が遅め $cadenceSpm/$targetSpm$hrNote")
            // Only a slow phase warns about going too fast. For target 100 and cadence 115 (gap
            // 15) it says slow down, while the same gap in a fast phase reads as on beat.
            gap >= 12 && isSlow -> tr("恢复期请放慢 $cadenceSpm/$targetSpm$hrNote", "Recovery: slow down $cadenceSpm/$targetSpm$hrNote", "回復期はゆっくり $cadenceSpm/$targetSpm$hrNote")
            else -> tr("节拍吻合 $cadenceSpm/$targetSpm$hrNote", "On beat $cadenceSpm/$targetSpm$hrNote", "拍子一致 $cadenceSpm/$targetSpm$hrNote")
        }
    }

    /** One line naming the live sources: GPS, heart rate, step source. */
    fun buildLiveSensorTopologySummaryText(): CharSequence {
        // GPS counts as working once a latitude exists or a positive speed has been seen.
        val gps = if (currentGpsLat != null || currentGpsSpeedMps > 0f) "GPS ✓" else "GPS …"
        val hr = if (isBleHrDeviceConnected) "HR ✓ $connectedBleDeviceName" else tr("心率 未连接", "HR not connected", "心拍 未接続")
        // ifBlank falls back to the phone-steps label only when no step-source tag is set.
        val steps = activeStepSourceLiveTag.ifBlank { tr("📱手机计步", "📱Phone steps", "📱端末歩数") }
        return "$gps · $hr · $steps"
    }

    // ─── Phone measurements while a workout runs ────────────────────────────────────────────
    /** Tremor: the RMS of the linear acceleration magnitude over the last second. */
    private val tremorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Destructures the first three values: the x, y and z linear acceleration.
            val (x, y, z) = event.values
            // The squared magnitude is stored, and the square root is taken only over the window
            // mean.
            recentAccelSquares.addLast(event.timestamp to x * x + y * y + z * z)
            // Event timestamps are nanoseconds, so 1 000 000 000 keeps one second. The newest
            // entry differs from itself by 0, so the deque never empties and first() never fails.
            while (event.timestamp - recentAccelSquares.first().first > 1_000_000_000L) recentAccelSquares.removeFirst()
            // Example: squared magnitudes of 0.04 and 0.09 average 0.065, which gives an RMS of
            // about 0.255.
            imuMicroTremorRms = sqrt(recentAccelSquares.map { it.second }.average()).toFloat()
        }

        // Accuracy changes are ignored; every value is used as it arrives.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /** The GPS fix's own position, accuracy and speed (0 when the fix has none). */
    private val gpsFixListener = object : LocationListener {
        override fun onLocationChanged(fix: Location) {
            currentGpsLat = fix.latitude
            currentGpsLng = fix.longitude
            currentGpsAccuracyM = fix.accuracy
            // A fix without speed writes 0, not the previous speed.
            currentGpsSpeedMps = if (fix.hasSpeed()) fix.speed else 0f
        }

        /** Abstract before Android 11 (minSdk 26); provider changes need no handling here. */
        @Deprecated("Needed before Android 11")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /** Registers the tremor listener, and the GPS one when a location permission is granted and GPS is on (as the service checks). */
    private fun startPhoneMeasurements() {
        // The listener is registered at SENSOR_DELAY_GAME; on devices without a
        // linear-acceleration sensor the let skips it and tremor stays at its last value.
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let { sm.registerListener(tremorListener, it, SensorManager.SENSOR_DELAY_GAME) }
        // Either location permission is enough for this check; coarse alone passes.
        val located = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is used. With GPS switched off, no updates are requested and the
        // GPS fields keep their last values.
        if (located && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for a fix about every 1 000 ms with no minimum distance, delivered on the main
            // looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsFixListener, Looper.getMainLooper())
        }
    }

    private fun stopPhoneMeasurements() {
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(tremorListener)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(gpsFixListener)
    }

    // ─── Derived metrics ────────────────────────────────────────────────────────────────────
    /** Target stride from height (0.415 × height). */
    fun computeTargetStrideMeters(): Double = userProfile.heightCm * 0.415 / 100.0

    /** Calories the settlement adapter shows for the live session. */
    fun computeRealCaloriesForStepsAndDist(steps: Int, gpsDistanceM: Double, cadenceSpm: Int, sessionId: String): Double =
        WorkoutSettlementUiAdapter.computeLiveWorkoutDisplayCalories(
            walkingEngine, hasWorkoutStarted, true, steps, gpsDistanceM, cadenceSpm.takeIf { it > 0 } ?: 105,
            userWeightKg = userProfile.weightKg, querySessionId = sessionId,
        )

    /** ACSM walking METs: VO2 = 3.5 + 0.1 × speed (m/min). */
    fun computeLiveMets(cadence: Int, strideM: Double): Double = (3.5 + 0.1 * cadence * strideM) / 3.5

    /** Uth–Sørensen estimate: 15.3 × HRmax / HRrest. */
    fun computeEstimatedVo2Max(): Double = 15.3 * userProfile.maxHeartRateBpm / userProfile.restingHeartRateBpm.coerceAtLeast(30)

    /** Half of walking energy from fat, 9 kcal per gram. */
    fun computeSessionFatBurnGrams(kcal: Double): Double = kcal * 0.5 / 9.0

    /** Excess post-exercise oxygen consumption, ~7 % of session energy. */
    fun computeSessionEpocKcal(kcal: Double): Int = (kcal * 0.07).roundToInt()

    /** Body-mass index. */
    fun computeUserBmi(): Double = userProfile.run { weightKg / ((heightCm / 100.0) * (heightCm / 100.0)) }

    /** Peak knee load while walking, ~2.5–3.5 × body weight rising with cadence. */
    fun computeKneeLoadKg(cadence: Int): Int = (userProfile.weightKg * (2.5 + (cadence.coerceIn(0, 200) / 200.0))).roundToInt()

    /** Cardio age: age shifted by the gap between estimated VO2max and the age norm (1 year per 0.5 ml/kg/min). */
    fun computeCardioBioAge(): Int {
        // The age norm falls 0.35 per year: age 40 gives 47 − 14 = 33 ml/kg/min.
        val norm = 47.0 - 0.35 * userAge
        // Example: age 40 with VO2max 45 lies 12 above the norm, so 12 / 0.5 = 24 years younger,
        // which gives 16 and is clamped to 18; the range is 18..95.
        return (userAge - (computeEstimatedVo2Max() - norm) / 0.5).roundToInt().coerceIn(18, 95)
    }

    /**
     * Example: a resting rate of 60 with a reserve of 130 puts 125 BPM at 65 / 130 = 0.5. Below
     * resting reads 0 and above the top reads 1.
     */
    private fun heartRateReserveRatio(hr: Int): Double =
        userProfile.run { (hr - restingHeartRateBpm).toDouble() / heartRateReserve }.coerceIn(0.0, 1.0)

    /** Banister TRIMP of the session so far; without heart rate, intensity is taken from cadence. */
    fun computeRealSessionTrimp(elapsedSec: Int, hr: Int, cadence: Int): Int {
        // Without heart rate, 130 SPM maps to 0.6 and 100 SPM to about 0.46.
        val ratio = if (hr > 0) heartRateReserveRatio(hr) else (cadence / 130.0 * 0.6).coerceIn(0.0, 1.0)
        // Example: 1 800 s at ratio 0.6 gives 30 × 0.6 × 0.64 × e^1.152 ≈ 11.52 × 3.165 ≈ 36.5,
        // which rounds to 36, the same as computeSession30MinTrimp.
        return (elapsedSec / 60.0 * ratio * 0.64 * exp(1.92 * ratio)).roundToInt()
    }

    /** TRIMP of a 30-minute plan at 60 % heart-rate reserve. */
    fun computeSession30MinTrimp(): Int = (30.0 * 0.6 * 0.64 * exp(1.92 * 0.6)).roundToInt()

    /** Absolute altitude change since the session's first altitude sample. */
    fun computeAbsElevationDeltaM(): Double {
        // Fills the start lazily once a real altitude exists, so the delta can appear even before
        // noteEngineAcceptedSteps has set a start.
        if (sessionStartAltitudeM == null && hasRealAltitudeSample) sessionStartAltitudeM = currentAltitudeM
        // Example: a start of 120.0 m and a current 112.5 m give 7.5. With no start the delta is
        // 0.0.
        return sessionStartAltitudeM?.let { kotlin.math.abs(currentAltitudeM - it) } ?: 0.0
    }

    /** Glucose oxidised (about half the energy, 4 kcal per gram). */
    fun refreshAdvancedClinicalMedicineWidgets(kcal: Double) {
        // Example: 200 kcal gives 200 × 0.5 / 4 = 25.0 g.
        tvClinicalGlucose?.text = tr("葡萄糖 %.1fg", "Glucose %.1fg", "糖 %.1fg").format(kcal * 0.5 / 4.0)
    }

    /** Karvonen boundaries at 50, 60, 70 and 80 % of heart-rate reserve. */
    fun computeKarvonenThresholds(): IntArray = doubleArrayOf(0.5, 0.6, 0.7, 0.8).map { userProfile.calculateTargetHr(it) }.toIntArray()

    /** Card title of a posture cue. */
    fun localizedCueTitle(cue: PostureCueTrigger): String = tr(cue.cardTitleCn, cue.code.removePrefix("CUE_").replace('_', ' '), cue.cardTitleCn)

    /** Spoken text of a posture cue. */
    fun localizedCueVoice(cue: PostureCueTrigger): String = tr(cue.voicePromptCn, cue.voicePromptEn, cue.voicePromptEn)

    /** Speaks the cue currently shown on the cue card again through PostureCueVoiceEnqueuer. */
    private fun speakShownPostureCue() {
        // Prefers the engine's active cue, then the last one shown; with neither, nothing is
        // spoken.
        val cue = walkingEngine.liveTelemetry.value.iwtSnapshot.activePostureCue ?: lastShownPostureCue ?: return
        // The enqueuer runs in a coroutine, so the tap returns at once.
        mainScope.launch { PostureCueVoiceEnqueuer(this@MainActivity, cue).run() }
    }

    /** The last posture cue the dashboard showed. */
    var lastShownPostureCue: PostureCueTrigger? = null

    /** Voice speed picked in the voice settings (0 slow, 1 normal, 2 fast). */
    var voiceSpeechSpeedIndex: Int = 1

    // ─── Video prescription import ───────────────────────────────────────────────
    /**
     * Parses a verified video URL into a prescription, has the engine apply it
     * (applyVerifiedVideoPrescription) and makes it the active plan. [allowBareVideoId] is kept for
     * the caller; the pipeline itself decides what it accepts.
     */
    suspend fun importVerifiedYoutubePrescriptionToPlan(rawUrl: String, allowBareVideoId: Boolean): Result<TrainingPlan> =
        mediaVoiceService.parseYoutubeMedicalVideo(rawUrl).mapCatching { p ->
            val c = (walkingEngine as WalkingEngineServiceImpl).applyVerifiedVideoPrescription(p).getOrThrow()
            // Runs only after applyVerifiedVideoPrescription succeeded. getOrThrow inside
            // mapCatching turns its failure, or a failed cast, into a failed Result, and the
            // active plan is left unchanged. Titles come from the parsed video and timings from
            // the engine's config; weeklyGoalMin keeps its default.
            TrainingPlan(
                titleZh = p.titleCn, titleEn = p.titleEn, titleJa = p.titleJa,
                warmUpSec = c.warmUpDurationSec, fastSec = c.fastDurationSec, slowSec = c.slowDurationSec, sets = c.totalSets,
                coolDownSec = c.coolDownDurationSec, startWithFastPhase = c.startWithFastPhase, slowSpm = c.slowTargetSpm,
                fastSpm = c.fastTargetSpm, prescriptionId = c.prescriptionId,
            ).also { plan ->
                activeTrainingPlan = plan
                currentSlowSpm = plan.slowSpm
                // The plan and both cadences are replaced together, so the next startWorkout runs
                // the imported prescription.
                currentCustomSpm = plan.fastSpm
            }
        }

    // ─── BLE scanner and connection ─────────────────────────────────────────────
    /** A device seen by the BLE scan. */
    data class RealScannedBleDevice(
        val device: BluetoothDevice,
        val name: String,
        val mac: String,
        val rssi: Int,
        val advertisesHr180d: Boolean,
        val advertisesWearableService: Boolean,
        /** 0 = scan result, 1 = already bonded/connected in the system. */
        val sourceKind: Int,
    ) {
        /** Huawei/Honor bands and watches. */
        fun isHuaweiVendor(): Boolean = name.contains("huawei", ignoreCase = true) || name.contains("honor", ignoreCase = true)
    }

    /** Runs [block] on the main thread after [delayMs]. */
    fun postOnBleMain(delayMs: Long, block: () -> Unit) {
        // The finishing and destroyed checks run when the block is due, not when it is posted, so
        // a block posted before the activity closes is dropped.
        bleMainHandler.postDelayed({ if (!isFinishing && !isDestroyed) block() }, delayMs)
    }

    /** Keeps the CPU awake while a BLE device or a workout/sleep session is live. */
    fun acquireBleAndWorkoutKeepAliveWakeLock(forSleep: Boolean) {
        // Returns if a lock is already held, so a second call does not extend its timeout.
        if (bleWakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        // The tag only names the purpose; both kinds are PARTIAL_WAKE_LOCK and share one field.
        bleWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, if (forSleep) "VeltaDor:SleepBle" else "VeltaDor:WorkoutBle").apply {
            // Not reference-counted, so a single release frees the lock however many times it was
            // acquired.
            setReferenceCounted(false)
            // The timeout releases the lock by itself: 10 × 60 × 60 000 = 36 000 000 ms (10 h) for
            // sleep, 3 h for a workout.
            acquire(if (forSleep) 10 * 60 * 60_000L else 3 * 60 * 60_000L)
        }
    }

    /** Releases the wake lock when no device, workout or sleep session needs it. */
    fun releaseBleWakeLockIfIdle() {
        // Any live device or session keeps the lock. This check is why callers can invoke it
        // freely after every disconnect or stop.
        if (isBleHrDeviceConnected || isBleWearableStepConnected || hasWorkoutStarted || isSleepSanctuaryPlaying) return
        bleWakeLock?.takeIf { it.isHeld }?.release()
        // Cleared so the next acquire starts a new lock.
        bleWakeLock = null
    }

    /** Clears Android's cached GATT table (hidden BluetoothGatt.refresh) so services are discovered afresh. */
    fun refreshBleGattDeviceCache(gatt: BluetoothGatt): Boolean =
        runCatching { gatt.javaClass.getMethod("refresh").invoke(gatt) as Boolean }.getOrDefault(false)

    /** Redraws the BLE status line and heart-rate view without rebuilding the screen. */
    fun refreshBleConnectionUiInPlace() {
        // Returns before the first render, when tvBleStatus is not yet assigned.
        if (!::tvBleStatus.isInitialized) return
        // A connected device takes precedence over a pending connect target.
        tvBleStatus.text = when {
            isBleHrDeviceConnected -> tr("❤ 已连接 $connectedBleDeviceName · $liveBleHeartRateBpm BPM", "❤ Connected $connectedBleDeviceName · $liveBleHeartRateBpm BPM", "❤ 接続中 $connectedBleDeviceName · $liveBleHeartRateBpm BPM")
            bleConnectingTargetMac.isNotBlank() -> tr("连接中…", "Connecting…", "接続中…")
            else -> tr("未连接心率设备", "No heart-rate device", "心拍デバイス未接続")
        }
        // The waveform is guarded separately because it is another lateinit view.
        if (::heartRateWaveView.isInitialized) heartRateWaveView.setBleConnectedState(isBleHrDeviceConnected)
    }

    /** Opens a GATT connection to [device] with the standard heart-rate UUIDs. */
    fun connectToRealBleGattDevice(device: BluetoothDevice, name: String, mac: String, isRetry: Boolean = false) {
        // Only a first attempt resets the retry count; retries keep counting.
        if (!isRetry) bleReconnectAttemptCount = 0
        isManualBleDisconnect = false
        bleConnectingTargetMac = mac
        lastConnectedBleDeviceObj = device
        // The three UUIDs are passed in service, characteristic, descriptor order, then the name,
        // the MAC and the activity.
        val callback = BleGattCallback(
            java.util.UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
            java.util.UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            name, mac, this,
        )
        val transport = if (blePreferAutoTransportOnRetry) BluetoothDevice.TRANSPORT_AUTO else BluetoothDevice.TRANSPORT_LE
        // autoConnect false asks for a direct connection. If connectGatt throws, runCatching
        // leaves activeBleGatt null, and the status line then shows "Connecting…" only through
        // bleConnectingTargetMac.
        activeBleGatt = runCatching { device.connectGatt(this, false, callback, transport) }.getOrNull()
        refreshBleConnectionUiInPlace()
    }

    /** Keeps the sleep session's R-R intervals (last 512). */
    fun onSleepRrIntervalReceived(rrMs: Int) {
        sleepRrIntervalsMs.add(rrMs)
        // Holds at most 512 intervals: the 513th arrival drops the oldest. removeAt(0) shifts the
        // whole list each time.
        if (sleepRrIntervalsMs.size > 512) sleepRrIntervalsMs.removeAt(0)
    }

    // ─── Nested chart views and records of later screens ────────────────────────────────────
    /**
     * Heart-rate waveform. Live, BleGattCallback appends each BPM (last 48 kept), dimmed while no
     * BLE device is connected; for a saved session it draws the session's samples and markers
     * with a cursor at the replay ratio.
     */
    class HeartRateWaveformView(context: Context) : View(context) {
        /**
         * The live window or a saved session's series, depending on showingSession.
         */
        private val samples = ArrayDeque<Int>()
        private var connected = false
        /**
         * setSamples turns it on and the next live append turns it off.
         */
        private var showingSession = false
        /** Pause/resume/stop markers on the samples. */
        var markers: List<ChartVerticalEventMarker> = emptyList()
        /** Replay cursor (0..1); negative draws none. */
        var cursorFraction: Float = -1f

        /** Shows whether a heart-rate device is connected. */
        fun setBleConnectedState(isConnected: Boolean) { connected = isConnected; invalidate() }

        /** Appends one live BPM sample (last 48 kept). */
        fun appendBpmSample(bpm: Int) {
            // Any live sample switches the view back from a saved session to live mode.
            showingSession = false
            samples.addLast(bpm)
            // Keeps the newest 48. A 49th sample drops the oldest.
            while (samples.size > 48) samples.removeFirst()
            invalidate()
        }

        /** Replaces the samples with a saved session's heart-rate series. */
        fun setSamples(values: List<Int>) { showingSession = true; samples.clear(); samples.addAll(values); invalidate() }

        override fun onDraw(canvas: Canvas) {
            // Markers are drawn before the line, so the series sits on top of them.
            val values = samples.map { it.toFloat() }
            drawChartMarkers(canvas, this, markers, values.size)
            // A connected device or a saved session gets the bright colour; live data without a
            // device is drawn dimmed.
            drawReplaySeries(canvas, this, values, if (connected || showingSession) 0xFFEF4444.toInt() else 0xFF64748B.toInt(), cursorFraction)
            // The caption reads "-- BPM" whenever seriesValueAt returns null for the cursor.
            drawChartCaption(canvas, this, "♥ " + (seriesValueAt(values, cursorFraction)?.let { "${it.roundToInt()} BPM" } ?: "-- BPM"))
        }
    }

    /** Walked track of GPS points, in true proportions; the part after the replay cursor is dimmed. */
    class LiveTrajectoryCanvasView(context: Context) : View(context) {
        var points: List<TaggedGpsTrackPoint> = emptyList()
        /** Replay cursor (0..1); negative draws none. */
        var cursorFraction: Float = -1f
        /** Text shown while there are fewer than two points. */
        var emptyText: String = "GPS --"

        override fun onDraw(canvas: Canvas) {
            // With fewer than two points, or no width yet, only the caption is drawn.
            if (points.size < 2 || width <= 0) { drawChartCaption(canvas, this, emptyText); return }
            // 10 dp of padding, converted with the screen density.
            val pad = 10f * resources.displayMetrics.density
            // Longitude is shrunk by cos(latitude) so the track keeps its shape.
            val k = kotlin.math.cos(Math.toRadians(points.map { it.lat }.average()))
            val xs = points.map { it.lng * k }; val ys = points.map { it.lat }
            // One span for both axes keeps the shape. The 1e-9 floor avoids dividing by zero when
            // every point is identical.
            val span = maxOf(xs.max() - xs.min(), ys.max() - ys.min()).coerceAtLeast(1e-9)
            // A single scale fits the larger span into the smaller padded side.
            val scale = minOf(width - 2 * pad, height - 2 * pad) / span
            // ox centres the track horizontally. oy is the bottom baseline, because screen y grows
            // downward, so the lowest latitude is drawn lowest.
            val ox = (width - (xs.max() - xs.min()) * scale) / 2; val oy = (height + (ys.max() - ys.min()) * scale) / 2
            fun fx(i: Int) = (ox + (xs[i] - xs.min()) * scale).toFloat()
            fun fy(i: Int) = (oy - (ys[i] - ys.min()) * scale).toFloat()
            // Example: 11 points with the cursor at 0.35 give cut 3.5. With no cursor the whole
            // track counts as walked.
            val cut = if (cursorFraction >= 0f) cursorFraction.coerceAtMost(1f) * (points.size - 1) else points.size - 1f
            val bright = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22D3EE.toInt(); strokeWidth = 4f; strokeCap = Paint.Cap.ROUND }
            val dim = Paint(bright).apply { alpha = 70 }
            // A segment is bright when its end index is at or below cut, so segments 0–1, 1–2 and
            // 2–3 are bright at cut 3.5.
            for (i in 0 until points.size - 1) canvas.drawLine(fx(i), fy(i), fx(i + 1), fy(i + 1), if (i + 1 <= cut) bright else dim)
            // The start point is always marked, with or without a cursor.
            canvas.drawCircle(fx(0), fy(0), 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22C55E.toInt() })
            if (cursorFraction >= 0f) {
                // At cut 3.5, roundToInt puts the cursor dot on point 4.
                val at = (cut).roundToInt()
                canvas.drawCircle(fx(at), fy(at), 9f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            }
        }
    }

    /** Altitude profile of a session with its markers and a cursor at the replay ratio. */
    class ElevationProfileCanvasView(context: Context) : View(context) {
        var samples: List<Float> = emptyList()
        var markers: List<ChartVerticalEventMarker> = emptyList()
        /** Replay cursor (0..1); negative draws none. */
        var cursorFraction: Float = -1f

        override fun onDraw(canvas: Canvas) {
            // Markers first, then the line, then the caption, so text stays on top.
            drawChartMarkers(canvas, this, markers, samples.size)
            drawReplaySeries(canvas, this, samples, 0xFF22C55E.toInt(), cursorFraction)
            drawChartCaption(canvas, this, "⛰ " + (seriesValueAt(samples, cursorFraction)?.let { String.format("%.1f m", it) } ?: "-- m"))
        }
    }

    /**
     * Cadence (SPM) and pace (min/km, faster drawn higher) over a session. Pace comes from each
     * cadence sample and the session's mean stride.
     */
    class CadencePaceDualChartView(context: Context) : View(context) {
        var cadenceSamples: List<Int> = emptyList()
        /** Mean stride of the session (m); 0 leaves pace out. */
        var strideMeters: Double = 0.0
        /** Replay cursor (0..1); negative draws none. */
        var cursorFraction: Float = -1f

        /** Pace in seconds per km for each cadence sample (0 while standing). */
        fun paceSecPerKm(): List<Int> = cadenceSamples.map { if (it > 0 && strideMeters > 0.0) (60_000.0 / (it * strideMeters)).roundToInt() else 0 }

        override fun onDraw(canvas: Canvas) {
            val cad = cadenceSamples.map { it.toFloat() }
            // Example: 120 SPM with a 0.75 m stride is 90 m/min, which gives 60 000 / 90 ≈ 667
            // s/km.
            val pace = paceSecPerKm()
            // Pace is drawn only with a positive stride and at least one walking sample.
            if (strideMeters > 0.0 && pace.any { it > 0 }) {
                // Standing samples sit at the slowest pace walked, so the line stays on the chart.
                val slowest = pace.filter { it > 0 }.max()
                // invert draws smaller values (faster pace) higher.
                drawReplaySeries(canvas, this, pace.map { (if (it > 0) it else slowest).toFloat() }, 0xFF22D3EE.toInt(), cursorFraction, invert = true)
            }
            // Cadence is drawn after pace, so it lies on top.
            drawReplaySeries(canvas, this, cad, 0xFFF97316.toInt(), cursorFraction)
            // A standing sample (pace 0) becomes null and the caption shows "--/km".
            val p = seriesValueAt(pace.map { it.toFloat() }, cursorFraction)?.toInt()?.takeIf { it > 0 }
            // Example: 667 s/km is shown as 11'07"/km.
            drawChartCaption(canvas, this, "${seriesValueAt(cad, cursorFraction)?.roundToInt() ?: "--"} SPM · " + (p?.let { String.format("%d'%02d\"/km", it / 60, it % 60) } ?: "--/km"))
        }
    }

    /** A stored night of the sleep sanctuary. */
    data class SleepSessionRecord(val sessionId: String, val startUtcMs: Long, val durationSec: Int, val hrSeries: List<Int> = emptyList())

    /** Blackout overlay tapped: hides it again (BlackoutOverlayClickListener). */
    @Suppress("UNUSED_PARAMETER")
    fun onBlackoutOverlayClick(
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        objectRef16: Ref.ObjectRef<*>,
        linearLayout1: LinearLayout,
        linearLayout2: LinearLayout,
        linearLayout3: LinearLayout,
        scrollView: ScrollView,
        ref: Ref.BooleanRef,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        linearLayout4: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        dialog: Dialog,
        it: View,
    ): Unit {
        /**
         * Hides the overlay passed as linearLayout4, then redraws with the sixteen boxes in their
         * given order.
         */
        linearLayout4.visibility = View.GONE
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, ref, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
    }

    /** Sleep timer chip (SleepTimerChipClickListener): [booleanFlag] = already chosen; sets the timer by [count]. */
    @Suppress("UNUSED_PARAMETER")
    fun onSleepTimerChipClick(
        booleanFlag: Boolean,
        text: String,
        count: Int,
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        objectRef16: Ref.ObjectRef<*>,
        linearLayout1: LinearLayout,
        linearLayout2: LinearLayout,
        linearLayout3: LinearLayout,
        scrollView: ScrollView,
        ref: Ref.BooleanRef,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        linearLayout4: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        dialog: Dialog,
        it: View,
    ): Unit {
        // A chip that is already chosen does nothing, not even a redraw.
        if (booleanFlag) return
        // count must be a valid index into SLEEP_TIMER_MINUTES.
        sleepTimerMinutes = SLEEP_TIMER_MINUTES[count]
        // The highlight goes to the tapped view.
        highlightSleepChip(it)
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, ref, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
    }

    /** Ambience volume chip (SleepVolumeChipClickListener): [booleanFlag] = already chosen; sets the volume by [count]. */
    @Suppress("UNUSED_PARAMETER")
    fun onSleepVolumeChipClick(
        booleanFlag: Boolean,
        text: String,
        count: Int,
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        objectRef16: Ref.ObjectRef<*>,
        linearLayout1: LinearLayout,
        linearLayout2: LinearLayout,
        linearLayout3: LinearLayout,
        scrollView: ScrollView,
        ref: Ref.BooleanRef,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        linearLayout4: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        dialog: Dialog,
        it: View,
    ): Unit {
        // An already chosen chip returns at once.
        if (booleanFlag) return
        // count must be a valid index into SLEEP_VOLUME_PCTS.
        sleepVolumePct = SLEEP_VOLUME_PCTS[count]
        highlightSleepChip(it)
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, ref, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
    }

    /** Pause/resume of a running sleep session (SleepPauseClickListener). */
    @Suppress("UNUSED_PARAMETER")
    fun onSleepPauseClick(
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        objectRef16: Ref.ObjectRef<*>,
        linearLayout1: LinearLayout,
        linearLayout2: LinearLayout,
        linearLayout3: LinearLayout,
        scrollView: ScrollView,
        ref: Ref.BooleanRef,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        linearLayout4: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        dialog: Dialog,
        it: View,
    ): Unit {
        // While no session plays, only the redraw happens.
        if (isSleepSanctuaryPlaying) isSleepSanctuaryPaused = !isSleepSanctuaryPaused
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, ref, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
    }

    /** Shows or hides the multi-night trend chart (TrendToggleClickListener). */
    @Suppress("UNUSED_PARAMETER")
    fun onTrendToggleClick(
        dialog: Dialog,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        linearLayout1: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        ref: Ref.BooleanRef,
        objectRef16: Ref.ObjectRef<*>,
        linearLayout2: LinearLayout,
        linearLayout3: LinearLayout,
        linearLayout4: LinearLayout,
        scrollView: ScrollView,
        it: View,
    ): Unit {
        (objectRef8.element as? View)?.let { v -> v.visibility = if (v.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        // This handler takes its layouts in a different order from the sixteen-box handlers:
        // linearLayout2, 3 and 4 fill the three panel slots, and linearLayout1 fills the slot
        // onBlackoutOverlayClick hides. The eighth box is toggled only if it holds a View.
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout2, linearLayout3, linearLayout4, scrollView, ref, sleepNebulaCanvasView, linearLayout1, textView1, textView2, dialog).redraw()
    }

    /** Tempo button (SleepTempoClickListener): the next target tempo of [options]. */
    @Suppress("UNUSED_PARAMETER")
    fun onSleepTempoClick(
        options: List<*>,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        linearLayout: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        ref: Ref.BooleanRef,
        it: View,
    ): Unit {
        // options must be non-empty. Example: [60, 55, 50] from 55 gives 50, and from 50 wraps to
        // 60. A tempo missing from the list gives indexOf −1, so the next pick is the first
        // option.
        sleepCurrentBpm = options[(options.indexOf(sleepCurrentBpm) + 1) % options.size] as Int
        // This redraw passes only fifteen boxes and null for the panels, scroll view and dialog.
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15), null, null, null, null, ref, sleepNebulaCanvasView, linearLayout, textView1, textView2, null).redraw()
    }

    /** Next chart mode of [list] (ChartModeCycleClickListener). */
    @Suppress("UNUSED_PARAMETER")
    fun onChartModeCycleClick(
        list: List<*>,
        sleepNebulaCanvasView: SleepNebulaCanvasView,
        objectRef1: Ref.ObjectRef<*>,
        objectRef2: Ref.ObjectRef<*>,
        objectRef3: Ref.ObjectRef<*>,
        objectRef4: Ref.ObjectRef<*>,
        objectRef5: Ref.ObjectRef<*>,
        objectRef6: Ref.ObjectRef<*>,
        objectRef7: Ref.ObjectRef<*>,
        objectRef8: Ref.ObjectRef<*>,
        objectRef9: Ref.ObjectRef<*>,
        objectRef10: Ref.ObjectRef<*>,
        linearLayout: LinearLayout,
        textView1: TextView,
        textView2: TextView,
        objectRef11: Ref.ObjectRef<*>,
        objectRef12: Ref.ObjectRef<*>,
        objectRef13: Ref.ObjectRef<*>,
        objectRef14: Ref.ObjectRef<*>,
        objectRef15: Ref.ObjectRef<*>,
        ref: Ref.BooleanRef,
        it: View,
    ): Unit {
        // Cycles like the tempo: the mode after the current one, wrapping at the end, or the
        // list's first entry if the current mode is missing. The list must be non-empty.
        sleepChartMode = list[(list.indexOf(sleepChartMode) + 1) % list.size] as Int
        // Redraws with the same reduced argument set as the tempo handler.
        SleepSanctuaryParts(this, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15), null, null, null, null, ref, sleepNebulaCanvasView, linearLayout, textView1, textView2, null).redraw()
    }

    companion object {
        /** The code of the permission request the app makes when it opens. */
        const val RUNTIME_PERMISSIONS_REQUEST = 1

        /** Closes the sleep sanctuary dialog, stopping its replay (CancelDialogClickListener). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onCancelDialogClick(
            activity: MainActivity,
            stateRef1: Ref.ObjectRef<*>,
            stateRef2: Ref.ObjectRef<*>,
            stateRef3: Ref.ObjectRef<*>,
            stateRef4: Ref.ObjectRef<*>,
            stateRef5: Ref.ObjectRef<*>,
            stateRef6: Ref.ObjectRef<*>,
            stateRef7: Ref.ObjectRef<*>,
            stateRef8: Ref.ObjectRef<*>,
            stateRef9: Ref.ObjectRef<*>,
            stateRef10: Ref.ObjectRef<*>,
            stateRef11: Ref.ObjectRef<*>,
            stateRef12: Ref.ObjectRef<*>,
            stateRef13: Ref.ObjectRef<*>,
            stateRef14: Ref.ObjectRef<*>,
            stateRef15: Ref.ObjectRef<*>,
            stateRef16: Ref.ObjectRef<*>,
            panel1: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scrollView: ScrollView,
            flagRef: Ref.BooleanRef,
            canvasView: SleepNebulaCanvasView,
            panel4: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            v: View,
        ): Unit {
            // The flag is cleared before the job is cancelled, so anything still checking it sees
            // replay as stopped.
            activity.isSleepReplayPlaying = false
            activity.sleepReplayTickerJob?.cancel()
            // The dialog is dismissed without a redraw; its views are discarded with it.
            dialog.dismiss()
        }

        /** Section chip (SleepSectionChipClickListener): scrolls the dialog body to section [section] (live, chart, records). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSleepSectionChipClick(
            activity: MainActivity,
            section: Int,
            scrollView: ScrollView,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // section must be 0, 1 or 2. Section 1 scrolls to linearLayout2's top offset within
            // the scroll content.
            scrollView.scrollTo(0, listOf(linearLayout1, linearLayout2, linearLayout3)[section].top)
        }

        /** Replay play/pause (ReplayPlayPauseClickListener). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onReplayPlayPauseClick(
            activity: MainActivity,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            scrollView: ScrollView,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // The same sixteen boxes and views as the other dialog handlers, in the same order.
            val p = SleepSanctuaryParts(activity, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, booleanRef, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog)
            // Toggles on the activity's replay flag.
            if (activity.isSleepReplayPlaying) p.pauseReplay() else p.startReplay()
        }

        /** Replay restart (ReplayRestartClickListener): from the start of the night. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onReplayRestartClick(
            activity: MainActivity,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            scrollView: ScrollView,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // The cursor goes to 0 before replay starts, so playback always begins at the first
            // sample.
            activity.sleepReplayCursorFrac = 0f
            SleepSanctuaryParts(activity, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, booleanRef, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).startReplay()
        }

        /** Back to the live night (LiveNightClickListener): drops the picked record and the replay cursor. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onLiveNightClick(
            activity: MainActivity,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            scrollView: ScrollView,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // Drops the picked record and the cursor first, so the rows and the pause redraw show
            // the live night.
            activity.selectedSleepRecord = null
            activity.sleepReplayCursorFrac = 0f
            val p = SleepSanctuaryParts(activity, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, booleanRef, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog)
            // Record rows are refilled so no row stays marked as picked.
            p.fillRecordRows()
            // Pausing also stops any replay that was running on the record.
            p.pauseReplay()
        }

        /** Chart mode chip (ChartModeChipClickListener): mode [mode] of the scientific chart. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onChartModeChipClick(
            activity: MainActivity,
            mode: Int,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            scrollView: ScrollView,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // Sets the mode directly rather than cycling.
            activity.sleepChartMode = mode
            activity.highlightSleepChip(view)
            SleepSanctuaryParts(activity, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, booleanRef, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
        }

        /** Replay speed chip [chip] (ReplaySpeedChipClickListener): speed [speed]x. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onReplaySpeedChipClick(
            activity: MainActivity,
            speed: Int,
            chip: TextView,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout1: LinearLayout,
            linearLayout2: LinearLayout,
            linearLayout3: LinearLayout,
            scrollView: ScrollView,
            booleanRef: Ref.BooleanRef,
            sleepNebulaCanvasView: SleepNebulaCanvasView,
            linearLayout4: LinearLayout,
            textView1: TextView,
            textView2: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            activity.sleepReplaySpeedMultiplier = speed
            // Highlights the chip passed in, not the clicked view.
            activity.highlightSleepChip(chip)
            SleepSanctuaryParts(activity, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout1, linearLayout2, linearLayout3, scrollView, booleanRef, sleepNebulaCanvasView, linearLayout4, textView1, textView2, dialog).redraw()
        }

        /** Calibration button (CalibrationClickListener): starts or stops the calibration probe (SleepCalibrationProbe). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onCalibrationClick(
            activity: MainActivity,
            holder1: Ref.ObjectRef<*>,
            holder2: Ref.ObjectRef<*>,
            holder3: Ref.ObjectRef<*>,
            holder4: Ref.ObjectRef<*>,
            holder5: Ref.ObjectRef<*>,
            holder6: Ref.ObjectRef<*>,
            holder7: Ref.ObjectRef<*>,
            holder8: Ref.ObjectRef<*>,
            holder9: Ref.ObjectRef<*>,
            holder10: Ref.ObjectRef<*>,
            holder11: Ref.ObjectRef<*>,
            holder12: Ref.ObjectRef<*>,
            holder13: Ref.ObjectRef<*>,
            holder14: Ref.ObjectRef<*>,
            holder15: Ref.ObjectRef<*>,
            holder16: Ref.ObjectRef<*>,
            panel: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scroll: ScrollView,
            flag: Ref.BooleanRef,
            canvas: SleepNebulaCanvasView,
            footer: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // Built first so the same parts object can redraw after the toggle.
            val p = SleepSanctuaryParts(activity, listOf(holder1, holder2, holder3, holder4, holder5, holder6, holder7, holder8, holder9, holder10, holder11, holder12, holder13, holder14, holder15, holder16), panel, panel2, panel3, scroll, flag, canvas, footer, titleView, subtitleView, dialog)
            // A second tap turns calibration off. Turning it on creates fresh, empty boxes with
            // the boot flag false, so each run starts with new buffers. The clicked view must be a
            // TextView, since it is cast.
            activity.sleepCalibrationProbe = if (activity.sleepCalibrationProbe != null) null else SleepCalibrationProbe(
                activity, dialog, canvas, Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(),
                Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), panel, view as TextView, subtitleView, Ref.ObjectRef(),
                Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), Ref.BooleanRef(),
            )
            // Redraws after the toggle, so the redraw sees the new probe state.
            p.redraw()
            // Runs the new probe once at once; when calibration was just turned off, the ?. does
            // nothing.
            activity.sleepCalibrationProbe?.invoke()
        }

        /** Simulation test button (SimulationTestClickListener): starts or stops the simulated heart rate; its job is box 16. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSimulationTestClick(
            activity: MainActivity,
            holder1: Ref.ObjectRef<*>,
            holder2: Ref.ObjectRef<*>,
            holder3: Ref.ObjectRef<*>,
            holder4: Ref.ObjectRef<*>,
            holder5: Ref.ObjectRef<*>,
            holder6: Ref.ObjectRef<*>,
            holder7: Ref.ObjectRef<*>,
            holder8: Ref.ObjectRef<*>,
            holder9: Ref.ObjectRef<*>,
            holder10: Ref.ObjectRef<*>,
            holder11: Ref.ObjectRef<*>,
            holder12: Ref.ObjectRef<*>,
            holder13: Ref.ObjectRef<*>,
            holder14: Ref.ObjectRef<*>,
            holder15: Ref.ObjectRef<*>,
            holder16: Ref.ObjectRef<*>,
            panel: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scroll: ScrollView,
            flag: Ref.BooleanRef,
            canvas: SleepNebulaCanvasView,
            footer: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // Box 16 is taken to hold the simulation job.
            @Suppress("UNCHECKED_CAST")
            val job = holder16 as Ref.ObjectRef<Job?>
            // Only an active job is cancelled. A finished job that is still stored counts as
            // stopped, and a tap starts a new one.
            if (job.element?.isActive == true) { job.element?.cancel(); job.element = null } else job.element = activity.launchSleepSimulationTest()
            (view as TextView).text = if (job.element != null) activity.tr("🧪 停止模拟", "🧪 Stop simulation", "🧪 シミュレーション停止") else activity.tr("🧪 模拟测试", "🧪 Simulation test", "🧪 シミュレーションテスト")
            // The redraw follows the label change, with all sixteen boxes.
            SleepSanctuaryParts(activity, listOf(holder1, holder2, holder3, holder4, holder5, holder6, holder7, holder8, holder9, holder10, holder11, holder12, holder13, holder14, holder15, holder16), panel, panel2, panel3, scroll, flag, canvas, footer, titleView, subtitleView, dialog).redraw()
        }

        /** Soundscape scene chip (SoundscapeSceneChipClickListener): [enabled] = already chosen; scene [index]. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSoundscapeSceneChipClick(
            enabled: Boolean,
            activity: MainActivity,
            text: String,
            index: Int,
            holder4: Ref.ObjectRef<*>,
            holder5: Ref.ObjectRef<*>,
            holder6: Ref.ObjectRef<*>,
            holder7: Ref.ObjectRef<*>,
            holder8: Ref.ObjectRef<*>,
            holder9: Ref.ObjectRef<*>,
            holder10: Ref.ObjectRef<*>,
            holder11: Ref.ObjectRef<*>,
            holder12: Ref.ObjectRef<*>,
            holder13: Ref.ObjectRef<*>,
            holder14: Ref.ObjectRef<*>,
            holder15: Ref.ObjectRef<*>,
            holder16: Ref.ObjectRef<*>,
            holder17: Ref.ObjectRef<*>,
            holder18: Ref.ObjectRef<*>,
            holder19: Ref.ObjectRef<*>,
            panel: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scroll: ScrollView,
            flag: Ref.BooleanRef,
            canvas: SleepNebulaCanvasView,
            footer: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            // An already chosen chip returns before anything changes.
            if (enabled) return
            activity.sleepSceneIndex = index
            activity.highlightSleepChip(view)
            // The holder parameters begin at holder4, and holder4 to holder19 are the sixteen
            // boxes in order.
            SleepSanctuaryParts(activity, listOf(holder4, holder5, holder6, holder7, holder8, holder9, holder10, holder11, holder12, holder13, holder14, holder15, holder16, holder17, holder18, holder19), panel, panel2, panel3, scroll, flag, canvas, footer, titleView, subtitleView, dialog).redraw()
        }

        /** Binaural band chip (BinauralBandChipClickListener): [enabled] = already chosen; band [index]. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onBinauralBandChipClick(
            enabled: Boolean,
            activity: MainActivity,
            text: String,
            index: Int,
            holder4: Ref.ObjectRef<*>,
            holder5: Ref.ObjectRef<*>,
            holder6: Ref.ObjectRef<*>,
            holder7: Ref.ObjectRef<*>,
            holder8: Ref.ObjectRef<*>,
            holder9: Ref.ObjectRef<*>,
            holder10: Ref.ObjectRef<*>,
            holder11: Ref.ObjectRef<*>,
            holder12: Ref.ObjectRef<*>,
            holder13: Ref.ObjectRef<*>,
            holder14: Ref.ObjectRef<*>,
            holder15: Ref.ObjectRef<*>,
            holder16: Ref.ObjectRef<*>,
            holder17: Ref.ObjectRef<*>,
            holder18: Ref.ObjectRef<*>,
            holder19: Ref.ObjectRef<*>,
            panel: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scroll: ScrollView,
            flag: Ref.BooleanRef,
            canvas: SleepNebulaCanvasView,
            footer: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            view: View,
        ): Unit {
            if (enabled) return
            // The index must be valid for SLEEP_BINAURAL_HZ, which updateLiveTelemetry reads.
            activity.sleepBinauralBandIndex = index
            activity.highlightSleepChip(view)
            SleepSanctuaryParts(activity, listOf(holder4, holder5, holder6, holder7, holder8, holder9, holder10, holder11, holder12, holder13, holder14, holder15, holder16, holder17, holder18, holder19), panel, panel2, panel3, scroll, flag, canvas, footer, titleView, subtitleView, dialog).redraw()
        }

        /** Click target of StemPresetChipClickListener: preset chip [index] of [items] moves the stem sliders and sends the level to [action]. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun onStemPresetChipClick(
            action: Function1<*, *>,
            index: Int,
            bars: Array<SeekBar>,
            label: TextView,
            items: List<*>,
            activity: MainActivity,
            text: String,
            view: View,
        ): Unit {
            // items must hold Pair<Int, TextView> entries. Example: a preset of 120 is clamped to
            // 100, every bar is set to 100, and the action receives 1.0.
            val pct = ((items[index] as Pair<Int, TextView>).first).coerceIn(0, 100)
            bars.forEach { it.progress = pct }
            (action as (Double) -> Unit)(pct / 100.0)
            // Refreshes the badge and chip colours for the new percent.
            refreshVisualState(label, items as List<Pair<Int, TextView>>, activity, text, pct)
        }

        /** Click target of StemResetClickListener: resets the stem sliders to the level [first] gives and sends it to [second]. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun onStemResetClick(
            first: Function0<*>,
            second: Function1<*, *>,
            bars: Array<SeekBar>,
            label: TextView,
            items: List<*>,
            activity: MainActivity,
            text: String,
            view: View,
        ): Unit {
            // first must return a Number. The level is clamped to 0..1 before use.
            val level = (first() as Number).toDouble().coerceIn(0.0, 1.0)
            // Example: 0.456 becomes 46 % on the bars, while second still receives the unrounded
            // 0.456.
            val pct = (level * 100).roundToInt()
            bars.forEach { it.progress = pct }
            (second as (Double) -> Unit)(level)
            refreshVisualState(label, items as List<Pair<Int, TextView>>, activity, text, pct)
        }

        /** Click target of BleRescanClickListener: the scanner's rescan. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onBleRescanClick(
            activity: MainActivity,
            adapter: BluetoothAdapter,
            enabled: Boolean,
            statusView: TextView,
            manager: BluetoothManager,
            panel: LinearLayout,
            view: View,
        ): Unit {
            // Hands every captured scanner part straight to startBleDeviceScan.
            activity.startBleDeviceScan(adapter, enabled, statusView, manager, panel)
        }

        /** Click target of StationStartStopClickListener: station panel. */
        @JvmStatic
        fun onStationStartStopClick(
            flag: Ref.BooleanRef,
            items: List<*>,
            container: LinearLayout,
            label: TextView,
            count: Ref.IntRef,
            valueLabel: TextView,
            activity: MainActivity,
            flag2: Ref.BooleanRef,
            index2: Ref.IntRef,
            index3: Ref.IntRef,
            index4: Ref.IntRef,
            index5: Ref.IntRef,
            flag3: Ref.BooleanRef,
            holder: Ref.ObjectRef<*>,
            index6: Ref.IntRef,
            startButton: Button,
            enabled: Boolean,
            stopButton: Button,
            view: View,
        ): Unit {
            // Forwards all arguments unchanged, including the clicked view.
            startStopStation(flag, items, container, label, count, valueLabel, activity, flag2, index2, index3, index4, index5, flag3, holder, index6, startButton, enabled, stopButton, view)
        }

        /** Click target of StationResetClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onStationResetClick(
            flag: Ref.BooleanRef,
            activity: MainActivity,
            index1: Ref.IntRef,
            index2: Ref.IntRef,
            label: TextView,
            index3: Ref.IntRef,
            index4: Ref.IntRef,
            view: View,
        ): Unit {
            // The clicked view is not forwarded.
            resetStation(flag, activity, index1, index2, label, index3, index4)
        }

        /** Click target of SlowSegmentPlusClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSlowSegmentPlusClick(
            index1: Ref.IntRef,
            step: Int,
            index2: Ref.IntRef,
            flag: Ref.BooleanRef,
            activity: MainActivity,
            index3: Ref.IntRef,
            index4: Ref.IntRef,
            label: TextView,
            index5: Ref.IntRef,
            view: View,
        ): Unit {
            // +1 for the slow segment, with the slow METs constant; the last argument is the fifth
            // IntRef.
            stepStationSegment(1, STATION_SLOW_METS, index1, step, index2, index3, flag, activity, label, index4, index5)
        }

        /** Click target of SlowSegmentMinusClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSlowSegmentMinusClick(
            index1: Ref.IntRef,
            step: Int,
            flag: Ref.BooleanRef,
            activity: MainActivity,
            index2: Ref.IntRef,
            label: TextView,
            index3: Ref.IntRef,
            index4: Ref.IntRef,
            view: View,
        ): Unit {
            // −1 for the slow segment, with null in the last slot, as the fast minus handler also
            // does.
            stepStationSegment(-1, STATION_SLOW_METS, index1, step, index2, index3, flag, activity, label, index4, null)
        }

        /** Trend nights chip (TrendNightsChipClickListener): the trend shows the last [index1] nights. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onTrendNightsChipClick(
            activity: MainActivity,
            index1: Int,
            dialog2: Dialog,
            canvasView3: SleepNebulaCanvasView,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            linearLayout14: LinearLayout,
            textView15: TextView,
            textView16: TextView,
            objectRef17: Ref.ObjectRef<*>,
            objectRef18: Ref.ObjectRef<*>,
            objectRef19: Ref.ObjectRef<*>,
            objectRef20: Ref.ObjectRef<*>,
            objectRef21: Ref.ObjectRef<*>,
            booleanRef22: Ref.BooleanRef,
            objectRef23: Ref.ObjectRef<*>,
            linearLayout24: LinearLayout,
            linearLayout25: LinearLayout,
            linearLayout26: LinearLayout,
            scrollView27: ScrollView,
            view: View,
        ): Unit {
            // The index is stored as the night count, so the trend takes that many of the newest
            // records.
            activity.sleepTrendNights = index1
            activity.highlightSleepChip(view)
            // The sixteen boxes are objectRef4–13 followed by objectRef17–21 and objectRef23, in
            // that order.
            SleepSanctuaryParts(activity, listOf(objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef17, objectRef18, objectRef19, objectRef20, objectRef21, objectRef23), linearLayout24, linearLayout25, linearLayout26, scrollView27, booleanRef22, canvasView3, linearLayout14, textView15, textView16, dialog2).redraw()
        }

        /** Breath guide chip (BreathGuideChipClickListener): [flag0] = already chosen; pattern [index3]. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onBreathGuideChipClick(
            flag0: Boolean,
            activity1: MainActivity,
            text2: String,
            index3: Int,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            objectRef17: Ref.ObjectRef<*>,
            objectRef18: Ref.ObjectRef<*>,
            objectRef19: Ref.ObjectRef<*>,
            linearLayout20: LinearLayout,
            linearLayout21: LinearLayout,
            linearLayout22: LinearLayout,
            scrollView23: ScrollView,
            booleanRef24: Ref.BooleanRef,
            canvasView25: SleepNebulaCanvasView,
            linearLayout26: LinearLayout,
            textView27: TextView,
            textView28: TextView,
            dialog29: Dialog,
            view: View,
        ): Unit {
            // An already chosen chip returns at once.
            if (flag0) return
            // Must be a valid index into SLEEP_BREATH_PATTERNS.
            activity1.sleepBreathPatternIndex = index3
            activity1.highlightSleepChip(view)
            SleepSanctuaryParts(activity1, listOf(objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16, objectRef17, objectRef18, objectRef19), linearLayout20, linearLayout21, linearLayout22, scrollView23, booleanRef24, canvasView25, linearLayout26, textView27, textView28, dialog29).redraw()
        }

        /**
         * Redraws the sleep sanctuary dialog from the sleep state: nebula, oscilloscope, banner and
         * fusion lines, the scientific chart (the picked record or the live night, cursor at
         * sleepReplayCursorFrac), the multi-night trend, the calibration and simulation buttons,
         * the blackout clock, the status line and the replay header, event pill, readout,
         * play/pause and seek bar (moved with the programmatic flag up).
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun updateLiveTelemetry(
            activity: MainActivity, nebulaView: SleepNebulaCanvasView,
            activeOscilloscopeView: Ref.ObjectRef<SleepBreathOscilloscopeView?>,
            activeTvSceneBannerTitle: Ref.ObjectRef<TextView?>, activeTvSceneBannerDetail: Ref.ObjectRef<TextView?>,
            activeTvHrFusionLine: Ref.ObjectRef<TextView?>, activeTvBreathFusionLine: Ref.ObjectRef<TextView?>,
            activeTvEchoCancelLine: Ref.ObjectRef<TextView?>,
            activeScientificChartView: Ref.ObjectRef<SleepScientificChartCanvasView?>,
            activeMultiDayChartView: Ref.ObjectRef<SleepMultiDayTrendChartView?>,
            activeBtnCalib: Ref.ObjectRef<TextView?>, activeBtnSimTest: Ref.ObjectRef<TextView?>,
            blackoutOverlay: LinearLayout, blackoutClockTv: TextView, subHeaderTv: TextView,
            activeTvReplayHeader: Ref.ObjectRef<TextView?>, activeTvReplayEventPill: Ref.ObjectRef<TextView?>,
            activeTvReplayReadout: Ref.ObjectRef<TextView?>, activeBtnReplayPlayPause: Ref.ObjectRef<TextView?>,
            activeSeekBarReplay: Ref.ObjectRef<SeekBar?>, isUpdatingReplaySeekBarProgrammatically: Ref.BooleanRef,
        ) {
            val a = activity
            // A picked record switches most readings below from live data to the record.
            val rec = a.selectedSleepRecord
            val hr = a.shownSleepHrSeries()
            // Clamped again here, so out-of-range cursors from any handler read as 0 or 1.
            val frac = a.sleepReplayCursorFrac.coerceIn(0f, 1f)
            // Replay mode is on when a record is picked, when replay plays, or when the live
            // cursor has moved past 0.
            val replaying = rec != null || a.isSleepReplayPlaying || frac > 0f
            // Example: 9 samples at frac 0.5 give index 4. On an empty series the index is not
            // valid and getOrNull below gives null.
            val at = ((hr.size - 1) * frac).roundToInt()
            // While replaying, the heart rate comes from the series at the cursor, and 0 if none
            // exists; otherwise it is the live fused rate.
            val liveBpm = if (replaying) hr.getOrNull(at) ?: 0 else a.sleepFusedHrBpm
            // The elapsed time is taken from the wall clock, and is 0 whenever no session plays.
            val elapsedSec = if (a.isSleepSanctuaryPlaying) ((System.currentTimeMillis() - a.sleepSessionStartUtcMs) / 1000).toInt() else 0
            nebulaView.heartRateBpm = liveBpm
            nebulaView.targetBpm = a.sleepCurrentBpm
            // A picked record shows its own series; the live trace is copied, so later additions
            // do not reach the view's list.
            nebulaView.hrTrace = if (rec != null) rec.hrSeries else a.sleepSessionHrTrace.toList()
            // A paused session is drawn as not playing.
            nebulaView.isSessionPlaying = a.isSleepSanctuaryPlaying && !a.isSleepSanctuaryPaused
            nebulaView.invalidate()
            // Only the newest 64 intervals feed the oscilloscope and the RMSSD.
            val rr = a.sleepRrIntervalsMs.takeLast(64)
            activeOscilloscopeView.element?.let { it.samples = rr.map { ms -> ms.toFloat() }; it.invalidate() }
            // Each scene row holds the Chinese, English and Japanese names at indexes 0, 1 and 2.
            val scene = SLEEP_SCENES[a.sleepSceneIndex]
            val state = when {
                !a.isSleepSanctuaryPlaying -> a.tr("待机", "Standby", "待機")
                a.isSleepSanctuaryPaused -> a.tr("已暂停", "Paused", "一時停止中")
                else -> a.tr("入睡中", "Sleeping", "睡眠中") + String.format(" %02d:%02d", elapsedSec / 60, elapsedSec % 60)
            }
            activeTvSceneBannerTitle.element?.text = "🌌 ${a.tr(scene[0], scene[1], scene[2])} · $state"
            // Every value in the detail line is read from the activity's current picks, so each
            // chip change shows on the next redraw.
            activeTvSceneBannerDetail.element?.text = a.tr(
                "双耳节拍 ${SLEEP_BINAURAL_HZ[a.sleepBinauralBandIndex].roundToInt()} Hz · 呼吸 ${SLEEP_BREATH_PATTERNS[a.sleepBreathPatternIndex]} · 音量 ${a.sleepVolumePct}% · 定时 ${a.sleepTimerMinutes} 分钟",
                "Binaural ${SLEEP_BINAURAL_HZ[a.sleepBinauralBandIndex].roundToInt()} Hz · breath ${SLEEP_BREATH_PATTERNS[a.sleepBreathPatternIndex]} · volume ${a.sleepVolumePct}% · timer ${a.sleepTimerMinutes} min",
                "バイノーラル ${SLEEP_BINAURAL_HZ[a.sleepBinauralBandIndex].roundToInt()} Hz · 呼吸 ${SLEEP_BREATH_PATTERNS[a.sleepBreathPatternIndex]} · 音量 ${a.sleepVolumePct}% · タイマー ${a.sleepTimerMinutes} 分",
            )
            // A heart rate of 0 is shown as "--".
            val bpmText = if (liveBpm > 0) "$liveBpm" else "--"
            activeTvHrFusionLine.element?.text = a.tr("❤ 心率 $bpmText BPM · 目标节拍 ${a.sleepCurrentBpm} BPM", "❤ HR $bpmText BPM · target tempo ${a.sleepCurrentBpm} BPM", "❤ 心拍 $bpmText BPM · 目標テンポ ${a.sleepCurrentBpm} BPM")
            // Example: intervals [800, 820, 790] give differences 20 and −30, squares 400 and 900,
            // a mean of 650 and √650 ≈ 25.5, which rounds to 25. Fewer than two intervals show 0.
            val rmssd = if (rr.size < 2) 0 else sqrt(rr.zipWithNext { x, y -> ((y - x) * (y - x)).toDouble() }.average()).roundToInt()
            activeTvBreathFusionLine.element?.text = a.tr("🫁 R-R ${rr.size} 个 · RMSSD $rmssd ms", "🫁 R-R ${rr.size} · RMSSD $rmssd ms", "🫁 R-R ${rr.size} 個 · RMSSD $rmssd ms")
            // Only an active, unpaused session shows the "on" text.
            activeTvEchoCancelLine.element?.text = if (a.isSleepSanctuaryPlaying && !a.isSleepSanctuaryPaused) a.tr("🔇 回声消除：已开启（扣除声景参考）", "🔇 Echo cancel: on (soundscape reference removed)", "🔇 エコーキャンセル：オン") else a.tr("🔇 回声消除：关闭", "🔇 Echo cancel: off", "🔇 エコーキャンセル：オフ")
            activeScientificChartView.element?.let {
                it.chartMode = a.sleepChartMode
                // Only the language part of the tag is used, so "en-US" becomes "en".
                it.langCode = a.currentLocale.tag.substringBefore('-')
                it.hrSeries = hr
                // A picked record has no tempo series, so the chart draws none.
                it.tempoSeries = if (rec != null) emptyList() else a.sleepSessionTargetBpmTrace.map { b -> b.roundToInt() }
                it.binauralHzSeries = listOf(SLEEP_BINAURAL_HZ[a.sleepBinauralBandIndex])
                it.totalDurationSec = rec?.durationSec ?: elapsedSec
                // For a record the elapsed time follows the cursor: 28 800 s at frac 0.25 gives 7
                // 200.
                it.elapsedSec = if (rec != null) (rec.durationSec * frac).roundToInt() else elapsedSec
                it.isReplayPlaying = a.isSleepReplayPlaying
                // −1 tells the chart to draw no scrub cursor while live.
                it.scrubFraction = if (replaying) frac else -1f
                it.replaySpeedMultiplier = a.sleepReplaySpeedMultiplier
                it.invalidate()
            }
            activeMultiDayChartView.element?.let {
                // Records are stored newest first, so the first N are taken and reversed to run
                // oldest to newest. A night without heart-rate samples plots 0.
                it.nightlyValues = a.sleepSessionRecords.take(a.sleepTrendNights).reversed().map { n -> if (n.hrSeries.isEmpty()) 0f else n.hrSeries.average().toFloat() }
                it.invalidate()
            }
            activeBtnCalib.element?.text = if (a.sleepCalibrationProbe != null) a.tr("📐 停止校准", "📐 Stop calibration", "📐 校正停止") else a.tr("📐 校准", "📐 Calibrate", "📐 校正")
            activeBtnSimTest.element?.let {
                // Set only while empty, so the label written by onSimulationTestClick is not
                // overwritten.
                if (it.text.isEmpty()) it.text = a.tr("🧪 模拟测试", "🧪 Simulation test", "🧪 シミュレーションテスト")
                // Disabled with a connected strap and drawn at 40 % opacity.
                it.isEnabled = !a.isBleHrDeviceConnected
                it.alpha = if (it.isEnabled) 1f else 0.4f
            }
            // The clock uses the device's default time zone with a fixed 24-hour format.
            blackoutClockTv.text = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(java.util.Date())
            subHeaderTv.text = if (a.isBleHrDeviceConnected) a.tr("心率带已连接：${a.connectedBleDeviceName}", "HR strap connected: ${a.connectedBleDeviceName}", "心拍ベルト接続中：${a.connectedBleDeviceName}")
                else a.tr("未连接心率带（可用模拟测试）", "No HR strap connected (simulation test available)", "心拍ベルト未接続（シミュレーション可）")
            activeTvReplayHeader.element?.text = if (rec != null) a.tr("回放：", "Replay: ", "再生：") + java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(rec.startUtcMs))
                else a.tr("今夜实时曲线", "Tonight, live", "今夜のライブ")
            activeTvReplayEventPill.element?.text = when {
                // No pill while live or with an empty series.
                !replaying || hr.isEmpty() -> ""
                // Matches only the first minimum. For [64, 58, 61, 58], a cursor on index 1 shows
                // the nadir pill and one on index 3 shows the plain one.
                at == hr.indexOf(hr.min()) -> a.tr("⤓ 心率谷底 ${hr[at]} BPM", "⤓ HR nadir ${hr[at]} BPM", "⤓ 心拍ナディア ${hr[at]} BPM")
                else -> "❤ ${hr[at]} BPM"
            }
            activeSeekBarReplay.element?.let {
                // The flag is raised around the programmatic move, so a seek listener that checks
                // it can ignore this change instead of treating it as a user scrub.
                isUpdatingReplaySeekBarProgrammatically.element = true
                // The cursor is written as frac × 1000, so 0.25 becomes 250.
                it.progress = (frac * 1000).roundToInt()
                isUpdatingReplaySeekBarProgrammatically.element = false
            }
            activeBtnReplayPlayPause.element?.text = if (a.isSleepReplayPlaying) a.tr("⏸ 暂停", "⏸ Pause", "⏸ 一時停止") else a.tr("▶ 回放", "▶ Replay", "▶ 再生")
            // Example: frac 0.4 at speed 2 reads "40% · 2x".
            activeTvReplayReadout.element?.text = "${(frac * 100).roundToInt()}% · ${a.sleepReplaySpeedMultiplier}x"
        }

        /** Chart scrub callback (SleepChartScrubCallback): moves the sleep replay cursor and redraws. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSleepChartScrub(
            activity0: MainActivity,
            canvasView1: SleepNebulaCanvasView,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            linearLayout12: LinearLayout,
            textView13: TextView,
            textView14: TextView,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            objectRef17: Ref.ObjectRef<*>,
            objectRef18: Ref.ObjectRef<*>,
            objectRef19: Ref.ObjectRef<*>,
            booleanRef20: Ref.BooleanRef,
            p1: Float,
        ): Unit {
            // The scrub position is clamped to 0..1 before it is stored.
            activity0.sleepReplayCursorFrac = p1.coerceIn(0f, 1f)
            // The boxes are cast to the element types updateLiveTelemetry expects. The listener
            // must supply them in this order, or a cast fails at run time.
            @Suppress("UNCHECKED_CAST")
            updateLiveTelemetry(
                activity0, canvasView1, objectRef2 as Ref.ObjectRef<SleepBreathOscilloscopeView?>,
                objectRef3 as Ref.ObjectRef<TextView?>, objectRef4 as Ref.ObjectRef<TextView?>, objectRef5 as Ref.ObjectRef<TextView?>,
                objectRef6 as Ref.ObjectRef<TextView?>, objectRef7 as Ref.ObjectRef<TextView?>,
                objectRef8 as Ref.ObjectRef<SleepScientificChartCanvasView?>, objectRef9 as Ref.ObjectRef<SleepMultiDayTrendChartView?>,
                objectRef10 as Ref.ObjectRef<TextView?>, objectRef11 as Ref.ObjectRef<TextView?>, linearLayout12, textView13, textView14,
                objectRef15 as Ref.ObjectRef<TextView?>, objectRef16 as Ref.ObjectRef<TextView?>, objectRef17 as Ref.ObjectRef<TextView?>,
                objectRef18 as Ref.ObjectRef<TextView?>, objectRef19 as Ref.ObjectRef<SeekBar?>, booleanRef20,
            )
        }

        /** Nadir button (NadirClickListener): stops the replay at the night's lowest heart rate. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onNadirClick(
            activity0: MainActivity,
            objectRef1: Ref.ObjectRef<*>,
            objectRef2: Ref.ObjectRef<*>,
            objectRef3: Ref.ObjectRef<*>,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            objectRef16: Ref.ObjectRef<*>,
            linearLayout17: LinearLayout,
            linearLayout18: LinearLayout,
            linearLayout19: LinearLayout,
            scrollView20: ScrollView,
            booleanRef21: Ref.BooleanRef,
            canvasView22: SleepNebulaCanvasView,
            linearLayout23: LinearLayout,
            textView24: TextView,
            textView25: TextView,
            dialog26: Dialog,
            view: View,
        ): Unit {
            // Uses the same series the chart shows: the picked record's or the live night's.
            val hr = activity0.shownSleepHrSeries()
            // Example: [70, 62, 58, 61] has its first minimum at index 2, giving a cursor of 2 / 3
            // ≈ 0.667. A series of one sample or none leaves the cursor unchanged.
            if (hr.size > 1) activity0.sleepReplayCursorFrac = hr.indexOf(hr.min()) / (hr.size - 1f)
            // Pausing stops playback at the nadir and redraws there.
            SleepSanctuaryParts(activity0, listOf(objectRef1, objectRef2, objectRef3, objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef16), linearLayout17, linearLayout18, linearLayout19, scrollView20, booleanRef21, canvasView22, linearLayout23, textView24, textView25, dialog26).pauseReplay()
        }

        /** Record ▶ (SleepRecordReplayClickListener): picks [sleepSessionRecord2] (from its start unless [flag0], already picked) and, with [flag3], replays it. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSleepRecordReplayClick(
            flag0: Boolean,
            activity1: MainActivity,
            sleepSessionRecord2: MainActivity.SleepSessionRecord,
            flag3: Boolean,
            dialog4: Dialog,
            canvasView5: SleepNebulaCanvasView,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            objectRef14: Ref.ObjectRef<*>,
            objectRef15: Ref.ObjectRef<*>,
            linearLayout16: LinearLayout,
            textView17: TextView,
            textView18: TextView,
            objectRef19: Ref.ObjectRef<*>,
            objectRef20: Ref.ObjectRef<*>,
            objectRef21: Ref.ObjectRef<*>,
            objectRef22: Ref.ObjectRef<*>,
            objectRef23: Ref.ObjectRef<*>,
            booleanRef24: Ref.BooleanRef,
            objectRef25: Ref.ObjectRef<*>,
            linearLayout26: LinearLayout,
            linearLayout27: LinearLayout,
            linearLayout28: LinearLayout,
            scrollView29: ScrollView,
            view: View,
        ): Unit {
            activity1.selectedSleepRecord = sleepSessionRecord2
            // Unless the record was already picked, the cursor restarts at 0; picking it again
            // keeps the position.
            if (!flag0) activity1.sleepReplayCursorFrac = 0f
            val p = SleepSanctuaryParts(activity1, listOf(objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef14, objectRef15, objectRef19, objectRef20, objectRef21, objectRef22, objectRef23, objectRef25), linearLayout26, linearLayout27, linearLayout28, scrollView29, booleanRef24, canvasView5, linearLayout16, textView17, textView18, dialog4)
            p.fillRecordRows()
            // With flag3 the replay starts; otherwise only a redraw happens.
            if (flag3) p.startReplay() else p.redraw()
        }

        /** Blackout button (BlackoutClickListener): shows the dark clock overlay at the top of the body. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onBlackoutClick(
            activity0: MainActivity,
            scrollView1: ScrollView,
            dialog2: Dialog,
            canvasView3: SleepNebulaCanvasView,
            objectRef4: Ref.ObjectRef<*>,
            objectRef5: Ref.ObjectRef<*>,
            objectRef6: Ref.ObjectRef<*>,
            objectRef7: Ref.ObjectRef<*>,
            objectRef8: Ref.ObjectRef<*>,
            objectRef9: Ref.ObjectRef<*>,
            objectRef10: Ref.ObjectRef<*>,
            objectRef11: Ref.ObjectRef<*>,
            objectRef12: Ref.ObjectRef<*>,
            objectRef13: Ref.ObjectRef<*>,
            linearLayout14: LinearLayout,
            textView15: TextView,
            textView16: TextView,
            objectRef17: Ref.ObjectRef<*>,
            objectRef18: Ref.ObjectRef<*>,
            objectRef19: Ref.ObjectRef<*>,
            objectRef20: Ref.ObjectRef<*>,
            objectRef21: Ref.ObjectRef<*>,
            booleanRef22: Ref.BooleanRef,
            objectRef23: Ref.ObjectRef<*>,
            linearLayout24: LinearLayout,
            linearLayout25: LinearLayout,
            linearLayout26: LinearLayout,
            view: View,
        ): Unit {
            // Shows the overlay first, then scrolls to the top, where the overlay sits.
            linearLayout14.visibility = View.VISIBLE
            scrollView1.scrollTo(0, 0)
            // The sixteen boxes come from objectRef4–13, objectRef17–21 and objectRef23.
            SleepSanctuaryParts(activity0, listOf(objectRef4, objectRef5, objectRef6, objectRef7, objectRef8, objectRef9, objectRef10, objectRef11, objectRef12, objectRef13, objectRef17, objectRef18, objectRef19, objectRef20, objectRef21, objectRef23), linearLayout24, linearLayout25, linearLayout26, scrollView1, booleanRef22, canvasView3, linearLayout14, textView15, textView16, dialog2).redraw()
        }

        /** Click target of FastSegmentPlusClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onFastSegmentPlusClick(
            stationStep: Ref.IntRef,
            stationTargetSec: Int,
            segments: Ref.IntRef,
            kcal: Ref.IntRef,
            blockedByRide: Ref.BooleanRef,
            activity: MainActivity,
            stationStepLabel: TextView,
            pauseAtMs: Ref.IntRef,
            runStartMs: Ref.IntRef,
            v: View?,
        ): Unit {
            // +1 for the fast segment, with runStartMs as the last argument.
            stepStationSegment(1, STATION_FAST_METS, stationStep, stationTargetSec, segments, kcal, blockedByRide, activity, stationStepLabel, pauseAtMs, runStartMs)
        }

        /** Click target of FastSegmentMinusClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onFastSegmentMinusClick(
            stationStep: Ref.IntRef,
            stationTargetSec: Int,
            blockedByRide: Ref.BooleanRef,
            activity: MainActivity,
            segments: Ref.IntRef,
            kcal: Ref.IntRef,
            stationStepLabel: TextView,
            pauseAtMs: Ref.IntRef,
            v: View?,
        ): Unit {
            // −1 for the fast segment, with null as the last argument.
            stepStationSegment(-1, STATION_FAST_METS, stationStep, stationTargetSec, segments, kcal, blockedByRide, activity, stationStepLabel, pauseAtMs, null)
        }

        /** Click target of StationSelectClickListener: station panel. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onStationSelectClick(
            stationTargetSec: Ref.IntRef,
            index: Int,
            stationNames: List<String>,
            stationEq: LinearLayout,
            stageLabel: TextView,
            stageStartMs: Ref.IntRef,
            stepHint: TextView,
            activity: MainActivity,
            cadencePrefsApplied: Ref.BooleanRef,
            eqSeg0: Ref.IntRef,
            eqSeg1: Ref.IntRef,
            eqSeg2: Ref.IntRef,
            eqSeg3: Ref.IntRef,
            instantActionGuard: Ref.BooleanRef,
            runnableRef: Ref.ObjectRef<Runnable>,
            hasRun: Ref.BooleanRef,
            manualPauseBtn: Button,
            speechEnabled: Boolean,
            runInstantTtsBtn: Button,
            v: View?,
        ): Unit {
            // Forwards everything except the clicked view.
            selectStation(stationTargetSec, index, stationNames, stationEq, stageLabel, stageStartMs, stepHint, activity, cadencePrefsApplied, eqSeg0, eqSeg1, eqSeg2, eqSeg3, instantActionGuard, runnableRef, hasRun, manualPauseBtn, speechEnabled, runInstantTtsBtn)
        }

        /** Click target of WorkoutHistoryPickClickListener: picks entry [idx] of the workout history picker (WorkoutHistoryPicker.kt). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onWorkoutHistoryPickClick(
            selectedMode: Ref.IntRef,
            idx: Int,
            entryPicked: Ref.BooleanRef,
            ux: Ref.FloatRef,
            terrains: List<String>,
            sessions: List<SavedWorkoutSessionRecord>,
            activity: MainActivity,
            refreshHosts: Button,
            r: Ref.ObjectRef<Runnable>,
            picked: SavedWorkoutSessionRecord,
            pickHost: SeekBar,
            modes: List<String>,
            terrainItemModes: List<String>,
            terrainModeScroll: List<HorizontalScrollView?>,
            terrainModeWheels: List<LinearLayout?>,
            pickerHrInfo: TextView,
            pickerAnalysis: TextView,
            pickerMapTrack: MainActivity.LiveTrajectoryCanvasView,
            pickerElevation: MainActivity.ElevationProfileCanvasView,
            pickerHrWave: MainActivity.HeartRateWaveformView,
            pickerCadencePace: MainActivity.CadencePaceDualChartView,
            v: View?,
        ): Unit {
            // Forwards everything except the clicked view, in the same order.
            pickWorkoutHistoryEntry(selectedMode, idx, entryPicked, ux, terrains, sessions, activity, refreshHosts, r, picked, pickHost, modes,
                terrainItemModes, terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace)
        }

        /** Click target of WorkoutHistoryRefreshClickListener: refreshes the picked entry of the workout history picker (WorkoutHistoryPicker.kt). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onWorkoutHistoryRefreshClick(
            ux: Ref.FloatRef,
            entryPicked: Ref.BooleanRef,
            refreshHosts: Button,
            activity: MainActivity,
            r: Ref.ObjectRef<Runnable>,
            picked: SavedWorkoutSessionRecord,
            selectedMode: Ref.IntRef,
            pickHost: SeekBar,
            modes: List<String>,
            terrainItemModes: List<String>,
            terrainModeScroll: List<HorizontalScrollView?>,
            terrainModeWheels: List<LinearLayout?>,
            pickerHrInfo: TextView,
            pickerAnalysis: TextView,
            pickerMapTrack: MainActivity.LiveTrajectoryCanvasView,
            pickerElevation: MainActivity.ElevationProfileCanvasView,
            pickerHrWave: MainActivity.HeartRateWaveformView,
            pickerCadencePace: MainActivity.CadencePaceDualChartView,
            v: View?,
        ): Unit {
            // Forwards everything except the clicked view.
            refreshPickedWorkoutHistoryEntry(ux, entryPicked, refreshHosts, activity, r, picked, selectedMode, pickHost, modes, terrainItemModes,
                terrainModeScroll, terrainModeWheels, pickerHrInfo, pickerAnalysis, pickerMapTrack, pickerElevation, pickerHrWave, pickerCadencePace)
        }

        /** Click target of VoiceSettingsCancelClickListener, the voice settings' cancel: closes the dialog and puts the picks back to the applied language and speed. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onVoiceSettingsCancelClick(
            selSpeed: Ref.IntRef,
            baseCheerRead: Boolean,
            dialog: Dialog,
            activity: MainActivity,
            langs: MutableList<String>,
            listHost: LinearLayout,
            langValLabel: TextView,
            langDetailText: TextView,
            voiceScrollReady: Ref.BooleanRef,
            voiceProgrammaticTargetScrollX: Ref.IntRef,
            voiceProgrammaticScrollExpiresMs: Ref.LongRef,
            voiceScrollLastUserMs: Ref.LongRef,
            voiceScrollStartX: Ref.IntRef,
            voiceScrollUserInteracting: Ref.BooleanRef,
            voiceScroll: Ref.ObjectRef<HorizontalScrollView>,
            selectedLangIndex: Ref.IntRef,
            voiceSettling: Ref.BooleanRef,
            confirmButton: Button,
            cancelButton: Button,
            v: View?,
        ): Unit {
            // Clears the drag state, so a drag under way is dropped, not applied.
            voiceScrollUserInteracting.element = false
            voiceSettling.element = false
            // Resets the picks to what is currently applied, so reopening the dialog shows the
            // live settings.
            selSpeed.element = activity.voiceSpeechSpeedIndex
            // A current locale missing from langs gives indexOf −1, which is clamped to 0, the
            // first language.
            selectedLangIndex.element = langs.indexOf(activity.currentLocale.tag).coerceAtLeast(0)
            dialog.dismiss()
        }

        /**
         * Click target of VoiceSettingsConfirmClickListener, the voice settings' confirm: a drag
         * still under way settles on the centred language; that language becomes [currentLocale]
         * (every tr() text) and the engine's voice locale, the speed pick becomes the voice's
         * speech rate, and the app is drawn again.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onVoiceSettingsConfirmClick(
            selSpeed: Ref.IntRef,
            baseCheerRead: Boolean,
            activity: MainActivity,
            voiceScrollReady: Ref.BooleanRef,
            voiceProgrammaticTargetScrollX: Ref.IntRef,
            voiceProgrammaticScrollExpiresMs: Ref.LongRef,
            voiceScrollLastUserMs: Ref.LongRef,
            voiceScrollStartX: Ref.IntRef,
            voiceScrollUserInteracting: Ref.BooleanRef,
            voiceSettling: Ref.BooleanRef,
            voiceScroll: Ref.ObjectRef<HorizontalScrollView>,
            selectedLangIndex: Ref.IntRef,
            dialog: Dialog,
            langs: MutableList<String>,
            listHost: LinearLayout,
            langValLabel: TextView,
            langDetailText: TextView,
            confirmButton: Button,
            cancelButton: Button,
            v: View?,
        ): Unit {
            // Only while a drag or settle is under way is the centred language read from the
            // scroll position; otherwise the stored pick stands.
            if (voiceScrollReady.element && (voiceScrollUserInteracting.element || voiceSettling.element)) {
                selectedLangIndex.element = voiceCentredLangIndex(listHost, voiceScroll.element)
            }
            voiceScrollUserInteracting.element = false
            voiceSettling.element = false
            // The index is clamped into langs, so a stale pick cannot go out of range; langs must
            // be non-empty.
            val locale = SupportedLocale.fromTag(langs[selectedLangIndex.element.coerceIn(0, langs.size - 1)])
            // Set before the re-render, since every tr() call reads currentLocale.
            activity.currentLocale = locale
            WalkingEngineServiceImpl.currentVoiceLocaleTag = locale.tag
            activity.voiceSpeechSpeedIndex = selSpeed.element
            (activity.mediaVoiceService as? MediaVoiceServiceImpl)?.arbitrationBus?.speechRate = VOICE_SPEED_RATES[selSpeed.element]
            dialog.dismiss()
            // The whole screen is rebuilt, so every text comes out in the new language.
            activity.renderFullAppWithTheme()
        }

        /** Click target of ManualControlClickListener: in-app manual. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onManualControlClick(
            selectedMode: Ref.IntRef,
            idx: Int,
            manualScroll: AppUserManualScroll,
            activity: MainActivity,
            cards: LinearLayout,
            candidates: LinearLayout,
            recommendBar: LinearLayout,
            searchBar: LinearLayout,
            searchInput: LinearLayout,
            isBackMode: Boolean,
            onNavigateSearch: Function1<MainActivity, Unit>,
            dialog: Dialog,
            v: View?,
        ): Unit {
            // Forwards everything except the clicked view.
            showManualMode(selectedMode, idx, manualScroll, activity, cards, candidates, recommendBar, searchBar, searchInput, isBackMode, onNavigateSearch, dialog)
        }

        /** Click target of TrackOdometerClickListener: virtual track odometer. */
        @JvmStatic
        fun onTrackOdometerClick(
            onRequestWarmup: Function0<Unit>,
            frame: Ref.IntRef,
            numNodes: Ref.IntRef,
            curNodeIdx: Ref.IntRef,
            animToForward: Ref.IntRef,
            animT: Ref.IntRef,
            activity: MainActivity,
            trackTargetM: Ref.IntRef,
            basePaceSec: Ref.IntRef,
            tvOdometer: TextView,
            nodeDistM: Ref.IntRef,
            v: View?,
        ): Unit {
            // Forwards all arguments, the view included.
            advanceVirtualTrack(onRequestWarmup, frame, numNodes, curNodeIdx, animToForward, animT, activity, trackTargetM, basePaceSec, tvOdometer, nodeDistM, v)
        }

        /**
         * Calibration probe (SleepCalibrationProbe), run on each dialog tick while calibration is
         * on: on the first run ([boot] down) it opens its buffers; each run then keeps the fused
         * heart rate ([intListRef]), the monotonic and wall-clock times ([longArrayRef],
         * [wallNsRef]), the gap since the last sample ([floatArrayRef]) and the wall-clock drift
         * against the monotonic clock ([drift0] first offset, [drift1] latest), and shows the
         * summary [diag] in [detailLabel]. Returns the summary, or null once the dialog is gone.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun runSleepCalibrationProbe(
            activity: MainActivity,
            dialog: Dialog,
            nebulaView: SleepNebulaCanvasView,
            longArrayRef: Ref.ObjectRef<LongArray?>,
            floatArrayRef: Ref.ObjectRef<FloatArray?>,
            intArrayRef: Ref.ObjectRef<IntArray?>,
            secondFloatArrayRef: Ref.ObjectRef<FloatArray?>,
            secondIntArrayRef: Ref.ObjectRef<IntArray?>,
            secondLongArrayRef: Ref.ObjectRef<LongArray?>,
            thirdLongArrayRef: Ref.ObjectRef<LongArray?>,
            fourthLongArrayRef: Ref.ObjectRef<LongArray?>,
            intListRef: Ref.ObjectRef<List<Int>?>,
            secondIntListRef: Ref.ObjectRef<List<Int>?>,
            layout: LinearLayout,
            titleLabel: TextView,
            detailLabel: TextView,
            thirdFloatArrayRef: Ref.ObjectRef<FloatArray?>,
            wallNsRef: Ref.ObjectRef<LongArray?>,
            drift0: Ref.ObjectRef<LongArray?>,
            drift1: Ref.ObjectRef<LongArray?>,
            diag: Ref.ObjectRef<String?>,
            boot: Ref.BooleanRef,
        ): Any? {
            // Once the dialog is closed, returns null and records nothing.
            if (!dialog.isShowing) return null
            // 120 entries per buffer.
            val n = 120
            // The first run creates the buffers and sets the flag, so later runs reuse them.
            if (!boot.element) {
                longArrayRef.element = LongArray(n); wallNsRef.element = LongArray(n); floatArrayRef.element = FloatArray(n)
                drift0.element = LongArray(1); drift1.element = LongArray(1); intListRef.element = emptyList()
                boot.element = true
            }
            // The next slot is the sample count modulo 120; after 5 samples it is slot 5.
            val i = intListRef.element!!.size % n
            // Reads the wall-clock and monotonic times as one pair.
            val (wall, mono) = sleepClockPair()
            // The first sample uses its own time as the previous one, so its gap is 0.
            val prevMono = if (intListRef.element!!.isEmpty()) mono else longArrayRef.element!![(i + n - 1) % n]
            longArrayRef.element!![i] = mono; wallNsRef.element!![i] = wall
            // The division by 1e9 reads the times as nanoseconds and stores the gap in seconds.
            floatArrayRef.element!![i] = (mono - prevMono) / 1e9f
            // The offset at the first sample is kept as the fixed reference.
            if (intListRef.element!!.isEmpty()) drift0.element!![0] = wall - mono
            // Rewritten on every run, so the drift below is always latest minus first.
            drift1.element!![0] = wall - mono
            // Appends the fused heart rate and keeps only the newest 120.
            intListRef.element = (intListRef.element!! + activity.sleepFusedHrBpm).takeLast(n)
            // Zero readings are left out of the mean; if all are zero, the mean shows "--".
            val hr = intListRef.element!!.filter { it > 0 }
            // The nanosecond difference is divided by 1 000 000 to give milliseconds.
            val driftMs = (drift1.element!![0] - drift0.element!![0]) / 1_000_000L
            // The single %.1f in each text is filled with this run's gap.
            diag.element = activity.tr(
                "校准：${intListRef.element!!.size} 样本 · 间隔 %.1f s · 时钟漂移 $driftMs ms · 心率均值 ${if (hr.isEmpty()) "--" else hr.average().roundToInt()}",
                "Calibration: ${intListRef.element!!.size} samples · gap %.1f s · clock drift $driftMs ms · mean HR ${if (hr.isEmpty()) "--" else hr.average().roundToInt()}",
                "校正：${intListRef.element!!.size} サンプル · 間隔 %.1f s · 時計ずれ $driftMs ms · 平均心拍 ${if (hr.isEmpty()) "--" else hr.average().roundToInt()}",
            ).format(floatArrayRef.element!![i])
            detailLabel.text = diag.element
            nebulaView.invalidate()
            return diag.element
        }

        /** Record row (RecordDialogClickListener): picks night [index] for the chart and replay, or back to the live night when [flag] (already picked). */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onRecordDialogClick(
            flag: Boolean,
            activity: MainActivity,
            index: Int,
            stateRef1: Ref.ObjectRef<*>,
            stateRef2: Ref.ObjectRef<*>,
            stateRef3: Ref.ObjectRef<*>,
            stateRef4: Ref.ObjectRef<*>,
            stateRef5: Ref.ObjectRef<*>,
            stateRef6: Ref.ObjectRef<*>,
            stateRef7: Ref.ObjectRef<*>,
            stateRef8: Ref.ObjectRef<*>,
            stateRef9: Ref.ObjectRef<*>,
            stateRef10: Ref.ObjectRef<*>,
            stateRef11: Ref.ObjectRef<*>,
            stateRef12: Ref.ObjectRef<*>,
            stateRef13: Ref.ObjectRef<*>,
            stateRef14: Ref.ObjectRef<*>,
            stateRef15: Ref.ObjectRef<*>,
            stateRef16: Ref.ObjectRef<*>,
            panel1: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scrollView: ScrollView,
            flagRef: Ref.BooleanRef,
            canvasView: SleepNebulaCanvasView,
            panel4: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            v: View,
        ): Unit {
            // An already picked record returns to the live night; an index outside the list also
            // gives null, which is the live night.
            activity.selectedSleepRecord = if (flag) null else activity.sleepSessionRecords.getOrNull(index)
            // Every pick starts at the beginning.
            activity.sleepReplayCursorFrac = 0f
            val p = SleepSanctuaryParts(activity, listOf(stateRef1, stateRef2, stateRef3, stateRef4, stateRef5, stateRef6, stateRef7, stateRef8, stateRef9, stateRef10, stateRef11, stateRef12, stateRef13, stateRef14, stateRef15, stateRef16), panel1, panel2, panel3, scrollView, flagRef, canvasView, panel4, titleView, subtitleView, dialog)
            p.fillRecordRows()
            // Pausing stops any running replay and redraws with the new choice.
            p.pauseReplay()
        }

        /** Start/end of the sleep session (SleepDialogClickListener); ending keeps the night as a record. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onSleepDialogClick(
            activity: MainActivity,
            stateRef1: Ref.ObjectRef<*>,
            stateRef2: Ref.ObjectRef<*>,
            stateRef3: Ref.ObjectRef<*>,
            stateRef4: Ref.ObjectRef<*>,
            stateRef5: Ref.ObjectRef<*>,
            stateRef6: Ref.ObjectRef<*>,
            stateRef7: Ref.ObjectRef<*>,
            stateRef8: Ref.ObjectRef<*>,
            stateRef9: Ref.ObjectRef<*>,
            stateRef10: Ref.ObjectRef<*>,
            stateRef11: Ref.ObjectRef<*>,
            stateRef12: Ref.ObjectRef<*>,
            stateRef13: Ref.ObjectRef<*>,
            stateRef14: Ref.ObjectRef<*>,
            stateRef15: Ref.ObjectRef<*>,
            stateRef16: Ref.ObjectRef<*>,
            panel1: LinearLayout,
            panel2: LinearLayout,
            panel3: LinearLayout,
            scrollView: ScrollView,
            flagRef: Ref.BooleanRef,
            canvasView: SleepNebulaCanvasView,
            panel4: LinearLayout,
            titleView: TextView,
            subtitleView: TextView,
            dialog: Dialog,
            v: View,
        ): Unit {
            // Toggles on whether a session plays: a tap while playing ends it, and any other tap
            // starts one.
            if (activity.isSleepSanctuaryPlaying) activity.stopSleepSession() else activity.startSleepSession()
            (v as TextView).text = if (activity.isSleepSanctuaryPlaying) activity.tr("■ 结束睡眠", "■ End Sleep", "■ 睡眠終了") else activity.tr("▶ 开始睡眠", "▶ Start Sleep", "▶ 睡眠開始")
            val p = SleepSanctuaryParts(activity, listOf(stateRef1, stateRef2, stateRef3, stateRef4, stateRef5, stateRef6, stateRef7, stateRef8, stateRef9, stateRef10, stateRef11, stateRef12, stateRef13, stateRef14, stateRef15, stateRef16), panel1, panel2, panel3, scrollView, flagRef, canvasView, panel4, titleView, subtitleView, dialog)
            // Rows are refilled, so a night that just ended appears in the list.
            p.fillRecordRows()
            p.redraw()
        }

    }
}

/** Draws [values] as a line scaled to the view. */
internal fun drawPolyline(canvas: Canvas, view: View, values: List<Float>, color: Int) {
    // Needs at least two values and a laid-out view.
    if (values.size < 2 || view.width <= 0 || view.height <= 0) return
    val lo = values.min()
    // The span is floored at 1, so a flat series draws along the bottom instead of dividing by
    // zero.
    val span = (values.max() - lo).coerceAtLeast(1f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 3f }
    // The points are spread across the full width: 3 values on a 200 px view sit at x = 0, 100 and
    // 200.
    val stepX = view.width / (values.size - 1).toFloat()
    // Example: values [10, 20, 15] in a 100 px high view map to y = 100, 0 and 50; the lowest
    // value touches the bottom.
    values.zipWithNext().forEachIndexed { i, (a, b) ->
        canvas.drawLine(i * stepX, view.height - (a - lo) / span * view.height, (i + 1) * stepX, view.height - (b - lo) / span * view.height, paint)
    }
}

/** Adds or updates one scan result in activity.scannedBleDevices, reports the count and redraws the ranked list (BleDiscoveryCallback). */
internal fun processBleScanResult(activity: MainActivity, statusHintTv: TextView, deviceListContainer: LinearLayout, result: ScanResult) {
    // A result without a device address is ignored.
    val mac = result.device?.address ?: return
    // The UUIDs are lower-cased, so the startsWith prefix checks below match whatever case the
    // record uses.
    val uuids = result.scanRecord?.serviceUuids.orEmpty().map { it.uuid.toString().lowercase() }
    val entry = MainActivity.RealScannedBleDevice(
        device = result.device,
        name = result.scanRecord?.deviceName ?: mac,
        mac = mac,
        rssi = result.rssi,
        advertisesHr180d = uuids.any { it.startsWith("0000180d") },
        advertisesWearableService = uuids.any { it.startsWith("0000fee0") || it.startsWith("00001814") },
        sourceKind = 0,
    )
    // The list is changed and the views updated on the UI thread, so the list and the views stay
    // in step.
    activity.runOnUiThread {
        // The MAC comparison ignores case. A repeat result replaces its entry, refreshing the name
        // and RSSI, rather than adding another row.
        val i = activity.scannedBleDevices.indexOfFirst { it.mac.equals(mac, ignoreCase = true) }
        if (i >= 0) activity.scannedBleDevices[i] = entry else activity.scannedBleDevices.add(entry)
        // Reports the total number of distinct devices, not the number of results.
        statusHintTv.text = activity.tr("已发现 ${activity.scannedBleDevices.size} 台设备", "${activity.scannedBleDevices.size} devices found", "${activity.scannedBleDevices.size} 台検出")
        activity.renderBleScannerDeviceList(deviceListContainer)
    }
}

/** Shows the stem slider's percentage and highlights the preset chip that equals it (StemSliderSeekBarListener). */
internal fun refreshVisualState(pctBadge: TextView, presetViews: List<Pair<Int, TextView>>, activity: MainActivity, accentHex: String, clampedPct: Int) {
    // The badge shows the already clamped percent.
    pctBadge.text = "$clampedPct%"
    // Only a chip whose value equals the percent exactly gets the accent colour, so a slider
    // between presets highlights none.
    presetViews.forEach { (pct, v) ->
        v.setTextColor(Color.parseColor(if (pct == clampedPct) accentHex else activity.theme().textSecondary))
    }
}

/**
 * Draws one replay frame at [ratio] of the session: seek bar, HUD (time, heart rate, cadence),
 * scrubber label and the four charts' cursor (RunReplayAutoPlay, WorkoutReplaySeekBarListener).
 */
@Suppress("UNUSED_PARAMETER")
internal fun applySynchronizedReplayFrame(
    currentReplayRatio: Ref.FloatRef, seekBar: SeekBar, record: SavedWorkoutSessionRecord, cadListForReplay: List<Int>,
    activity: MainActivity, safeAltSamples: List<Float>, safeHrSamples: List<Int>, safeTrackPoints: List<TaggedGpsTrackPoint>,
    tvReplayHud: TextView, isReplayPlaying: Ref.BooleanRef, replaySpeedMultiplier: Ref.IntRef, tvScrubberLabel: TextView,
    replayTrackView: MainActivity.LiveTrajectoryCanvasView, replayElevView: MainActivity.ElevationProfileCanvasView,
    replayHrView: MainActivity.HeartRateWaveformView, replayCadPaceView: MainActivity.CadencePaceDualChartView,
    ratio: Float, fromAutoPlay: Boolean,
) {
    // Clamped, so an out-of-range ratio from auto-play or the seek bar shows the first or last
    // frame.
    val r = ratio.coerceIn(0f, 1f)
    currentReplayRatio.element = r
    // The seek bar position is r × 1000, so 0.37 becomes 370.
    seekBar.progress = (r * 1000).roundToInt()
    // Each series is read at its own length: 5 samples at r 0.6 give index round(2.4) = 2, and an
    // empty list gives null, shown as "--".
    fun <T> at(list: List<T>): T? = list.getOrNull(((list.size - 1) * r).roundToInt())
    // Example: 1 800 active seconds at r 0.5 give 900, shown as 15:00.
    val sec = (record.activeWorkoutSec * r).roundToInt()
    tvReplayHud.text = String.format("%02d:%02d · %s BPM · %s SPM", sec / 60, sec % 60, at(safeHrSamples)?.toString() ?: "--", at(cadListForReplay)?.toString() ?: "--")
    tvScrubberLabel.text = "${(r * 100).roundToInt()}% · ${replaySpeedMultiplier.element}x"
    // All four charts get the same clamped ratio, so their cursors stay together.
    showSessionSamplesOnCharts(record, safeTrackPoints, safeAltSamples, safeHrSamples, cadListForReplay, r, replayTrackView, replayElevView, replayHrView, replayCadPaceView)
}

/** Stops replay auto-play, cancels its job and redraws the frame it stopped on. */
internal fun stopAutoPlay(
    isReplayPlaying: Ref.BooleanRef, replayAutoPlayJob: Ref.ObjectRef<Job?>, btnPlayPause: Button, activity: MainActivity,
    currentReplayRatio: Ref.FloatRef, seekBar: SeekBar, record: SavedWorkoutSessionRecord, cadListForReplay: List<Int>,
    safeAltSamples: List<Float>, safeHrSamples: List<Int>, safeTrackPoints: List<TaggedGpsTrackPoint>, tvReplayHud: TextView,
    replaySpeedMultiplier: Ref.IntRef, tvScrubberLabel: TextView,
    replayTrackView: MainActivity.LiveTrajectoryCanvasView, replayElevView: MainActivity.ElevationProfileCanvasView,
    replayHrView: MainActivity.HeartRateWaveformView, replayCadPaceView: MainActivity.CadencePaceDualChartView,
) {
    // Cleared before the job is cancelled, so a tick of the job that is still running sees
    // playback as stopped.
    isReplayPlaying.element = false
    replayAutoPlayJob.element?.cancel()
    // Nulled, so a later play creates a new job instead of reusing the cancelled one.
    replayAutoPlayJob.element = null
    btnPlayPause.text = activity.tr("▶ 播放", "▶ Play", "▶ 再生")
    // Redraws the stored ratio with fromAutoPlay false, so the frame shown is exactly where
    // playback stopped.
    applySynchronizedReplayFrame(
        currentReplayRatio, seekBar, record, cadListForReplay, activity, safeAltSamples, safeHrSamples, safeTrackPoints,
        tvReplayHud, isReplayPlaying, replaySpeedMultiplier, tvScrubberLabel, replayTrackView, replayElevView, replayHrView,
        replayCadPaceView, currentReplayRatio.element, false,
    )
}
