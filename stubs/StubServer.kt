/*
 * Stand-in for the publishing server that the app pairs with (shared/API.md). The real server drives
 * browser workers; this one keeps everything in memory, loads its pairing codes, accounts and drafts
 * from stubs/seed.json, and lets a person or a test play the worker through POST /stub/tasks/{id}.
 * It runs on the JDK's HTTP server on a free loopback port.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seed: File = File("stubs/seed.json")) {
    class Refused(val status: Int, message: String) : Exception(message)

    class Task(val id: String, val kind: String, val account: JSONObject) {
        var state = "QUEUED"; var retryCount = 0; var lastError: String? = null; var challengeId: String? = null
        var submitted = false
        val events = JSONArray()
        fun event(type: String, payload: JSONObject) { events.put(JSONObject().put("seq", events.length() + 1).put("event_type", type).put("payload", payload)) }
        fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("account_id", account.getString("id")).put("account_name", account.getString("name"))
            .put("state", state).put("retry_count", retryCount).put("last_error", lastError ?: JSONObject.NULL).put("current_challenge_id", challengeId ?: JSONObject.NULL)
    }

    class Shot(val id: String, val taskId: String, val kind: String, val challengeId: String, val png: ByteArray) {
        val generatedAt: Instant = Instant.now(); var expiresAt: Instant = generatedAt.plusSeconds(300)
    }

    val codes = mutableSetOf<String>()
    val tokens = mutableSetOf<String>()
    val accounts = LinkedHashMap<String, JSONObject>()
    /** Drafts as seeded, plus "state" (REVIEW until approved), "version" and "confirmed". */
    val drafts = LinkedHashMap<String, JSONObject>()
    val tasks = LinkedHashMap<String, Task>()
    val shots = LinkedHashMap<String, Shot>()
    /** Routes, as route() names them, that answer 503 like a server in trouble. */
    val failing = mutableSetOf<String>()
    private val keys = HashMap<String, String>()
    private val log = JSONArray()
    private val terminal = setOf("SUCCEEDED", "FAILED", "CANCELLED", "NEEDS_ATTENTION", "SUBMIT_UNKNOWN")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        val data = JSONObject(seed.readText())
        data.getJSONArray("codes").let { for (i in 0 until it.length()) codes += it.getString(i) }
        data.getJSONArray("accounts").let { for (i in 0 until it.length()) it.getJSONObject(i).let { a -> accounts[a.getString("id")] = a } }
        data.getJSONArray("drafts").let { for (i in 0 until it.length()) it.getJSONObject(i).let { d -> drafts[d.getString("id")] = d.put("state", "REVIEW").put("version", 1).put("confirmed", false) } }
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    @Synchronized private fun handle(ex: HttpExchange) {
        var status = 200
        val answer: Any = try {
            val text = ex.requestBody.readBytes().decodeToString()
            route(ex, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Refused) { status = e.status; JSONObject().put("error", e.message) } catch (e: Exception) { status = 400; JSONObject().put("error", e.toString()) }
        val bytes = if (answer is ByteArray) answer else answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is ByteArray) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, body: JSONObject): Any {
        val parts = ex.requestURI.path.trim('/').split('/')
        val id = parts.getOrElse(2) { "" }
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val route = ex.requestMethod + " " + parts.mapIndexed { i, p -> if (i == 2) "{id}" else p }.joinToString("/")
        when (route) {
            "POST api/pair" -> { if (!codes.remove(body.optString("code"))) throw Refused(403, "配对码无效或已使用"); return JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }) }
            "POST stub/tasks/{id}" -> return playWorker(task(id), body).json()
            "GET stub/log" -> return log
        }
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tokens) throw Refused(401, "设备未配对或已解除")
        val key = ex.requestHeaders.getFirst("Idempotency-Key")
        if (route in failing) throw Refused(503, "服务暂不可用")
        return when (route) {
            "POST api/unpair" -> { tokens -= token; ok(true) }
            "POST api/telemetry" -> { log.put(JSONObject().put("event", body.optString("event")).put("detail", body.optString("detail"))); ok(true) }
            "GET api/accounts" -> JSONArray(accounts.values)
            "POST api/accounts/{id}/login" -> newTask("login", accounts[id] ?: throw Refused(404, "账号不存在"), null)
            "GET api/inbox" -> JSONArray(drafts.values.map { d -> JSONObject().put("id", d.getString("id")).put("account_id", d.getString("account_id")).put("account_name", accounts.getValue(d.getString("account_id")).getString("name")).put("title", d.getString("title")).put("state", d.getString("state")).put("content_hash", contentHash(d)) })
            "GET api/contents/{id}" -> draft(id).let { d -> JSONObject().put("id", id).put("version", d.getInt("version")).put("confirmed", d.getBoolean("confirmed")).put("body_sha256", sha256(d.getString("body_html"))).put("cover_sha256", sha256(d.getString("cover_url"))).put("content_hash", contentHash(d))
                .put("manifest", JSONObject().put("title", d.getString("title")).put("body_html", d.getString("body_html")).put("cover_url", d.getString("cover_url")).put("is_demo", d.getBoolean("is_demo"))) }
            "POST api/preview" -> JSONObject().put("html", body.getString("html").replace(Regex("(?is)<(script|iframe|style)\\b.*?(</\\1\\s*>|/>)"), "").replace(Regex("(?i)\\s+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)"), ""))
            "POST api/contents/{id}/confirm" -> draft(id).let { d ->
                val match = body.optString("body_sha256") == sha256(d.getString("body_html")) && body.optString("cover_sha256") == sha256(d.getString("cover_url")) && body.optInt("version") == d.getInt("version")
                if (match) d.put("confirmed", true); ok(match) }
            "POST api/contents/{id}/publish" -> draft(id).let { d -> if (!d.getBoolean("confirmed")) throw Refused(409, "内容尚未确认"); newTask("publish", accounts.getValue(d.getString("account_id")), key) }
            "POST api/contents/{id}/approve" -> approve(JSONArray().put(JSONObject().put("id", id).put("content_hash", body.optString("content_hash"))))
            "POST api/bundles" -> approve(body.getJSONArray("items"))
            "GET api/tasks" -> JSONArray(tasks.values.reversed().map { it.json() })
            "POST api/tasks" -> newTask("publish", accounts[body.optString("account_id")] ?: throw Refused(404, "账号不存在"), key)
            "GET api/tasks/{id}" -> task(id).json()
            "POST api/tasks/{id}/cancel" -> task(id).let { t -> if (t.state in terminal) throw Refused(409, "任务已结束"); setState(t, "CANCELLED"); t.json() }
            "POST api/tasks/{id}/retry" -> task(id).let { t -> if (t.state != "FAILED" || t.submitted) throw Refused(409, "只能重试尚未提交的失败任务"); t.retryCount++; setState(t, "QUEUED"); t.json() }
            "GET api/tasks/{id}/events" -> task(id).events.let { all -> val after = query["after"]?.toIntOrNull() ?: 0; JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getInt("seq") > after }) }
            "GET api/tasks/{id}/screenshots/latest" -> task(id).let { t ->
                val shot = shots.values.lastOrNull { it.taskId == t.id && it.kind == query["kind"] } ?: throw Refused(404, "暂无截图")
                if (shot.expiresAt.isBefore(Instant.now())) throw Refused(410, "截图已过期")
                JSONObject().put("id", shot.id).put("challenge_id", shot.challengeId).put("generated_at", shot.generatedAt.toString()).put("expires_at", shot.expiresAt.toString()) }
            "GET api/screenshots/{id}" -> (shots[id] ?: throw Refused(404, "截图不存在")).png
            else -> throw Refused(404, "没有这个接口：$route")
        }
    }

    /** One to eight drafts of one account, each with its current hash, become one publish task in the given order. */
    private fun approve(items: JSONArray): JSONObject {
        val chosen = (0 until items.length()).map { items.getJSONObject(it) }.map { item -> draft(item.getString("id")).also { if (contentHash(it) != item.optString("content_hash")) throw Refused(409, "内容已更新，请重新预览") } }
        if (chosen.size !in 1..8 || chosen.map { it.getString("account_id") }.distinct().size != 1) throw Refused(409, "一组须为同一账号的 1 到 8 篇")
        chosen.forEach { it.put("state", "APPROVED") }
        return newTask("publish", accounts.getValue(chosen[0].getString("account_id")), null)
    }

    private fun newTask(kind: String, account: JSONObject, key: String?): JSONObject {
        key?.let { keys[it] }?.let { return tasks.getValue(it).json() }
        val task = Task(UUID.randomUUID().toString(), kind, account)
        tasks[task.id] = task; key?.let { keys[it] = task.id }
        task.event("STATE_CHANGED", JSONObject().put("state", task.state))
        return task.json()
    }

    private fun setState(task: Task, state: String) {
        task.state = state; if (state == "SUBMITTING") task.submitted = true
        task.event("STATE_CHANGED", JSONObject().put("state", state))
    }

    /** The worker's side: a new state, an optional error, and with "challenge" a new challenge and its two screenshots. */
    @Synchronized fun playWorker(task: Task, body: JSONObject): Task {
        setState(task, body.getString("state"))
        if (body.has("last_error")) task.lastError = body.optString("last_error")
        val challenge = body.optString("challenge").takeIf { it == "login" || it == "admin" } ?: return task
        val challengeId = UUID.randomUUID().toString()
        task.challengeId = challengeId
        task.event(if (challenge == "admin") "ADMIN_CHALLENGE" else "LOGIN_CHALLENGE", JSONObject().put("challenge_id", challengeId))
        for ((kind, colour) in listOf("qrcode" to 0x202020, "page" to 0xE8F0EC)) UUID.randomUUID().toString().let { shots[it] = Shot(it, task.id, kind, challengeId, png(colour)) }
        return task
    }

    private fun png(colour: Int): ByteArray {
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 120) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun ok(value: Boolean) = JSONObject().put("ok", value)
    private fun draft(id: String) = drafts[id] ?: throw Refused(404, "内容不存在")
    private fun task(id: String) = tasks[id] ?: throw Refused(404, "任务不存在")
    private fun contentHash(d: JSONObject) = sha256("${d.getInt("version")}|${d.getString("title")}|${d.getString("body_html")}|${d.getString("cover_url")}")
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
