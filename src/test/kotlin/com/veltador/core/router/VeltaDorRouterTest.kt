/*
 * Tests VeltaDorRouter: the service registry by contract class, and navigate's gates in their
 * order (web fallback, then login, then pro), each result also published on navigationEvents.
 */
package com.veltador.core.router

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Drives the VeltaDorRouter singleton. Its registry is keyed by contract class, and a later
 * registration replaces an earlier one. navigate takes predicates for login and pro status plus a
 * ticket generator, and emits each result on navigationEvents. The singleton's state outlives the
 * test, so tearDown clears the flag and the test's registration.
 */
class VeltaDorRouterTest {

    /**
     * A private contract that nothing else registers, so the registry tests cannot collide with
     * real services.
     */
    private interface Greeter { fun greet(): String }

    @After
    fun tearDown() {
        VeltaDorRouter.isSystemDegradedToWebFallback = false
        VeltaDorRouter.unregisterService(Greeter::class)
    }

    @Test
    fun registryReturnsRegisteredImplementationAndThrowsOnceUnregistered() {
        val first = object : Greeter { override fun greet() = "a" }
        val second = object : Greeter { override fun greet() = "b" }
        VeltaDorRouter.registerService(Greeter::class, first)
        // The second registration replaces the first under the same class key, which is why second
        // is returned.
        VeltaDorRouter.registerService(Greeter::class, second)
        assertSame(second, VeltaDorRouter.api<Greeter>())

        VeltaDorRouter.unregisterService(Greeter::class)
        // Once nothing is registered, getService throws IllegalStateException instead of returning
        // null.
        assertThrows(IllegalStateException::class.java) { VeltaDorRouter.getService(Greeter::class) }
    }

    @Test
    fun navigateChecksLoginBeforeProAndPublishesEachResult() = runBlocking {
        // Needing both login and pro lets the three calls below step through the gates one at a
        // time.
        val both = RouteRequest(RouterPaths.SOCIAL_POSTER_SHARE, requireAuth = true, requirePro = true)
        // Starting UNDISPATCHED subscribes the collector before the first navigate runs on this
        // thread; take(3) ends the collection after the three results.
        val events = async(start = CoroutineStart.UNDISPATCHED) { VeltaDorRouter.navigationEvents.take(3).toList() }

        // The first call fails both checks but is sent to auth, which shows login is checked
        // before pro.
        val results = listOf(
            VeltaDorRouter.navigate(both, isLoggedIn = { false }, isProUser = { false }),
            VeltaDorRouter.navigate(both, isLoggedIn = { true }, isProUser = { false }),
            VeltaDorRouter.navigate(both.copy(params = mapOf("id" to "s1")), isLoggedIn = { true }, isProUser = { true })
        )

        assertEquals(
            listOf(
                RouteResult.RedirectedToAuth(both),
                RouteResult.RedirectedToProPaywall(both),
                RouteResult.Navigated(RouterPaths.SOCIAL_POSTER_SHARE, mapOf("id" to "s1"))
            ),
            results
        )
        // The events arrive in call order and equal the returned results.
        assertEquals(results, events.await())
    }

    @Test
    fun webFallbackOverridesEveryGateAndCarriesTicketAndTarget() = runBlocking {
        VeltaDorRouter.isSystemDegradedToWebFallback = true
        val request = RouteRequest(RouterPaths.WORKOUT_IWT_DASHBOARD, requireAuth = true, requirePro = true)

        // The logged-out predicate and the auth and pro requirements are all ignored while the
        // fallback flag is set.
        val result = VeltaDorRouter.navigate(request, isLoggedIn = { false }, ticketGenerator = { "t-42" })

        assertEquals(
            RouteResult.FallbackToWebContainer(
                fallbackUrl = "${RouterPaths.WEB_FALLBACK_EMERGENCY}?ticket=t-42&target=veltador%3A%2F%2Fworkout%2Finterval_dashboard",
                authTicket = "t-42",
                reason = "SERVER_MAINTENANCE_OR_DEVICE_FALLBACK"
            ),
            result
        )
    }
}
