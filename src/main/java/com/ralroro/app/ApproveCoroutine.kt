package com.ralroro.app

import org.json.JSONObject

class ApproveCoroutine(
    private val activity: PhoneActivity,
    private val id: String,
    private val cv: JSONObject
) {
    suspend fun execute() {
        try {
            val t = activity.api.approve(activity.token, id, cv.getString("content_hash"))
            // Telemetry is sent before monitoring. If it throws, the approved task is never
            // monitored.
            activity.api.telemetry(activity.token, "CONTENT_APPROVED", id)
            activity.monitor(t.getString("id"))
            activity.tasks()
        } catch (e: Exception) {
            activity.toast("提交失败：${e.message}")
        }
    }
}
