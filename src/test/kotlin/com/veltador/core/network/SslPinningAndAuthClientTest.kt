/*
 * Tests SslPinningAndAuthClient against a MockWebServer on 127.0.0.1: the headers every request
 * gets, the 401 authenticator (refresh through the user service, reuse of a newer token, logout on
 * a failed refresh, giving up on a second 401), and 503 or the emergency header switching the
 * router to the web fallback.
 */
package com.veltador.core.network

import com.veltador.core.algorithm.heartrate.UserPhysiologyProfile
import com.veltador.core.api.AuthProviderType
import com.veltador.core.api.IUserService
import com.veltador.core.api.UserSession
import com.veltador.core.router.RouteRequest
import com.veltador.core.router.RouteResult
import com.veltador.core.router.VeltaDorRouter
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * Exercises SslPinningAndAuthClient through a Retrofit interface against a loopback MockWebServer.
 * Each test enqueues canned responses, makes one call, then reads the recorded requests back in
 * order with takeRequest or counts them with requestCount. The client reaches the user service in
 * one of two ways: through VeltaDorRouter's registry, or through a provider lambda passed to its
 * constructor. FakeUserService counts the authenticator's refresh and logout calls. The router
 * registry and its degraded flag are process-wide, so tearDown resets both after every test.
 */
class SslPinningAndAuthClientTest {

    /** A Retrofit API on the local server, built by the client's own createService. */
    interface ProfileApi {
        /**
         * The Authorization parameter defaults to null, and Retrofit skips a null header, so the
         * client's own token header is the one sent; passing a value checks that a caller-supplied
         * header goes out unchanged.
         */
        @GET("profile")
        fun profile(@Header("Authorization") authorization: String? = null): Call<Map<String, String>>
    }

    /** Test double of the account service: counts refresh and logout calls. */
    private class FakeUserService(token: String?, private val refreshedToken: String?) : IUserService {
        /**
         * A null token starts the fake signed out; refreshAccessToken and logout write to this
         * flow, so the client's next read of currentSession sees the new token or no session.
         */
        val session = MutableStateFlow(token?.let {
            UserSession("u1", "Walker", "china", AuthProviderType.CHINA_PHONE_SMS, it, "r1", false, UserPhysiologyProfile())
        })
        /**
         * Read by the tests to prove how many times the authenticator asked for a refresh or a
         * logout.
         */
        var refreshCalls = 0
        var logoutCalls = 0
        override val isPrivacyPolicyAccepted = MutableStateFlow(true)
        override val currentSession = session
        override suspend fun acceptPrivacyPolicy() = Unit
        override suspend fun loginWithProvider(provider: AuthProviderType, credentialPayload: String) =
            Result.failure<UserSession>(UnsupportedOperationException())
        /**
         * A null refreshedToken models a revoked refresh and yields a failure. Otherwise the new
         * token is stored in the session before it is returned, and the retried request reads it
         * from there.
         */
        override suspend fun refreshAccessToken(): Result<String> {
            refreshCalls++
            val next = refreshedToken ?: return Result.failure(IllegalStateException("revoked"))
            session.value = session.value!!.copy(accessToken = next)
            return Result.success(next)
        }
        override suspend fun generateWebFallbackTicket() = "ticket"
        /**
         * Clearing the session means any later request goes out without a token.
         */
        override suspend fun logout() {
            logoutCalls++
            session.value = null
        }
    }

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own server and its
     * own request queue.
     */
    private val server = MockWebServer()

    /**
     * Port 0 lets the OS choose a free port; server.url then reports the actual address.
     */
    @Before
    fun setUp() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun tearDown() {
        server.shutdown()
        // Without this, a service registered by one test would still answer the next test's
        // requests.
        VeltaDorRouter.unregisterService(IUserService::class)
        // The flag is global; leaving it set would push every later navigate onto the web
        // fallback.
        VeltaDorRouter.isSystemDegradedToWebFallback = false
    }

    /**
     * The lambda hands the client the given fake, or null for an anonymous caller, so these tests
     * skip the router registry.
     */
    private fun api(user: IUserService?) =
        SslPinningAndAuthClient(NetworkEnvironmentConfig(baseUrl = server.url("/").toString()), { user })
            .createService<ProfileApi>()

