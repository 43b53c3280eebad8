/*
 * Tests the account module through the IUserService contract as the app's start registers it:
 * local sign-in behind the privacy and region gates, access-token refresh, the signed web fallback
 * ticket, and the Pro flag copied into the session.
 */
package com.veltador.module.account

import com.veltador.core.api.AuthProviderType
import com.veltador.core.api.IUserService
import com.veltador.core.router.VeltaDorRouter
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * No Robolectric runner is used. The services are plain objects, and runTest drives their suspend
 * calls.
 */
class UserServiceImplTest {

    /**
     * Registers the service with the router and returns what the router hands back, so every call
     * goes through the IUserService contract.
     */
    private fun registered(service: UserServiceImpl): IUserService {
        VeltaDorRouter.registerService(IUserService::class, service)
        return VeltaDorRouter.getService(IUserService::class)
    }

    @Test
    fun localSignInPassesThePrivacyGateThenTheRegionGate() = runTest {
        // Counts how often the lazy third-party SDK init hook runs.
        var sdkInits = 0
        val users = registered(UserServiceImpl(configuredRegionFlavor = "global", onThirdPartySdkLazyInit = { sdkInits++ }))

        // Login fails until the privacy policy is accepted. Accepting it twice still runs the SDK
        // init once.
        assertTrue(users.loginWithProvider(AuthProviderType.GLOBAL_EMAIL_PASSWORD, "ann@mail.example").isFailure)
        users.acceptPrivacyPolicy()
        users.acceptPrivacyPolicy()
        assertEquals(1, sdkInits)

        // The global flavor rejects the China phone provider. The email login gives a display name
        // taken from the address's local part, a non-Pro session and a user id with the global
        // prefix.
        assertTrue(users.loginWithProvider(AuthProviderType.CHINA_PHONE_SMS, "13800001234").isFailure)
        val session = users.loginWithProvider(AuthProviderType.GLOBAL_EMAIL_PASSWORD, "ann@mail.example").getOrThrow()
        assertEquals("ann", session.displayName)
        assertEquals(AuthProviderType.GLOBAL_EMAIL_PASSWORD, session.authProvider)
        assertFalse(session.isProSubscriber)
        assertTrue(session.userId.startsWith("wf_global_"))
        assertEquals(session, users.currentSession.value)
        // The same credential maps to the same user id.
        assertEquals(session.userId, users.loginWithProvider(AuthProviderType.GLOBAL_EMAIL_PASSWORD, "ann@mail.example").getOrThrow().userId)

        // The China flavor rejects a global provider. The phone sign-in's display name ends with
        // the number's last four digits.
        val china = UserServiceImpl(configuredRegionFlavor = "china").apply { acceptPrivacyPolicy() }
        assertTrue(china.loginWithProvider(AuthProviderType.GLOBAL_GOOGLE_OAUTH, "token").isFailure)
        assertEquals("健走达人_1234", china.loginWithProvider(AuthProviderType.CHINA_PHONE_SMS, "13800001234").getOrThrow().displayName)
    }

    @Test
    fun tokenRefreshWebFallbackTicketAndProStatus() = runTest {
        // The fixed signing secret is what the ticket checks below verify against. Before any
        // login, token refresh fails.
        val impl = UserServiceImpl(hmacSigningSecret = "test-secret")
        val users = registered(impl)
        assertTrue(users.refreshAccessToken().isFailure)

        users.acceptPrivacyPolicy()
        val session = users.loginWithProvider(AuthProviderType.GLOBAL_APPLE_ID, "apple-credential").getOrThrow()
        // Refresh issues a new token whose prefix carries the user id, and writes it into the
        // current session.
        val refreshed = users.refreshAccessToken().getOrThrow()
        assertNotEquals(session.accessToken, refreshed)
        assertTrue(refreshed.startsWith("wf_access_refreshed_${session.userId}_"))
        assertEquals(refreshed, users.currentSession.value?.accessToken)

        // The ticket is a payload and a signature joined by a dot. It verifies on the same
        // instance, but not after its first character is changed, and not on an instance with
        // another secret.
        val ticket = users.generateWebFallbackTicket()
        assertTrue(impl.verifyWebFallbackTicket(ticket))
        val (payload, signature) = ticket.split(".")
        // The payload is base64url of {"uid":…, so it starts with "e"; any other first byte breaks the HMAC.
        assertFalse(impl.verifyWebFallbackTicket("f" + payload.drop(1) + "." + signature))
        assertFalse(UserServiceImpl(hmacSigningSecret = "other-secret").verifyWebFallbackTicket(ticket))

        // Setting Pro on the implementation shows up in the routed service's current session.
        impl.updateProStatus(true)
        assertTrue(users.currentSession.value!!.isProSubscriber)

        // Logout clears the session, after which refresh fails again.
        users.logout()
        assertNull(users.currentSession.value)
        assertTrue(users.refreshAccessToken().isFailure)
    }
}
