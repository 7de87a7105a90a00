package com.privilio.crm.debug.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.privilio.crm.debug.MainActivity
import com.privilio.crm.debug.R
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Polls the task events (listTasks(view = "events")) and posts the new ones as planNotifications splits them:
 * three one by one, whose tap opens the task through MainActivity, and the rest in one summary. The seen event ids
 * and the first run are kept per account, as PersonalAlarms keeps its seen keys.
 */
class TaskEventWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val c = applicationContext
        val store = TokenStore(c)
        if (!store.isLoggedIn) return Result.success()
        return try {
            val api = CrmApi(store)
            val account = accountKey(store.baseUrl, api.currentUser().id)
            val tasks = api.listTasks(view = "events").items.associateBy { it.eventId }
            val prefs = c.getSharedPreferences("crm_task_events_$account", Context.MODE_PRIVATE)
            val seen = prefs.getStringSet("seen", emptySet()).orEmpty()
            val plan = planNotifications(tasks.mapValues { it.value.eventAction }, seen, prefs.getBoolean("initialized", false))
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL, "任务通知", NotificationManager.IMPORTANCE_DEFAULT))
            plan.individual.forEach { key ->
                val task = tasks.getValue(key)
                val label = when (task.eventAction) { "assigned" -> "任务分派"; "accepted" -> "任务已接收"; else -> "任务已完成" }
                post(c, "task:$key", "$label · ${task.title}", task.id, account)
            }
            if (plan.summary.isNotEmpty()) post(c, "crm-tasks", "另有 ${plan.summary.size} 条任务通知，请在站内通知查看", null, account)
            prefs.edit().putStringSet("seen", seen + plan.baseline + plan.individual + plan.summary).putBoolean("initialized", true).commit()
            Result.success()
        } catch (e: ApiException) {
            if (e.code == 401) Result.success() else Result.retry()
        } catch (_: IOException) {
            Result.retry()
        }
    }

    private fun post(c: Context, tag: String, title: String, taskId: String?, account: String) {
        // The action tells the taps apart, as PersonalAlarms.deliver does with its key; the summary only opens the app.
        val intent = Intent(c, MainActivity::class.java).setAction("crm.task.$tag")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        taskId?.let { intent.putExtra("task_id", it).putExtra("task_account", account) }
        val tap = PendingIntent.getActivity(c, 4300, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        NotificationManagerCompat.from(c).notify(tag, 4300, NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentIntent(tap).setAutoCancel(true).build())
    }

    companion object {
        private const val CHANNEL = "crm_tasks"

        /** Polls every 15 minutes (WorkManager's shortest period) while connected; an existing poll is kept. */
        fun start(c: Context) {
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                "crm-task-events",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(TaskEventWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
            )
        }
    }
}
