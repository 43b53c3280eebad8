package com.veltador.core.algorithm.metabolic

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 会话代谢增量台账 (Session Metabolic Increment Ledger)。
 *
 * 采用“增量台账制（Incremental Ledger）”：每个时间切片或能量事件的增量，
 * 按当时的强度换算出脂肪供能占比，再拆分记入脂肪与糖类账目。
 *
 * 核心要点：
 * 1. 线程安全：所有写入与读取都在 ledgerLock 下进行，并按 sequence 序号做有界去重。
 * 2. 能量守恒：每笔能量经 `bookEnergyIncrementLocked` 按比例拆分为脂肪热量与糖类热量，
 *    满足 `(totalFatGrams * 7.7 + totalCarbsGrams * 4.0) == totalEnergyKcal`。
 * 3. 快照恢复：`restoreFromSnapshot` 合并持久化快照，不让较旧的快照回退较新的台账。
 */
class SessionMetabolicIncrementLedger {

    /**
     * The constants and the three rate formulas are pure functions that hold no ledger state, so
     * any caller can use them without the lock. The instance methods call them while holding
     * ledgerLock.
     */
    companion object {
        /** 脂肪热量当量系数 (kcal/g)。 */
        const val FAT_KCAL_PER_GRAM = 7.7
        /** 糖类/糖原热量当量系数 (kcal/g)。 */
        const val CHO_KCAL_PER_GRAM = 4.0
        /** 默认（初始）脂肪供能占比。 */
        const val DEFAULT_FAT_FRACTION = 0.50
        /** 脂肪供能占比下限 (25%)。 */
        const val MIN_FAT_FRACTION = 0.25
        /** 脂肪供能占比上限 (72%)。 */
        const val MAX_FAT_FRACTION = 0.72
        // 序号去重窗口的最大容量
        private const val MAX_IDEMPOTENCY_WINDOW_SIZE = 512

        /**
         * 按强度比例计算瞬时脂肪供能占比。
         */
        fun computeInstantaneousFatFraction(
            intensityRatio: Double,
            isSlowRecoveryPhase: Boolean,
            completedFastIntervals: Int
        ): Double {
            // Worked example: a ratio of 0.65 gives (0.65 − 0.35) × 0.52 = 0.156, so the fraction
            // is 0.70 − 0.156 = 0.544, or 0.594 with the recovery boost. At a ratio of 0.35 or
            // below the intensity term is zero and the result is 0.70.
            val safeRatio = intensityRatio.coerceIn(0.18, 0.96)
            // 将心率强度映射为从轻度（脂肪）到中高强度（糖类）下降的供能切比系数
            val intensityComponent = (safeRatio - 0.35).coerceIn(0.0, 0.55) * 0.52
            // 慢速恢复期且已完成至少一次快速间歇时，脂肪占比 +5%
            val fatBoost = if (isSlowRecoveryPhase && completedFastIntervals >= 1) 0.05 else 0.0
            // The ratio is capped at 0.96, so the intensity term never exceeds 0.55 × 0.52 =
            // 0.286. Without the boost the result therefore stays between 0.414 and 0.70, and the
            // 0.72 ceiling only applies when the boost lifts 0.70 to 0.75.
            return (0.70 - intensityComponent + fatBoost).coerceIn(MIN_FAT_FRACTION, MAX_FAT_FRACTION)
        }

        /**
         * 参考 Brooks & Mercier 交叉概念 (Crossover Concept) 按 HRR 强度计算脂肪与糖类供能占比。
         * 餐后模式下脂肪占比下调。
         */
        fun computeBrooksMercierFractions(
            hrrIntensity: Double,
            isPostMealGlucoseMode: Boolean = false
        ): Pair<Double, Double> {
            // 基础动员比例
            var fatFrac = 0.82 - (hrrIntensity - 0.30).coerceIn(0.0, 0.65) * 0.52
            // Worked example: HRR 0.60 gives 0.82 − 0.30 × 0.52 = 0.664. At HRR 0.30 or below, the
            // raw 0.82 is clamped to 0.72. Above 0.95 the term saturates at 0.338, leaving 0.482.
            fatFrac = fatFrac.coerceIn(0.28, MAX_FAT_FRACTION)

            if (isPostMealGlucoseMode) {
                // 餐后模式：脂肪占比下调 0.14，并限制在 [0.25, 0.52]
                fatFrac -= 0.14
                // In post-meal mode, HRR 0.60 gives 0.664 − 0.14 = 0.524, which is clamped to
                // 0.52. The lowest normal value, 0.482, drops to 0.342.
                fatFrac = fatFrac.coerceIn(MIN_FAT_FRACTION, 0.52)
            }

            // The fat fraction always ends inside [0.25, 0.72], so one minus it already lies in
            // [0.28, 0.75] and the pair sums to 1. The ledger methods read only the first element.
            val choFrac = (1.0 - fatFrac).coerceIn(0.28, 0.75)
            return Pair(fatFrac, choFrac)
        }

        /**
         * 按实时心率、体重、年龄与性别用 Keytel 公式估算每分钟能耗 (kcal/min)。
         * 心率低于 55 时返回 0。
         */
        fun computeInstantaneousKeytelKcalPerMin(
            liveHrBpm: Int,
            weightKg: Double,
            ageYears: Int,
            isMale: Boolean
        ): Double {
            // Readings below 55 bpm yield zero energy, not the 1.2 kcal/min floor applied at the
            // end.
            if (liveHrBpm < 55) return 0.0
            // Lower readings have already returned, so only the upper clamp to 220 can change the
            // value here.
            val hr = liveHrBpm.coerceIn(55, 220).toDouble()
            val safeWeight = weightKg.coerceIn(35.0, 200.0)
            val safeAge = ageYears.coerceIn(14, 95).toDouble()
            // Worked example for a male at 120 bpm, 70 kg and 30 years: 75.708 + 13.916 + 6.051 −
            // 55.0969 = 40.578. Dividing by 4.184 gives about 9.70 kcal/min.
            val perMinCal = if (isMale) {
                // 男性 Keytel 公式
                (0.6309 * hr + 0.1988 * safeWeight + 0.2017 * safeAge - 55.0969) / 4.184
            } else {
                // 女性 Keytel 公式
                (0.4472 * hr - 0.1263 * safeWeight + 0.074 * safeAge - 20.4022) / 4.184
            }
            // Any reading of 55 bpm or more produces at least 1.2 kcal/min, even when the formula
            // gives less or a negative value.
            return perMinCal.coerceIn(1.2, 18.0)
        }
    }