    /**
     * The JSON object body decodes into the Map<String, String> that ProfileApi declares.
     */
    private fun ok() = MockResponse().setBody("{\"name\":\"walker\"}")

    @Test
    fun requestsCarryFlavorVersionAcceptAndTheRoutedSessionToken() {
        VeltaDorRouter.registerService(IUserService::class, FakeUserService("tok-1", null))
        server.enqueue(ok())
        server.enqueue(ok())
        // No provider is passed, so the client looks up IUserService through the router; the
        // unregister further down proves that lookup happens on every request.
        val client = SslPinningAndAuthClient(NetworkEnvironmentConfig(baseUrl = server.url("/").toString()))

        assertEquals(mapOf("name" to "walker"), client.createService<ProfileApi>().profile().execute().body())
        val signedIn = server.takeRequest()
        assertEquals("/profile", signedIn.path)
        // Signed in, the flavor header comes from the session, whose flavor is "china".
        assertEquals("china", signedIn.getHeader("X-VeltaDor-Flavor"))
        assertEquals("2.0.0-IWT", signedIn.getHeader("X-VeltaDor-Client-Version"))
        assertEquals("application/json", signedIn.getHeader("Accept"))
        assertEquals("Bearer tok-1", signedIn.getHeader("Authorization"))

        // Logged out: the configured flavor, and no Authorization header.
        VeltaDorRouter.unregisterService(IUserService::class)
        client.createService<ProfileApi>().profile().execute()
        val anonymous = server.takeRequest()
        // With no session, the flavor falls back to the configured one (the config's default here)
        // and no token is added.
        assertEquals("global", anonymous.getHeader("X-VeltaDor-Flavor"))
        assertNull(anonymous.getHeader("Authorization"))
    }

    @Test
    fun unauthorizedRefreshesOnceThroughUserServiceAndRetries() {
        val user = FakeUserService("old", "new")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(ok())

        // Trace: "old" gets the 401, the authenticator refreshes once, and the retry sends "new"
        // and takes the enqueued 200.
        assertEquals(200, api(user).profile().execute().code())
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals(1, user.refreshCalls)
    }

    @Test
    fun unauthorizedWithNewerSessionTokenRetriesWithoutRefreshing() {
        // The session already holds "fresh", which differs from the rejected "stale" header, so
        // the authenticator retries with "fresh" and does not refresh. "unused" would show up in
        // the retry if it did refresh.
        val user = FakeUserService("fresh", "unused")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(ok())

        // The caller's own (stale) Authorization header is sent as it is.
        assertEquals(200, api(user).profile("Bearer stale").execute().code())
        assertEquals("Bearer stale", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"))
        assertEquals(0, user.refreshCalls)
    }

    @Test
    fun failedRefreshLogsOutAndSecondUnauthorizedIsReturned() {
        val revoked = FakeUserService("old", null)
        server.enqueue(MockResponse().setResponseCode(401))
        // The refresh fails, so the client logs out and hands the 401 back without a retry; only
        // one request reaches the server.
        assertEquals(401, api(revoked).profile().execute().code())
        assertEquals(1, revoked.logoutCalls)
        assertEquals(1, server.requestCount)

        val stillRejected = FakeUserService("old", "new")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        // The refresh succeeds but the retry is rejected too; the client stops after one refresh
        // and returns that second 401.
        assertEquals(401, api(stillRejected).profile().execute().code())
        assertEquals(1, stillRejected.refreshCalls)
        // requestCount is cumulative for the server: one request from the first half plus two here
        // gives 3.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun maintenance503OrEmergencyHeaderSwitchesRouterToWebFallback() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        api(null).profile().execute()
        // A 503 alone sets the global flag, so navigate then sends even the login route to the web
        // container.
        assertTrue(VeltaDorRouter.isSystemDegradedToWebFallback)
        val routed = VeltaDorRouter.navigate(RouteRequest("veltador://account/login"))
        assertTrue(routed is RouteResult.FallbackToWebContainer)

        // Cleared between the two halves, so the next assertion proves that a 200 carrying the
        // emergency header is enough on its own.
        VeltaDorRouter.isSystemDegradedToWebFallback = false
        server.enqueue(ok().setHeader("X-VeltaDor-Emergency-Fallback", "true"))
        api(null).profile().execute()
        assertTrue(VeltaDorRouter.isSystemDegradedToWebFallback)
    }
}
