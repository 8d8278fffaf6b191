/*
 * Exercises the two background parts. InboxJobService is started here once per call, with
 * JobParameters built through reflection. PublishForegroundService is started through its start
 * helper and run by runStartedServices. Each test pairs, makes tasks with ApiClient against
 * StubServer and moves them with worker. It then waits on TaskMonitor state, posted notifications,
 * the stub's telemetry log and the saved active_task_id.
 */
package com.ralroro.app

import android.app.job.JobParameters
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : AppTest() {
    /** One run of the inbox job as the scheduler makes it: whether it finished and asked for a retry. */
    private fun runInboxJob(): Boolean {
        val service = Robolectric.buildService(InboxJobService::class.java).create().get()
        // Builds JobParameters by reflection from its constructor with the most parameters,
        // filling each Int with 201, each Boolean with false and every other argument with null.
        val params = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.let { c ->
            c.isAccessible = true
            c.newInstance(*c.parameterTypes.map { when (it) { Int::class.java -> 201; Boolean::class.java -> false; else -> null } }.toTypedArray()) as JobParameters
        }
        // True means the job keeps working after onStartJob returns, so the test then waits for
        // the job to report it has finished.
        assertTrue(service.onStartJob(params))
        waitUntil("job finished") { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    @Test fun inboxJobAlertsEachReviewDraftOnceAndRetriesOnlyAFailedFetch() {
        assertFalse(runInboxJob())
        assertTrue(notifications.isEmpty())
        // With d3 approved, only the other three drafts are expected to raise a notification.
        paired(); stub.drafts.getValue("d3").put("state", "APPROVED")
        assertFalse(runInboxJob())
        assertEquals(setOf("春日读书清单", "一周阅读小结", "演示：排版样例"), notifications.map { it.extras.getString("android.text") }.toSet())
        // A second run over the same drafts posts nothing new, so the count stays at three.
        assertFalse(runInboxJob())
        assertEquals(3, notifications.size)
        stub.stop()
        // With the server stopped the fetch fails, and only then does the job ask to be
        // rescheduled.
        assertTrue(runInboxJob())
    }

    private fun monitorService(taskId: String) {
        PublishForegroundService.start(app, stub.url, paired(), taskId)
        runStartedServices()
    }

    @Test fun monitorServiceShowsAChallengeThenClearsAtTheEnd() {
        val taskId = paired().let { newTask() }
        worker(taskId, "WAITING_ADMIN_CONFIRM", challenge = "admin")
        // The saved active task is this same task, so the service is expected to clear it when the
        // task ends.
        prefs.edit().putString("active_task_id", taskId).commit()
        monitorService(taskId)
        waitUntil("images") { TaskMonitor.state.value.pageBitmap != null }
        assertEquals("admin" to stub.tasks.getValue(taskId).challengeId, TaskMonitor.state.value.let { it.challengeKind to it.challengeId })
        waitUntil("alert") { notifications.any { it.extras.getString("android.title") == "管理员确认二维码已到达" } }
        assertTrue("CHALLENGE_DISPLAYED" in telemetry())
        worker(taskId, "SUCCEEDED")
        waitUntil("service ended") { servicesStoppedThemselves() }
        assertEquals("SUCCEEDED", TaskMonitor.state.value.taskState)
        assertNull(TaskMonitor.state.value.qrBitmap); assertFalse(TaskMonitor.state.value.monitoring)
        assertNull(prefs.getString("active_task_id", null))
    }

    @Test fun monitorServiceAlertsAChallengeEvenIfItsReportFails() {
        val taskId = paired().let { newTask() }
        worker(taskId, "WAITING_LOGIN", challenge = "login")
        // The telemetry POST is made to fail, so the alert must not depend on the report
        // succeeding.
        stub.failing += "POST api/telemetry"
        monitorService(taskId)
        waitUntil("alert") { notifications.any { it.extras.getString("android.title") == "登录二维码已到达" } }
    }

    @Test fun monitorServiceSkipsOtherChallengesReportsExpiryAndKeepsANewerActiveTask() {
        val taskId = paired().let { newTask() }
        worker(taskId, "WAITING_LOGIN", challenge = "login")
        val task = stub.tasks.getValue(taskId)
        val shown = task.challengeId
        // The task now names a challenge that no screenshot was taken for, which should yield the
        // mismatch message while the service keeps retrying.
        task.challengeId = "another-challenge"
        prefs.edit().putString("active_task_id", "newer-task").commit()
        monitorService(taskId)
        waitUntil("mismatch message") { TaskMonitor.state.value.statusMessage == "截图尚未就绪（等待当前挑战图片），重试中" }
        stub.shots.values.forEach { it.expiresAt = Instant.now().minusSeconds(1) }
        // Restoring the id makes the shot match again, but its expiresAt is already past, so the
        // expiry message shows and the QR image is dropped.
        task.challengeId = shown
        waitUntil("expiry message") { TaskMonitor.state.value.statusMessage == "截图已过期/作废，等待新挑战" }
        assertNull(TaskMonitor.state.value.qrBitmap)
        worker(taskId, "FAILED")
        waitUntil("service ended") { servicesStoppedThemselves() }
        // A saved active task that is not the monitored one is left in place when the service
        // ends.
        assertEquals("newer-task", prefs.getString("active_task_id", null))
    }
}
