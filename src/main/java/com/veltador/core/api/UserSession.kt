package com.veltador.core.api

import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import kotlinx.serialization.Serializable

/**
 * 会话态及生理档案聚合模型
 */
@Serializable
data class UserSession(
    val userId: String,
    val displayName: String,
    val regionFlavor: String,
    val authProvider: AuthProviderType,
    val accessToken: String,
    val refreshToken: String,
    val isProSubscriber: Boolean,
    val physiologyProfile: UserPhysiologyProfile
)
