/*
 * Input to VeltaDorRouter.navigate, whose auth and pro flags gate the result.
 */
package com.veltador.core.router

data class RouteRequest(
    val uri: String,
    val params: Map<String, String> = emptyMap(),
    val requireAuth: Boolean = false,
    val requirePro: Boolean = false
)