    // 运动台账状态并发地锁
    private val ledgerLock = Any()

    // 已使用的时间切片 seq 有界防抖窗口 (固定最大 512 容量，防内存泄漏)
    private val processedTimeSliceSeqIds = LinkedHashSet<Long>()
    // 已使用的单事件 seq 有界防抖窗口 (固定最大 512 容量，防内存泄漏)
    private val processedEventSeqIds = LinkedHashSet<Long>()

    // 累计活动时长（暂停期间不计）
    private var activeDurationSec: Double = 0.0
    // 总能耗台账
    private var totalEnergyKcal: Double = 0.0
    // 总脂肪热量与脂肪绝对克数账目
    private var totalFatEnergyKcal: Double = 0.0
    /**
     * Grams are never accumulated directly. Every booking and every restore recomputes them from
     * the kcal totals, and verifyEnergyConservation depends on that.
     */
    private var totalFatGrams: Double = 0.0
    // 总糖类热量与糖类绝对克数账目
    private var totalCarbsEnergyKcal: Double = 0.0
    private var totalCarbsGrams: Double = 0.0
    // 最近一次的瞬时脂肪供能占比
    private var instantaneousFatFraction: Double = DEFAULT_FAT_FRACTION
    // 累计 Banister TRIMP 训练负荷
    private var cumulativeBanisterTrimp: Double = 0.0
    // HR × 时长积分（供平均心率归一化）
    private var hrTimeIntegralBpmSec: Double = 0.0
    /**
     * These are the seconds that carried an accepted heart rate. The snapshot's average heart rate
     * divides the integral above by this value, not by activeDurationSec.
     */
    private var validHrDurationSec: Double = 0.0
    // 最近生效到台账的最大序列号
    private var lastEventSeqId: Long = 0L
    /**
     * These hold the largest accepted ids. recordIncrement rejects ids that are not above them,
     * while the other entry points only consult the dedup windows.
     */
    private var lastTimeSliceSeqId: Long = 0L
    // 单调递增的快照版本号
    private var snapshotVersion: Long = 0L
    // 最近一个时间切片的原始（未融合）运动学能量增量
    private var lastSliceRawKinematicDeltaKcal: Double = 0.0
    // 最近一个时间切片融合 Keytel 心率估算后的能量增量
    private var lastSliceFusedEnergyDeltaKcal: Double = 0.0
    // Keytel HR-能量融合计数（实际融合发生的时间分片数）
    private var keytelFusionSliceCount: Int = 0

