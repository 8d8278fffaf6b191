/*
 * Polls the inbox in a periodic background job and posts a notification for each item awaiting
 * review. schedule registers a persisted job that needs a network connection. onStartJob runs the
 * fetch on an IO coroutine, hands the resulting array to notifyNew and then reports completion.
 * notifyNew records a "notified:<id>" flag in the "wxzd" preferences so that a later run skips ids
 * it has already shown.
 */
package com.ralroro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class InboxJobService : JobService() {
    private var job: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        // Returning true below tells the scheduler that work continues off the main thread, so
        // this coroutine must call jobFinished itself.
        job = CoroutineScope(Dispatchers.IO).launch {
            // A failed inbox fetch asks the scheduler to retry the job
            var retry = false
            try {
                val token = SecureStore.token(this@InboxJobService)
                val prefs = getSharedPreferences("wxzd", MODE_PRIVATE)
                // With no stored token the job finishes without a retry and without fetching.
                if (token != null) notifyNew(this@InboxJobService, ApiClient(prefs.getString("base_url", "https://inbox-server.example")!!).inbox(token))
            } catch (_: Exception) { retry = true }
            // Retry is requested only when an exception was caught, including a JSON parsing error
            // from notifyNew.
            jobFinished(params, retry)
        }
        return true
    }
    /**
     * Cancels the coroutine and returns true, asking the scheduler to reschedule the interrupted
     * run.
     */
    override fun onStopJob(params: JobParameters): Boolean { job?.cancel(); return true }
    companion object {
        fun schedule(context: Context) {
            // 900000 ms is 15 minutes. Scheduling again with the fixed id 201 replaces the
            // existing job instead of adding a second one.
            val info = JobInfo.Builder(201, ComponentName(context, InboxJobService::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).setPersisted(true).build()
            // A SecurityException is swallowed, so scheduling can fail without any error reaching
            // the caller.
            try { context.getSystemService(JobScheduler::class.java).schedule(info) } catch (_: SecurityException) {}
        }
        @Throws(JSONException::class)
        fun notifyNew(context: Context, inbox: JSONArray) {
            val prefs = context.getSharedPreferences("wxzd", MODE_PRIVATE)
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel("drafts", "新稿待审核", NotificationManager.IMPORTANCE_HIGH))
            for (i in 0 until inbox.length()) {
                val item = inbox.getJSONObject(i); val id = item.getString("id")
                // Only items whose state is exactly "REVIEW" and that have not yet been flagged
                // are notified.
                if (item.optString("state") != "REVIEW" || prefs.getBoolean("notified:$id", false)) continue
                val pending = PendingIntent.getActivity(context, 0, Intent(context, PhoneActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
                // Because the notification id is id.hashCode(), a repeat id replaces its earlier
                // notification, and ids with equal hashes also overwrite each other.
                manager.notify(id.hashCode(), NotificationCompat.Builder(context, "drafts").setSmallIcon(R.drawable.ic_launcher).setContentTitle(item.optString("account_name") + "有新稿待确认").setContentText(item.optString("title")).setAutoCancel(true).setContentIntent(pending).build())
                // If a later item throws, the items already flagged stay flagged and are not shown
                // again on retry.
                prefs.edit().putBoolean("notified:$id", true).apply()
            }
        }
    }
}
