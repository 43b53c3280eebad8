/*
 * Makes the same single acceptance call, and runCatching discards every Throwable, so the caller
 * never sees a failure.
 */
package com.veltador.app.china

/** Accepts the privacy policy, ignoring any failure. */
internal class PrivacyPolicyDialogAcceptJob(
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching { activity.userService.acceptPrivacyPolicy() }
    }
}
