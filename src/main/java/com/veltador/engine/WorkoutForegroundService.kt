/*
 * Keeps a walking workout, or a sleep-guard mode, running in the background as a foreground
 * service. It reads the step detector, the accelerometer, the barometer, the rotation vector and
 * location updates, and turns them into step counts, cadence, peak-to-peak acceleration, altitude
 * and heading. These are pushed as frames into the shared WalkingEngineServiceImpl. The latest
 * reading from each sensor is cached in fields, so a frame carries the newest value of every
 * source. Intent actions switch the mode and pass pause, resume and stop to the engine. A
 * collector on the engine's live telemetry refreshes the ongoing notification, and a partial wake
 * lock is held from creation until destroy.
 */
package com.veltador.engine

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.veltador.core.algorithm.iwt.IwtPhaseType
import com.veltador.core.api.StepEventSource
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The service registers itself as both the sensor listener and the location listener, so every
 * hardware callback arrives in this one instance.
 */
class WorkoutForegroundService : LifecycleService(), SensorEventListener, LocationListener {

    companion object {
        const val ACTION_START_WORKOUT = "com.veltador.engine.action.START_WORKOUT"
        const val ACTION_START_SLEEP_GUARD = "com.veltador.engine.action.START_SLEEP_GUARD"
        const val ACTION_PAUSE_WORKOUT = "com.veltador.engine.action.PAUSE_WORKOUT"
        const val ACTION_RESUME_WORKOUT = "com.veltador.engine.action.RESUME_WORKOUT"
        const val ACTION_STOP_WORKOUT = "com.veltador.engine.action.STOP_WORKOUT"
        const val EXTRA_SESSION_ID = "extra_session_id"

        private const val NOTIFICATION_CHANNEL_ID = "veltador_iwt_live_workout_channel"
        private const val WAKELOCK_TAG = "VeltaDor:IwtWorkoutEngineWakeLock"
        /**
         * This is 32,400,000 ms. The lock releases itself after this time even if onDestroy never
         * runs, and a later start action then acquires a new one.
         */
        private const val WAKELOCK_TIMEOUT_MS = 9 * 60 * 60 * 1000L // 9 小时超时保护
        private const val NOTIFICATION_ID = 3001

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does on every start. Failures are swallowed, so the caller never learns
         * whether the start was accepted.
         */
        fun startService(context: Context, sessionId: String) {
            val intent = Intent(context, WorkoutForegroundService::class.java).apply {
                action = ACTION_START_WORKOUT
                putExtra(EXTRA_SESSION_ID, sessionId)
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Throwable) {}
        }

        /**
         * This sends no action, so stopAndSaveWorkout is not called on this path; onDestroy only
         * unregisters the sensors and releases the wake lock.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, WorkoutForegroundService::class.java)
            try {
                context.stopService(intent)
            } catch (e: Throwable) {}
        }
    }

    /**
     * This is assigned in onCreate before any sensor or telemetry callback is registered, so the
     * callbacks can read it without a check.
     */
    private lateinit var walkingEngine: WalkingEngineServiceImpl
    var notificationManager: NotificationManager? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private var sensorManager: SensorManager? = null
    private var locationManager: LocationManager? = null

    // 助眠守护模式标识
    var isSleepGuardMode: Boolean = false

    // 传感器实时缓存
    private var latestGpsLocation: Location? = null
    private var latestBarometerAltitudeMeters: Double? = null
    private var latestHeadingDegrees: Double = 0.0
    /**
     * Reset to 0 after every ingest and whenever the session is inactive, so each frame reports
     * only the steps since the previous frame.
     */
    private var pendingStepsDelta: Int = 0

    // 步点时间戳队列，用于滑动窗口步频计算
    private val stepTimestampsMs = ConcurrentLinkedDeque<Long>()
    /**
     * Guards against registering location updates twice. It is cleared on sleep guard and on
     * destroy so that registration can happen again.
     */
    private var isLocationListenerRegistered = false

    // 加速度峰峰值（PP）窗口变量
    private var accelWindowMax = 9.8
    /**
     * Together with accelWindowMax, this holds the extremes of the current one-second acceleration
     * window.
     */
    private var accelWindowMin = 9.8
    /**
     * Used as the peak-to-peak value in frames until the first one-second window closes.
     */
    private var latestPeakToPeakMps2 = 3.2
    /**
     * Starting at 0 makes the first accelerometer event close a window at once, so the first
     * sample is the spread between 9.8 and that event's norm.
     */
    private var lastAccelResetMs = 0L

    /**
     * The engine must exist before the telemetry is observed. The channel must exist before any
     * notification is posted. Location registers here only with permission, and isSleepGuardMode
     * is still false at this point.
     */
    override fun onCreate() {
        super.onCreate()
        walkingEngine = WalkingEngineServiceImpl.getInstance(applicationContext)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        createNotificationChannelIfNeeded()
        acquireWorkoutWakeLock()
        registerHardwareSensors()
        
        observeTelemetryForNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        
        // The mode is set before the service is promoted, so the foreground types and the location
        // registration below see the right mode. Pause leaves the mode unchanged.
        when (intent?.action) {
            ACTION_START_WORKOUT -> {
                isSleepGuardMode = false
            }
            ACTION_START_SLEEP_GUARD -> {
                isSleepGuardMode = true
                // Sleep guard drops location updates that onCreate or an earlier workout start may
                // have registered.
                if (isLocationListenerRegistered) {
                    isLocationListenerRegistered = false
                    try {
                        locationManager?.removeUpdates(this)
                    } catch (e: Throwable) {}
                }
            }
            ACTION_RESUME_WORKOUT -> {
                isSleepGuardMode = false
            }
        }

        // 立即前台提权
        val currentTelemetry = walkingEngine.liveTelemetry.value
        // startForeground runs on every start command, including a sticky restart with a null
        // intent, to meet the startForegroundService deadline.
        promoteToForegroundWithTypes(currentTelemetry)
        // Returns early in sleep-guard mode, so a resume or a workout start is what brings
        // location updates back.
        ensureLocationUpdatesRegisteredIfPermitted()

        when (intent?.action) {
            ACTION_START_WORKOUT, ACTION_START_SLEEP_GUARD -> {
                // This does nothing while the lock is held. After the nine-hour timeout has
                // expired, it acquires a fresh lock.
                acquireWorkoutWakeLock()
            }
            ACTION_PAUSE_WORKOUT -> {
                lifecycleScope.launch { walkingEngine.pauseWorkout() }
            }
            ACTION_RESUME_WORKOUT -> {
                lifecycleScope.launch { walkingEngine.resumeWorkout() }
            }
            ACTION_STOP_WORKOUT -> {
                // The save finishes before the notification is removed and the service stops, so
                // the service stays in the foreground while it writes.
                lifecycleScope.launch {
                    walkingEngine.stopAndSaveWorkout()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            // A null intent comes from the system restarting the service after it was killed,
            // because of START_STICKY.
            null -> {
                lifecycleScope.launch { walkingEngine.restoreFromCrashIfPresent() }
            }
            else -> {}
        }
        return START_STICKY
    }

    /**
     * LifecycleService requires the super call so that its lifecycle events are dispatched.
     */
    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)

    override fun onDestroy() {
        unregisterHardwareSensors()
        releaseWorkoutWakeLock()
        super.onDestroy()
    }

    // --- 硬件传感器回调 ---

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        // Wall-clock milliseconds timestamp the frames and the step and acceleration windows.
        // elapsedRealtime is used only for the metronome checks.
        val timestampMs = System.currentTimeMillis()
        val nowMs = SystemClock.elapsedRealtime()
        val snapshot = walkingEngine.liveTelemetry.value.iwtSnapshot
        val isActive = snapshot.isRunning && !snapshot.isPaused

        when (event.sensor.type) {
            Sensor.TYPE_STEP_DETECTOR -> {
                // Clearing the queue while paused or stopped keeps steps from before a pause out
                // of the cadence after a resume.
                if (!isActive) {
                    pendingStepsDelta = 0
                    stepTimestampsMs.clear()
                    return
                }

                val isRinging = PcmHardwareClockMetronome.isHapticMotorRinging(nowMs)
                val isSettling = PcmHardwareClockMetronome.isWithinPostHapticSettlingWindow(nowMs)

                // 马达振动或余振期间：PP < 1.15 且 GPS 速度 < 0.5 m/s 的步点视为马达引起的伪步
                var isValidStep = true
                // Example: a step during settling with PP 0.9 and a GPS speed of 0.2 m/s is
                // dropped. With no GPS fix, the speed counts as 0, so only the PP value decides.
                if (isRinging || isSettling) {
                    val isLowPp = latestPeakToPeakMps2 < 1.15
                    val isStationaryGps = (latestGpsLocation?.speed ?: 0f) < 0.5f
                    if (isLowPp && isStationaryGps) {
                        isValidStep = false
                    }
                }

                if (!isValidStep) return

                // Each valid step is sent at once, so pendingStepsDelta is always 1 when it
                // reaches the engine.
                pendingStepsDelta += 1
                stepTimestampsMs.addLast(timestampMs)

                // 剔除 12 秒前旧时间戳，计算步频 cadence (SPM)
                while (stepTimestampsMs.isNotEmpty() && timestampMs - (stepTimestampsMs.peekFirst() ?: timestampMs) > 12000L) {
                    stepTimestampsMs.pollFirst()
                }
                // calculateWindowCadenceSpm prunes the queue again, to 10 seconds, so the cadence
                // reflects only the last 10 seconds of steps.
                val cadence = calculateWindowCadenceSpm(timestampMs)

                // 立即注入底层引擎
                walkingEngine.ingestRawSensorFrame(
                    timestampMs = timestampMs,
                    rawLatWgs84 = latestGpsLocation?.latitude,
                    rawLngWgs84 = latestGpsLocation?.longitude,
                    gpsHorizontalAccuracyMeters = latestGpsLocation?.accuracy,
                    barometerAltitudeMeters = latestBarometerAltitudeMeters,
                    headingDegrees = latestHeadingDegrees,
                    stepsDelta = pendingStepsDelta,
                    cadenceSpm = cadence,
                    accelPeakToPeakMps2 = latestPeakToPeakMps2,
                    stepSource = StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE,
                    monotonicTimestampMs = nowMs,
                    sensorEventTimestampNs = event.timestamp
                )
                // Cleared after the frame is handed over, so the next frame does not count the
                // same steps again.
                pendingStepsDelta = 0
            }

            Sensor.TYPE_PRESSURE -> {
                // A reading with no values is ignored, and the last altitude stays cached.
                val pressureHpa = event.values.firstOrNull() ?: return
                // Readings outside 300 to 1100 hPa are dropped, and the previous altitude is kept.
                if (pressureHpa in 300f..1100f) {
                    // This uses standard sea-level pressure, not a local reference, so the value
                    // is an altitude relative to the standard atmosphere.
                    latestBarometerAltitudeMeters = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressureHpa).toDouble()
                }
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                val rotationMat = FloatArray(9)
                val orientationRad = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(rotationMat, event.values)
                SensorManager.getOrientation(rotationMat, orientationRad)
                // Azimuth comes back in radians between -π and π. Adding 360 and taking the
                // modulus maps it to 0..360; for example, -90° becomes 270°.
                val headingDeg = Math.toDegrees(orientationRad[0].toDouble())
                latestHeadingDegrees = (headingDeg + 360.0) % 360.0
            }

            // Only one of these two types is registered: linear acceleration when the device has
            // it, otherwise the accelerometer.
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER -> {
                // 节拍器触觉马达振动期间跳过加速度采样
                if (PcmHardwareClockMetronome.isHapticMotorRinging()) {
                    return
                }

                // 滑动窗口最大最小差值（峰峰值）
                val x = event.values.getOrElse(0) { 0f }.toDouble()
                val y = event.values.getOrElse(1) { 0f }.toDouble()
                val z = event.values.getOrElse(2) { 0f }.toDouble()
                // The magnitude of the three axes makes the window independent of phone
                // orientation. Missing axes count as 0.
                val normG = sqrt(x * x + y * y + z * z)

                if (normG > accelWindowMax) accelWindowMax = normG
                if (normG < accelWindowMin) accelWindowMin = normG

                // 每 1.0 秒结算一次峰峰值，并重置窗口
                if (timestampMs - lastAccelResetMs >= 1000L) {
                    val currentPpSample = (accelWindowMax - accelWindowMin).coerceIn(0.6, 22.0)
                    latestPeakToPeakMps2 = currentPpSample

                    // The next window is seeded with the current norm, not 9.8, so it starts from
                    // a real reading.
                    accelWindowMax = normG
                    accelWindowMin = normG
                    lastAccelResetMs = timestampMs
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // 定位回调：缓存最新位置并注入引擎
    override fun onLocationChanged(location: Location) {
        // The fix is cached for step frames and also sent on its own as a frame with zero steps.
        latestGpsLocation = location

        val sessionSnapshot = walkingEngine.liveTelemetry.value.iwtSnapshot
        val isTrainActiveAndNotPaused = sessionSnapshot.isRunning && !sessionSnapshot.isPaused

        val timestampMs = System.currentTimeMillis()
        walkingEngine.ingestRawSensorFrame(
            timestampMs = timestampMs,
            rawLatWgs84 = location.latitude,
            rawLngWgs84 = location.longitude,
            gpsHorizontalAccuracyMeters = location.accuracy,
            barometerAltitudeMeters = latestBarometerAltitudeMeters ?: if (location.hasAltitude()) location.altitude else null,
            headingDegrees = if (location.hasBearing()) location.bearing.toDouble() else latestHeadingDegrees,
            stepsDelta = 0,
            cadenceSpm = if (isTrainActiveAndNotPaused) calculateWindowCadenceSpm(timestampMs) else 0,
            accelPeakToPeakMps2 = latestPeakToPeakMps2,
            stepSource = StepEventSource.HARDWARE_STEP_DETECTOR_FOREGROUND_SERVICE,
            monotonicTimestampMs = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Abstract in LocationListener before Android 11 (minSdk 26), so the platform calls these on
     * older devices; provider changes need no handling here.
     */
    @Deprecated("Needed before Android 11")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * Example: 11 timestamps spanning 5000 ms give 10 / 5 × 60 = 120 SPM.
     */
    private fun calculateWindowCadenceSpm(timestampMs: Long): Int {
        while (stepTimestampsMs.isNotEmpty() && timestampMs - (stepTimestampsMs.peekFirst() ?: timestampMs) > 10000L) {
            stepTimestampsMs.pollFirst()
        }
        val windowSize = stepTimestampsMs.size
        // With fewer than two steps there is no interval to measure, so 0 is returned and the
        // 40..210 clamp never applies.
        if (windowSize < 2) return 0
        val firstTs = stepTimestampsMs.peekFirst() ?: return 0
        val lastTs = stepTimestampsMs.peekLast() ?: return 0
        // The span has a floor of one second. Two steps 300 ms apart give 1 / 1 × 60 = 60 SPM
        // rather than 200.
        val durationSec = max(1000L, lastTs - firstTs) / 1000.0
        val spm = (windowSize - 1) / durationSec * 60.0
        return spm.roundToInt().coerceIn(40, 210)
    }

    // 运行时权限检查
    private fun hasLocationRuntimePermission(): Boolean {
        // Either precision counts as permission, so a coarse-only grant still enables the location
        // foreground type and location updates.
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    private fun hasBluetoothRuntimePermission(): Boolean {
        // Before Android 12, Bluetooth needs no runtime grant, so this returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val connect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            val scan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            connect || scan
        } else {
            true
        }
    }

    /**
     * This is called on each start command, so the foreground types follow the mode and the
     * permissions at that moment.
     */
    private fun promoteToForegroundWithTypes(telemetry: com.veltador.core.api.LiveWorkoutTelemetry) {
        val notification = buildWorkoutNotification(telemetry)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var types = 0
            // Media playback is always included. Location is added only outside sleep guard and
            // only with permission. Connected device is added when Bluetooth is permitted.
            types = if (!isSleepGuardMode && hasLocationRuntimePermission()) {
                types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            }
            if (hasBluetoothRuntimePermission()) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
            try {
                startForeground(NOTIFICATION_ID, notification, types)
            } catch (e: Throwable) {
                // If the system refuses the combined types, the service retries with media
                // playback alone. A second failure is swallowed.
                try {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } catch (e2: Throwable) {}
            }
        } else {
            try {
                startForeground(NOTIFICATION_ID, notification)
            } catch (e: Throwable) {}
        }
    }

    /**
     * collectLatest cancels an update still in progress when newer telemetry arrives. The
     * notification is refreshed only while a session is running.
     */
    private fun observeTelemetryForNotification() {
        lifecycleScope.launch {
            walkingEngine.liveTelemetry.collectLatest { telemetry ->
                if (telemetry.iwtSnapshot.isRunning) {
                    // A running session ends sleep-guard mode, so notifications from here on use
                    // the workout layout.
                    isSleepGuardMode = false
                    val notification = buildWorkoutNotification(telemetry)
                    try {
                        notificationManager?.notify(NOTIFICATION_ID, notification)
                    } catch (e: Throwable) {}
                }
            }
        }
    }

    /**
     * The sleep-guard layout is used only while that mode is on and no session is running.
     * Otherwise the workout layout is built.
     */
    fun buildWorkoutNotification(telemetry: com.veltador.core.api.LiveWorkoutTelemetry): Notification {
        val snapshot = telemetry.iwtSnapshot
        if (isSleepGuardMode && !snapshot.isRunning) {
            return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("VeltaDor · 五源神经助眠守护运行中")
                .setContentText("48kHz 实时助眠声场与呼吸微振节律守护已激活 · 锁屏持续运行")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
        }

        val intervalDesc = when (snapshot.currentPhase) {
            IwtPhaseType.SLOW_WALK -> "慢速恢复走 (${snapshot.targetMetronomeSpm} SPM)"
            IwtPhaseType.FAST_WALK -> "大步幅快走 (${snapshot.targetMetronomeSpm} SPM · 70%体力)"
            IwtPhaseType.COMPLETED -> "日式间歇走已完成"
            IwtPhaseType.IDLE -> "准备开始日式间歇走"
        }
        
        // Example: 125 remaining seconds gives "02:05".
        val timerStr = String.format("%02d:%02d", snapshot.phaseRemainingSec / 60, snapshot.phaseRemainingSec % 60)
        val hrStr = telemetry.latestHeartRate?.let { "${it.filteredBpm} BPM" } ?: "-- BPM"
        // Distance is rounded to whole metres and shows 0 when there is no kinematics yet.
        val distanceM = telemetry.latestKinematics?.cumulativeDistanceMeters?.roundToInt() ?: 0

        val bodyText = "第${snapshot.currentSetIndex}/${snapshot.totalSets}组 | 剩余 $timerStr | 心率 $hrStr | 距离 ${distanceM}m | 本周有效快走 ${telemetry.weeklyEffectiveFastWalkMinutes}/${telemetry.weeklyGoalMinutes}min"

        // The notification is marked ongoing only while a session runs, so a finished or idle
        // summary can be swiped away.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Walk-Fit · $intervalDesc")
            .setContentText(bodyText)
            .setOngoing(snapshot.isRunning)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    /**
     * Channels exist only from Android 8. Low importance keeps updates silent, and
     * setOnlyAlertOnce also keeps re-posts from alerting.
     */
    private fun createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Walk-Fit 日式间歇走实时监测",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "提供后台高精度节拍器、步幅姿态与心率安全监测"
                setShowBadge(false)
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun acquireWorkoutWakeLock() {
        // A lock that is already held is reused, so repeated start actions never stack locks.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG).apply {
            // Without reference counting, the single release in onDestroy frees the lock however
            // many times it was acquired.
            setReferenceCounted(false)
        }
        try {
            lock.acquire(WAKELOCK_TIMEOUT_MS)
        } catch (e: Throwable) {}
        // The lock is stored even if acquire threw, so the release path still checks isHeld before
        // releasing.
        wakeLock = lock
    }

    private fun releaseWorkoutWakeLock() {
        try {
            // isHeld is checked first because the timeout may already have released the lock.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Throwable) {}
        wakeLock = null
    }

    private fun registerHardwareSensors() {
        // Sensors the device lacks return null and are skipped. Step and acceleration use the
        // fastest of these rates, pressure the normal rate, and rotation the UI rate.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.let { sm ->
            sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
            (sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                ?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
            sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
            sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }

        ensureLocationUpdatesRegisteredIfPermitted()
    }

    private fun ensureLocationUpdatesRegisteredIfPermitted() {
        // Checks run in order: mode and permission, then the manager, then the flag. A call that
        // fails any of them leaves the state unchanged, so later calls can retry.
        if (isSleepGuardMode || !hasLocationRuntimePermission()) return
        if (locationManager == null) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }
        val lm = locationManager ?: return
        if (isLocationListenerRegistered) return

        try {
            val hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (hasGps) {
                // GPS asks for a fix every 1 s or 0.5 m, and network every 3 s or 3 m. Both
                // deliver on the main looper, which is the same thread as the sensor callbacks.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.5f, this, Looper.getMainLooper())
            }
            val hasNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (hasNetwork) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 3.0f, this, Looper.getMainLooper())
            }
            // The flag is set only if at least one provider was enabled. If neither was, the next
            // start command tries again.
            isLocationListenerRegistered = hasGps || hasNetwork
        } catch (e: Throwable) {
            // 忽略定位注册异常
        }
    }

    private fun unregisterHardwareSensors() {
        // The flag is cleared first so that any later ensure call registers again.
        // unregisterListener(this) removes every sensor at once.
        isLocationListenerRegistered = false
        try {
            sensorManager?.unregisterListener(this)
        } catch (e: Throwable) {}
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Throwable) {}
    }
}
