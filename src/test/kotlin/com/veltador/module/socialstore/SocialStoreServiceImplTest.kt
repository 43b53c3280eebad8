/*
 * Tests the social store through the ISocialStoreService contract as the app's start registers it:
 * the in-memory Pro purchase by SKU, the rewarded-ad unlock, badge evaluation and the share poster
 * (rendered under Robolectric, watermarked until Pro is held).
 */
package com.veltador.module.socialstore

import com.veltador.core.api.ISocialStoreService
import com.veltador.core.router.VeltaDorRouter
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric renders the poster bitmap; JUnit builds a new instance per test, so each test starts
 * with its own cache folder, a fresh impl and a new registration.
 */
@RunWith(RobolectricTestRunner::class)
class SocialStoreServiceImplTest {

    /**
     * A separate temporary folder per instance keeps one test's poster files out of another's
     * checks.
     */
    private val cacheDir: File = Files.createTempDirectory("posters").toFile()
    private val impl = SocialStoreServiceImpl(cacheDir)
    /**
     * Tests call the service the router hands back, while impl stays reachable for the entitlement
     * state and rewarded-ad grant used below.
     */
    private val store: ISocialStoreService = impl.also {
        VeltaDorRouter.registerService(ISocialStoreService::class, it)
    }.let { VeltaDorRouter.getService(ISocialStoreService::class) }

    @Test
    fun proPurchaseBySku() = runTest {
        // A blank SKU and a non-Pro SKU both fail and leave Pro locked.
        assertTrue(store.purchaseProSubscription("  ").isFailure)
        assertTrue(store.purchaseProSubscription("coins_pack_100").isFailure)
        assertFalse(store.isProUnlocked.value)

        // The surrounding spaces are trimmed, as the stored activeSkuId shows.
        assertTrue(store.purchaseProSubscription(" veltador_pro_annual_global ").getOrThrow())
        assertTrue(store.isProUnlocked.value)
        // One Pro purchase sets every entitlement flag checked here: no banner ads, no rewarded-ad
        // gate, a watermark-free 4K poster.
        val state = impl.entitlementState.value
        assertEquals("veltador_pro_annual_global", state.activeSkuId)
        assertFalse(state.showBannerAds)
        assertFalse(state.requireRewardedAdForAdvancedVideoPrescription)
        assertTrue(state.watermarkFree4kPosterUnlocked)
    }

    @Test
    fun rewardedAdUnlockLiftsOnlyTheRewardedAdGate() = runTest {
        assertTrue(impl.entitlementState.value.requireRewardedAdForAdvancedVideoPrescription)
        val state = impl.grantRewardedAdTemporaryUnlock()
        assertFalse(state.requireRewardedAdForAdvancedVideoPrescription)
        // Equality with a default state that differs only in this flag proves nothing else
        // changed.
        assertEquals(MonetizationEntitlementState(requireRewardedAdForAdvancedVideoPrescription = false), state)
        assertFalse(store.isProUnlocked.value)
    }

    @Test
    fun badgesUnlockAtFullProgress() = runTest {
        // 5,000 of 10,000 steps gives a progress ratio of 0.5 and unlocks nothing.
        val partial = store.evaluateWorkoutBadges(totalSteps = 5_000, consecutiveDays = 7, weeklyFastWalkMinutes = 30)
        assertTrue(store.unlockedBadges.value.isEmpty())
        assertEquals(0.5f, partial.first { it.badgeId == "DAILY_10K_STEPS" }.progressRatio)
        assertNull(partial.first { it.badgeId == "NIGHT_CONQUEROR" }.unlockedAtEpochMs)

        // These numbers meet every badge threshold, so all five unlock in the listed order.
        store.evaluateWorkoutBadges(totalSteps = 12_000, consecutiveDays = 30, weeklyFastWalkMinutes = 60)
        assertEquals(
            listOf("DAILY_10K_STEPS", "STREAK_30_DAYS", "NIGHT_CONQUEROR", "SHINSHU_IWT_WEEK_1_SWEAT", "SHINSHU_IWT_WEEK_2_METABOLIC"),
            store.unlockedBadges.value.map { it.badgeId },
        )
        // The next day starts with fewer steps; what was unlocked stays, with its unlock time.
        val unlocked = store.unlockedBadges.value
        // Lower figures revoke nothing; the equal list also means the unlock times were kept.
        store.evaluateWorkoutBadges(totalSteps = 800, consecutiveDays = 31, weeklyFastWalkMinutes = 0)
        assertEquals(unlocked, store.unlockedBadges.value)
    }

    @Test
    fun sharePosterIsWatermarkedUntilPro() = runTest {
        // A blank session id fails before any rendering.
        assertTrue(store.generateSharePosterPayload(" ", null).isFailure)

        // The payload is JSON; the poster lands in cacheDir as poster_<session id>.png and is
        // non-empty.
        val free = Json.decodeFromString(SharePosterMetadataPayload.serializer(), store.generateSharePosterPayload("s1", null).getOrThrow())
        assertFalse(free.isProWatermarkFree)
        assertEquals(File(cacheDir, "poster_s1.png").toURI().toString(), free.renderedFileUri)
        assertTrue(File(cacheDir, "poster_s1.png").length() > 0)

        // A Pro purchase through another valid SKU also removes the watermark, and the scenic
        // photo URI passes through unchanged.
        store.purchaseProSubscription("veltador_pro_monthly_china")
        val pro = Json.decodeFromString(SharePosterMetadataPayload.serializer(), store.generateSharePosterPayload("s2", "content://photo/1").getOrThrow())
        assertTrue(pro.isProWatermarkFree)
        assertEquals("content://photo/1", pro.scenicPhotoUri)
    }
}
