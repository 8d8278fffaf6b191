/*
 * Sends each selected item's id and content hash as one bundle approval, then clears and persists
 * the selection and monitors the returned task; any exception becomes a toast.
 */
package com.ralroro.app

import org.json.JSONArray
import org.json.JSONObject

class ApproveBundleCoroutine(
    private val activity: PhoneActivity
) {
    suspend fun execute() {
        try {
            val items = JSONArray()
            activity.selected.forEach {
                items.put(
                    JSONObject()
                        .put("id", it.getString("id"))
                        .put("content_hash", it.getString("content_hash"))
                )
            }
            val result = activity.api.approveBundle(activity.token, items)
            // Reached only if approveBundle succeeds, so a failed submission keeps the selection
            // as it was.
            activity.selected.clear()
            activity.persistSelection()
            activity.monitor(result.getString("id"))
            activity.tasks()
        } catch (error: Exception) {
            activity.toast("组稿提交失败：${error.message}")
        }
    }
}
