/*
 * Serializable snapshot of a user's paid entitlements; its defaults describe a free user with ads
 * on and premium features locked.
 */
package com.veltador.module.socialstore

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoded, so omitted ones take free-user values.
 */
@Serializable
data class MonetizationEntitlementState(
    val isProSubscriber: Boolean = false,
    val activeSkuId: String? = null,

    // --- 动态 UI 渲染门闩 (Render Switches) ---
    val showBannerAds: Boolean = true, // 显示横幅广告
    val requireRewardedAdForAdvancedVideoPrescription: Boolean = true, // 生成高级视频处方需先观看激励广告

    // --- 高级特权解锁状态 ---
    val customMetronomeTimbreUnlocked: Boolean = false, // 自定义节拍器音色
    val hrvDeepRecoveryReportUnlocked: Boolean = false, // HRV 深度恢复报告
    val watermarkFree4kPosterUnlocked: Boolean = false // 去水印 4K 分享海报
)
