/*
 * Drives PhoneActivity under Robolectric through pairing, the inbox and its notifications, and
 * picking drafts into the bundle kept in the "bundle_draft" preference. It also covers publishing
 * a bundle or a previewed article, the tasks screen with its QR and whole-page images, and cancel,
 * retry, login and unpair. The last test checks what opening the screen while paired starts.
 * launch returns the controller so tests can call get() and open a second instance. openArticle
 * and tasksScreen navigate from the inbox.
 */
package com.ralroro.app

import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(PhoneActivity::class.java).setup()

    @Test fun pairsWithOneTimeCodeAndRefusesAWrongOne() {
        val screen = launch()
        find(screen.get(), EditText::class.java, index = 0).setText(stub.url)
        // Here the pairing code is the second EditText.
        find(screen.get(), EditText::class.java, index = 1).setText("000000")
        tap(screen.get(), "连接并配对")
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast()?.startsWith("配对失败：") == true }
        // A refused code leaves neither the token nor the address saved.
        assertNull(prefs.getString("token", null)); assertNull(prefs.getString("base_url", null))
        find(screen.get(), EditText::class.java, index = 1).setText("246810")
        tap(screen.get(), "连接并配对")
        waitUntil("inbox of the paired phone") { shows(screen.get(), "春日读书清单") }
        assertTrue(prefs.getString("token", null)!! in stub.tokens)
        assertEquals(stub.url, prefs.getString("base_url", null))
    }

    @Test fun inboxListsDraftsTicksOnlyReviewAndAlertsOnce() {
        paired(); stub.drafts.getValue("d3").put("state", "APPROVED")
        val screen = launch()
        // The sync line counts all four drafts, including the approved d3, yet only three
        // notifications are expected.
        waitUntil("inbox rows") { shows(screen.get(), "已同步 4 篇") }
        assertTrue(shows(screen.get(), "晨读笔记 · 待审核\n春日读书清单"))
        assertFalse(find(screen.get(), CheckBox::class.java, "老街的早晨").isEnabled)
        assertEquals(3, notifications.size)
        // After the drafts are cleared, four seconds of looper time let the screen fetch again and
        // show the empty message, with no new notification.
        stub.drafts.clear(); idleFor(4)
        waitUntil("empty inbox") { shows(screen.get(), "还没有新稿。") }
        assertEquals(3, notifications.size)
    }

    @Test fun picksDraftsOfOneAccountAndKeepsThemAcrossRestarts() {
        paired()
        val screen = launch()
        waitUntil("inbox rows") { shows(screen.get(), "老街的早晨") }
        tap(screen.get(), "春日读书清单")
        // The second pick belongs to another account, so it is refused, stays unticked, and the
        // count remains one.
        tap(screen.get(), "老街的早晨")
        assertEquals("一次群发只能选择同一个公众号的文章", ShadowToast.getTextOfLatestToast())
        assertFalse(find(screen.get(), CheckBox::class.java, "老街的早晨").isChecked)
        assertTrue(shows(screen.get(), "已选 1 篇"))
        // A second launch reads the saved selection back and shows the first pick ticked.
        val again = launch()
        waitUntil("inbox rows") { shows(again.get(), "春日读书清单") }
        assertTrue(find(again.get(), CheckBox::class.java, "春日读书清单").isChecked)
    }

    @Test fun aNinthPickIsRefused() {
        // The saved bundle is seeded with eight entries, x1 to x8 of acc-1, so the next tap would
        // be the ninth.
        paired(); prefs.edit().putString("bundle_draft", JSONArray((1..8).map { JSONObject().put("id", "x$it").put("account_id", "acc-1") }).toString()).commit()
        val screen = launch()
        waitUntil("inbox rows") { shows(screen.get(), "春日读书清单") }
        tap(screen.get(), "春日读书清单")
        assertEquals("本工具单组最多8篇；平台可用上限以实际页面为准", ShadowToast.getTextOfLatestToast())
        // The refused pick leaves the saved list at eight.
        assertEquals(8, JSONArray(prefs.getString("bundle_draft", "[]")).length())
    }

    @Test fun composesTheGroupAndPublishesItOnlyWithCurrentHashes() {
        paired()
        val screen = launch()
        waitUntil("inbox rows") { shows(screen.get(), "一周阅读小结") }
        tap(screen.get(), "春日读书清单"); tap(screen.get(), "一周阅读小结"); tap(screen.get(), "已选 2 篇")
        // Moving the head down swaps the order: the second pick becomes the head and the first
        // becomes item 2.
        tap(screen.get(), "↓")
        assertTrue(shows(screen.get(), "头条：一周阅读小结")); assertTrue(shows(screen.get(), "第2篇：春日读书清单"))
        // Raising d1's version after the picks were made should get the bundle refused, with both
        // picks kept saved.
        stub.drafts.getValue("d1").put("version", 2)
        tap(screen.get(), "确认顺序与内容，一起群发"); confirmDialog()
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast()?.startsWith("组稿提交失败") == true }
        assertEquals(2, JSONArray(prefs.getString("bundle_draft", "[]")).length())
        stub.drafts.getValue("d1").put("version", 1)
        tap(screen.get(), "确认顺序与内容，一起群发"); confirmDialog()
        waitUntil("tasks screen") { shows(screen.get(), "任务与扫码") }
        // A successful bundle empties the saved selection to "[]", marks d2 approved and starts
        // one service for the single new task.
        assertEquals("[]", prefs.getString("bundle_draft", null))
        assertEquals("APPROVED", stub.drafts.getValue("d2").getString("state"))
        assertEquals(stub.tasks.keys.single(), runStartedServices().single().getStringExtra("task_id"))
    }

    private fun openArticle(title: String) = launch().also { screen ->
        waitUntil("inbox rows") { shows(screen.get(), title) }
        // The index passed to tap counts the rows whose text starts with either account name, up
        // to the wanted title, so it relies on preview buttons appearing in the same order as
        // those rows.
        tap(screen.get(), "预览", texts(screen.get()).filter { it.startsWith("晨读笔记") || it.startsWith("城市漫步") }.indexOfFirst { title in it })
        waitUntil("article") { shows(screen.get(), "版本 1") }
    }

    @Test fun previewsCleanedArticleAndPublishesIt() {
        paired()
        val screen = openArticle("春日读书清单")
        assertTrue(shows(screen.get(), "版本 1 · 待审核"))
        // The HTML handed to the WebView must keep the article text and contain no script tag.
        val html = shadowOf(find(screen.get(), WebView::class.java)).lastLoadDataWithBaseURL.data
        assertTrue("五本书" in html); assertFalse("<script" in html)
        waitUntil("telemetry") { "CONTENT_VIEWED" in telemetry() }
        tap(screen.get(), "确认这篇内容并发布"); confirmDialog()
        waitUntil("tasks screen") { shows(screen.get(), "任务与扫码") }
        // Confirming marks d1 confirmed on the stub and saves the new task as active.
        assertTrue(stub.drafts.getValue("d1").getBoolean("confirmed"))
        assertEquals(stub.tasks.keys.single(), prefs.getString("active_task_id", null))
    }

    @Test fun aStaleVersionIsNotPublishedAndADemoDraftOffersNoPublish() {
        paired()
        val screen = openArticle("一周阅读小结")
        // The version changes after the preview opened, so confirmation is refused and no task is
        // made.
        stub.drafts.getValue("d2").put("version", 2)
        tap(screen.get(), "确认这篇内容并发布"); confirmDialog()
        waitUntil("stale toast") { ShadowToast.getTextOfLatestToast() == "确认失败，请重新预览最新版本" }
        assertTrue(stub.tasks.isEmpty())
        // With the version restored, telemetry and publish now fail on the stub; the demo article
        // then opens in a second activity.
        stub.drafts.getValue("d2").put("version", 1); stub.failing += setOf("POST api/telemetry", "POST api/contents/{id}/publish")
        val demo = openArticle("演示：排版样例")
        assertTrue(shows(demo.get(), "这是演示稿，禁止实际群发。")); assertFalse(shows(demo.get(), "确认这篇内容并发布"))
        // The tap goes to the first screen, still showing d2, so the publish call reaches the
        // failing endpoint and its error text appears in the toast.
        tap(screen.get(), "确认这篇内容并发布"); confirmDialog()
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "发布失败：服务暂不可用" }
        assertTrue(shows(demo.get(), "演示：排版样例"))
    }

    /**
     * Waits for the inbox sync line before switching to the tasks tab.
     */
    private fun tasksScreen() = launch().also { waitUntil("inbox") { shows(it.get(), "已同步") }; tap(it.get(), "发布任务") }

    @Test fun tasksScreenFollowsATaskAndShowsItsQrOrWholePage() {
        val taskId = paired().let { newTask() }
        worker(taskId, "WAITING_LOGIN", challenge = "login")
        // Setting taskId before launch makes opening the screen start the monitor service for it,
        // as checked below.
        TaskMonitor.update { it.copy(taskId = taskId) }
        val screen = tasksScreen()
        waitUntil("task row") { shows(screen.get(), "晨读笔记 · 内容发布\n等待登录扫码") }
        assertEquals(taskId, shadowOf(app).nextStartedService.getStringExtra("task_id"))
        tap(screen.get(), "晨读笔记 · 内容发布")
        // Tapping the row clears the old challenge before a fresh monitor starts.
        assertNull(TaskMonitor.state.value.challengeId)
        assertEquals(taskId, runStartedServices().single().getStringExtra("task_id"))
        waitUntil("qr image") { TaskMonitor.state.value.qrBitmap != null }
        idleFor(1)
        val image = find(screen.get(), ImageView::class.java)
        // Identity, not equality: the ImageView must hold the very bitmap that TaskMonitor
        // carries.
        assertTrue((image.drawable as BitmapDrawable).bitmap === TaskMonitor.state.value.qrBitmap)
        assertTrue(shows(screen.get(), "登录码 · 生成于"))
        tap(screen.get(), "切换 二维码 / 整页"); idleFor(1)
        assertTrue((image.drawable as BitmapDrawable).bitmap === TaskMonitor.state.value.pageBitmap)
    }

    @Test fun savesTheCurrentQrImage() {
        paired()
        val screen = tasksScreen()
        tap(screen.get(), "保存当前二维码")
        assertEquals("当前没有有效二维码", ShadowToast.getTextOfLatestToast())
        TaskMonitor.update { it.copy(qrBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        tap(screen.get(), "保存当前二维码")
        assertEquals("已保存到相册，可在微信扫一扫中尝试识别", ShadowToast.getTextOfLatestToast())
        // With a QR bitmap present, exactly one insert goes to the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)
    }

    @Test fun cancelsTheCurrentTask() {
        val taskId = paired().let { newTask() }
        TaskMonitor.update { it.copy(taskId = taskId, monitoring = true) }
        tap(tasksScreen().get(), "取消当前任务")
        waitUntil("cancelled") { stub.tasks.getValue(taskId).state == "CANCELLED" }
    }

    @Test fun retriesAFailedTaskOnlyIfNeverSubmitted() {
        val taskId = paired().let { newTask() }
        worker(taskId, "FAILED")
        TaskMonitor.update { it.copy(taskId = taskId, monitoring = true) }
        val screen = tasksScreen()
        tap(screen.get(), "重试尚未提交的失败任务")
        waitUntil("queued again") { stub.tasks.getValue(taskId).state == "QUEUED" }
        assertEquals(1, stub.tasks.getValue(taskId).retryCount)
        // Passing through SUBMITTING before failing should make the second retry be refused,
        // leaving the task FAILED.
        worker(taskId, "SUBMITTING"); worker(taskId, "FAILED")
        tap(screen.get(), "重试尚未提交的失败任务")
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast()?.startsWith("重试失败：") == true }
        assertEquals("FAILED", stub.tasks.getValue(taskId).state)
    }

    @Test fun accountLoginAsksForALoginTaskAndFollowsIt() {
        paired()
        val screen = launch()
        tap(screen.get(), "账号")
        waitUntil("accounts") { shows(screen.get(), "登录 / 检查 城市漫步") }
        // The login request fails on the stub at first, so only a failure toast is expected.
        stub.failing += "POST api/accounts/{id}/login"
        tap(screen.get(), "登录 / 检查 城市漫步")
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "登录任务失败：服务暂不可用" }
        stub.failing.clear()
        tap(screen.get(), "登录 / 检查 城市漫步")
        waitUntil("tasks screen") { shows(screen.get(), "任务与扫码") }
        val task = stub.tasks.values.single()
        // The repeated request creates a login task for acc-2, and the started service follows it.
        assertEquals("login" to "acc-2", task.kind to task.account.getString("id"))
        assertEquals(task.id, runStartedServices().single().getStringExtra("task_id"))
    }

    @Test fun unpairClearsTheTokenAndShowsPairing() {
        val token = paired()
        TaskMonitor.update { it.copy(taskId = "t1") }
        val screen = launch()
        tap(screen.get(), "账号")
        waitUntil("accounts") { shows(screen.get(), "解除本机配对") }
        tap(screen.get(), "解除本机配对")
        waitUntil("pairing screen") { shows(screen.get(), "设备配对") }
        assertFalse(token in stub.tokens); assertNull(prefs.getString("token", null))
        // Unpairing also clears the monitored task id and stops the service.
        assertNull(TaskMonitor.state.value.taskId)
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test fun openingWhenPairedReportsResumesAndSchedules() {
        val taskId = paired().let { newTask() }
        prefs.edit().putString("active_task_id", taskId).commit()
        // Telemetry fails on the first launch, which must still sync the inbox.
        stub.failing += "POST api/telemetry"
        val failed = launch()
        waitUntil("inbox despite a failed report") { shows(failed.get(), "已同步") }
        stub.failing.clear(); shadowOf(app).clearStartedServices()
        // A second launch with a saved active task restarts monitoring and reports APP_OPEN.
        launch()
        assertEquals(taskId, runStartedServices().single().getStringExtra("task_id"))
        waitUntil("telemetry") { "APP_OPEN" in telemetry() }
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        // One periodic job is scheduled, with id 201 and an interval of 900_000 ms, which is 15
        // minutes.
        assertEquals(201 to 900_000L, job.id to job.intervalMillis)
    }
}
