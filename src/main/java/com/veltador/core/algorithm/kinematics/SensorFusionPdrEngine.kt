/*
 * Turns per-frame GPS fixes, barometric altitude and step counts into smoothed positions, plus
 * running totals of distance, elevation gain and calories. Each call to fuseSensorFrame estimates
 * a stride from acceleration amplitude and cadence. It then either dead-reckons along the heading
 * when GPS is unusable, or runs a scalar Kalman update on the fix, and afterwards integrates
 * altitude and energy. All state lives in the instance's mutable fields: filter position and
 * variance, the last timestamp, the two cadence-phase stride constants, and a calibration window
 * that compares GPS displacement with step distance to nudge those constants. Pausing, resuming or
 * restoring arms a resync flag, so the next frame re-anchors to the raw sensors instead of
 * integrating across the gap.
 */
package com.veltador.core.algorithm.kinematics

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fuses GPS, barometer and step sensor frames into kinematic points.
 * It applies Kalman smoothing, min-max stride calculation, and dynamic metabolic expenditure models.
 */
class SensorFusionPdrEngine(userWeightKg: Double = 68.0, userHeightCm: Double = 172.0) {
    /**
     * Null until the first anchor or fix; hasValidOrigin and the PDR branch both depend on it.
     */
    private var filteredLat: Double? = null
    private var filteredLng: Double? = null
    private var filteredAlt: Double? = null
    /**
     * A negative value marks the filter as unseeded, and the GPS branch then seeds it. Once seeded
     * it holds the accuracy squared in m², for example 25 for a 5 m fix.
     */
    private var variance: Double = -1.0
    /**
     * Zero means no frame has been seen yet, and the next frame then uses a fixed 1 s step.
     */
    private var lastTimestampMs: Long = 0L
    /**
     * While set, the next frame overwrites position and altitude from the raw sensors and uses dt
     * = 1 s.
     */
    private var isPausedAnchorResyncPending: Boolean = false

    // 用于将GPS里程重新校准回Weinberg推算公式中的拟合常量K
    private var weinbergK: Double = 0.405
    /**
     * The slow constant is used below 116 spm and the fast one at or above; weinbergK holds
     * whichever estimateDynamicStride last picked.
     */
    private var weinbergKSlow: Double = 0.405
    private var weinbergKFast: Double = 0.432

    // 可信GPS同向步数窗口：按足频分相位拟合体型步长常量
    // Phase key is strict: slow and fast cadence must calibrate independently.
    private var calibWindowStartTsMs: Long = 0L
    /**
     * A null start fix means no calibration window is open.
     */
    private var calibWindowStartLat: Double? = null
    private var calibWindowStartLng: Double? = null
    private var calibWindowPdrDistanceM: Double = 0.0
    private var calibWindowSteps: Int = 0
    /**
     * Phase of the open window; a frame in the other phase restarts it, so slow and fast samples
     * never mix.
     */
    private var calibWindowFastPhase: Boolean? = null
    /**
     * The last fix that moved at least 0.35 m. resetCalibrationWindow and resetSession leave it
     * untouched.
     */
    private var lastUniqueGpsLat: Double? = null
    private var lastUniqueGpsLng: Double? = null

    /**
     * These totals only grow within a session, and restores merge them with maxOf.
     */
    private var totalDistanceMeters: Double = 0.0
    private var totalElevationGainMeters: Double = 0.0
    private var totalCaloriesKcal: Double = 0.0

    private var userWeightKg: Double = 0.0
    private var userHeightCm: Double = 0.0

    init {
        this.userWeightKg = userWeightKg
        this.userHeightCm = userHeightCm
        // Scales both constants by height relative to 170 cm; for example, 172 cm gives 0.405 ×
        // 1.0118 ≈ 0.4098 slow and ≈ 0.4371 fast. The constructor height is not clamped.
        weinbergKSlow = (userHeightCm / 170.0) * 0.405
        weinbergKFast = (userHeightCm / 170.0) * 0.432
        weinbergK = weinbergKSlow
    }

    /**
     * Returns the slow constant first and the fast one second.
     */
    fun getCalibratedWeinbergPair(): Pair<Double, Double> = weinbergKSlow to weinbergKFast