    /**
     * 重置整个引擎状态。
     */
    fun reset() {
        // The windows are cleared as well, so sequence ids used before the reset are accepted
        // again afterwards.
        synchronized(ledgerLock) {
            activeDurationSec = 0.0
            totalEnergyKcal = 0.0
            totalFatEnergyKcal = 0.0
            totalFatGrams = 0.0
            totalCarbsEnergyKcal = 0.0
            totalCarbsGrams = 0.0
            instantaneousFatFraction = DEFAULT_FAT_FRACTION
            cumulativeBanisterTrimp = 0.0
            hrTimeIntegralBpmSec = 0.0
            validHrDurationSec = 0.0
            lastEventSeqId = 0L
            lastTimeSliceSeqId = 0L
            snapshotVersion = 0L
            lastSliceRawKinematicDeltaKcal = 0.0
            lastSliceFusedEnergyDeltaKcal = 0.0
            keytelFusionSliceCount = 0
            processedTimeSliceSeqIds.clear()
            processedEventSeqIds.clear()
        }
    }

    /**
     * 检查并维护有界序列号防抖阀。
     * @return Boolean 物理状态流是否通过有界去重防御（去重拦截返回 false）。
     */
    private fun recordIdempotentSeq(set: LinkedHashSet<Long>, seqId: Long): Boolean {
        // Ids of zero or below skip deduplication entirely and always count as new.
        if (seqId <= 0L) return true
        if (set.add(seqId)) {
            // LinkedHashSet keeps insertion order, so the iterator's first element is the oldest
            // id. At most 512 recent ids are remembered, and an id evicted from the window is
            // treated as new again.
            while (set.size > MAX_IDEMPOTENCY_WINDOW_SIZE) {
                val first = set.iterator().next()
                set.remove(first)
            }
            return true
        }
        // False means the id is already in the window, and the caller must skip booking.
        return false
    }

