/*
 * Turns each server endpoint into a suspend call that builds a path and an optional JSON body and
 * hands them to get, list or post, which all go through send. send opens one HttpURLConnection per
 * call, adds the bearer token and any idempotency key as headers, writes the body, reads the reply
 * bytes and disconnects in finally. Replies outside 200..299 become ApiException. Other replies
 * are parsed as a JSONObject, a JSONArray or, for screenshots, a Bitmap. The only state is
 * baseUrl, so the calls need no order among themselves.
 */
package com.ralroro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thrown for every answer that is not 2xx; the message is the server's "error" text.
 */
class ApiException(val statusCode: Int, message: String) : Exception(message)

/**
 * The app's client of its server: JSON over HTTP at the paired address. Every call but pair sends
 * the bearer token, and all I/O runs on Dispatchers.IO.
 */
class ApiClient(private val baseUrl: String) {
    /**
     * Passes a null token, so this request alone has no Authorization header; callers read "token"
     * from the returned object.
     */
    suspend fun pair(name: String, code: String) = JSONObject(send("POST", "/api/pair", null, JSONObject().put("name", name).put("code", code)).decodeToString())
    suspend fun unpair(token: String) = post(token, "/api/unpair")
    suspend fun telemetry(token: String, event: String, detail: String) = post(token, "/api/telemetry", JSONObject().put("event", event).put("detail", detail))
    suspend fun listAccounts(token: String) = list(token, "/api/accounts")
    suspend fun requestLogin(token: String, accountId: String) = post(token, "/api/accounts/$accountId/login")
    suspend fun inbox(token: String) = list(token, "/api/inbox")
    suspend fun content(token: String, id: String) = get(token, "/api/contents/$id")
    /**
     * Unwraps the reply's "html" field; getString throws JSONException when that field is absent.
     */
    suspend fun previewHtml(token: String, html: String): String = post(token, "/api/preview", JSONObject().put("html", html)).getString("html")
    suspend fun confirm(token: String, id: String, bodySha256: String, coverSha256: String, version: Int) = post(token, "/api/contents/$id/confirm", JSONObject().put("body_sha256", bodySha256).put("cover_sha256", coverSha256).put("version", version))
    /**
     * Sends an empty object as the body and the caller's key in the Idempotency-Key header;
     * createTask passes its key the same way.
     */
    suspend fun createPublish(token: String, id: String, idempotency: String) = post(token, "/api/contents/$id/publish", JSONObject(), idempotency)
    suspend fun approve(token: String, id: String, contentHash: String) = post(token, "/api/contents/$id/approve", JSONObject().put("content_hash", contentHash))
    suspend fun approveBundle(token: String, items: JSONArray) = post(token, "/api/bundles", JSONObject().put("items", items))
    suspend fun listTasks(token: String) = list(token, "/api/tasks")
    suspend fun createTask(token: String, accountId: String, key: String) = post(token, "/api/tasks", JSONObject().put("account_id", accountId), key)
    suspend fun getTask(token: String, id: String) = get(token, "/api/tasks/$id")
    suspend fun cancelTask(token: String, id: String) = post(token, "/api/tasks/$id/cancel")
    suspend fun retryTask(token: String, id: String) = post(token, "/api/tasks/$id/retry")
    suspend fun taskEvents(token: String, id: String, after: Int) = list(token, "/api/tasks/$id/events?after=$after")
    suspend fun latestScreenshot(token: String, taskId: String, kind: String) = get(token, "/api/tasks/$taskId/screenshots/latest?kind=$kind")
    /**
     * Skips JSON parsing: the raw reply bytes are decoded straight into an image.
     */
    suspend fun downloadScreenshot(token: String, id: String): Bitmap = send("GET", "/api/screenshots/$id", token).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private suspend fun get(token: String, path: String) = JSONObject(send("GET", path, token).decodeToString())
    private suspend fun list(token: String, path: String) = JSONArray(send("GET", path, token).decodeToString())
    /**
     * The default body is an empty object, so every post writes "{}" with a JSON Content-Type even
     * when the endpoint takes no fields.
     */
    private suspend fun post(token: String, path: String, body: JSONObject = JSONObject(), idempotencyKey: String? = null) = JSONObject(send("POST", path, token, body, idempotencyKey).decodeToString())

    private suspend fun send(method: String, path: String, token: String?, body: JSONObject? = null, idempotencyKey: String? = null): ByteArray = withContext(Dispatchers.IO) {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds; a timeout surfaces as an IOException, not as
            // ApiException.
            conn.requestMethod = method; conn.connectTimeout = 10_000; conn.readTimeout = 20_000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            idempotencyKey?.let { conn.setRequestProperty("Idempotency-Key", it) }
            // doOutput must be set before outputStream is used; toByteArray encodes as UTF-8,
            // matching the charset named in the header.
            if (body != null) { conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json; charset=utf-8"); conn.outputStream.use { it.write(body.toString().toByteArray()) } }
            val code = conn.responseCode
            // errorStream can be null when the reply has no body, which leaves an empty array;
            // that then fails JSON parsing, so the message falls back to "HTTP code".
            val bytes = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            // A non-2xx body is {"error": "..."}; any other body gives the bare status as the message.
            if (code !in 200..299) throw ApiException(code, runCatching { JSONObject(bytes.decodeToString()).getString("error") }.getOrDefault("HTTP $code"))
            bytes
        } finally { conn.disconnect() }
    }
}