    fun updateUserAnthropometrics(weightKg: Double, heightCm: Double) {
        val normalizedWeight = weightKg.coerceIn(30.0, 220.0)
        val normalizedHeight = heightCm.coerceIn(120.0, 230.0)
        // Only a height change of more than 0.5 cm rescales the constants. Weight only feeds the
        // calorie model.
        val heightChanged = kotlin.math.abs(normalizedHeight - userHeightCm) > 0.5
        if (heightChanged) {
            // The constants are rescaled by the height ratio, so earlier GPS calibration is kept.
            // For example, 172 → 180 cm gives 1.0465, moving slow from 0.4098 to 0.4289. weinbergK
            // is re-picked at the next stride estimate.
            val scale = (normalizedHeight / userHeightCm.coerceAtLeast(120.0))
            weinbergKSlow = (weinbergKSlow * scale).coerceIn(0.32, 0.52)
            weinbergKFast = (weinbergKFast * scale).coerceIn(0.35, 0.56)
        }
        this.userWeightKg = normalizedWeight
        this.userHeightCm = normalizedHeight
    }

    fun getCumulativeDistanceMeters(): Double = totalDistanceMeters
    fun getCumulativeElevationGainMeters(): Double = totalElevationGainMeters
    fun getCumulativeCaloriesKcal(): Double = totalCaloriesKcal
    fun hasValidOrigin(): Boolean = filteredLat != null && filteredLng != null

    /**
     * Snapshot for persistence; hasValidOrigin is derived from the filter coordinates, not stored
     * separately.
     */
    fun exportRecoveryState(): PdrEngineRecoveryState = PdrEngineRecoveryState(
        2,
        totalDistanceMeters = totalDistanceMeters,
        totalElevationGainMeters = totalElevationGainMeters,
        totalCaloriesKcal = totalCaloriesKcal,
        filteredLat = filteredLat,
        filteredLng = filteredLng,
        filteredAlt = filteredAlt,
        variance = variance,
        lastTimestampMs = lastTimestampMs,
        weinbergKSlow = weinbergKSlow,
        weinbergKFast = weinbergKFast,
        hasValidOrigin = filteredLat != null && filteredLng != null
    )

    fun restoreFromRecoveryState(
        state: PdrEngineRecoveryState?,
        fallbackPoint: FusedKinematicPoint? = null
    ) {
        // Totals take the larger of the current and restored values, so a restore never lowers
        // them.
        if (state != null) {
            totalDistanceMeters = maxOf(totalDistanceMeters, state.totalDistanceMeters.coerceAtLeast(0.0))
            totalElevationGainMeters = maxOf(totalElevationGainMeters, state.totalElevationGainMeters.coerceAtLeast(0.0))
            totalCaloriesKcal = maxOf(totalCaloriesKcal, state.totalCaloriesKcal.coerceAtLeast(0.0))
            // The origin is taken only when the state flags it valid and both coordinates exist.
            if (state.hasValidOrigin && state.filteredLat != null && state.filteredLng != null) {
                filteredLat = state.filteredLat
                filteredLng = state.filteredLng
            }
            state.filteredAlt?.let { filteredAlt = it }
            // The variance is copied as is, so a -1 sentinel makes the next GPS frame reseed the
            // filter.
            variance = state.variance
            lastTimestampMs = maxOf(lastTimestampMs, state.lastTimestampMs)
            // Restored constants are clamped to the same bounds the calibration uses.
            weinbergKSlow = state.weinbergKSlow.coerceIn(0.32, 0.52)
            weinbergKFast = state.weinbergKFast.coerceIn(0.35, 0.56)
            weinbergK = weinbergKSlow
        } else {
            fallbackPoint?.let { snapshot ->
                totalDistanceMeters = maxOf(totalDistanceMeters, snapshot.cumulativeDistanceMeters.coerceAtLeast(0.0))
                totalElevationGainMeters = maxOf(totalElevationGainMeters, snapshot.cumulativeElevationGainMeters.coerceAtLeast(0.0))
                totalCaloriesKcal = maxOf(totalCaloriesKcal, snapshot.cumulativeCaloriesKcal.coerceAtLeast(0.0))
                // A point at exactly 0,0 counts as having no origin, which matches the paused
                // point that writes 0.0 for missing coordinates.
                if (snapshot.hasValidOrigin && (snapshot.latitudeWgs84 != 0.0 || snapshot.longitudeWgs84 != 0.0)) {
                    filteredLat = snapshot.latitudeWgs84
                    filteredLng = snapshot.longitudeWgs84
                    // Seeds the filter as if from an 8 m accuracy fix.
                    variance = 8.0 * 8.0
                }
                // An altitude of exactly 0.0 is treated as absent.
                if (snapshot.altitudeMeters != 0.0) {
                    filteredAlt = snapshot.altitudeMeters
                }
                lastTimestampMs = maxOf(lastTimestampMs, snapshot.timestampMs)
            }
        }
        // Whichever source was used, the next frame re-anchors and calibration starts fresh.
        isPausedAnchorResyncPending = true
        resetCalibrationWindow()
    }

