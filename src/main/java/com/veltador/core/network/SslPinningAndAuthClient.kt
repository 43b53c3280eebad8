/*
 * Builds one lazily created OkHttpClient and a Retrofit on top of it, so every service made by
 * createService shares the same certificate pinning, header interceptor and 401 authenticator.
 * Each outgoing request gets flavor, client version, Accept and a Bearer token from the current
 * session. A 503 response or an emergency-fallback header switches the router into web fallback.
 * On a 401, the authenticator takes a mutex. It reuses a token another request already refreshed,
 * or refreshes it once, and logs the user out when refreshing fails.
 */
package com.veltador.core.network

import com.veltador.core.api.IUserService
import com.veltador.core.router.VeltaDorRouter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * SslPinningAndAuthClient - 工业级证书锁定、双轨链路打标 Header 与静默续期防重入管理器
 */
class SslPinningAndAuthClient(
    private val config: NetworkEnvironmentConfig = NetworkEnvironmentConfig(),
    private val userServiceProvider: () -> IUserService? = {
        runCatching { VeltaDorRouter.getService(IUserService::class) }.getOrNull()
    }
) {
    // All authenticator calls share this lock, so only one refresh runs at a time; a concurrent
    // 401 waits here and then finds the token the first refresh stored.
    private val tokenRefreshMutex = Mutex()

    // Parsing is lenient: unknown keys are ignored, and values that don't fit a field that has a
    // default are coerced to that default instead of failing.
    private val jsonFormat: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * HeaderInterceptor - 在每次 outbound 请求上挂载双轨版本、地区识别红线以及 Bearer 口令
     */
    private val dualTrackHeaderAndMaintenanceInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val session = userServiceProvider()?.currentSession?.value
        // The logged-in session's region takes priority over the configured one; only the header
        // changes, and baseUrl stays as config set it.
        val currentFlavor = session?.regionFlavor ?: config.regionFlavor

        val requestBuilder = originalRequest.newBuilder()
            .header("X-VeltaDor-Flavor", currentFlavor)
            .header("X-VeltaDor-Client-Version", "2.0.0-IWT")

        // JSON 规范
        requestBuilder.header("Accept", "application/json")

        // 动态拉取 Token
        val token = session?.accessToken
        // An Authorization header the caller already set is left as it is; a missing or blank
        // token sends the request without one.
        if (!token.isNullOrBlank() && originalRequest.header("Authorization") == null) {
            requestBuilder.header("Authorization", "Bearer ${session.accessToken}")
        }

        val response = chain.proceed(requestBuilder.build())

        // 监听 App 维护 503 强制态以及灾备白屏切换控制信号
        if (response.code == 503 || response.header("X-VeltaDor-Emergency-Fallback") == "true") {
            // Only ever sets the flag to true; nothing here turns it off.
            VeltaDorRouter.isSystemDegradedToWebFallback = true
        }

        response
    }

    /**
     * TokenRefreshAuthenticator - 当 HTTP 状态码为 401（过期）时，静默执行单次互斥锁刷新
     * 防御高并发下多个请求同时触发 401 发生并发连击刷新 Token 报错（返回 null 中止级联）
     */
    private val tokenRefreshAuthenticator = Authenticator { _, response ->
        // 并发拦截锁：限定在连续 2 次 401 以上熔断，防止循环死亡
        if (response.responseCount() >= 2) {
            // A count of 2 means the retried request also got a 401: the first 401 has count 1 and
            // is refreshed, and the retry's 401 has count 2. Returning null hands that 401 to the
            // caller instead of looping.
            return@Authenticator null
        }

        // Without a user service there is nothing to refresh with, so the 401 is returned as is.
        val userService = userServiceProvider() ?: return@Authenticator null
        // The token that failed, without its Bearer prefix, so it can be compared with the session
        // token inside the lock.
        val failedRequestToken = response.request.header("Authorization")
            ?.removePrefix("Bearer ")
            ?.trim()

        runBlocking {
            tokenRefreshMutex.withLock {
                // 检查 mutex 内最新 access token，使避免连环并发刷锁
                val latestToken = userService.currentSession.value?.accessToken
                // A different, non-blank token means another request refreshed while this one
                // waited, so the request is retried with that token and no second refresh runs.
                if (!latestToken.isNullOrBlank() && latestToken != failedRequestToken) {
                    return@runBlocking rebuildWithToken(response.request, latestToken)
                }

                val refreshResult = userService.refreshAccessToken()
                if (refreshResult.isSuccess && !refreshResult.getOrNull().isNullOrBlank()) {
                    val tokenStr = refreshResult.getOrNull()!!
                    return@runBlocking rebuildWithToken(response.request, tokenStr)
                } else {
                    // A failed refresh or a blank token ends the session, and the null return
                    // makes OkHttp deliver the 401.
                    userService.logout()
                    return@runBlocking null
                }
            }
        }
    }

    /**
     * OkHttpClient Delegate - 挂载了 CertificatePinner (配置了公钥校验与密钥轮换备用 Pin)
     */
    val okHttpClient: OkHttpClient by lazy {
        // Connections to config.hostname must present a key matching either pin; a second pin lets
        // the server rotate keys. Other hosts are not pinned.
        val certificatePinner = CertificatePinner.Builder()
            .add(
                config.hostname,
                config.primaryPublicKeyPinSha256,
                config.backupPublicKeyPinSha256
            )
            .build()

        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .certificatePinner(certificatePinner)
            .addInterceptor(dualTrackHeaderAndMaintenanceInterceptor)
            .authenticator(tokenRefreshAuthenticator)

        // Debug 打点
        if (config.enableDebugLogging) {
            // Application interceptors run in the order they were added, so this logger sees the
            // headers the first interceptor added, with Authorization redacted.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                // 日志中隐去 Bearer 口令
                redactHeader("Authorization")
            }
            builder.addInterceptor(loggingInterceptor)
        }

        builder.build()
    }

    /**
     * Retrofit Delegate - 采用 Kotlinx-Serialization 转换器
     */
    val retrofit: Retrofit by lazy {
        val contentType = "application/json; charset=UTF-8".toMediaType()
        Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(okHttpClient)
            .addConverterFactory(jsonFormat.asConverterFactory(contentType))
            .build()
    }

    /**
     * 对外强类型创建 API Service 的委托代理
     */
    inline fun <reified T> createService(): T = retrofit.create(T::class.java)

    /**
     * 构建带有新版本鉴权 Token 的重试重定向 Request
     */
    private fun rebuildWithToken(currentRequest: Request, newToken: String): Request {
        return currentRequest.newBuilder()
            .header("Authorization", "Bearer $newToken")
            .build()
    }

    /**
     * 计算当前重试嵌套次数
     */
    private fun Response.responseCount(): Int {
        // Starts at 1 for this response and adds one for each earlier response in the
        // priorResponse chain.
        var count = 1
        var priorResponse = priorResponse
        while (priorResponse != null) {
            count++
            priorResponse = priorResponse.priorResponse
        }
        return count
    }
}
