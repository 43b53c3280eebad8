package com.veltador.core.network

/**
 * NetworkEnvironmentConfig - 网络环境参数对象契约
 * 包含双大区 Base URL 路由选择、SSL 公钥锁标 hash 占位符配置
 */
data class NetworkEnvironmentConfig(
    val regionFlavor: String = "global", // 当前生效大区：global / china
    val baseUrl: String = when (regionFlavor) {
        "china" -> "https://api.china-region.example/"
        else -> "https://api.global-region.example/"
    },
    val hostname: String = when (regionFlavor) {
        "china" -> "api.china-region.example"
        else -> "api.global-region.example"
    },
    // SHA-256 公钥锁标 Base64 占位符（主 Pin 与备用 Pin）
    val primaryPublicKeyPinSha256: String = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=",
    val backupPublicKeyPinSha256: String = "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB=",
    val enableDebugLogging: Boolean = false
)
