/*
 * Route addresses shared by all modules, each built from the veltador scheme plus a module and page
 * segment.
 */
package com.veltador.core.router

/**
 * VeltaDor 全模块路由地址契约清单。
 */
object RouterPaths {
    /**
     * Changing this changes every in-app route below, since each constant interpolates it at
     * compile time.
     */
    const val SCHEME = "veltador"

    // Social Pro 模块
    const val SOCIAL_POSTER_SHARE = "$SCHEME://social/poster_share"
    const val SOCIAL_PRO_PAYWALL = "$SCHEME://social/pro_paywall"

    // Workout Coach 模块
    const val WORKOUT_IWT_DASHBOARD = "$SCHEME://workout/interval_dashboard"

    // Account Auth 模块
    const val ACCOUNT_LOGIN = "$SCHEME://account/login"

    // Media 多媒资源模块
    const val MEDIA_YOUTUBE_PRESCRIPTION = "$SCHEME://media/youtube_prescription"

    // Map GPS 轨迹模块
    const val MAP_TRAJECTORY_DETAIL = "$SCHEME://map/trajectory_detail"

    // Health 硬件穿戴模块
    const val HEALTH_BLE_PAIRING = "$SCHEME://health/ble_pairing"

    // H5 降级 fallback URL
    const val WEB_FALLBACK_EMERGENCY = "https://fallback.sample-fitness.example/emergency"
}