    /**
     * Both pausing and resuming arm the resync and drop the calibration window, so the first frame
     * after either change re-anchors.
     */
    fun notifyPauseStateChanged(paused: Boolean) {
        if (paused) {
            isPausedAnchorResyncPending = true
            resetCalibrationWindow()
        } else {
            isPausedAnchorResyncPending = true
            resetCalibrationWindow()
        }
    }

    /**
     * Clears position, filter and totals but keeps the calibrated constants. With the flag false
     * and variance at -1, the first GPS frame seeds the filter through the normal path.
     */
    fun resetSession() {
        filteredLat = null
        filteredLng = null
        filteredAlt = null
        variance = -1.0
        lastTimestampMs = 0L
        isPausedAnchorResyncPending = false
        totalDistanceMeters = 0.0
        totalElevationGainMeters = 0.0
        totalCaloriesKcal = 0.0
        resetCalibrationWindow()
    }

    /**
     * Clears only the window; lastUniqueGpsLat and lastUniqueGpsLng survive.
     */
    private fun resetCalibrationWindow() {
        calibWindowStartTsMs = 0L
        calibWindowStartLat = null
        calibWindowStartLng = null
        calibWindowPdrDistanceM = 0.0
        calibWindowSteps = 0
        calibWindowFastPhase = null
    }

    /**
     * 基于Weinberg公式，由最大和最小垂直加速度估算步长，
     * 并按平均加速度位置与步频修正，结果限制在 0.45m 到 1.15m 区间。
     */
    fun estimateDynamicStride(
        verticalAccelMaxMps2: Double,
        verticalAccelMinMps2: Double,
        cadenceSpm: Int,
        verticalAccelMeanMps2: Double = 9.80665
    ): Double {
        // At 20 spm or below the stride is 0. fuseSensorFrame still counts steps at its 0.65 m
        // floor, but reports a stride of 0.
        if (cadenceSpm <= 20) return 0.0

        // 加速度差值。防止分母趋于 0
        val amplitude = (verticalAccelMaxMps2 - verticalAccelMinMps2).coerceIn(0.45, 25.0)
        // 步频较高时使用快相位的 Weinberg k 系数。
        weinbergK = if (cadenceSpm >= 116) weinbergKFast else weinbergKSlow

        // Fourth-root model. For the slow defaults in fuseNextFrame, amplitude 4.0 gives 4^0.25 =
        // 1.414, so 0.4098 × 1.414 ≈ 0.580.
        val bodyBaseMultiplier = weinbergK * amplitude.pow(0.25)

        // 平均加速度在振幅中的相对位置修正
        val weightInstantRatio = ((verticalAccelMeanMps2 - verticalAccelMinMps2) / amplitude).coerceIn(0.25, 0.75)
        // Small swings below 1.2 get a factor of 1.11–1.17, and larger ones 0.98–1.02. With the
        // default mean and a symmetric envelope, the ratio is ≈ 0.50, giving ≈ 1.00.
        val weightFactor = if (amplitude < 1.2) (1.08 + (weightInstantRatio * 0.12)) else (0.96 + (weightInstantRatio * 0.08))

        // 步频修正
        val cadencePositionFactor = 1.0 + ((cadenceSpm - 105).coerceIn(-25, 45) * 0.0026)
        val candidate = bodyBaseMultiplier * weightFactor * cadencePositionFactor
        return candidate.coerceIn(0.45, 1.15)
    }

