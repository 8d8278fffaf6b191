package com.ralroro.app

import org.json.JSONObject

class ApproveCoroutine(
    private val activity: PhoneActivity,
    private val id: String,
    private val content: JSONObject
) {
    suspend fun execute() {
        try {
            val task = activity.api.approve(activity.token, id, content.getString("content_hash"))
            // A failed report does not undo the approval: the task is still monitored.
            try { activity.api.telemetry(activity.token, "CONTENT_APPROVED", id) } catch (_: Exception) {}
            activity.monitor(task.getString("id"))
            activity.tasks()
        } catch (e: Exception) {
            activity.toast("提交失败：${e.message}")
        }
    }
}
