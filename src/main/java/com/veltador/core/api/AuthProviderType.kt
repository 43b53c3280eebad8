/*
 * Constants prefixed GLOBAL_ are international providers; those prefixed CHINA_ are for the China
 * edition.
 */
package com.veltador.core.api

import kotlinx.serialization.Serializable

/**
 * 登入認證提供方類型，分國際版與中國版。
 */
@Serializable
enum class AuthProviderType {
    GLOBAL_GOOGLE_OAUTH,
    GLOBAL_APPLE_ID,
    GLOBAL_EMAIL_PASSWORD,
    CHINA_PHONE_SMS,
    CHINA_WECHAT_OAUTH
}
