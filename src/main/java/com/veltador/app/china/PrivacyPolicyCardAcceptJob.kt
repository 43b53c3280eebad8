/*
 * Calls the user service's privacy acceptance once, and runCatching drops any thrown exception,
 * cancellation included.
 */
package com.veltador.app.china

/** Accepts the privacy policy, ignoring any failure. */
internal class PrivacyPolicyCardAcceptJob(
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching { activity.userService.acceptPrivacyPolicy() }
    }
}