    /**
     * 融合一帧 GPS、气压计与计步数据，返回滤波后的位置与累计里程、爬升、热量。
     */
    fun fuseSensorFrame(
        timestampMs: Long,
        rawLatWgs84: Double?,
        rawLngWgs84: Double?,
        gpsHorizontalAccuracyMeters: Float?,
        barometerAltitudeMeters: Double?,
        headingDegrees: Double, // 无 GPS 时用作 PDR 推算方向
        stepsDelta: Int,
        cadenceSpm: Int,
        accelPeakToPeakMps2: Double, // 此项被换算为 VMax 和 VMin 近似包络线 (用来算步长)
        heartRateIntensityRatio: Double, // 心率强度倍数系数
        isTrainingActive: Boolean = true
    ): FusedKinematicPoint {
        // When training is inactive, steps and cadence are forced to 0, so nothing accumulates.
        val effectiveStepsDelta = if (isTrainingActive) stepsDelta.coerceAtLeast(0) else 0
        val effectiveCadenceSpm = if (isTrainingActive) cadenceSpm.coerceAtLeast(0) else 0

        // Other frames use the real gap, floored at 100 ms so dt is never zero or negative.
        val dtSeconds = if (lastTimestampMs == 0L || isPausedAnchorResyncPending) {
            1.0
        } else {
            (timestampMs - lastTimestampMs).coerceAtLeast(100L) / 1000.0
        }
        // 只有产生步数或需要重新锚定时才推进时间戳
        if (effectiveStepsDelta > 0 || lastTimestampMs == 0L || isPausedAnchorResyncPending) {
            // Idle frames leave the timestamp unchanged, so the next stepping frame's dt spans the
            // whole idle stretch and inflates the Kalman process noise.
            lastTimestampMs = timestampMs
        }

        // Builds a symmetric envelope around 9.8, so amplitude equals the peak-to-peak input.
        val halfAmplitude = accelPeakToPeakMps2 / 2.0
        val vMax = halfAmplitude + 9.8
        val vMin = 9.8 - halfAmplitude

        val dynamicStrideLength = estimateDynamicStride(vMax, vMin, effectiveCadenceSpm)

        var pdrDistanceDelta = if (effectiveStepsDelta > 0) {
            // Distance uses a 0.65 m floor per step; for example, 3 steps at 0.572 m count as 1.95
            // m.
            effectiveStepsDelta * dynamicStrideLength.coerceAtLeast(0.65)
        } else {
            0.0
        }

        // 1. High-Confidence Source Classification
        // GPS 有效：坐标与精度齐全且精度不超过 35m
        val isValidGpsSignal = rawLatWgs84 != null && rawLngWgs84 != null && gpsHorizontalAccuracyMeters != null && gpsHorizontalAccuracyMeters <= 35.0f

        // Tiers: invalid or over 35 m means PDR only, over 12 m means degraded, and otherwise open
        // sky; a 20 m fix is degraded.
        val locationConfidence = if (!isValidGpsSignal) {
            LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY
        } else if (gpsHorizontalAccuracyMeters > 12.0f) {
            LocationSourceConfidence.DEGRADED_URBAN_CANYON
        } else {
            LocationSourceConfidence.HIGH_GPS_OPEN_SKY
        }

        // 暂停或恢复后：用当前 GPS 与气压计重新锚定
        val wasGpsResyncApplied: Boolean
        // This branch is entered when a resync is pending or training is inactive.
        if (isTrainingActive && !isPausedAnchorResyncPending) {
            wasGpsResyncApplied = false
        } else {
            // The flag is true only for a pending resync, and it later blocks the GPS/PDR distance
            // averaging on that frame.
            wasGpsResyncApplied = isPausedAnchorResyncPending
            // Unlike the validity check, a missing accuracy is accepted here and seeded as 8 m;
            // the 2 m floor keeps the variance at 4 m² or more.
            if (rawLatWgs84 != null && rawLngWgs84 != null &&
                (gpsHorizontalAccuracyMeters == null || gpsHorizontalAccuracyMeters <= 35.0f)
            ) {
                filteredLat = rawLatWgs84
                filteredLng = rawLngWgs84
                val seedAcc = (gpsHorizontalAccuracyMeters ?: 8.0f).coerceAtLeast(2.0f)
                variance = seedAcc.toDouble() * seedAcc.toDouble()
            }
            if (barometerAltitudeMeters != null) {
                filteredAlt = barometerAltitudeMeters
            }
            resetCalibrationWindow()

            // 未在训练中：只返回当前锚点，不累计任何数据
            if (!isTrainingActive) {
                // Stays armed, so every inactive frame and the first active one re-anchor.
                isPausedAnchorResyncPending = true
                // Totals are reported unchanged, with zero pace, cadence, stride and burn.
                return FusedKinematicPoint(
                    timestampMs = timestampMs,
                    latitudeWgs84 = filteredLat ?: 0.0,
                    longitudeWgs84 = filteredLng ?: 0.0,
                    altitudeMeters = ((filteredAlt ?: 0.0) * 100.0).roundToInt() / 100.0,
                    confidence = locationConfidence,
                    instantaneousSpeedMps = 0.0,
                    cadenceSpm = 0,
                    dynamicStrideMeters = 0.0,
                    cumulativeDistanceMeters = (totalDistanceMeters * 100.0).roundToInt() / 100.0,
                    cumulativeElevationGainMeters = (totalElevationGainMeters * 10.0).roundToInt() / 10.0,
                    cumulativeCaloriesKcal = (totalCaloriesKcal * 100.0).roundToInt() / 100.0,
                    lastFrameCaloriesDeltaKcal = 0.0,
                    hasValidOrigin = filteredLat != null
                )
            }
            // An active resync frame falls through, so its steps are still integrated from the
            // fresh anchor.
            isPausedAnchorResyncPending = false
        }

        val outputLat: Double
        val outputLng: Double
        val hasOrigin: Boolean
        val distanceToAdd: Double
        if (locationConfidence == LocationSourceConfidence.BLIND_TUNNEL_PDR_ONLY) {
            // 无可用 GPS：按方向与步长做航位推算
            resetCalibrationWindow()
            // Falls back to the raw coordinates when never anchored; they may be present when only
            // the accuracy disqualified them.
            val currentLat = filteredLat ?: rawLatWgs84
            val currentLng = filteredLng ?: rawLngWgs84
            if (currentLat != null && currentLng != null) {
                // Heading 0 is north, because cosine drives latitude and sine drives longitude; at
                // 90°, 1.95 m moves purely east.
                val headingRad = headingDegrees * PI / 180.0
                val moveMetersLat = pdrDistanceDelta * cos(headingRad)
                val moveMetersLng = pdrDistanceDelta * sin(headingRad)

                // Converts meters to degrees of latitude at 111320 m per degree.
                val deltaLat = moveMetersLat / 111320.0
                // A longitude degree shrinks by cos(latitude); at 60° about 55660 m make one
                // degree. The 0.1 floor bounds the step near the poles.
                val deltaLng = moveMetersLng / (111320.0 * kotlin.math.cos(currentLat * PI / 180.0).coerceAtLeast(0.1))

                outputLat = currentLat + deltaLat
                outputLng = currentLng + deltaLng
                filteredLat = outputLat
                filteredLng = outputLng
                hasOrigin = true
            } else {
                // There is no position to report, yet the distance below is still added.
                outputLat = 0.0
                outputLng = 0.0
                hasOrigin = false
            }
            distanceToAdd = pdrDistanceDelta

        } else {
            // 开阔地带 | 微弱信号：基于卡尔曼滤波锁定定位
            val rawWgs84Lat = rawLatWgs84!!
            val rawWgs84Lng = rawLngWgs84!!
            // The 2 m floor keeps the measurement noise at least 4 m².
            val gpsAcc = gpsHorizontalAccuracyMeters!!.coerceAtLeast(2.0f).toDouble()

            // This frame only seeds the filter. Its step distance still counts, but no calibration
            // happens.
            if (filteredLat == null || filteredLng == null || variance < 0.0) {
                // 从未连锁，填入首点
                filteredLat = rawWgs84Lat
                filteredLng = rawWgs84Lng
                variance = gpsAcc * gpsAcc
            } else {
                // 标准 1D 卡尔曼平滑滤波
                if (effectiveStepsDelta > 0) {
                    // Process noise is walking speed in m/s; the variance grows by dt × Q². At 100
                    // spm and 0.572 m, Q ≈ 0.953, adding ≈ 0.91 over 1 s.
                    val processNoiseQ = effectiveCadenceSpm.toDouble() / 60.0 * dynamicStrideLength
                    variance += (dtSeconds * processNoiseQ * processNoiseQ)

                    // 传感器量测增益
                    val measureR = gpsAcc * gpsAcc
                    // With variance 25.9 and a 5 m fix (R = 25), the gain is ≈ 0.509, so the
                    // estimate moves about halfway toward the fix.
                    val kalmanGain = variance / (variance + measureR)

                    val prevLat = filteredLat!!
                    val prevLng = filteredLng!!

                    filteredLat = prevLat + kalmanGain * (rawWgs84Lat - prevLat)
                    filteredLng = prevLng + kalmanGain * (rawWgs84Lng - prevLng)
                    variance *= (1.0 - kalmanGain) // 调节后残余方差缩减

                    val resultLat = filteredLat!!
                    val resultLng = filteredLng!!

                    // 滤波后位移，用于与 PDR 距离互相校正
                    val gpsDiffMeters = haversineMeters(prevLat, prevLng, resultLat, resultLng)
                    // Runs after the filter update and uses the raw fix and the unaveraged step
                    // distance, so the averaging below does not feed back into calibration.
                    updateSameWindowWeinbergCalibration(
                        timestampMs = timestampMs,
                        obsLat = rawWgs84Lat,
                        obsLng = rawWgs84Lng,
                        gpsAccuracyMeters = gpsHorizontalAccuracyMeters,
                        confidence = locationConfidence,
                        stepsDelta = effectiveStepsDelta,
                        pdrStepDistance = pdrDistanceDelta,
                        cadenceSpm = effectiveCadenceSpm
                    )

                    // 可信 GPS 且位移合理时，取 PDR 与 GPS 距离的平均
                    if (!wasGpsResyncApplied && locationConfidence == LocationSourceConfidence.HIGH_GPS_OPEN_SKY && gpsDiffMeters in 0.15..(pdrDistanceDelta * 2.2)) {
                        pdrDistanceDelta = (pdrDistanceDelta * 0.5) + (gpsDiffMeters * 0.5)
                    }
                } else {
                    // With no steps, the filter is not updated, so GPS jitter while standing
                    // neither moves the point nor adds distance.
                    pdrDistanceDelta = 0.0
                }
            }
            distanceToAdd = pdrDistanceDelta

            outputLat = filteredLat!!
            outputLng = filteredLng!!
            hasOrigin = true
        }

        // 3. (Integration) 累计里程
        totalDistanceMeters += distanceToAdd

        // 4. (Integration) 融合前端高度差
        val prevAlt = filteredAlt
        // The first reading is taken raw. A frame with cadence but no steps holds the altitude.
        // Otherwise it blends 25% new; for example, 100 m prior and 102 m read give 100.5 m.
        val newAlt = if (barometerAltitudeMeters != null) {
            if (prevAlt == null) {
                barometerAltitudeMeters
            } else if (effectiveStepsDelta <= 0 && effectiveCadenceSpm != 0) {
                prevAlt
            } else {
                (barometerAltitudeMeters * 0.25) + (prevAlt * 0.75)
            }
        } else {
            // Without a barometer the previous altitude is kept, or 0.0 is shown if none exists;
            // that 0.0 is not stored, so the first real reading still seeds the altitude.
            prevAlt ?: 0.0
        }
        if (barometerAltitudeMeters != null) filteredAlt = newAlt

        var deltaElevation = 0.0
        // The first altitude ever seen yields no delta, so the starting altitude is not counted as
        // a climb.
        if (prevAlt != null) {
            deltaElevation = newAlt - prevAlt
        }

        // (Elevation Gain) 抖动容差滤波 0.08m
        if (deltaElevation > 0.08 && distanceToAdd > 0.2) {
            // Gain needs both a rise above 0.08 m and more than 0.2 m of distance; descents never
            // subtract.
            totalElevationGainMeters += deltaElevation
        }

        // 5. 卡路里计算
        var deltaCalories = 0.0
        // Calories accrue only when the frame covers more than 0.05 m.
        if (distanceToAdd > 0.05) {
            // 坡度系数：按检出落差套用 Minetti 能量多项式
            val rawSlope = deltaElevation / distanceToAdd.coerceAtLeast(0.5)
            val slope = rawSlope.coerceIn(-0.45, 0.45)
            val slope2 = slope * slope
            val slope4 = slope2 * slope2

            // The polynomial is 2.5 on flat ground, so slopeFactor is 1.0 there. At slope 0.1 it
            // is ≈ 4.90, giving a factor of ≈ 1.96.
            val minettiJKg = slope4 * slope * 280.5 - slope4 * 58.7 - slope2 * slope * 76.8 + slope2 * 51.9 + slope * 19.6 + 2.5

            // 归一化坡度修正因子 (防止 MET 逼近 0 或极端负值)
            val slopeFactor = (minettiJKg.coerceAtLeast(1.6) / 2.5).coerceIn(0.65, 3.8)

            // 动态代谢当量 (METs)，按心率强度加成
            val speedMps = ((effectiveCadenceSpm / 60.0) * dynamicStrideLength).coerceIn(0.4, 2.8)
            // At 0.953 m/s the base is ≈ 0.806. The heart-rate ratio adds at most 8%, and only
            // above 0.5; for example, 0.76 gives ×1.0416, while 0.45 adds nothing.
            val met = (0.72 + 0.095 * speedMps * speedMps) * (1.0 + (heartRateIntensityRatio - 0.5).coerceIn(0.0,0.5) * 0.16)

            // 标准热量消耗基投：距离与体重对应耗标
            val baseBurnKcal = (distanceToAdd / 1000.0) * userWeightKg * met
            val correctedBurnKcal = baseBurnKcal * slopeFactor
            // One over cadence is minutes per step; the cadence floor of 60 caps it at 1/60 min.
            // Without cadence the frame's dt is used instead, and both are clamped to 0.002–0.1
            // min.
            val movingMinutesDelta = if (effectiveCadenceSpm > 0) {
                (1.0 / effectiveCadenceSpm.coerceAtLeast(60)).coerceIn(0.002, 0.1)
            } else {
                (dtSeconds / 60.0).coerceIn(0.002, 0.1)
            }
            // For example, 100 spm gives 0.01 min per step, so 3 steps give 0.03 min.
            val effectiveMovingMinutes = if (effectiveStepsDelta > 0) {
                movingMinutesDelta * effectiveStepsDelta
            } else {
                movingMinutesDelta
            }
            // Changes of 0.02 m or less are ignored, and vertical speed is capped at 25 m/min.
            val verticalSpeedUpMetersPerMin = if (deltaElevation > 0.02) {
                (deltaElevation / effectiveMovingMinutes).coerceIn(0.0, 25.0)
            } else {
                0.0
            }
            val verticalSpeedDownMetersPerMin = if (deltaElevation < -0.02) {
                (-deltaElevation / effectiveMovingMinutes).coerceIn(0.0, 25.0)
            } else {
                0.0
            }

            // Derived from cadence and acceleration amplitude, clamped to 80–680; 100 spm with 4.0
            // gives ≈ 370.8.
            val paceComponentMetersPerMin = (effectiveCadenceSpm / 110.0 * (accelPeakToPeakMps2 / 9.80665 * 1000.0)).coerceIn(80.0, 680.0)
            val gtKcalPerKgKmValue = (0.044 * paceComponentMetersPerMin) +
                3.5 +
                (1.365 * verticalSpeedUpMetersPerMin) +
                (0.553 * verticalSpeedDownMetersPerMin)
            // Capped at 1.8 × the slope-corrected burn. In the running example the uncapped value
            // is ≈ 0.196, which is cut to ≈ 0.192.
            val gtBurnKcal = (gtKcalPerKgKmValue * userWeightKg / 1000.0 * 4.86 * effectiveMovingMinutes).coerceAtMost((correctedBurnKcal * 1.8))
            // The final burn is 65% slope model and 35% second model; here that is 0.0695 + 0.0673
            // ≈ 0.137 kcal.
            deltaCalories = (correctedBurnKcal * 0.65 + gtBurnKcal * 0.35).coerceAtLeast(0.0)
            totalCaloriesKcal += deltaCalories
        }

        // Computed as steps per second times stride and clamped to 0–4.5.
        val calculatedSpeedMps = if (effectiveCadenceSpm > 0) {
            val spdMetersPerSec = (effectiveCadenceSpm / 60.0) * dynamicStrideLength
            spdMetersPerSec.coerceIn(0.0, 4.5) // 限制在物理合理范围内
        } else {
            0.0
        }

        // Outputs are rounded to 2 decimals (elevation gain to 1); the per-frame calorie delta is
        // left unrounded.
        return FusedKinematicPoint(
            timestampMs = timestampMs,
            latitudeWgs84 = outputLat,
            longitudeWgs84 = outputLng,
            altitudeMeters = (newAlt * 100.0).roundToInt() / 100.0,
            confidence = locationConfidence,
            instantaneousSpeedMps = (calculatedSpeedMps * 100.0).roundToInt() / 100.0,
            cadenceSpm = effectiveCadenceSpm,
            dynamicStrideMeters = (dynamicStrideLength * 100.0).roundToInt() / 100.0,
            cumulativeDistanceMeters = (totalDistanceMeters * 100.0).roundToInt() / 100.0,
            cumulativeElevationGainMeters = (totalElevationGainMeters * 10.0).roundToInt() / 10.0,
            cumulativeCaloriesKcal = (totalCaloriesKcal * 100.0).roundToInt() / 100.0,
            lastFrameCaloriesDeltaKcal = deltaCalories,
            hasValidOrigin = hasOrigin
        )
    }