    /**
     * 以已持久化的 [MetabolicLedgerSnapshot] 合并恢复台账状态。
     * 版本不新于当前台账、且能量与时长都不超过当前值的快照会被忽略，以免回退；恢复后把最大序列号记入去重窗口。
     */
    fun restoreFromSnapshot(snapshot: MetabolicLedgerSnapshot) {
        // A snapshot counts as stale only when both the ledger and the snapshot have a positive
        // version and the snapshot's version is not higher. A freshly reset ledger with version 0
        // therefore accepts any snapshot.
        synchronized(ledgerLock) {
            // 【安全合并防护】：如果是版本覆盖恢复，且 persisted 的进度更旧，则不执行倒退覆盖
            val isStale = snapshotVersion > 0L &&
                snapshot.snapshotVersion > 0L &&
                snapshot.snapshotVersion <= snapshotVersion

            // The merge is skipped only when the snapshot is stale and also shows no more energy
            // and no more active time. Example: a ledger at version 5 with 100 kcal still takes a
            // version 3 snapshot with 120 kcal.
            val snapshotAddsNoProgress = snapshot.totalEnergyKcal <= totalEnergyKcal &&
                snapshot.activeDurationSec <= activeDurationSec

            // 仅当 persisted 中包含更大的财务/训练踪迹增量或为有效的最新 Checkpoint 时才执行合并
            if (!isStale || !snapshotAddsNoProgress) {
                // Totals are replaced by the snapshot's values, not summed or maxed. A snapshot
                // with a newer version but less energy therefore lowers the ledger.
                this.activeDurationSec = snapshot.activeDurationSec.coerceAtLeast(0.0)
                this.totalEnergyKcal = snapshot.totalEnergyKcal.coerceAtLeast(0.0)
                // Fat energy is clamped into [0, total], and carbs are derived as the remainder
                // rather than read from the snapshot. This re-establishes that fat plus carbs
                // equals total energy.
                this.totalFatEnergyKcal = snapshot.totalFatEnergyKcal.coerceIn(0.0, this.totalEnergyKcal)
                this.totalCarbsEnergyKcal = (this.totalEnergyKcal - this.totalFatEnergyKcal).coerceAtLeast(0.0)
                this.totalFatGrams = totalFatEnergyKcal / FAT_KCAL_PER_GRAM
                this.totalCarbsGrams = totalCarbsEnergyKcal / CHO_KCAL_PER_GRAM
                this.instantaneousFatFraction = snapshot.instantaneousFatFraction.coerceIn(MIN_FAT_FRACTION, MAX_FAT_FRACTION)
                this.cumulativeBanisterTrimp = snapshot.cumulativeBanisterTrimp.coerceAtLeast(0.0)
                this.hrTimeIntegralBpmSec = snapshot.hrTimeIntegralBpmSec.coerceAtLeast(0.0)
                this.validHrDurationSec = snapshot.validHrDurationSec.coerceAtLeast(0.0)
                this.lastEventSeqId = max(lastEventSeqId, snapshot.lastEventSeqId)
                this.lastTimeSliceSeqId = max(lastTimeSliceSeqId, snapshot.lastTimeSliceSeqId)
                // The version always ends at least one above its previous value, so every applied
                // restore moves it strictly forward, even when the snapshot's own version is
                // lower.
                this.snapshotVersion = max(this.snapshotVersion + 1L, snapshot.snapshotVersion)
                this.lastSliceRawKinematicDeltaKcal = snapshot.lastSliceRawKinematicDeltaKcal.coerceAtLeast(0.0)
                this.lastSliceFusedEnergyDeltaKcal = snapshot.lastSliceFusedEnergyDeltaKcal.coerceAtLeast(0.0)
                // Unlike the totals, the sequence ids and the fusion count keep the larger of the
                // two values.
                this.keytelFusionSliceCount = max(keytelFusionSliceCount, snapshot.keytelFusionSliceCount)

                // 反填已处理列表，保证恢复后不再重复处理过去的事件
                if (lastEventSeqId > 0L) {
                    recordIdempotentSeq(processedEventSeqIds, lastEventSeqId)
                }
                if (lastTimeSliceSeqId > 0L) {
                    recordIdempotentSeq(processedTimeSliceSeqIds, lastTimeSliceSeqId)
                }
            }
        }
    }

