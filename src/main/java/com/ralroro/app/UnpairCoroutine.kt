/*
 * Attempts the server unpair, then stops the foreground service, clears SecureStore, resets
 * TaskMonitor and calls pairing() even if the request failed.
 */
package com.ralroro.app

class UnpairCoroutine(private val activity: PhoneActivity) {
    suspend fun execute() {
        try {
            activity.api.unpair(activity.token)
        } catch (_: Exception) {
            // 网络失败时也继续清除本地授权。
        }
        PublishForegroundService.stop(activity)
        SecureStore.clear(activity)
        TaskMonitor.reset()
        activity.pairing()
    }
}