    /**
     * Accumulates step distance over a same-phase window and, once the window is long enough,
     * nudges that phase's constant toward the GPS-to-PDR ratio.
     */
    private fun updateSameWindowWeinbergCalibration(
        timestampMs: Long,
        obsLat: Double,
        obsLng: Double,
        gpsAccuracyMeters: Float,
        confidence: LocationSourceConfidence,
        stepsDelta: Int,
        pdrStepDistance: Double,
        cadenceSpm: Int
    ) {
        // Only open-sky fixes within 10 m at 65 spm or more count; anything else drops the window.
        val trusted = confidence == LocationSourceConfidence.HIGH_GPS_OPEN_SKY &&
            gpsAccuracyMeters <= 10.0f &&
            cadenceSpm >= 65
        if (!trusted) {
            resetCalibrationWindow()
            return
        }

        // Uses the same 116 spm boundary as estimateDynamicStride.
        val currentPhaseFast = cadenceSpm >= 116
        // A fix within 0.35 m of the last distinct one counts as repeated; it can still open a
        // window but cannot close one.
        val uniqueFix = lastUniqueGpsLat == null || lastUniqueGpsLng == null || haversineMeters(
            lastUniqueGpsLat!!,
            lastUniqueGpsLng!!,
            obsLat,
            obsLng
        ) >= 0.35
        if (uniqueFix) {
            lastUniqueGpsLat = obsLat
            lastUniqueGpsLng = obsLng
        }

        // A window also restarts after 25 s, so stale starts are not compared.
        val resetWindow = calibWindowStartLat == null ||
            calibWindowStartLng == null ||
            calibWindowFastPhase != currentPhaseFast ||
            timestampMs - calibWindowStartTsMs > 25_000L
        if (resetWindow) {
            calibWindowStartTsMs = timestampMs
            calibWindowStartLat = obsLat
            calibWindowStartLng = obsLng
            calibWindowPdrDistanceM = 0.0
            calibWindowSteps = 0
            calibWindowFastPhase = currentPhaseFast
            // The opening frame's steps are not counted, because the start fix already reflects
            // them.
            return
        }

        if (stepsDelta > 0 && pdrStepDistance > 0.0) {
            calibWindowPdrDistanceM += pdrStepDistance
            calibWindowSteps += stepsDelta
        }

        val windowSeconds = (timestampMs - calibWindowStartTsMs) / 1000.0
        // Closing a window needs at least 4 s, 6 steps, 5 m of PDR distance and a fresh fix.
        if (windowSeconds < 4.0 || calibWindowSteps < 6 || calibWindowPdrDistanceM < 5.0 || !uniqueFix) return

        val windowStart = calibWindowStartLat
        val windowStartLng = calibWindowStartLng
        if (windowStart == null || windowStartLng == null) return

        val gpsDisplacement = haversineMeters(windowStart, windowStartLng, obsLat, obsLng)
        val gpsSpeed = gpsDisplacement / windowSeconds.coerceAtLeast(1.0)
        // Rejects implausible windows: 4–60 m of displacement at 0.6–2.9 m/s.
        val validWindow = gpsDisplacement in 4.0..60.0 && gpsSpeed in 0.6..2.9
        if (validWindow) {
            // The ratio is clamped to ±15%, and only a tenth of it is applied, so each window
            // moves the constant at most 1.5%. For example, GPS 11 m over PDR 10 m gives ×1.01,
            // taking 0.4098 to 0.4139.
            val sampleRatio = (gpsDisplacement / calibWindowPdrDistanceM).coerceIn(0.85, 1.15)
            if (currentPhaseFast) {
                weinbergKFast = (weinbergKFast * (0.90 + sampleRatio * 0.10)).coerceIn(0.35, 0.56)
                weinbergK = weinbergKFast
            } else {
                weinbergKSlow = (weinbergKSlow * (0.90 + sampleRatio * 0.10)).coerceIn(0.32, 0.52)
                weinbergK = weinbergKSlow
            }
        }

        // Roll the window forward to start at the current fix.
        calibWindowStartTsMs = timestampMs
        // The window is restarted even when rejected, so every sample covers fresh ground.
        calibWindowStartLat = obsLat
        calibWindowStartLng = obsLng
        calibWindowPdrDistanceM = 0.0
        calibWindowSteps = 0
        calibWindowFastPhase = currentPhaseFast
    }