    /**
     * 记录一个活动时间切片：累计时长与心率积分，把运动学能量（心率有效且在走路时融合 Keytel 估算）
     * 按瞬时脂肪占比拆分入账，并累计 Banister TRIMP。
     * 训练未进行、时长不为正或时间切片序号重复时不改动台账。
     */
    fun integrateActiveSlice(
        dtActiveSec: Double,
        kinematicDeltaEnergyKcal: Double,
        liveIntensityRatio: Double,
        isSlowRecoveryPhase: Boolean,
        completedFastIntervals: Int,
        userWeightKg: Double,
        userAgeYears: Int,
        userIsMale: Boolean,
        hasValidFreshHr: Boolean = false,
        liveHrBpm: Int = 0,
        isActuallyWalking: Boolean = true,
        isTrainingActive: Boolean = true,
        timeSliceSeqId: Long = 0L
    ): MetabolicLedgerSnapshot {
        synchronized(ledgerLock) {
            // An inactive session or a non-positive duration returns before the sequence id is
            // consumed, so the same id can be sent again later.
            if (!isTrainingActive || dtActiveSec <= 0.0) {
                return currentSnapshotLocked()
            }

            if (timeSliceSeqId > 0L) {
                // Only the window decides here. An id below lastTimeSliceSeqId that is no longer
                // in the window is still booked, whereas recordIncrement also requires the id to
                // be larger.
                if (!recordIdempotentSeq(processedTimeSliceSeqIds, timeSliceSeqId)) {
                    // 重复的时间切片，不入账
                    return currentSnapshotLocked()
                }
                lastTimeSliceSeqId = max(lastTimeSliceSeqId, timeSliceSeqId)
            }

            // A 25 s gap counts as only 10 s, and a tiny positive gap as 0.01 s. The clamped value
            // drives duration, the heart-rate integral, Keytel energy and TRIMP alike.
            val safeDtSeconds = dtActiveSec.coerceIn(0.01, 10.0)
            activeDurationSec += safeDtSeconds
            // The averaging range 40..230 is wider than the 60..220 range that fusion requires
            // below.
            if (hasValidFreshHr && liveHrBpm in 40..230) {
                hrTimeIntegralBpmSec += liveHrBpm * safeDtSeconds
                validHrDurationSec += safeDtSeconds
            }

            var sliceEnergyKcal = kinematicDeltaEnergyKcal.coerceAtLeast(0.0)
            // The raw value is stored before fusion, so the snapshot exposes both the raw and the
            // fused value of the same slice.
            lastSliceRawKinematicDeltaKcal = sliceEnergyKcal
            // 心率有效且在走路时，按 55% 运动学 + 45% Keytel 估算融合，Keytel 部分不超过运动学的 2.2 倍加 0.08
            if (hasValidFreshHr && liveHrBpm in 60..220 && isActuallyWalking && sliceEnergyKcal > 0.0) {
                // Worked example: a 5 s slice with 0.5 kcal kinematic energy, male, 120 bpm, 70
                // kg, 30 years. Keytel gives 9.70 × 5/60 ≈ 0.808 kcal, under the cap of 0.5 × 2.2
                // + 0.08 = 1.18. The booked energy is 0.5 × 0.55 + 0.808 × 0.45 ≈ 0.639 kcal.
                val keytelDeltaKcal = (computeInstantaneousKeytelKcalPerMin(
                    liveHrBpm,
                    userWeightKg,
                    userAgeYears,
                    userIsMale
                ) * (safeDtSeconds / 60.0)).coerceIn(0.0, sliceEnergyKcal * 2.2 + 0.08)
                // The count rises for every fused slice, whether or not the Keytel value was
                // capped.
                keytelFusionSliceCount++
                sliceEnergyKcal = (sliceEnergyKcal * 0.55 + keytelDeltaKcal * 0.45).coerceAtLeast(0.0)
            }
            lastSliceFusedEnergyDeltaKcal = sliceEnergyKcal

            val fatFraction = computeInstantaneousFatFraction(
                liveIntensityRatio,
                isSlowRecoveryPhase,
                completedFastIntervals
            )
            // The fraction is updated even when the slice carries no energy. Before any kcal is
            // booked, the snapshot reports it as the total fraction.
            instantaneousFatFraction = fatFraction
            if (sliceEnergyKcal > 0.0) {
                bookEnergyIncrementLocked(sliceEnergyKcal, fatFraction)
            }

            // 走路时，或心率有效且强度不低于 0.3 时累计 TRIMP
            if (isActuallyWalking || hasValidFreshHr && liveIntensityRatio >= 0.3) {
                // && binds tighter than ||, so walking alone is enough, while a non-walking slice
                // needs a fresh heart rate and a ratio of at least 0.3. Example: a male, 60 s at
                // ratio 0.6, adds 1 × 0.6 × 0.64 × e^1.152 ≈ 1.22.
                val safeIntensity = liveIntensityRatio.coerceIn(0.0, 1.05)
                val factor = if (userIsMale) 0.64 else 0.86
                val weightExp = if (userIsMale) 1.92 else 1.67
                val incrementalTrimp = safeDtSeconds / 60.0 * safeIntensity * factor * Math.exp(weightExp * safeIntensity)
                if (incrementalTrimp > 0.0) {
                    cumulativeBanisterTrimp += incrementalTrimp
                }
            }

            // The version is bumped for every slice that passed the guards, even when no energy
            // was booked.
            snapshotVersion++
            return currentSnapshotLocked()
        }
    }

