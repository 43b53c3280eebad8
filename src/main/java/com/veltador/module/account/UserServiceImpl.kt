/*
 * Manages the signed-in user session behind a consent gate and signs tokens and web tickets with
 * HMAC-SHA256. Login checks that consent was given, that the credential is not blank and that the
 * provider fits the region flavor, derives a stable user ID and issues locally signed tokens. The
 * resulting session sits in a StateFlow that refresh, subscription updates and logout replace.
 * Session writes happen under one mutex, while ticket generation reads the current session without
 * it. Every signature, ID hash and token uses the same HMAC secret.
 */
package com.veltador.module.account

import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.api.AuthProviderType
import com.veltador.core.api.IUserService
import com.veltador.core.api.UserSession
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserServiceImpl(
    private val configuredRegionFlavor: String = "global", // e.g. "global" or "china"
    private val hmacSigningSecret: String = "REPLACE_WITH_HMAC_SIGNING_SECRET",
    private val onThirdPartySdkLazyInit: () -> Unit = {} // Runs once, after the privacy policy is accepted
) : IUserService {

    // Serializes consent, login, refresh, subscription updates and logout, so that a check and the
    // write that follows it see the same state.
    private val authMutex = Mutex()
    private val secureRandom = SecureRandom()

    // Consent starts false and is only ever set to true, never reset, so the gate stays open for
    // this instance's lifetime.
    private val _isPrivacyPolicyAccepted = MutableStateFlow(false)
    override val isPrivacyPolicyAccepted: StateFlow<Boolean> = _isPrivacyPolicyAccepted.asStateFlow()

    private val _currentSession = MutableStateFlow<UserSession?>(null)
    override val currentSession: StateFlow<UserSession?> = _currentSession.asStateFlow()

    // Read and written only under authMutex in the shown code, which keeps the init hook to a
    // single run even if consent is accepted twice.
    @Volatile
    private var thirdPartySdksInitialized = false

    /**
     * Privacy consent gate:
     * marks the privacy policy as accepted and runs the third-party SDK init hook once.
     * Logins are rejected until this has been called.
     */
    override suspend fun acceptPrivacyPolicy() {
        authMutex.withLock {
            _isPrivacyPolicyAccepted.value = true
            // Setting the flag before the hook runs means a throwing hook is not retried on a
            // later call.
            if (!thirdPartySdksInitialized) {
                thirdPartySdksInitialized = true
                onThirdPartySdkLazyInit()
            }
        }
    }

    /**
     * Logs in with the given provider, enforcing the consent gate and the
     * region flavor's allowed providers, and issues locally signed tokens.
     */
    override suspend fun loginWithProvider(
        provider: AuthProviderType,
        credentialPayload: String
    ): Result<UserSession> = authMutex.withLock {
        // This check comes first, so without consent even blank credentials or a disallowed
        // provider fail with this error.
        if (!_isPrivacyPolicyAccepted.value) {
            return@withLock Result.failure(IllegalStateException(
                "[Privacy Gate Blocked] User must accept the Privacy Policy before invoking any authentication or device identifier APIs."
            ))
        }

        if (credentialPayload.isBlank()) {
            return@withLock Result.failure(IllegalArgumentException("Authentication credential payload cannot be blank."))
        }

        // -----------------------------------------------------------------
        // Regional flavor enforcement:
        // returns a failed Result instead of throwing.
        // -----------------------------------------------------------------
        val isChinaProviderRequested = provider == AuthProviderType.CHINA_PHONE_SMS ||
                                       provider == AuthProviderType.CHINA_WECHAT_OAUTH
        
        // A flavor that is neither "china" nor "global" after lowercasing passes both checks
        // below, so any provider is accepted for it.
        val flavorNormalized = configuredRegionFlavor.lowercase()

        if (flavorNormalized == "china" && !isChinaProviderRequested) {
            return@withLock Result.failure(UnsupportedOperationException(
                "China flavor build only permits CHINA_PHONE_SMS or CHINA_WECHAT_OAUTH, rejected: $provider"
            ))
        }

        if (flavorNormalized == "global" && isChinaProviderRequested) {
            return@withLock Result.failure(UnsupportedOperationException(
                "Global flavor build only permits GLOBAL_GOOGLE_OAUTH, GLOBAL_APPLE_ID, or GLOBAL_EMAIL_PASSWORD, rejected: $provider"
            ))
        }

        // -----------------------------------------------------------------
        // Deterministic Unique ID (UID) Generation:
        // we hash the provider type and its credential identifier,
        // so the same credential always maps to the same UID.
        // -----------------------------------------------------------------
        val stableUserId = deriveDeterministicUserId(provider, credentialPayload)
        
        // The exhaustive when needs a branch for each provider. Most suffixes use the last four
        // characters of the derived ID, but the SMS branch uses the raw credential's last four
        // characters.
        val nickname = when (provider) {
            AuthProviderType.GLOBAL_GOOGLE_OAUTH -> "Google Walker (${stableUserId.takeLast(4)})"
            AuthProviderType.GLOBAL_APPLE_ID -> "Apple Walker (${stableUserId.takeLast(4)})"
            AuthProviderType.GLOBAL_EMAIL_PASSWORD -> credentialPayload.substringBefore("@").ifBlank { "Global Walker" }
            AuthProviderType.CHINA_PHONE_SMS -> "健走达人_${credentialPayload.takeLast(4)}"
            AuthProviderType.CHINA_WECHAT_OAUTH -> "微信健走用户_${stableUserId.takeLast(4)}"
        }

        // Build signed tokens locally
        val accessToken = issueSignedToken(stableUserId, "access", 3600L) // 1 hour
        val refreshToken = issueSignedToken(stableUserId, "refresh", 2592000L) // 30 days

        // New sessions always start without a subscription and with a fixed physiology profile,
        // whatever the provider.
        val session = UserSession(
            userId = stableUserId,
            displayName = nickname,
            regionFlavor = flavorNormalized,
            authProvider = provider,
            accessToken = accessToken,
            refreshToken = refreshToken,
            isProSubscriber = false,
            physiologyProfile = UserPhysiologyProfile(42, 68.0, 172.0, 64)
        )

        // Publishing replaces any previous session outright, so logging in again swaps users
        // without a logout.
        _currentSession.value = session
        Result.success(session)
    }

    override suspend fun refreshAccessToken(): Result<String> = authMutex.withLock {
        // The session is read inside the lock, so a concurrent logout either happens before the
        // read or after the new token is written.
        val active = _currentSession.value ?: return@withLock Result.failure(IllegalStateException("No active user session to refresh."))
        
        if (active.refreshToken.isBlank()) {
            return@withLock Result.failure(IllegalStateException("Refresh token is missing or revoked."))
        }

        // The distinct token type gives refreshed tokens a different prefix and signature input.
        // The refresh token and the other session fields carry over unchanged through copy.
        val newAccessToken = issueSignedToken(active.userId, "access_refreshed", 3600L)
        _currentSession.value = active.copy(accessToken = newAccessToken)
        Result.success(newAccessToken)
    }

    @Throws(IOException::class)
    override suspend fun generateWebFallbackTicket(): String {
        // This method does not take authMutex, so it may see a session that a concurrent login or
        // logout is about to replace.
        val active = _currentSession.value
        val userId = active?.userId ?: "anonymous_guest"
        val flavor = active?.regionFlavor ?: configuredRegionFlavor
        
        val nowSecs = System.currentTimeMillis() / 1000L
        val expirySecs = nowSecs + 300L // 5 minutes expiry
        
        val nonceBytes = ByteArray(12)
        secureRandom.nextBytes(nonceBytes)
        // Twelve random bytes become 24 lowercase hex characters. They make two tickets issued in
        // the same second differ.
        val nonceHex = nonceBytes.joinToString("") { "%02x".format(it) }

        // Payload structure:
        // {"uid": "user_123", "flavor": "global", "iat": 1720000000, "exp": 1720000300, "nonce": "4f3d...", "ott": true}
        val payload = "{\"uid\":\"$userId\",\"flavor\":\"$flavor\",\"iat\":$nowSecs,\"exp\":$expirySecs,\"nonce\":\"$nonceHex\",\"ott\":true}"
        // URL-safe Base64 without padding contains no ".", which keeps the single dot as the only
        // separator between payload and signature.
        val payloadEncoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray(Charsets.UTF_8))
        
        val signature = computeHmacSha256Hex(payloadEncoded, hmacSigningSecret)
        return "$payloadEncoded.$signature"
    }

    /**
     * Validates a web fallback ticket: checks the HMAC signature and that it has not expired.
     */
    fun verifyWebFallbackTicket(ticket: String): Boolean {
        // A ticket with no dot, or with more than one, is rejected before any HMAC work.
        val parts = ticket.split(".")
        if (parts.size != 2) return false
        val payloadEncoded = parts[0]
        val providedSig = parts[1]

        val expectedSig = computeHmacSha256Hex(payloadEncoded, hmacSigningSecret)
        // The signature is checked before decoding, so the payload is parsed only when it was
        // signed with this secret.
        if (providedSig != expectedSig) return false

        val payloadStr = runCatching {
            String(Base64.getUrlDecoder().decode(payloadEncoded), Charsets.UTF_8)
        }.getOrNull() ?: return false
        // The expiry is pulled out with a regex, not a JSON parser. A missing or non-numeric exp
        // field makes verification fail.
        val expMatch = Regex("\"exp\":(\\d+)").find(payloadStr)
        val expSecs = expMatch?.groupValues?.getOrNull(1)?.toLongOrNull() ?: return false

        val nowSecs = System.currentTimeMillis() / 1000L
        // The comparison is inclusive, so a ticket is still valid in its expiry second.
        return nowSecs <= expSecs
    }

    /**
     * Updates the subscription status of the active session.
     */
    suspend fun updateProStatus(isPro: Boolean) = authMutex.withLock {
        // With no active session the value stays null and nothing is created.
        _currentSession.value = _currentSession.value?.copy(isProSubscriber = isPro)
    }

    override suspend fun logout() = authMutex.withLock {
        _currentSession.value = null
    }

    private fun deriveDeterministicUserId(provider: AuthProviderType, credentialPayload: String): String {
        val combo = "${provider.name}:$credentialPayload"
        val hashHex = computeHmacSha256Hex(combo, hmacSigningSecret).take(12)
        val flavor = configuredRegionFlavor.lowercase()
        return "wf_${flavor}_${hashHex}"
    }

    private fun issueSignedToken(userId: String, tokenType: String, ttlSeconds: Long): String {
        // Example: a clock of 1,000,000 seconds plus a TTL of 3600 gives an expiry of 1,003,600.
        val expirySecs = System.currentTimeMillis() / 1000L + ttlSeconds
        // A random nonce in the signed input makes two tokens for the same user and second differ.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(16)
        val sigPayload = "$userId|$tokenType|$expirySecs|$nonce"
        val signature = computeHmacSha256Hex(sigPayload, hmacSigningSecret).take(32)
        // The result is "wf_", the type, the user ID and the expiry, then 32 hex characters of
        // signature. The nonce is signed but not carried in the token.
        return "wf_${tokenType}_${userId}_${expirySecs}_$signature"
    }

    // A new Mac is created on each call, so concurrent callers share no Mac state. Each byte
    // becomes two lowercase hex digits, so the result is always 64 characters long.
    private fun computeHmacSha256Hex(data: String, secret: String): String {
        val sha256Hmac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        sha256Hmac.init(secretKey)
        val hmacBytes = sha256Hmac.doFinal(data.toByteArray(Charsets.UTF_8))
        return hmacBytes.joinToString("") { "%02x".format(it) }
    }
}
