/*
 * Requests a login task for the item's id, passes the returned task id to monitor and then calls
 * tasks(); a missing id or failed request shows a toast instead.
 */
package com.ralroro.app

import org.json.JSONObject

class LoginAccountCoroutine(
    private val activity: PhoneActivity,
    private val item: JSONObject
) {
    suspend fun execute() {
        try {
            val result = activity.api.requestLogin(activity.token, item.getString("id"))
            activity.monitor(result.getString("id"))
            activity.tasks()
        } catch (error: Exception) {
            activity.toast("登录任务失败：${error.message}")
        }
    }
}