    /**
     * 核心增量更新入口。
     *
     * @param energyDeltaKcal 本次能量增量 (kcal)
     * @param dtSeconds 本次时间增量（秒）
     * @param instantaneousHrrFraction 当前心率储备 (HRR) 比例，用于供能拆分与 TRIMP
     * @param liveHeartRateBpm 原始实时心跳读数，供 HR×dt 加权平均心率
     * @param isMale 决定 TRIMP 系数
     * @param isPostMealGlucoseMode 是否处于摄餐后糖原流动期
     * @param isPaused 是否处于暂停状态（若是，时间与能量都不累计）
     * @param eventSeqId 本笔能量事件 sequence（大于 0 才判定）
     * @param timeSliceSeqId 本时间切片 sequence（大于 0 才判定）
     */
    fun recordIncrement(
        energyDeltaKcal: Double,
        dtSeconds: Double,
        instantaneousHrrFraction: Double,
        liveHeartRateBpm: Int? = null,
        isMale: Boolean = true,
        isPostMealGlucoseMode: Boolean = false,
        isPaused: Boolean = false,
        eventSeqId: Long = 0L,
        timeSliceSeqId: Long = 0L
    ): MetabolicLedgerSnapshot {
        synchronized(ledgerLock) {
            // 1. 暂停时不更新时长与能量，直接返回快照
            if (isPaused) {
                return currentSnapshotLocked()
            }

            // Negative inputs become zero, which marks that part invalid below instead of
            // subtracting from the totals.
            val safeDtSeconds = dtSeconds.coerceAtLeast(0.0)
            val safeEnergyDeltaKcal = energyDeltaKcal.coerceAtLeast(0.0)

            var isValidTime = safeDtSeconds > 0.0
            var isValidEnergy = safeEnergyDeltaKcal > 0.0

            // 2. 时间切片序号去重：只接受比上次更大且未处理过的序号
            if (isValidTime && timeSliceSeqId > 0L) {
                // && short-circuits, so an id not above the last one is never added to the window.
                // Time and energy are judged independently, so a repeated tick can still book new
                // energy, and the reverse also holds.
                if (timeSliceSeqId > lastTimeSliceSeqId &&
                    recordIdempotentSeq(processedTimeSliceSeqIds, timeSliceSeqId)
                ) {
                    lastTimeSliceSeqId = timeSliceSeqId
                } else {
                    // 重复或旧版本时间 Tick，判定为：时间幂等重发。
                    isValidTime = false
                }
            }

            // 3. 事件序号去重，规则同上
            if (isValidEnergy && eventSeqId > 0L) {
                // Event ids share one window with recordStepOrAltitudeEnergyEvent and
                // syncPositiveKinematicFloor, so an id consumed by either of them is rejected
                // here. This path also requires the id to exceed lastEventSeqId.
                if (eventSeqId > lastEventSeqId &&
                    recordIdempotentSeq(processedEventSeqIds, eventSeqId)
                ) {
                    lastEventSeqId = eventSeqId
                } else {
                    // 重复或旧的事件，丢弃本次能量
                    isValidEnergy = false
                }
            }

            // 时间与能量都无效时，不改动台账直接返回
            if (!isValidEnergy && !isValidTime) {
                // Nothing changed, so the version is not bumped.
                return currentSnapshotLocked()
            }

            // 4. 入账：时间有效才累计时长、心率积分与 TRIMP；能量有效才拆分入账
            if (isValidTime) {
                activeDurationSec += safeDtSeconds
                if (liveHeartRateBpm != null && liveHeartRateBpm in 40..230) {
                    hrTimeIntegralBpmSec += liveHeartRateBpm * safeDtSeconds
                    validHrDurationSec += safeDtSeconds
                }

                // 累计 Banister TRIMP 训练负荷
                val safeHrrFraction = instantaneousHrrFraction.coerceIn(0.0, 1.05)
                val durationMinutes = safeDtSeconds / 60.0
                val factor = if (isMale) 0.64 else 0.86
                val weightExp = if (isMale) 1.92 else 1.67
                // The same Banister form as integrateActiveSlice, but driven by the HRR fraction.
                // Example: a female, 30 s at HRR 0.5, adds 0.5 × 0.5 × 0.86 × e^0.835 ≈ 0.50.
                val incrementalTrimp = durationMinutes * safeHrrFraction * factor * Math.exp(weightExp * safeHrrFraction)
                if (incrementalTrimp > 0.0) {
                    cumulativeBanisterTrimp += incrementalTrimp
                }
            }

            // 按 Brooks-Mercier 脂肪占比拆分本次能量
            if (isValidEnergy) {
                // Energy here is split with the Brooks–Mercier curve, whereas integrateActiveSlice
                // and syncPositiveKinematicFloor use computeInstantaneousFatFraction.
                val (fatFraction, _) = computeBrooksMercierFractions(
                    hrrIntensity = instantaneousHrrFraction,
                    isPostMealGlucoseMode = isPostMealGlucoseMode
                )
                instantaneousFatFraction = fatFraction
                bookEnergyIncrementLocked(safeEnergyDeltaKcal, fatFraction)
            }

            snapshotVersion++
            return currentSnapshotLocked()
        }
    }

