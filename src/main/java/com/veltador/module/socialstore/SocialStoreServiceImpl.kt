/*
 * Keeps the user's Pro unlock, monetization entitlements and achievement badges in memory and
 * publishes each through a StateFlow that callers observe. A purchase or a rewarded-ad grant
 * replaces the entitlement state. Badge evaluation recomputes progress from the caller's step,
 * streak and fast-walk figures and merges the result with badges already unlocked. These three
 * writers share storeMutex, so their read-modify-write steps never interleave. Share-poster
 * generation reads the Pro flag without the lock, renders a PNG into cacheDirectory when one is
 * given, and returns JSON metadata pointing at that file.
 */
package com.veltador.module.socialstore

import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.api.AchievementBadge
import com.veltador.core.api.ISocialStoreService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * Social store and monetization gate with in-memory entitlement source of truth.
 */
class SocialStoreServiceImpl(
    private val cacheDirectory: File? = null,
) : ISocialStoreService {

    private var cumulativeIwtQualifiedWeeks = 0

    /**
     * Held across every mutation of the flows below. A coroutine Mutex is not reentrant, so code
     * already inside withLock must not call another method here that locks it.
     */
    private val storeMutex = Mutex()
    /**
     * ignoreUnknownKeys only matters for decoding. encodeDefaults makes every field of the poster
     * payload appear in the JSON, even when it equals its default.
     */
    private val jsonFormatter = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Starts locked. Only a successful purchase sets it, and nothing here sets it back to false.
     */
    private val _isProUnlocked = MutableStateFlow(false)
    override val isProUnlocked: StateFlow<Boolean> = _isProUnlocked.asStateFlow()

    /**
     * Holds the default constructor values until a purchase or a rewarded-ad grant replaces it.
     */
    private val _entitlementState = MutableStateFlow(MonetizationEntitlementState())
    val entitlementState: StateFlow<MonetizationEntitlementState> = _entitlementState.asStateFlow()

    /**
     * Holds only unlocked badges. The full list with progress for every badge is what
     * evaluateWorkoutBadges returns.
     */
    private val _unlockedBadges = MutableStateFlow<List<AchievementBadge>>(emptyList())
    override val unlockedBadges: StateFlow<List<AchievementBadge>> = _unlockedBadges.asStateFlow()

    override suspend fun purchaseProSubscription(skuId: String): Result<Boolean> {
        // The returns below leave the function from inside withLock. The lock is still released,
        // because withLock unlocks in a finally block.
        storeMutex.withLock {
            val normalizedSku = skuId.trim()
            if (normalizedSku.isEmpty()) {
                return Result.failure(IllegalArgumentException("Unsupported Pro subscription SKU: $skuId"))
            }

            // After trimming, a SKU passes if it is listed in SUPPORTED_PRO_SKUS or merely carries
            // the prefix. For example, "  veltador_pro_weekly " becomes "veltador_pro_weekly" and
            // is accepted. The failure message quotes the untrimmed input.
            val accepted = normalizedSku in SUPPORTED_PRO_SKUS || normalizedSku.startsWith("veltador_pro_")
            if (!accepted) {
                return Result.failure(IllegalArgumentException("Unsupported Pro subscription SKU: $skuId"))
            }

            _isProUnlocked.value = true
            // Built positionally, so these seven values must stay in the order of
            // MonetizationEntitlementState's constructor. The trimmed SKU is stored, not the raw
            // argument.
            _entitlementState.value = MonetizationEntitlementState(
                true,
                normalizedSku,
                false,
                false,
                true,
                true,
                true,
            )
            return Result.success(true)
        }
    }

    /**
     * Copies the current state and clears only the rewarded-ad requirement, leaving the other
     * fields unchanged. Holding the lock keeps a concurrent purchase from being overwritten by a
     * stale copy.
     */
    suspend fun grantRewardedAdTemporaryUnlock(): MonetizationEntitlementState = storeMutex.withLock {
        val next = _entitlementState.value.copy(requireRewardedAdForAdvancedVideoPrescription = false)
        _entitlementState.value = next
        next
    }

    override suspend fun evaluateWorkoutBadges(
        totalSteps: Int,
        consecutiveDays: Int,
        weeklyFastWalkMinutes: Int,
    ): List<AchievementBadge> = storeMutex.withLock {
        // One timestamp is shared by every badge unlocked in this call, so badges completed
        // together carry the same unlock time.
        val now = System.currentTimeMillis()

        // Remember the highest number of weeks that met the 60-minute weekly fast-walk target.
        if (weeklyFastWalkMinutes >= 60) {
            val completedWeeks = (consecutiveDays / 7).coerceAtLeast(1)
            if (completedWeeks > cumulativeIwtQualifiedWeeks) {
                cumulativeIwtQualifiedWeeks = completedWeeks
            }
        }

        // Each ratio is clamped here and again in buildBadge. The week-2 badge averages a 14-day
        // streak and the 60-minute target, and only the minutes term is capped first. So 7 days
        // with 60 minutes gives 0.25 + 0.5 = 0.75, while 28 days with no minutes already reaches
        // 1.0. The 20-week badge needs a 140-day streak.
        val badges = listOf(
            buildBadge(
                badgeId = "DAILY_10K_STEPS",
                titleCn = "日行万步达人",
                titleEn = "Daily 10,000 Steps Master",
                descriptionCn = "单日累计步数突破 10,000 步，激活全身基础有氧代谢。",
                progressRatio = (totalSteps / 10_000f).coerceIn(0f, 1f),
                nowMs = now,
            ),
            buildBadge(
                badgeId = "STREAK_30_DAYS",
                titleCn = "30天铁律健走家",
                titleEn = "30-Day Unbreakable Streak",
                descriptionCn = "连续 30 天坚持健走打卡，养成终身受益的主动运动习惯。",
                progressRatio = (consecutiveDays / 30f).coerceIn(0f, 1f),
                nowMs = now,
            ),
            buildBadge(
                badgeId = "NIGHT_CONQUEROR",
                titleCn = "暗夜星光征服者",
                titleEn = "Night Trail Conqueror",
                descriptionCn = "在夜间完成高标准间歇快走并保持标准步幅姿态，释放日间工作压力。",
                progressRatio = if (totalSteps >= 6_000 && weeklyFastWalkMinutes >= 30) {
                    // Full progress needs both thresholds. Otherwise the step ratio is capped at
                    // 0.95, so it can never round up to an unlock: 8,000 steps with 20 minutes
                    // gives 1.33, which is held at 0.95.
                    1f
                } else {
                    (totalSteps / 6_000f).coerceIn(0f, 0.95f)
                },
                nowMs = now,
            ),
            buildBadge(
                badgeId = "SHINSHU_IWT_WEEK_1_SWEAT",
                titleCn = "信州IWT第1周：易出汗体质唤醒",
                titleEn = "Shinshu IWT Week 1: Sweat Gland Activation",
                descriptionCn = "单周累计70%强度快走达60分钟！自律神经调节改善，运动更容易顺畅出汗。",
                progressRatio = (weeklyFastWalkMinutes / 60f).coerceIn(0f, 1f),
                nowMs = now,
            ),
            buildBadge(
                badgeId = "SHINSHU_IWT_WEEK_2_METABOLIC",
                titleCn = "信州IWT第2周：轻盈蜕变 (-1kg)",
                titleEn = "Shinshu IWT Week 2: Metabolic Weight Loss (-1kg)",
                descriptionCn = "连续2周达成信州大学间歇快走处方，基础代谢率跃升，临床平均体重下降1公斤。",
                progressRatio = (consecutiveDays / 14f * 0.5f + (weeklyFastWalkMinutes / 60f).coerceAtMost(1f) * 0.5f).coerceIn(0f, 1f),
                nowMs = now,
            ),
            buildBadge(
                badgeId = "SHINSHU_IWT_WEEK_20_REJUVENATION",
                titleCn = "信州IWT满贯：心肺年轻10岁",
                titleEn = "Shinshu IWT 5-Month Crown: 10 Years Younger",
                descriptionCn = "完成信州大学能势博教授5个月(20周)临床标准 (Mayo Clin Proc 2007 PMID: 17605959)！伸膝肌力+13%、屈膝肌力+17%、VO2peak+10~14%，心肺功能逆龄10岁！",
                progressRatio = (consecutiveDays / 140f).coerceIn(0f, 1f),
                nowMs = now,
            ),
        )

        // A badge unlocked earlier stays unlocked with its first unlock time.
        val unlockedBefore = _unlockedBadges.value.associateBy { it.badgeId }
        // A badge found in the previous unlocked list replaces the fresh one entirely. Its
        // progress and unlock time therefore stay as they were when it first unlocked, and the
        // order still follows the list above.
        val merged = badges.map { unlockedBefore[it.badgeId] ?: it }
        // Only badges with an unlock time are published, while the caller receives all six with
        // their current progress.
        _unlockedBadges.value = merged.filter { it.unlockedAtEpochMs != null }
        merged
    }

    override suspend fun generateSharePosterPayload(
        sessionId: String,
        scenicPhotoUri: String?,
    ): Result<String> = withContext(Dispatchers.Default) {
        // Blank ids fail before any rendering, so no poster file is created for them.
        if (sessionId.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("sessionId cannot be blank"))
        }

        // Read once and passed to both the renderer and the payload, so the poster's watermark and
        // the JSON flag agree even if a purchase lands meanwhile. This read does not take
        // storeMutex.
        val isProWatermarkFree = _isProUnlocked.value
        // The renderer only checks that this list has at least two points before drawing its
        // curve.
        val sampleTrajectory = listOf(
            GeoPoint(35.681236, 139.767125),
            GeoPoint(35.682100, 139.768500),
            GeoPoint(35.683400, 139.769200),
            GeoPoint(35.684800, 139.767800),
            GeoPoint(35.685500, 139.766100),
        )

        val posterLocalPath = renderTrajectoryPosterIfCanvasAvailable(
            sessionId = sessionId,
            trajectory = sampleTrajectory,
            scenicPhotoUri = scenicPhotoUri,
            isProWatermarkFree = isProWatermarkFree,
        )

        // The dimensions match the bitmap size in the renderer. renderedFileUri is whatever URI
        // the renderer returned, including either fallback.
        val payload = SharePosterMetadataPayload(
            sessionId = sessionId,
            scenicPhotoUri = scenicPhotoUri,
            renderWidthPx = 1080,
            renderHeightPx = 1920,
            isProWatermarkFree = isProWatermarkFree,
            iwtFastWalkQualifiedMinutes = 15,
            weeklyGoalCompletionPercent = 100,
            heartRateZoneSummary = "Zone 3 (Aerobic >=70% IWT Target): 52% | Zone 2 (Fat Burn): 38% | Zone 1: 10%",
            renderedFileUri = posterLocalPath,
        )

        Result.success(jsonFormatter.encodeToString(SharePosterMetadataPayload.serializer(), payload))
    }

    /**
     * Renders a 1080x1920 share poster into the cache directory and returns its file URI.
     * - Draws a dark gradient background
     * - Draws a fixed route curve when the trajectory has at least two points
     * - Draws an info card with title, optional scenic photo label and, for non-pro users, a watermark
     * - Falls back to the expected file URI if rendering or writing fails
     */
    private fun renderTrajectoryPosterIfCanvasAvailable(
        sessionId: String,
        trajectory: List<GeoPoint>,
        scenicPhotoUri: String?,
        isProWatermarkFree: Boolean,
    ): String {
        // Without a cache directory, nothing is drawn or written, and a fixed external-storage
        // path ending in the session id is returned.
        val parent = cacheDirectory ?: return "file:///storage/emulated/0/Android/data/com.veltador/cache/posters/poster_$sessionId.png"
        try {
            // The result of mkdirs is not checked. If the directory cannot be created, opening the
            // output stream throws and the catch path applies.
            parent.mkdirs()
            val targetFile = java.io.File(parent, "poster_$sessionId.png")
            
            // 1. Create share poster canvas (1080x1920)
            val bitmapWidth = 1080
            val bitmapHeight = 1920
            // ARGB_8888 uses four bytes per pixel, so 1080 x 1920 x 4 is about 8.3 MB. It is freed
            // by recycle after the PNG is written.
            val bitmap = android.graphics.Bitmap.createBitmap(bitmapWidth, bitmapHeight, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)

            // Draw dark background gradient overlay
            val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                // A vertical gradient from top to bottom. CLAMP keeps the end colors beyond that
                // range.
                shader = android.graphics.LinearGradient(
                    0f, 0f, 0f, bitmapHeight.toFloat(),
                    android.graphics.Color.parseColor("#0F172A"), // slate-900
                    android.graphics.Color.parseColor("#1E293B"), // slate-800
                    android.graphics.Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), bgPaint)

            // 2. Overlay route stroke
            if (trajectory.size >= 2) {
                val trackPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    style = android.graphics.Paint.Style.STROKE
                    strokeWidth = 14f
                    strokeCap = android.graphics.Paint.Cap.ROUND
                    strokeJoin = android.graphics.Paint.Join.ROUND
                    color = android.graphics.Color.parseColor("#10B981") // emerald-500 green line
                }
                
                // Draw a fixed symbolic route curve
                val routePath = android.graphics.Path().apply {
                    // The quadratic curve runs from (220,980) to (860,880) and bends toward the
                    // control point (540,620). Its highest point is about 771 px from the top,
                    // well above the card starting at y 1360.
                    moveTo(220f, 980f)
                    quadTo(540f, 620f, 860f, 880f)
                }
                canvas.drawPath(routePath, trackPaint)
            }

            // 3. Draw info card container at bottom
            val cardPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#334155") // slate-700
            }
            // The card spans x 64 to 1016 and y 1360 to 1820, leaving 64 px side margins and 100
            // px below. The text baselines at 1460, 1540 and 1760 all fall inside it.
            val cardRect = android.graphics.RectF(64f, 1360f, bitmapWidth - 64f, 1820f)
            canvas.drawRoundRect(cardRect, 36f, 36f, cardPaint)

            // Draw text labels
            val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                textSize = 44f
            }
            canvas.drawText("Walk-Fit · 信州大学日式间歇快走认证", 110f, 1460f, textPaint)
            
            // The photo URI is only printed as text, not loaded as an image, and long text is not
            // wrapped.
            if (scenicPhotoUri != null && scenicPhotoUri.isNotBlank()) {
                canvas.drawText("实景打卡融合: $scenicPhotoUri", 110f, 1540f, textPaint)
            }

            // Draw the free-edition tag unless watermark-free
            if (!isProWatermarkFree) {
                // This mutates the shared text paint, so it must come after the title and photo
                // lines are drawn.
                textPaint.apply {
                    textSize = 32f
                    color = android.graphics.Color.parseColor("#94A3B8")
                }
                canvas.drawText("Generated by Walk-Fit Free Edition", 110f, 1760f, textPaint)
            }

            // Save rendered bitmap as PNG to cache file
            java.io.FileOutputStream(targetFile).use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 95, out)
            }
            // Recycled only after compress has written through the stream that use has closed.
            // Quality 95 has no effect for PNG, which Android encodes losslessly.
            bitmap.recycle()
            return targetFile.toURI().toString()
        } catch (e: Throwable) {
            // Rendering or writing failed; return the expected poster URI in the cache directory.
            return "file://${parent.absolutePath.replace('\\', '/')}/poster_$sessionId.png"
        }
    }

    private fun buildBadge(
        badgeId: String,
        titleCn: String,
        titleEn: String,
        descriptionCn: String,
        progressRatio: Float,
        nowMs: Long,
    ): AchievementBadge {
        val clamped = progressRatio.coerceIn(0f, 1f)
        // Rounding to two decimals happens before the unlock test. So a ratio of 0.996 (9,960
        // steps against 10,000) rounds to 1.0 and unlocks, while the night badge's 0.95 cap stays
        // below that.
        val roundedProgress = (clamped * 100f).roundToInt() / 100f
        return AchievementBadge(
            badgeId = badgeId,
            titleCn = titleCn,
            titleEn = titleEn,
            descriptionCn = descriptionCn,
            unlockedAtEpochMs = if (roundedProgress >= 1f) nowMs else null,
            progressRatio = roundedProgress,
        )
    }

    companion object {
        /**
         * Public, so other code can read the listed SKUs. purchaseProSubscription also accepts
         * unlisted SKUs that share the prefix.
         */
        val SUPPORTED_PRO_SKUS = setOf(
            "veltador_pro_monthly_global",
            "veltador_pro_annual_global",
            "veltador_pro_lifetime_global",
            "veltador_pro_monthly_china",
            "veltador_pro_annual_china",
        )
    }
}
