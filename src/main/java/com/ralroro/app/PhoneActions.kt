package com.ralroro.app

import android.os.Build
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * The address and token are saved only after the server accepts the code. Recreating the activity
 * runs onCreate again, which now finds the token and opens the paired screens.
 */
suspend fun pairDevice(url: EditText, code: EditText, activity: PhoneActivity) {
    try {
        val address = url.text.toString().trim()
        val token = ApiClient(address).pair(Build.MODEL, code.text.toString().trim()).getString("token")
        activity.prefs.edit().putString("base_url", address).apply()
        SecureStore.save(activity, token)
        activity.recreate()
    } catch (e: Exception) { activity.toast("配对失败：${e.message}") }
}

suspend fun cancelTask(activity: PhoneActivity, id: String) {
    try { activity.api.cancelTask(activity.token, id); activity.toast("已取消，worker 将在下一检查点停止") } catch (e: Exception) { activity.toast("取消失败：${e.message}") }
}

/**
 * The server puts the task back in its queue; the returned task is followed like a new one.
 */
suspend fun retryTask(activity: PhoneActivity, id: String) {
    try { val task = activity.api.retryTask(activity.token, id); activity.toast("已重新排队"); activity.monitor(task.getString("id")); activity.tasks() } catch (e: Exception) { activity.toast("重试失败：${e.message}") }
}

/**
 * Redraws every second from TaskMonitor, reading whole() each round so the toggle shows at once,
 * and words the status the way MainActivity's dashboard does. Runs until its screen job is cancelled.
 */
suspend fun refreshQr(note: TextView, qr: ImageView, whole: () -> Boolean) {
    while (coroutineContext.isActive) {
        val s = TaskMonitor.state.value
        qr.setImageBitmap(if (whole()) s.pageBitmap else s.qrBitmap)
        val error = s.lastError?.let { "最近错误：$it" } ?: s.statusMessage
        val shot = if (s.challengeId != null) "${if (s.challengeKind == "admin") "管理员确认码" else "登录码"} · 生成于 ${s.shotGeneratedAt ?: "?"}" else ""
        note.text = listOf("状态：${TaskMonitor.stateLabel(s.taskState)}" + (if (s.retryCount > 0) "（第 ${s.retryCount + 1} 次尝试）" else "") + (if (s.monitoring) " · 自动监视中" else ""), error, shot).filter { it.isNotBlank() }.joinToString("\n")
        delay(1_000)
    }
}

fun taskUpdate(state: String, lastError: String? = null): (MonitorState) -> MonitorState = { it.copy(taskState = state, lastError = lastError) }