    /**
     * 记录单次步数或海拔变化带来的能量事件，按 Brooks-Mercier 脂肪占比拆分入账。
     * 暂停或能量不为正时不入账。
     * @return 最新台账快照
     */
    fun recordStepOrAltitudeEnergyEvent(
        energyDeltaKcal: Double,
        instantaneousHrrFraction: Double,
        isPostMealGlucoseMode: Boolean = false,
        isPaused: Boolean = false,
        eventSeqId: Long = 0L
    ): MetabolicLedgerSnapshot {
        synchronized(ledgerLock) {
            // Non-positive energy returns before the sequence id is consumed, so the id stays
            // usable for a later call.
            if (isPaused || energyDeltaKcal <= 0.0) {
                return currentSnapshotLocked()
            }

            // 事件序号去重：已处理过的序号不再入账
            if (eventSeqId > 0L) {
                // There is no ordering check against lastEventSeqId here; only the window decides.
                // max keeps the recorded largest id from moving backwards.
                if (!recordIdempotentSeq(processedEventSeqIds, eventSeqId)) {
                    // 重复事件，拒绝计数且不落账
                    return currentSnapshotLocked()
                }
                lastEventSeqId = max(lastEventSeqId, eventSeqId)
            }

            val (fatFraction, _) = computeBrooksMercierFractions(
                hrrIntensity = instantaneousHrrFraction,
                isPostMealGlucoseMode = isPostMealGlucoseMode
            )
            instantaneousFatFraction = fatFraction
            bookEnergyIncrementLocked(energyDeltaKcal.coerceAtLeast(0.0), fatFraction)

            snapshotVersion++
            return currentSnapshotLocked()
        }
    }

    /**
     * 把总能量补齐到给定下限：差额为正时按瞬时脂肪占比拆分入账，台账能量只增不减。
     */
    fun syncPositiveKinematicFloor(
        minimumTotalEnergyKcal: Double,
        liveIntensityRatio: Double,
        isSlowRecoveryPhase: Boolean,
        completedFastIntervals: Int,
        eventSeqId: Long = 0L
    ): MetabolicLedgerSnapshot {
        synchronized(ledgerLock) {
            if (eventSeqId > 0L) {
                // The event id is consumed before the gap is checked, so a call that books nothing
                // still uses up its id.
                if (!recordIdempotentSeq(processedEventSeqIds, eventSeqId)) {
                    // 当前静默追平动能单已处理过，忽略
                    return currentSnapshotLocked()
                }
                lastEventSeqId = max(lastEventSeqId, eventSeqId)
            }

            // 差额不超过 1e-6 时视为已达下限
            val diff = (minimumTotalEnergyKcal - totalEnergyKcal).coerceAtLeast(0.0)
            // Worked example: a floor of 120 kcal with 118.5 kcal booked gives a 1.5 kcal gap. If
            // the ledger already exceeds the floor, the gap clamps to 0 and no energy is removed.
            if (diff > 1e-6) {
                val fatFraction = computeInstantaneousFatFraction(
                    liveIntensityRatio,
                    isSlowRecoveryPhase,
                    completedFastIntervals
                )
                instantaneousFatFraction = fatFraction
                bookEnergyIncrementLocked(diff, fatFraction)

                snapshotVersion++
                return currentSnapshotLocked()
            }
            // Nothing was booked, so the version is not bumped.
            return currentSnapshotLocked()
        }
    }