    /**
     * Convenience entry with heading fixed at 0, a preset acceleration amplitude and a preset
     * heart-rate ratio per phase. Without a GPS fix, dead reckoning therefore always heads north.
     */
    fun fuseNextFrame(
        timestampMs: Long,
        rawLatWgs84: Double?,
        rawLngWgs84: Double?,
        gpsHorizontalAccuracyMeters: Float?,
        barometerAltitudeMeters: Double?,
        stepsDelta: Int,
        cadenceSpm: Int,
        isFastPhase: Boolean = cadenceSpm >= 116,
        isTrainingActive: Boolean = true
    ): FusedKinematicPoint {
        return fuseSensorFrame(
            timestampMs = timestampMs,
            rawLatWgs84 = rawLatWgs84,
            rawLngWgs84 = rawLngWgs84,
            gpsHorizontalAccuracyMeters = gpsHorizontalAccuracyMeters,
            barometerAltitudeMeters = barometerAltitudeMeters,
            headingDegrees = 0.0,
            stepsDelta = stepsDelta,
            cadenceSpm = cadenceSpm,
            accelPeakToPeakMps2 = if (isFastPhase) 7.2 else 4.0,
            heartRateIntensityRatio = if (isFastPhase) 0.76 else 0.45,
            isTrainingActive = isTrainingActive
        )
    }

    companion object {
        /**
         * 两点间大圆距离（米）。
         */
        fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in meters.
            val earthRadius = 6371000.0
            val lat1Rad = lat1 * PI / 180.0
            val lat2Rad = lat2 * PI / 180.0
            val dLat = (lat2 - lat1) * PI / 180.0
            val dLon = (lon2 - lon1) * PI / 180.0

            val a = sin(dLat / 2.0).pow(2.0) +
                cos(lat1Rad) * cos(lat2Rad) * sin(dLon / 2.0).pow(2.0)
            // Clamping a guards asin against rounding slightly past 1 for near-antipodal points.
            val c = 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
            return earthRadius * c
        }
    }
}
