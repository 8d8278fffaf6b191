package com.ralroro.app

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/**
 * What every test shares: the server stand-in started in-process for each test, and the host's
 * part: running the main looper until an answer shows and starting the services the app asks for.
 */
abstract class AppTest {
    lateinit var stub: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("wxzd", Context.MODE_PRIVATE)
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val services = mutableListOf<ServiceController<PublishForegroundService>>()

    /** As on Android, where an exception that nothing catches on the main thread ends the app. */
    private val crashes = mutableListOf<Throwable>()

    @Before fun startStub() { stub = StubServer().start(); TaskMonitor.reset(); Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e } }
    @After fun stopStub() { services.forEach { it.destroy() }; stub.stop(); crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) } }

    /** A paired phone: a token the stand-in knows and its address, as pairing leaves them. */
    fun paired(): String = "test-token".also { stub.tokens += it; prefs.edit().putString("token", it).putString("base_url", stub.url).commit() }
    fun newTask(accountId: String = "acc-1") = runBlocking { ApiClient(stub.url).createTask("test-token", accountId, "key-$accountId-${stub.tasks.size}") }.getString("id")
    fun worker(taskId: String, state: String, challenge: String? = null) = stub.playWorker(stub.tasks.getValue(taskId), JSONObject().put("state", state).putOpt("challenge", challenge))
    fun telemetry() = java.net.URL("${stub.url}/stub/log").readText()

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun views(activity: Activity): List<View> { val all = mutableListOf<View>(); fun walk(v: View) { all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }; walk(activity.window.decorView); return all }
    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }
    fun shows(activity: Activity, text: String) = texts(activity).any { text in it }
    fun <T : View> find(activity: Activity, type: Class<T>, text: String = "", index: Int = 0): T = views(activity).filterIsInstance(type).filter { it !is TextView || text in it.text.toString() }[index]
    fun tap(activity: Activity, text: String, index: Int = 0) { find(activity, Button::class.java, text, index).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    fun confirmDialog() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The host's part: each service start the app asked for is run as Android would run it. */
    fun servicesStoppedThemselves() = services.all { shadowOf(it.get()).isStoppedBySelf }
    fun runStartedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList().onEach { intent ->
        // As on Android, a start reaches the running instance; only a stopped one is replaced.
        val live = services.lastOrNull()?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
        live?.withIntent(intent)?.startCommand(0, 1) ?: (Robolectric.buildService(PublishForegroundService::class.java, intent).create().startCommand(0, 1).also { services += it })
    }
}
