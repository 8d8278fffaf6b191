/*
 * Keeps one publish task under watch until it ends, times out or the service is stopped. start()
 * passes the server address, token and task id as intent extras, and onStartCommand goes
 * foreground and launches pollLoop on an IO coroutine scope unless a live loop already watches the
 * same task. Every two seconds the loop reads the task and its new events and pushes the results
 * into TaskMonitor. When a new challenge id appears, it calls tryDeliverShots to fetch the
 * matching QR and page screenshots, then raises an alert. On a terminal state or timeout the loop
 * removes the foreground notification and calls stopSelf, and onDestroy cancels the scope.
 */
package com.ralroro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 发布任务监视前台服务：
 * - 持有前台通知以维持存活；
 * - 轮询任务状态 + 任务事件，登录/管理员确认二维码抵达时获取截图、
 *   更新监视状态并发出高优先级提醒通知；
 * - 任务终态自动清理并 stopSelf。
 */
class PublishForegroundService : Service() {
    /**
     * Because of the SupervisorJob, a failed child coroutine does not cancel the scope, so later
     * starts can still launch loops; only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so that a start for a different task can cancel the loop that is running now.
     */
    private var pollingJob: Job? = null

    /** 重复 start 时，用当前 taskId 判断同任务轮询是否重复。 */
    private var monitoredTaskId: String? = null
    /**
     * Taken from elapsedRealtime, so wall-clock changes do not move it. It is reset only when a
     * new loop launches, and it is the base for MAX_MONITOR_MS.
     */
    private var startedAt: Long = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both channels must exist before the first startForeground or notify posts to them.
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val baseUrl = intent?.getStringExtra(EXTRA_BASE_URL)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID)
        // If any extra is missing or blank, the service stops at once without going foreground.
        // START_NOT_STICKY, here and below, means the system does not recreate the service after
        // killing it.
        if (baseUrl.isNullOrBlank() || token.isNullOrBlank() || taskId.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start, including duplicates, because each startForegroundService call
        // requires the service to enter the foreground promptly.
        startForegroundCompat(statusNotification("正在监视发布任务…"))
        // 同一任务的重复 start 不重启轮询。
        val running = pollingJob
        // For example, a second start for task A while A's loop is active changes nothing. A start
        // for task B cancels A, resets the timer and launches B. A finished loop for A is
        // relaunched.
        val sameTaskAlive = running != null && running.isActive && monitoredTaskId == taskId
        if (!sameTaskAlive) {
            running?.cancel()
            monitoredTaskId = taskId
            startedAt = SystemClock.elapsedRealtime()
            pollingJob = scope.launch { pollLoop(baseUrl, token, taskId) }
        }
        return START_NOT_STICKY
    }

    /** 轮询循环：节奏 2s；登录/管理员确认 challenge id 变化即下载截图。 */
    private suspend fun pollLoop(baseUrl: String, token: String, taskId: String) {
        // Loop-local state: eventCursor is the highest event seq seen so far; the challenge ids
        // and retryBudget track screenshot delivery for the current challenge.
        val api = ApiClient(baseUrl)
        var eventCursor = 0
        var lastDeliveredChallengeId: String? = null
        var pendingChallengeId: String? = null
        var pendingKind: String? = null
        var retryBudget = 0
        TaskMonitor.update { it.copy(taskId = taskId, monitoring = true, statusMessage = "已连接，等待任务事件") }

        while (scope.isActive) {
            // 监视总超时：超时即停止监视。
            if (SystemClock.elapsedRealtime() - startedAt > MAX_MONITOR_MS) {
                TaskMonitor.update { it.copy(statusMessage = "监视超时自动停止，可重新打开任务", monitoring = false) }
                alertNotification("监视超时", "任务监视已达最长时长，请打开 APP 查看最新状态")
                break
            }
            try {
                val task = api.getTask(token, taskId)
                val state = task.optString("state", "")

                // 终态：清理并停服。
                if (TaskMonitor.isTerminal(state)) {
                    // The terminal update clears the QR and page bitmaps so the UI stops showing a
                    // stale code. Comparing with "null" filters JSON null, which org.json's
                    // optString returns as the text "null".
                    TaskMonitor.update {
                        it.copy(
                            taskState = state,
                            lastError = task.optString("last_error").takeIf { v -> v != "null" },
                            challengeId = null,
                            qrBitmap = null,
                            pageBitmap = null,
                            monitoring = false
                        )
                    }
                    alertNotification("任务已结束", TaskMonitor.stateLabel(state))
                    // 仅清理本任务的活动标记（避免误删新任务的标记）。
                    val prefs = getSharedPreferences("wxzd", Context.MODE_PRIVATE)
                    // The marker is removed only if it still names this task, so an id saved
                    // meanwhile for a newer task is kept.
                    if (prefs.getString("active_task_id", null) == taskId) {
                        prefs.edit().remove("active_task_id").apply()
                    }
                    break
                }

                // 刷新监视状态（含重试次数 / 最近错误）。
                val retryCount = task.optInt("retry_count", 0)
                val lastError = task.optString("last_error", "").takeIf { it.isNotBlank() && it != "null" }
                // Clearing statusMessage drops any earlier network or screenshot message once a poll
                // succeeds.
                TaskMonitor.update {
                    it.copy(taskState = state, retryCount = retryCount, lastError = lastError,
                        statusMessage = "")
                }

                // 拉取 challenge 相关事件（登录/管理员确认二维码到达）。
                var eventChallengeId: String? = null
                var eventKind: String? = null
                // Only events after eventCursor are requested. The cursor takes the largest seq
                // seen: with cursor 5 and events 6, 7 and 9 it becomes 9. The last challenge event
                // in a batch sets both kind and id, and an event without a challenge_id sets the
                // id back to null.
                val events = api.taskEvents(token, taskId, eventCursor)
                for (i in 0 until events.length()) {
                    val item = events.getJSONObject(i)
                    eventCursor = maxOf(eventCursor, item.optInt("seq", eventCursor))
                    val eventType = item.optString("event_type", "")
                    if (eventType in CHALLENGE_EVENTS) {
                        // ADMIN_CHALLENGE and ADMIN_CHALLENGE_REFRESHED map to "admin"; the two
                        // LOGIN events map to "login".
                        eventKind = if (eventType.startsWith("ADMIN")) "admin" else "login"
                        eventChallengeId = item.optJSONObject("payload")?.optString("challenge_id")
                            ?.takeIf { id -> id.isNotBlank() && id != "null" }
                    }
                }
                // The task's own current_challenge_id wins; the id from this poll's events is used
                // only when the task has none.
                val currentChallengeId = task.optString("current_challenge_id", "")
                    .takeIf { it.isNotBlank() && it != "null" }
                    ?: eventChallengeId
                // With no challenge event in this poll, the kind comes from the state:
                // WAITING_ADMIN_CONFIRM gives "admin", any other state gives "login".
                val currentKind = eventKind ?: if (state == "WAITING_ADMIN_CONFIRM") "admin" else "login"

                // 新 challenge 抵达：拿两张 latest 图。
                if (currentChallengeId != null && currentChallengeId != lastDeliveredChallengeId) {
                    // 同一 challenge 的截图按剩余重试次数短重试；拉图失败不记送达点、不发提醒。
                    if (pendingChallengeId != currentChallengeId) {
                        // On the first sighting of a different id, the budget resets to
                        // MAX_SHOT_RETRIES and the old bitmaps are cleared, so a new challenge is
                        // never shown with the previous images. The kind is fixed at this point.
                        pendingChallengeId = currentChallengeId
                        pendingKind = currentKind
                        retryBudget = MAX_SHOT_RETRIES
                        TaskMonitor.update {
                            it.copy(challengeKind = currentKind, challengeId = currentChallengeId,
                                qrBitmap = null, pageBitmap = null, shotGeneratedAt = null, shotExpiresAt = null,
                                statusMessage = "新挑战截图获取中…")
                        }
                    }
                    // One attempt is made per poll, so 20 attempts cover about 40 s plus request
                    // time. Once the budget is spent, the failure text is set on every poll until
                    // a different challenge id resets it.
                    if (retryBudget > 0) {
                        retryBudget--
                        val shotKind = pendingKind ?: "login"
                        val delivered = tryDeliverShots(api, token, taskId, shotKind, currentChallengeId)
                        if (delivered) {
                            // Recorded before telemetry and the alert, so later polls skip this
                            // challenge; a failed report does not hold back the alert.
                            lastDeliveredChallengeId = currentChallengeId
                            // 送达后上报 CHALLENGE_DISPLAYED 遥测。
                            try { api.telemetry(token, "CHALLENGE_DISPLAYED", "$taskId:$currentChallengeId") } catch (e: CancellationException) { throw e } catch (_: Exception) {}
                            pendingChallengeId = null
                            // The title follows pendingKind, the kind recorded when this challenge
                            // first appeared.
                            val title = if (pendingKind == "admin") "管理员确认二维码已到达" else "登录二维码已到达"
                            alertNotification(title, "请打开 APP 查看截图，并用微信扫码")
                        }
                    } else {
                        // 重试次数耗尽：提示用户重新打开任务。
                        TaskMonitor.update { it.copy(
                            statusMessage = "截图获取多次失败，请重新打开任务重试") }
                    }
                }

                // The server count is zero-based: retry_count 2 shows as the third attempt.
                val retryHint = if (retryCount > 0) "（第 ${retryCount + 1} 次尝试）" else ""
                val label = TaskMonitor.stateLabel(state) + retryHint
                updateStatusNotification(label)
                if (TaskMonitor.isTerminal(state)) {
                    val reason = lastError?.let { "：$it" } ?: ""
                    alertNotification("任务结束：$label", "点击查看详情$reason")
                    TaskMonitor.update { it.copy(monitoring = false) }
                    break
                }
            } catch (e: CancellationException) {
                // A loop cancelled for a newer start ends here, without touching its state.
                throw e
            } catch (e: Exception) {
                // Any failure from getTask or taskEvents keeps the loop running. It retries after
                // the normal delay, bounded only by the total timeout.
                TaskMonitor.update { it.copy(statusMessage = "网络重连中：${e.message}") }
                updateStatusNotification("网络重连中…")
            }
            delay(POLL_INTERVAL_MS)
        }
        // A loop cancelled meanwhile leaves the service to the newer one. Removes only the ongoing
        // status notification; alerts posted under their own ids stay.
        coroutineContext.ensureActive()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * 尝试拉取当前 challenge 的 qrcode + page 截图。
     * 仅当两张图都归属 [challengeId] 且下载成功才写入监视状态，返回 true；
     * 任何失败（无图/不匹配/过期作废/401/404/410/网络）返回 false，由轮询重试。
     */
    private suspend fun tryDeliverShots(
        api: ApiClient,
        token: String,
        taskId: String,
        kind: String,
        challengeId: String
    ): Boolean {
        // Metadata for both images is checked before any download. The state is written only after
        // both downloads succeed, so the UI never holds a mixed pair.
        return try {
            val qrShot = api.latestScreenshot(token, taskId, "qrcode")
            val pageShot = api.latestScreenshot(token, taskId, "page")
            // 两张图必须都匹配同一 challenge，否则整轮跳过（避免配对不一致）。
            if (qrShot.optString("challenge_id") != challengeId ||
                pageShot.optString("challenge_id") != challengeId
            ) {
                TaskMonitor.update { it.copy(
                    statusMessage = "截图尚未就绪（等待当前挑战图片），重试中") }
                return false
            }
            // If the metadata has no "id", getString throws JSONException, and the generic catch
            // below turns that into false.
            val qrCodeBitmap = api.downloadScreenshot(token, qrShot.getString("id"))
            val pageBitmap = api.downloadScreenshot(token, pageShot.getString("id"))
            // generated_at and expires_at come from the QR image only.
            TaskMonitor.update {
                it.copy(qrBitmap = qrCodeBitmap, pageBitmap = pageBitmap,
                    shotGeneratedAt = qrShot.optString("generated_at"),
                    shotExpiresAt = qrShot.optString("expires_at"),
                    challengeKind = kind, challengeId = challengeId, statusMessage = "")
            }
            true
        } catch (e: ApiException) {
            // Every status code still returns false, so the loop keeps retrying, even after
            // 401/403, while the budget lasts.
            val msg = when (e.statusCode) {
                401, 403 -> "设备凭据失效，请重新配对"
                404 -> "截图尚未上传就绪，自动重试中"
                410 -> "截图已过期/作废，等待新挑战"
                else -> "截图服务错误（${e.statusCode}），重试中"
            }
            TaskMonitor.update { it.copy(statusMessage = msg) }
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TaskMonitor.update { it.copy(statusMessage = "网络错误，截图重试中：${e.message}") }
            false
        }
    }

    private fun createChannels() {
        // LOW importance keeps the ongoing status quiet; HIGH lets challenge and result alerts
        // show as heads-up notifications.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "发布状态", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "二维码与结果提醒", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Same request code and same Intent, so all notifications share one PendingIntent that opens
     * PhoneActivity. Recent Android versions require a mutability flag.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, PhoneActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Ongoing, so the user cannot swipe away the foreground notification.
     */
    private fun statusNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("公众号助手")
            .setContentText(text)
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .build()

    /**
     * Reposting under STATUS_ID replaces the foreground notification's text in place.
     */
    private fun updateStatusNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(STATUS_ID, statusNotification(text))
    }

    /**
     * Alerts auto-cancel on tap and show the full text through BigTextStyle.
     */
    private fun alertNotification(title: String, text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        val notification = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent())
            .setAutoCancel(true)
            .build()
        // 事件提醒递增 id，避免覆盖。
        manager.notify(ALERT_ID_SEQ.incrementAndGet(), notification)
    }

    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The overload that takes a type exists from API 29. The DATA_SYNC type must be one
            // the service declares in its manifest.
            startForeground(STATUS_ID, notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(STATUS_ID, notification)
        }
    }

    override fun onDestroy() {
        // Cancels the running pollLoop at its next suspension point.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_STATUS = "publish_status"
        const val CHANNEL_ALERT = "publish_alert"
        const val STATUS_ID = 1
        /**
         * Starts at 100, so the first alert uses id 101 and never collides with STATUS_ID. It is
         * shared process-wide and atomic because loops run on IO threads.
         */
        val ALERT_ID_SEQ = AtomicInteger(100)
        const val POLL_INTERVAL_MS = 2_000L
        const val EXTRA_BASE_URL = "base_url"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_TASK_ID = "task_id"

        /**
         * Only these event types change the challenge kind or id in pollLoop.
         */
        val CHALLENGE_EVENTS = setOf(
            "LOGIN_CHALLENGE", "LOGIN_CHALLENGE_REFRESHED",
            "ADMIN_CHALLENGE", "ADMIN_CHALLENGE_REFRESHED"
        )

        /** 同一 challenge 抓截图的最多尝试次数。 */
        const val MAX_SHOT_RETRIES = 20

        /** 单次监视最长时长（30min），超时即停止监视 + stopSelf。 */
        const val MAX_MONITOR_MS = 30 * 60 * 1_000L

        /**
         * Uses startForegroundService, so onStartCommand must enter the foreground, which it does
         * whenever all three extras are present.
         */
        fun start(context: Context, baseUrl: String, token: String, taskId: String) {
            val intent = Intent(context, PublishForegroundService::class.java)
                .putExtra(EXTRA_BASE_URL, baseUrl)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_TASK_ID, taskId)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // stopService leads to onDestroy, which cancels the loop; the active_task_id
            // preference is not touched on this path.
            context.stopService(Intent(context, PublishForegroundService::class.java))
        }
    }
}
