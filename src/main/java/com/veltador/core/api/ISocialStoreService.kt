/*
 * Declares the social store contract: Pro entitlement and unlocked badges as state, a Pro purchase
 * by SKU, badge evaluation from workout totals, and a share-poster payload for a session.
 */
package com.veltador.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * 社交商店服务契约：Pro 订阅、成就徽章与分享海报。
 */
interface ISocialStoreService {
    /** True while the Pro entitlement is held. */
    val isProUnlocked: StateFlow<Boolean>

    /** Badges unlocked so far. */
    val unlockedBadges: StateFlow<List<AchievementBadge>>

    /** Buys the Pro subscription [skuId]. */
    suspend fun purchaseProSubscription(skuId: String): Result<Boolean>

    /** Re-evaluates every badge from workout totals and returns them all with their progress. */
    suspend fun evaluateWorkoutBadges(totalSteps: Int, consecutiveDays: Int, weeklyFastWalkMinutes: Int): List<AchievementBadge>

    /** Renders the share poster for [sessionId] and returns its metadata as JSON. */
    suspend fun generateSharePosterPayload(sessionId: String, scenicPhotoUri: String?): Result<String>
}
