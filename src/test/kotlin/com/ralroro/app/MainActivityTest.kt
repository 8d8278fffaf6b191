/*
 * Drives MainActivity under Robolectric through several flows: pairing, and the dashboard's
 * account list, task history and live TaskMonitor status. It also covers starting a publish task,
 * cancelling and unpairing. Each step is checked against prefs, the stub's records, toasts and
 * started or stopped services.
 */
package com.ralroro.app

import android.graphics.Bitmap
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Waits for the task history heading, which these tests take as the sign that the dashboard
     * has loaded.
     */
    private fun dashboard() = launch().also { screen -> waitUntil("dashboard lists") { shows(screen, "任务历史：\n") } }

    @Test fun pairsWithADeviceNameAndRefusesAWrongCode() {
        val screen = launch()
        find(screen, EditText::class.java, index = 0).setText(stub.url)
        // On this screen the pairing code is the third EditText.
        find(screen, EditText::class.java, index = 2).setText("000000")
        tap(screen, "配对")
        waitUntil("refusal toast") { ShadowToast.getTextOfLatestToast()?.startsWith("配对失败") == true }
        // A refused code must leave both the token and the address unsaved.
        assertNull(prefs.getString("token", null)); assertNull(prefs.getString("base_url", null))
        find(screen, EditText::class.java, index = 2).setText("135790")
        tap(screen, "配对")
        waitUntil("dashboard") { shows(screen, "公众号助手（已配对）") }
        assertTrue(prefs.getString("token", null)!! in stub.tokens)
        assertEquals(stub.url, prefs.getString("base_url", null))
    }

    @Test fun dashboardShowsAccountsHistoryAndLiveStatus() {
        val taskId = paired().let { newTask() }
        val screen = dashboard()
        assertEquals(2, find(screen, Spinner::class.java).adapter.count)
        // History rows show the first six characters of the task id.
        assertTrue(shows(screen, "排队中  #${taskId.take(6)}"))
        val qr = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // State is set on TaskMonitor directly; retryCount 1 is expected to read as the second
        // attempt.
        TaskMonitor.update { it.copy(taskState = "WAITING_LOGIN", retryCount = 1, challengeId = "c1", challengeKind = "login", shotGeneratedAt = "10:00", qrBitmap = qr, monitoring = true) }
        // idleFor(0) runs the main looper's pending work, so the status text is redrawn before it
        // is read.
        idleFor(0)
        assertTrue(shows(screen, "状态：等待登录扫码（第 2 次尝试） · 自动监视中"))
        assertTrue(shows(screen, "登录码 · 生成于 10:00 · 二维码"))
        tap(screen, "切换 二维码 / 整页截图")
        TaskMonitor.update { it.copy(lastError = "超时") }
        idleFor(0)
        assertTrue(shows(screen, "登录码 · 生成于 10:00 · 整页")); assertTrue(shows(screen, "最近错误：超时"))
    }

    @Test fun startsAPublishTaskForTheChosenAccount() {
        // With both accounts removed, the start button only shows a toast; acc-2 is then added
        // back and a fresh dashboard is opened.
        paired(); stub.accounts.remove("acc-1"); stub.accounts.remove("acc-2")
        tap(dashboard(), "发起发布任务")
        assertEquals("暂无账号，请先在服务端创建账号", ShadowToast.getTextOfLatestToast())
        stub.accounts["acc-2"] = org.json.JSONObject().put("id", "acc-2").put("name", "城市漫步")
        val screen = dashboard()
        tap(screen, "发起发布任务")
        waitUntil("task created") { prefs.getString("active_task_id", null) != null }
        val task = stub.tasks.values.single()
        assertEquals("acc-2" to task.id, task.account.getString("id") to prefs.getString("active_task_id", null))
        // The started service intent carries the new task's id under task_id.
        assertEquals(task.id, runStartedServices().single().getStringExtra("task_id"))
    }

    @Test fun cancelsTheCurrentTask() {
        paired()
        val screen = dashboard()
        // With no active_task_id saved, cancelling only shows a toast.
        tap(screen, "取消当前任务")
        assertEquals("当前无活动任务", ShadowToast.getTextOfLatestToast())
        val taskId = newTask()
        prefs.edit().putString("active_task_id", taskId).commit()
        tap(screen, "取消当前任务")
        waitUntil("cancelled") { stub.tasks.getValue(taskId).state == "CANCELLED" }
    }

    @Test fun unpairClearsTokenAndActiveTask() {
        val token = paired()
        prefs.edit().putString("active_task_id", "t1").commit()
        val screen = dashboard()
        // Unpairing should revoke the token on the stub, clear the token and active task locally,
        // and stop the service.
        tap(screen, "解除配对")
        waitUntil("pairing form") { shows(screen, "设备配对") }
        assertFalse(token in stub.tokens)
        assertNull(prefs.getString("token", null)); assertNull(prefs.getString("active_task_id", null))
        assertTrue(shadowOf(app).nextStoppedService != null)
    }
}
