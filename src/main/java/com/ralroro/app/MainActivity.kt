/*
 * Builds the whole UI in code inside one vertical layout wrapped in a scroll view, and switches
 * between a pairing screen and a dashboard depending on whether a token is stored in the "wxzd"
 * preferences. Pairing calls ApiClient.pair and saves the token and server URL. The dashboard
 * shows TaskMonitor.state as status text, error text and a screenshot. Its buttons create, cancel
 * and unpair through ApiClient, and start or stop PublishForegroundService. The preference keys
 * "token", "base_url" and "active_task_id" are the state shared between the two screens and the
 * service start-up.
 */
package com.ralroro.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    private lateinit var container: LinearLayout
    private lateinit var api: ApiClient

    // 扫码区显示模式：false=二维码(qr)，true=整页截图(page)。
    private var showPageShot = false
    // 实时状态订阅；再次进入主界面时先取消上一次的。
    private var stateJob: Job? = null

    /**
     * The screen is chosen once here. Later switches happen by calling showPairing or
     * showDashboard directly, and each of them clears the container first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        val scroll = ScrollView(this).apply { addView(container) }
        setContentView(scroll)

        val prefs = getSharedPreferences("wxzd", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // A blank token is treated the same as a missing one, so the app stays unpaired.
        if (token.isNullOrBlank()) showPairing(prefs) else showDashboard(prefs, token)
    }

    // ---------- 配对界面 ----------
    private fun showPairing(prefs: SharedPreferences) {
        // Both screens add their views to the same container, so without this clear a new screen
        // would stack below the old one.
        container.removeAllViews()
        addTitle("设备配对")
        addLabel("服务端地址")
        val urlInput = addInput("https://server.example")
        urlInput.setText(prefs.getString("base_url", "http://203.0.113.10:8800"))
        addLabel("设备名")
        val nameInput = addInput("我的手机")
        addLabel("配对码（向操作员索取）")
        val codeInput = addInput("请输入配对码")
        addButton("配对") {
            lifecycleScope.launch {
                try {
                    // api is rebuilt from the typed URL before pairing. The URL is written to
                    // preferences only after pair returns a token, so a failed attempt saves
                    // nothing.
                    api = ApiClient(urlInput.text.toString().trim())
                    val res = api.pair(nameInput.text.toString().trim(), codeInput.text.toString().trim())
                    val token = res.getString("token")
                    // The token and base URL are saved together, so the next onCreate opens the
                    // dashboard against the same server it paired with.
                    prefs.edit().putString("token", token).putString("base_url", urlInput.text.toString().trim()).apply()
                    toast("配对成功")
                    showDashboard(prefs, token)
                } catch (e: Exception) {
                    toast("配对失败: ${e.message}")
                }
            }
        }
    }

    // ---------- 主界面：接扫码 + 发任务 ----------
    private fun showDashboard(prefs: SharedPreferences, token: String) {
        container.removeAllViews()
        // The fallback applies only when no base_url was stored; the pairing path here stores it
        // together with the token.
        val baseUrl = prefs.getString("base_url", "http://127.0.0.1:8800")!!
        // 确保 api 实例已建立
        api = ApiClient(baseUrl)
        // 先申请 POST_NOTIFICATIONS
        requestNotificationPermission()
        addTitle("公众号助手（已配对）")

        addLabel("选择公众号账号")
        val accountSpinner = Spinner(this).apply { container.addView(this) }
        // The spinner's names are built from this array in index order, so spinner position N maps
        // to accounts[N] when a task is created.
        var accounts = JSONArray()

        val stateText = addLabel("状态：空闲")
        val errorText = addLabel("")
        // 截图类型与生成时间提示
        val qrMetaText = addLabel("")
        val qrImage = ImageView(this).apply {
            adjustViewBounds = true
            setPadding(0, 20, 0, 20)
            container.addView(this)
        }
        val taskHistory = addLabel("任务历史：-")

        fun renderAccounts(arr: JSONArray) {
            accounts = arr
            val names = (0 until arr.length()).map { arr.getJSONObject(it).optString("name", "未命名") }
            accountSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        }

        // Loads accounts first and then tasks. If either call throws, the history label shows the
        // failure and the spinner keeps whatever entries it already had.
        fun refreshLists() {
            lifecycleScope.launch {
                try {
                    renderAccounts(api.listAccounts(token))
                    val tasks = api.listTasks(token)
                    taskHistory.text = "任务历史：\n" + renderTasks(tasks)
                } catch (e: Exception) {
                    taskHistory.text = "列表刷新失败: ${e.message}"
                }
            }
        }

        // 订阅实时状态
        stateJob?.cancel()
        stateJob = lifecycleScope.launch {
            // collectLatest drops a render that is still running when a newer state arrives, so
            // only the latest state is shown.
            TaskMonitor.state.collectLatest { s ->
                stateText.text = "状态：${TaskMonitor.stateLabel(s.taskState)}" +
                    (if (s.retryCount > 0) "（第 ${s.retryCount + 1} 次尝试）" else "") +
                    (if (s.monitoring) " · 自动监视中" else "")
                errorText.text = when {
                    s.taskState == "NEEDS_ATTENTION" ->
                        "待处理原因：${s.lastError ?: "需要人工处理"}（可取消后重新发起）"
                    s.taskState == "SUBMIT_UNKNOWN" ->
                        "提交待核实：${s.lastError ?: "请核对发送记录"}"
                    s.lastError != null -> "最近错误：${s.lastError}"
                    s.statusMessage.isNotBlank() -> s.statusMessage
                    else -> ""
                }
                // The collector runs only when a new state is emitted, so the toggle button below
                // sets the image itself to make the switch visible at once.
                qrImage.setImageBitmap(if (showPageShot) s.pageBitmap else s.qrBitmap)
                qrMetaText.text = if (s.challengeId != null) {
                    val kindLabel = if (s.challengeKind == "admin") "管理员确认码" else "登录码"
                    "$kindLabel · 生成于 ${s.shotGeneratedAt ?: "?"}" +
                        if (showPageShot) " · 整页" else " · 二维码"
                } else ""
                // On every terminal state the stored task id is removed, so reopening the
                // dashboard will not restart the service for a finished task, and the lists are
                // reloaded.
                if (TaskMonitor.isTerminal(s.taskState)) {
                    prefs.edit().remove("active_task_id").apply()
                    refreshLists()
                }
            }
        }

        addButton("发起发布任务") {
            if (accounts.length() == 0) { toast("暂无账号，请先在服务端创建账号"); return@addButton }
            // selectedItemPosition is -1 when nothing is selected. Clamping it to 0 falls back to
            // the first account; the empty case was already rejected above.
            val sel = accountSpinner.selectedItemPosition.coerceAtLeast(0)
            val accountId = accounts.getJSONObject(sel).getString("id")
            lifecycleScope.launch {
                try {
                    // 发起任务前先确保通知权限
                    requestNotificationPermission()
                    val key = "app-${System.currentTimeMillis()}"
                    val task = api.createTask(token, accountId, key)
                    val taskId = task.getString("id")
                    // The id is stored before the service starts, so a restart of the dashboard
                    // can restart the service for this task. reset clears the previous task's
                    // state so it is not shown for the new one.
                    prefs.edit().putString("active_task_id", taskId).apply()
                    TaskMonitor.reset()
                    // 启动前台服务
                    PublishForegroundService.start(this@MainActivity, baseUrl, token, taskId)
                    toast("任务已创建，自动接收截图中")
                    refreshLists()
                } catch (e: Exception) {
                    toast("创建失败: ${e.message}")
                }
            }
        }
        addButton("切换 二维码 / 整页截图") {
            showPageShot = !showPageShot
            val s = TaskMonitor.state.value
            qrImage.setImageBitmap(if (showPageShot) s.pageBitmap else s.qrBitmap)
        }
        addButton("取消当前任务") {
            val s = TaskMonitor.state.value
            // Falls back to the stored id when the monitor has no task id yet, for example right
            // after the dashboard is rebuilt.
            val taskId = s.taskId ?: prefs.getString("active_task_id", null)
            if (taskId == null) { toast("当前无活动任务"); return@addButton }
            lifecycleScope.launch {
                try { api.cancelTask(token, taskId); toast("已取消，worker 将在下一检查点停止") }
                catch (e: Exception) { toast("取消失败: ${e.message}") }
            }
        }
        addButton("刷新账号/任务列表") { refreshLists() }
        addButton("解除配对") {
            lifecycleScope.launch {
                // Server errors are ignored, so local unpairing (stopping the service, clearing
                // keys, resetting the monitor) still happens when the server cannot be reached.
                try { api.unpair(token) } catch (_: Exception) {}
                PublishForegroundService.stop(this@MainActivity)
                prefs.edit().remove("token").remove("active_task_id").apply()
                TaskMonitor.reset()
                showPairing(prefs)
            }
        }

        refreshLists()
        // 如果有活动任务，确保前台服务在跑
        val active = prefs.getString("active_task_id", null)
        // If a task id is still stored from an earlier session, the service is started again so it
        // keeps monitoring that task.
        if (active != null) PublishForegroundService.start(this, baseUrl, token, active)
    }

    /** Android 13+ 须向用户申请 POST_NOTIFICATIONS。 */
    private fun requestNotificationPermission() {
        // Only API 33 and later need a runtime request for this permission; on older versions the
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    private fun renderTasks(tasks: JSONArray): String {
        if (tasks.length() == 0) return "无任务"
        // Shows at most the first 8 tasks, each with its state label and the first 6 characters of
        // its id; for example, 12 tasks produce 8 lines.
        return (0 until tasks.length().coerceAtMost(8)).joinToString("\n") { i ->
            val task = tasks.getJSONObject(i)
            "${TaskMonitor.stateLabel(task.optString("state", "?"))}  #${task.optString("id","").take(6)}"
        }
    }

    private fun addTitle(text: String) {
        container.addView(TextView(this).apply { this.text = text; textSize = 22f; setPadding(0, 0, 0, 16) })
    }
    /**
     * Returns the view so callers can change its text later, as the status and history labels do.
     */
    private fun addLabel(text: String): TextView = TextView(this).apply {
        this.text = text; textSize = 14f; setPadding(0, 8, 0, 4); container.addView(this)
    }
    private fun addInput(hint: String): EditText = EditText(this).apply {
        this.hint = hint; isSingleLine = true; container.addView(this)
    }
    /**
     * Each button is appended to the container in call order, so the order of addButton calls sets
     * the on-screen order.
     */
    private fun addButton(text: String, onClick: () -> Unit) {
        Button(this).apply { this.text = text; setOnClickListener { onClick() }; container.addView(this) }
    }
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
