/*
 * Outcomes of VeltaDorRouter.navigate; both redirect cases carry the original request unchanged.
 */
package com.veltador.core.router

sealed class RouteResult {
    data class Navigated(val destinationUri: String, val params: Map<String, String>) : RouteResult()
    data class RedirectedToAuth(val originalRequest: RouteRequest) : RouteResult()
    data class RedirectedToProPaywall(val originalRequest: RouteRequest) : RouteResult()
    
    /**
     * The fallback URL embeds the same ticket that authTicket holds, plus the target URI.
     */
    data class FallbackToWebContainer(
        val fallbackUrl: String,
        val authTicket: String,
        val reason: String
    ) : RouteResult()
}
