/*
 * Holds a process-wide service registry keyed by contract class, plus a navigation pipeline.
 * Modules call registerService before others call getService or api, which throw if the contract
 * is absent. navigate checks the volatile web-fallback switch first, then login, then pro status.
 * It publishes each result to navigationEvents before returning it.
 */
package com.veltador.core.router

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 客户端声明式、层次化控制路由单例管理器。
 * 负责在多个模块之间解耦业务导流、进行登录检测和订阅拦截，以及 H5 主控级强制降级拦截管道。
 */
object VeltaDorRouter {

    // 已注册的服务契约及其实现
    private val serviceRegistry = ConcurrentHashMap<KClass<*>, Any>()

    /**
     * 主控层注册指定模块的服务契约
     * @param contract 模块分发出的接口类类型契约（比如 SocialServiceApi::class）
     * @param implementation 运行期实例挂载的真实业务实现类
     */
    fun <T : Any> registerService(contract: KClass<T>, implementation: T) {
        // Registering the same contract again replaces the earlier implementation.
        serviceRegistry[contract] = implementation
    }

    /**
     * 注销指定服务契约的实现。
     */
    fun <T : Any> unregisterService(contract: KClass<T>) {
        serviceRegistry.remove(contract)
    }

    /**
     * 以 KClass 强类型获取路由契约实现方，未注册时抛出 IllegalStateException。
     * 对应 E.g: `val socialApi = VeltaDorRouter.getService(SocialServiceApi::class)`
     */
    fun <T : Any> getService(contract: KClass<T>): T {
        // A missing key yields null here, so the elvis branch throws instead of returning null.
        @Suppress("UNCHECKED_CAST")
        val impl = serviceRegistry[contract] as? T
            ?: throw IllegalStateException("[VeltaDorRouter] Service contract ${contract.simpleName} is not registered yet!")
        return impl
    }

    /**
     * 便捷调用 API：
     * 调用端可直接使用 `VeltaDorRouter.api<SocialServiceApi>()`
     */
    inline fun <reified T : Any> api(): T {
        return getService(T::class)
    }
    
    /**
     * 全局降级到 H5 Web 容器的开关。
     */
    @Volatile
    var isSystemDegradedToWebFallback: Boolean = false

    /**
     * There is no replay, so collectors see only results emitted after they subscribe. Up to 16
     * results buffer for slow collectors before emit suspends.
     */
    private val _navigationEvents = MutableSharedFlow<RouteResult>(
        replay = 0,
        extraBufferCapacity = 16
    )
    public val navigationEvents: SharedFlow<RouteResult> = _navigationEvents.asSharedFlow()

    /**
     * 核心路由调度方法。
     */
    public suspend fun navigate(
        request: RouteRequest,
        isLoggedIn: () -> Boolean = { true },
        isProUser: () -> Boolean = { false },
        ticketGenerator: suspend () -> String = { "offline-ticket" }
    ): RouteResult {
        val result = if (isSystemDegradedToWebFallback) {
            val ticket = ticketGenerator()
            RouteResult.FallbackToWebContainer(
                fallbackUrl = "${RouterPaths.WEB_FALLBACK_EMERGENCY}?ticket=${URLEncoder.encode(ticket, "UTF-8")}&target=${URLEncoder.encode(request.uri, "UTF-8")}",
                authTicket = ticket,
                reason = "SERVER_MAINTENANCE_OR_DEVICE_FALLBACK"
            )
        } else {
            // Auth is checked before pro, so a logged-out user who needs both goes to login. Each
            // lambda runs only when its flag is set.
            if (request.requireAuth && !isLoggedIn()) {
                RouteResult.RedirectedToAuth(request)
            } else if (request.requirePro && !isProUser()) {
                RouteResult.RedirectedToProPaywall(request)
            } else {
                RouteResult.Navigated(request.uri, request.params)
            }
        }
        _navigationEvents.emit(result)
        return result
    }
}
