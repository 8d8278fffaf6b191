/*
 * Shows a confirmation dialog naming the manifest's title; only the positive button launches
 * ApproveCoroutine for the id and content, while the negative button just dismisses the dialog.
 */
package com.ralroro.app

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class PublishDialogAction(
    private val activity: PhoneActivity,
    private val manifest: JSONObject,
    private val id: String,
    private val content: JSONObject
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle("确认发布")
            .setMessage("将自动填写并申请发表：\n${manifest.getString("title")}\n请确认正文与封面；需要时仍由你扫码登录和确认。")
            .setNegativeButton("再检查一下", null)
            .setPositiveButton("确认发布") { _, _ ->
                activity.lifecycleScope.launch { ApproveCoroutine(activity, id, content).execute() }
            }
            .show()
    }
}
