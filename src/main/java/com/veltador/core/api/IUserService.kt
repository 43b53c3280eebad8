/*
 * Declares the account contract: privacy-policy consent and the current session as state, sign-in
 * by provider, access-token refresh, a short-lived ticket for the web fallback container, and
 * logout.
 */
package com.veltador.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * 账号服务契约：隐私授权、登录会话、Token 续期与 H5 降级票据。
 */
interface IUserService {
    /** True once the user has accepted the privacy policy; sign-in is refused before that. */
    val isPrivacyPolicyAccepted: StateFlow<Boolean>

    /** The signed-in session, or null when logged out. */
    val currentSession: StateFlow<UserSession?>

    /** Records privacy-policy consent. */
    suspend fun acceptPrivacyPolicy()

    /** Signs in with [provider] using the provider's opaque [credentialPayload]. */
    suspend fun loginWithProvider(provider: AuthProviderType, credentialPayload: String): Result<UserSession>

    /** Issues a new access token for the current session and returns it. */
    suspend fun refreshAccessToken(): Result<String>

    /** Builds a signed one-time ticket that the web fallback container accepts. */
    suspend fun generateWebFallbackTicket(): String

    /** Ends the current session. */
    suspend fun logout()
}
