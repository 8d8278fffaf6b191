/*
 * Builds every screen of a single-activity app in code by swapping the children of one vertical
 * layout inside a scroll view. Each screen method calls clear, which cancels the previous screen's
 * coroutine. It then adds its views and may start a new coroutine, kept in screenJob, that polls
 * the server through api with the stored token. The selected list holds articles from one account
 * for a group send; it is saved to preferences on each change, restored in onCreate and consumed
 * by the compose screen. pageName and previewId record the current screen so onStart can rebuild
 * it after onStop cancelled its job. Publish and login tasks are followed through monitor, while
 * the tasks screen reads the shared TaskMonitor state.
 */
package com.ralroro.app

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PhoneActivity : AppCompatActivity() {
    /**
     * Created lazily because preferences need the activity's context, which is not available while
     * fields initialise.
     */
    val prefs by lazy { getSharedPreferences("wxzd", MODE_PRIVATE) }
    /**
     * Read again on every access; a missing token becomes empty, which onCreate and onStart treat
     * as not paired.
     */
    val token get() = SecureStore.token(this).orEmpty()
    /**
     * Read on each access, so a changed stored address applies to the next api call.
     */
    private val baseUrl get() = prefs.getString("base_url", "https://app.example")!!
    /**
     * A new client is built on every access, using the base URL at that moment.
     */
    val api get() = ApiClient(baseUrl)
    /**
     * Articles chosen for one group send, with index 0 as the headline. The inbox listener keeps
     * them to a single account_id and at most eight. persistSelection writes the list under
     * bundle_draft.
     */
    val selected = mutableListOf<JSONObject>()
    private lateinit var box: LinearLayout
    /**
     * The current screen's coroutine. clear, onStop and onDestroy cancel it so a loop stops when
     * its screen is replaced or hidden.
     */
    private var screenJob: Job? = null
    /**
     * Kept as a field because on older APIs the bitmap is written later in onActivityResult, after
     * the user picks a file.
     */
    private var qrToSave: Bitmap? = null
    private var pageName = "inbox"
    private var previewId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 30, 32, 40) }
        setContentView(ScrollView(this).apply { addView(box) })
        // A damaged saved selection is ignored.
        try { val saved = JSONArray(prefs.getString("bundle_draft", "[]")); for (i in 0 until saved.length()) selected.add(saved.getJSONObject(i)) } catch (e: Exception) {}
        // Without a token only pairing is shown. Otherwise a task still recorded as active resumes
        // monitoring, and telemetry errors are swallowed so opening never fails on them. onStart,
        // which runs after this, rebuilds the page again.
        if (token.isBlank()) pairing() else { notifications(); InboxJobService.schedule(this); prefs.getString("active_task_id", null)?.let { monitor(it) }; inbox(); lifecycleScope.launch { try { api.telemetry(token, "APP_OPEN", "android=${Build.VERSION.SDK_INT};app=$appVersion") } catch (e: Exception) {} } }
    }

    /**
     * Cancelling before removing views stops the old loop from writing into views no longer on
     * screen. The nav row splits its width equally among three buttons.
     */
    private fun clear(title: String, nav: Boolean = true) { screenJob?.cancel(); screenJob = null; box.removeAllViews(); label(title, 22f); if (nav) { val row = LinearLayout(this); listOf("待审稿" to { inbox() }, "发布任务" to { tasks() }, "账号" to { accounts() }).forEach { (name, fn) -> row.addView(Button(this).apply { text = name; setOnClickListener { fn() } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }; box.addView(row) } }
    /**
     * pairDevice receives the two EditText views themselves, not their text.
     */
    fun pairing() { pageName = "pairing"; clear("公众号助手 · 设备配对", false); label("服务器地址（HTTPS）"); val url = input(baseUrl); label("一次性配对码"); val code = input(""); button("连接并配对") { lifecycleScope.launch { pairDevice(url, code, this@PhoneActivity) } }; label("安装和使用不需要 USB。配对码用过即失效，过期后请获取新码。") }
    /**
     * Polls every 4 seconds until the job is cancelled. composeButton is captured by every
     * checkbox listener so the count updates on each toggle.
     */
    private fun inbox() { pageName = "inbox"; clear("待审核内容"); label("请核对标题、正文与封面，再确认发布。"); val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; box.addView(list); val composeButton = button("已选 ${selected.size} 篇 · 排序与选择头条") { compose() }; val note = label("正在加载…"); screenJob = lifecycleScope.launch { var last = ""; while (isActive) {
        // The list is rebuilt only when the server's rows change.
        try { val rows = api.inbox(token); InboxJobService.notifyNew(this@PhoneActivity, rows); if (rows.toString() != last) { list.removeAllViews(); last = rows.toString(); for (i in 0 until rows.length()) { val item = rows.getJSONObject(i); val row = LinearLayout(this@PhoneActivity).apply { orientation = LinearLayout.HORIZONTAL }; val check = CheckBox(this@PhoneActivity).apply {
            text = "${item.optString("account_name")} · ${if (item.optString("state") == "REVIEW") "待审核" else TaskMonitor.stateLabel(item.optString("state"))}\n${item.optString("title")}"
            // A box starts checked when the predicate matches an entry already in selected; only
            // REVIEW rows can be toggled. A check is refused if the first selected article belongs
            // to another account, or if eight are already chosen. For example, with eight selected
            // a ninth is unchecked again. That unchecking re-runs this listener with checked
            // false, which finds nothing to remove.
            isChecked = selected.any(SameIdPredicate(item)); isEnabled = item.optString("state") == "REVIEW"; setOnCheckedChangeListener { view, checked ->
                if (checked && selected.isNotEmpty() && selected[0].getString("account_id") != item.getString("account_id")) { toast("一次群发只能选择同一个公众号的文章"); view.isChecked = false } else if (checked && selected.size >= 8) { toast("本工具单组最多8篇；平台可用上限以实际页面为准"); view.isChecked = false } else { selected.removeAll(SameIdPredicate(item)); if (checked) selected.add(item); persistSelection() }; composeButton.text = "已选 ${selected.size} 篇 · 排序与选择头条" } }; row.addView(check, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); row.addView(Button(this@PhoneActivity).apply { text = "预览"; setOnClickListener { article(item.getString("id")) } }); list.addView(row) }
        }; note.text = if (rows.length() == 0) "还没有新稿。" else "已同步 ${rows.length()} 篇。后台检查由系统调度，省电模式可能延迟。" } catch (e: Exception) { note.text = "连接失败，重试中：${e.message}" }; delay(4_000)
    } } }

    /**
     * JSONArray(selected) serialises the whole list in its current order, so reordering in compose
     * is kept too.
     */
    fun persistSelection() { prefs.edit().putString("bundle_draft", JSONArray(selected).toString()).apply() }

    /**
     * Every button rebuilds the whole screen, so the index i captured by each row always matches
     * the current order.
     */
    fun compose() { pageName = "compose"; clear("同次群发 · 排序与头条"); if (selected.isEmpty()) { label("请先在待审稿勾选同一公众号的文章。"); return }
        label("${selected[0].optString("account_name")} · 共${selected.size}篇。第一篇为头条，每篇使用自己的封面。")
        // "Set as headline" moves item i to the front. For example, A,B,C with i = 2 becomes
        // C,A,B.
        for (i in selected.indices) { val item = selected[i]; label("${if (i == 0) "头条" else "第${i + 1}篇"}：${item.optString("title")}", 18f); val row = LinearLayout(this); listOf("↑" to MoveUpAction(i, this), "↓" to MoveDownAction(i, this), "设为头条" to { selected.add(0, selected.removeAt(i)); persistSelection(); compose() }, "移除" to { selected.removeAt(i); persistSelection(); compose() }).forEach { (name, fn) -> row.addView(Button(this).apply { text = name; setOnClickListener { fn() } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }; box.addView(row); button("预览这篇") { article(item.getString("id")) } }
        // The dialog lists the titles in send order. Approval runs only after the positive button,
        // in the activity's lifecycle scope.
        button("确认顺序与内容，一起群发") { AlertDialog.Builder(this).setTitle("确认本组群发").setMessage(selected.mapIndexed { i, item -> "${if (i == 0) "头条" else "第${i+1}篇"}：${item.getString("title")}" }.joinToString("\n") + "\n\n将按此顺序编辑，并在管理员扫码后发表。").setNegativeButton("再检查", null).setPositiveButton("确认这组") { _, _ -> lifecycleScope.launch { ApproveBundleCoroutine(this@PhoneActivity).execute() } }.show() }
    }

    /**
     * previewId is stored so onStart can reopen this same article.
     */
    private fun article(id: String) { pageName = "article"; previewId = id; clear("内容预览"); val status = label("加载正文和封面…"); screenJob = lifecycleScope.launch { try {
        // The cover is prepended as an img tag before the body HTML, and the combined markup is
        // sent to previewHtml for rendering.
        val content = api.content(token, id); val manifest = content.getJSONObject("manifest"); val html = api.previewHtml(token, "<img src=\"${manifest.optString("cover_url")}\"/>${manifest.getString("body_html")}"); status.text = manifest.getString("title"); status.textSize = 23f; label("版本 ${content.optInt("version")} · ${if (content.optBoolean("confirmed")) "已确认" else "待审核"}")
        // JavaScript, file and content access are off; the base URL lets relative links resolve
        // against the server. The height is 62% of the screen, e.g. 2400 px gives 1488 px.
        val web = WebView(this@PhoneActivity).apply { settings.javaScriptEnabled = false; settings.allowFileAccess = false; settings.allowContentAccess = false; loadDataWithBaseURL(baseUrl, "<meta name='viewport' content='width=device-width,initial-scale=1'><style>body{font:17px/1.9 sans-serif;color:#20342e;margin:16px}img{max-width:100%}h2{font-size:21px}</style>$html", "text/html", "UTF-8", null) }; box.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.62).toInt()))
        // Already confirmed content skips confirm. Otherwise the body and cover hashes and the
        // version are sent, and a response without ok shows a toast instead of publishing. Each
        // press uses a fresh random idempotency key. TaskMonitor is reset and seeded with the new
        // task's state before monitoring starts.
        if (manifest.optBoolean("is_demo")) label("这是演示稿，禁止实际群发。") else button("确认这篇内容并发布") { AlertDialog.Builder(this@PhoneActivity).setTitle("确认发布").setMessage("《${manifest.getString("title")}》\n\n确认后会进入发布序列。微信要求管理员参与时，仍需自行扫码。").setNegativeButton("再检查", null).setPositiveButton("确认并发布") { _, _ -> lifecycleScope.launch { try { if (content.optBoolean("confirmed") || (api.confirm(token, id, content.getString("body_sha256"), content.getString("cover_sha256"), content.getInt("version")).optBoolean("ok"))) { TaskMonitor.reset(); val task = api.createPublish(token, id, idempotency = java.util.UUID.randomUUID().toString()); TaskMonitor.update(taskUpdate(task.optString("state"))); monitor(task.getString("id")); tasks() } else toast("确认失败，请重新预览最新版本") } catch (e: Exception) { toast("发布失败：${e.message}") } } }.show() }
        // A telemetry failure is ignored so it cannot replace the loaded preview with an error.
        try { api.telemetry(token, "CONTENT_VIEWED", id) } catch (e: Exception) {}
    } catch (e: Exception) { status.text = "加载失败：${e.message}" } } }

    /**
     * Storing the id lets onCreate resume monitoring after a restart. The service gets the base
     * URL and token current at this call.
     */
    fun monitor(id: String) { prefs.edit().putString("active_task_id", id).apply(); PublishForegroundService.start(this, baseUrl, token, id) }

    /**
     * whole is read through the lambda passed to refreshQr, so the toggle takes effect on its next
     * refresh.
     */
    fun tasks() { pageName = "tasks"; clear("任务与扫码"); val note = label("正在同步…"); val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; val qr = ImageView(this).apply { adjustViewBounds = true }; box.addView(qr); var whole = false
        // On Android 10 and later the PNG is inserted into the shared Pictures collection
        // directly. Older versions ask for a target document with request code 2001 and keep the
        // bitmap in qrToSave.
        button("切换 二维码 / 整页") { whole = !whole }; button("保存当前二维码") { qrToSave = TaskMonitor.state.value.qrBitmap; val bitmap = qrToSave; if (bitmap == null) toast("当前没有有效二维码") else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { try { val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "公众号扫码-${System.currentTimeMillis()}.png"); put(MediaStore.MediaColumns.MIME_TYPE, "image/png"); put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/公众号助手") }; val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建图片"); contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }; toast("已保存到相册，可在微信扫一扫中尝试识别") } catch (e: Exception) { toast("保存失败：${e.message}") } } else startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, "公众号扫码.png"), 2001) }
        label("同机识码以微信实际支持为准；不支持时需另一台设备显示二维码。")
        // Does nothing when the monitor holds no task id.
        button("取消当前任务") { TaskMonitor.state.value.taskId?.let { lifecycleScope.launch { cancelTask(this@PhoneActivity, it) } } }
        box.addView(list)
        button("重试尚未提交的失败任务") { TaskMonitor.state.value.taskId?.let { lifecycleScope.launch { retryTask(this@PhoneActivity, it) } } }
        // refreshQr runs as a child coroutine, so cancelling screenJob stops it together with the
        // list loop.
        screenJob = lifecycleScope.launch { launch { refreshQr(note, qr) { whole } }
            // A task the monitor shows but no longer follows is refreshed from the server and followed again unless finished.
            while (isActive) { try { val rows = api.listTasks(token); list.removeAllViews(); for (i in 0 until minOf(rows.length(), 20)) { val task = rows.getJSONObject(i); val current = TaskMonitor.state.value
                // A blank last_error or the text null both become null.
                if (task.getString("id") == current.taskId && !current.monitoring) { TaskMonitor.update(taskUpdate(task.optString("state"), task.optString("last_error").ifBlank { null }?.takeUnless { it == "null" })); if (!TaskMonitor.isTerminal(task.optString("state"))) monitor(task.getString("id")) }
                // Tapping a row resets the monitor and follows that task.
                list.addView(Button(this@PhoneActivity).apply { text = "${task.optString("account_name")} · ${if (task.optString("kind") == "login") "账号登录" else "内容发布"}\n${TaskMonitor.stateLabel(task.optString("state"))}"; setOnClickListener { TaskMonitor.reset(); monitor(task.getString("id")) } }) } } catch (e: Exception) { note.text = "同步失败，重试中：${e.message}" }; delay(5_000) } } }

    /**
     * Each account button starts a login task, seeds the monitor with its state and switches to
     * the tasks screen.
     */
    private fun accounts() { pageName = "accounts"; clear("公众号账号"); val note = label("加载中…"); screenJob = lifecycleScope.launch { try { val rows = api.listAccounts(token); note.text = "每个公众号独立保存会话。可先登录检查扫码链路。"; for (i in 0 until rows.length()) { val item = rows.getJSONObject(i); button("登录 / 检查 ${item.getString("name")}") { TaskMonitor.reset(); lifecycleScope.launch { try { val task = api.requestLogin(token, item.getString("id")); TaskMonitor.update(taskUpdate(task.optString("state"))); monitor(task.getString("id")); tasks() } catch (e: Exception) { toast("登录任务失败：${e.message}") } } } }; button("解除本机配对", UnpairAction(this@PhoneActivity)) } catch (e: Exception) { note.text = "获取失败：${e.message}" } } }

    /**
     * Only handles the document request from the QR save, writing the kept bitmap into the chosen
     * file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 2001 && resultCode == RESULT_OK) data?.data?.let { uri -> try { contentResolver.openOutputStream(uri)?.use { qrToSave?.compress(Bitmap.CompressFormat.PNG, 100, it) }; toast("已保存，可尝试微信识别") } catch (e: Exception) { toast("保存失败：${e.message}") } } }

    /**
     * The permission is asked for only on API 33 and later.
     */
    private fun notifications() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001) }
    /**
     * These helpers add each view to box and return it, so callers can keep a reference and update
     * it later.
     */
    private fun label(text: String, size: Float = 15f) = TextView(this).apply { this.text = text; textSize = size; setPadding(0, 14, 0, 14) }.also { box.addView(it) }
    private fun input(value: String) = EditText(this).apply { setText(value); isSingleLine = true }.also { box.addView(it) }
    private fun button(text: String, action: () -> Unit) = Button(this).apply { this.text = text; isAllCaps = false; setOnClickListener { action() } }.also { box.addView(it) }
    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    /**
     * Empty when the package has no version name.
     */
    private val appVersion get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    /**
     * Rebuilds the last screen; an unknown page falls back to the inbox, and article needs a
     * stored previewId.
     */
    override fun onStart() { super.onStart(); if (token.isNotBlank()) when(pageName){"compose"->compose();"article"->previewId?.let{article(it)};"tasks"->tasks();"accounts"->accounts();else->inbox()} }
    /**
     * Polling stops while the activity is hidden; onStart starts it again by rebuilding the page.
     */
    override fun onStop() { screenJob?.cancel(); super.onStop() }
    override fun onDestroy() { screenJob?.cancel(); super.onDestroy() }
}