    /**
     * 按脂肪占比把能量增量拆分为脂肪与糖类热量，并换算为克数。
     */
    private fun bookEnergyIncrementLocked(
        deltaEnergyKcal: Double,
        fatFraction: Double
    ) {
        val safeDelta = deltaEnergyKcal.coerceAtLeast(0.0)
        // Zero or negative deltas return without effect, which keeps the totals from ever
        // decreasing through this path.
        if (safeDelta <= 0.0) return

        // The fraction is clamped again because callers pass values from either curve. Post-meal
        // Brooks–Mercier values can reach 0.25.
        val safeFatFrac = fatFraction.coerceIn(MIN_FAT_FRACTION, MAX_FAT_FRACTION)
        val fatEnergy = (safeDelta * safeFatFrac).coerceIn(0.0, safeDelta)

        // 入账
        totalEnergyKcal += safeDelta
        // Worked example: booking 10 kcal at fraction 0.6 adds 6 kcal of fat and leaves 4 kcal of
        // carbs as the remainder. Grams become 6/7.7 ≈ 0.779 g and 4/4.0 = 1.0 g.
        totalFatEnergyKcal = (totalFatEnergyKcal + fatEnergy).coerceIn(0.0, totalEnergyKcal)
        // Carbs are taken as the remainder of the running totals, so fat plus carbs equals total
        // energy whatever rounding builds up in the fat sum.
        totalCarbsEnergyKcal = (totalEnergyKcal - totalFatEnergyKcal).coerceAtLeast(0.0)

        // 换算为实际克数燃耗
        totalFatGrams = totalFatEnergyKcal / FAT_KCAL_PER_GRAM
        // Both gram totals are rederived from the full kcal totals, not incremented, so rounding
        // error does not compound across bookings.
        totalCarbsGrams = totalCarbsEnergyKcal / CHO_KCAL_PER_GRAM
    }

    /**
     * 获取当前所有累计维度的健全代谢台账状态。
     */
    fun currentSnapshot(): MetabolicLedgerSnapshot {
        synchronized(ledgerLock) {
            // Callers outside the class always go through the lock, so every snapshot field comes
            // from the same moment.
            return currentSnapshotLocked()
        }
    }

    // 调用方须已持有 ledgerLock
    private fun currentSnapshotLocked(): MetabolicLedgerSnapshot {
        // 有总能量时用累计脂肪占比，否则用瞬时占比
        val totalFracBase = if (totalEnergyKcal > 0.0001) {
            (totalFatEnergyKcal / totalEnergyKcal).coerceIn(MIN_FAT_FRACTION, MAX_FAT_FRACTION)
        } else {
            // Below 0.0001 kcal in total, the last instantaneous fraction is reported as the total
            // fraction.
            instantaneousFatFraction
        }
        // At least half a second of heart-rate time is required. Example: an integral of 6000
        // bpm·s over 50 s gives 120 bpm; with less time the average is reported as 0.
        val computedAvgHr = if (validHrDurationSec >= 0.5) {
            (hrTimeIntegralBpmSec / validHrDurationSec).roundToInt().coerceIn(40, 230)
        } else {
            0
        }
        return MetabolicLedgerSnapshot(
            activeDurationSec = activeDurationSec,
            totalEnergyKcal = totalEnergyKcal,
            totalFatEnergyKcal = totalFatEnergyKcal,
            totalCarbsEnergyKcal = totalCarbsEnergyKcal,
            totalFatGrams = totalFatGrams,
            totalCarbsGrams = totalCarbsGrams,
            effectiveFatFraction = totalFracBase,
            instantaneousFatFraction = instantaneousFatFraction,
            cumulativeBanisterTrimp = cumulativeBanisterTrimp,
            hrTimeIntegralBpmSec = hrTimeIntegralBpmSec,
            validHrDurationSec = validHrDurationSec,
            sessionTimeWeightedMeanHrBpm = computedAvgHr,
            lastEventSeqId = lastEventSeqId,
            lastTimeSliceSeqId = lastTimeSliceSeqId,
            snapshotVersion = snapshotVersion,
            lastSliceRawKinematicDeltaKcal = lastSliceRawKinematicDeltaKcal,
            lastSliceFusedEnergyDeltaKcal = lastSliceFusedEnergyDeltaKcal,
            keytelFusionSliceCount = keytelFusionSliceCount
        )
    }

    /**
     * This is an alias that takes the same lock and returns the same data as currentSnapshot.
     */
    fun snapshot(): MetabolicLedgerSnapshot = currentSnapshot()

    /**
     * 验证能量守恒：克数换算回的热量与总能量之差不超过容差。
     */
    fun verifyEnergyConservation(toleranceKcal: Double = 1e-5): Boolean {
        synchronized(ledgerLock) {
            // Grams are recomputed from the kcal totals on every change, so any difference is only
            // floating-point rounding. Example: 0.779… × 7.7 + 1.0 × 4.0 gives back 10 kcal.
            val sumEnergy = (totalFatGrams * FAT_KCAL_PER_GRAM) + (totalCarbsGrams * CHO_KCAL_PER_GRAM)
            return abs(sumEnergy - totalEnergyKcal) <= toleranceKcal
        }
    }
}
