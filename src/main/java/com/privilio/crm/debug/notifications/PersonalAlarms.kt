/*
 * Keeps device alarms and notifications for a signed-in user's personal reminders matched to rows
 * fetched from the server. A counter called epoch, kept in private preferences, is bumped by
 * invalidate, requestSync, clear and cancelItem. sync checks the generation it is given against
 * that counter, stores the reminders as JSON in TokenStore.personalAlarmState, arms one broadcast
 * alarm per key and delivers any that are already due. restore re-arms from the stored state, and
 * deliver posts either one notification per key or a grouped one, at most once per key per
 * account. updateSummary and status read that same state. The public methods that read or change
 * state run under one lock, which is reentrant, so nested calls such as clear from restore do not
 * deadlock.
 */
package com.privilio.crm.debug.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.privilio.crm.debug.MainActivity
import com.privilio.crm.debug.R
import com.privilio.crm.debug.data.TokenStore
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

object PersonalAlarms {
    private const val CHANNEL = "crm_personal"
    /**
     * The single monitor shared by every method that reads or writes the epoch or the cached alarm
     * state.
     */
    private val lock = Any()
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("crm_personal_local", Context.MODE_PRIVATE)

    /**
     * The counter reads as 0 until invalidate first writes it.
     */
    fun epoch(c: Context) = synchronized(lock) { prefs(c).getLong("epoch", 0) }

    fun invalidate(c: Context) {
        synchronized(lock) {
            // commit writes synchronously, so the bumped epoch is stored before the lock is
            // released and before any caller reads it.
            prefs(c).edit().putLong("epoch", epoch(c) + 1).commit()
        }
    }

    /**
     * Returns the epoch after bumping it, under the same lock, so no other bump can slip in
     * between. Example: stored epoch 4 gives 5; a later cancelItem raises it to 6 while a caller
     * still holds 5 as its generation for sync.
     */
    fun beginSync(c: Context): Long = synchronized(lock) {
        invalidate(
            c,
        )
        epoch(c)
    }

    private fun manager(c: Context) =
        c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun alarms(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * A missing or unparsable state gives an empty object, so callers see no items instead of
     * throwing. Each call parses a new copy, so edits last only once written back to TokenStore.
     */
    private fun cache(c: Context) = runCatching { JSONObject(TokenStore(c).personalAlarmState ?: "{}") }
        .getOrElse { JSONObject() }

    /**
     * Every key uses request code 0, so the per-key data URI is what keeps the PendingIntents
     * distinct. Intent equality compares data, so cancel can rebuild an equal PendingIntent and
     * remove the alarm set by arm.
     */
    private fun pending(c: Context, key: String): PendingIntent =
        PendingIntent.getBroadcast(
            c,
            0,
            Intent(c, PersonalAlarmReceiver::class.java).setAction("crm.personal.timer")
                .setData(Uri.parse("crm-personal://timer/$key")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun cancel(c: Context, key: String) {
        alarms(c).cancel(pending(c, key))
        // Removes the single-key notification that deliver posts under this tag and id 4202.
        manager(c).cancel("personal:$key", 4202)
    }

    /**
     * Below Android 12 exact alarms need no permission; from then on the AlarmManager grant
     * decides.
     */
    fun exact(c: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(c).canScheduleExactAlarms()

    fun notificationAllowed(c: Context): Boolean {
        // Creating a channel that already exists does not reset an importance the user has
        // changed, so this is repeated on every check.
        manager(
            c,
        ).createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "个人事项提醒",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // False when app notifications are off or the user has set this channel to no importance.
        return NotificationManagerCompat.from(c).areNotificationsEnabled() &&
            manager(
                c,
            ).getNotificationChannel(CHANNEL).importance != NotificationManager.IMPORTANCE_NONE
    }

    fun settings(c: Context) {
        // Opens the notification settings if those are blocked, else on Android 12 and later the
        // exact-alarm page if that grant is missing, else the notification settings again.
        val intent =
            if (!notificationAllowed(c)) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    c.packageName,
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !exact(c)) {
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + c.packageName),
                )
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    c.packageName,
                )
            }
        // NEW_TASK is needed because c may not be an Activity; a failure to start the screen is
        // ignored.
        runCatching { c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun requestSync(c: Context) {
        // Bumping the epoch first marks any snapshot already in progress as old. REPLACE then
        // swaps out any queued or running worker that has the same unique name.
        invalidate(c)
        WorkManager.getInstance(c).enqueueUniqueWork(
            "crm-personal-sync",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(PersonalReminderWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                ).build(),
        )
    }

    fun clear(c: Context) = synchronized(lock) {
        invalidate(c)
        // Cancels the alarm and notification of each cached key before the cache is dropped.
        cache(c).optJSONObject("items")?.keys()?.forEach { cancel(c, it) }
        TokenStore(c).personalAlarmState = null
        manager(c).cancel("crm-personal", 4200)
        // Also removes any remaining single-key notifications whose keys are no longer in the
        // cache.
        manager(c).activeNotifications.filter { it.id == 4202 }
            .forEach { manager(c).cancel(it.tag, it.id) }
    }

    fun cancelItem(c: Context, id: String) = synchronized(lock) {
        invalidate(c)
        val state = cache(c)
        val items = state.optJSONObject("items")
        // The keys are copied to a list first so items can be changed while looping. Every key
        // whose id matches is removed, not just the first one.
        items?.keys()?.asSequence()?.toList()?.filter {
            items.getJSONObject(it).optString("id") == id
        }?.forEach {
            cancel(c, it)
            items.remove(it)
        }
        // pending makes status report that the app is waiting for a sync. sync writes a new object
        // without this flag, which clears it.
        state.put("pending", true)
        TokenStore(c).personalAlarmState = state.toString()
        updateSummary(c, state)
    }

    fun sync(
        c: Context,
        account: String,
        base: String,
        generation: Long,
        rows: List<JSONObject>,
    ): Boolean = synchronized(lock) {
        val store = TokenStore(c)
        // Nothing is changed when this check on login, base URL, generation and current epoch
        // fails.
        if (!personalSnapshotAccepted(store.isLoggedIn, store.baseUrl == base, generation, epoch(c))
        ) {
            return false
        }
        val state = cache(
            c,
        )
        val items = state.optJSONObject("items") ?: JSONObject()
        val fresh = JSONObject()
        rows.forEach {
            val key = it.getString("key")
            // Bad keys or ids, and unparsable times, throw before any alarm is cancelled or any
            // state is written.
            require(Regex("[a-f0-9]{64}").matches(key))
            val at = Instant.parse(it.getString("remind_at")).toEpochMilli()
            val id = it.getString("id")
            require(Regex("[a-zA-Z0-9-]{1,80}").matches(id))
            fresh.put(key, JSONObject().put("id", id).put("at", at))
        }
        val oldKeys = items.keys().asSequence().toSet()
        val newKeys = fresh.keys().asSequence().toSet()
        val sameAccount = state.optString("account") == account
        // The keys chosen by personalCancelledKeys lose their alarms and notifications. Any stored
        // keys it leaves out are still dropped from the state written next.
        personalCancelledKeys(
            oldKeys,
            newKeys,
            sameAccount,
        )
            .forEach { cancel(c, it) }
        // Replaces the whole state, which drops pending and any earlier failed count.
        val next =
            JSONObject().put("account", account).put("base", base).put("items", fresh)
                .put("synced_at", System.currentTimeMillis())
        // Written before the loop because deliver reads the items from stored state, not from
        // next.
        store.personalAlarmState = next.toString()
        var failed = 0
        fresh.keys().forEach {
            // arm reports success for past times without scheduling. Such items go to deliver at
            // once. Example: at = now − 1000 counts as success and is delivered.
            if (!arm(c, it, fresh.getJSONObject(it).getLong("at"))) failed++
            if (fresh.getJSONObject(
                    it,
                ).getLong("at") <= System.currentTimeMillis()
            ) {
                deliver(c, it)
            }
        }
        // Saved so that status can report how many alarms could not be scheduled.
        next.put("failed", failed)
        store.personalAlarmState = next.toString()
        updateSummary(c, next)
        true
    }

    private fun arm(c: Context, key: String, at: Long): Boolean {
        val now = System.currentTimeMillis()
        // Past or current times need no alarm and count as armed.
        if (at <= now) return true
        return try {
            try {
                if (exact(c)) {
                    alarms(c).setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        at,
                        pending(c, key),
                    )
                } else {
                    alarms(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, key))
                }
            } catch (
                _: SecurityException
            ) {
                // Falls back to an inexact alarm when the exact-alarm grant was revoked after
                // exact was checked.
                alarms(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, key))
            }
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    fun restore(c: Context): Unit = synchronized(lock) {
        val store = TokenStore(c)
        val state = cache(c)
        // A logged-out user or a changed server drops every alarm instead of restoring them.
        if (!store.isLoggedIn || state.optString("base") != store.baseUrl) {
            clear(c); return
        }
        val items = state.optJSONObject("items")
        var failed = 0
        items?.keys()?.forEach {
            val at = items.getJSONObject(it).getLong("at")
            if (at > System.currentTimeMillis()) {
                if (!arm(c, it, at)) failed++
            } else {
                // Reminders that came due while nothing was armed, for example while the device
                // was off, are delivered now.
                deliver(c, it)
            }
        }
        state.put("failed", failed)
        store.personalAlarmState = state.toString()
        updateSummary(c, state)
    }

    fun deliver(c: Context, key: String): Unit = synchronized(lock) {
        val state = cache(c)
        val store = TokenStore(c)
        // Nothing is shown for a key that has left the cache, or while the user is logged out, the
        // server has changed, or notifications are blocked.
        val entry = state.optJSONObject("items")?.optJSONObject(key) ?: return
        if (!store.isLoggedIn || state.optString("base") != store.baseUrl || !notificationAllowed(c)
        ) {
            return
        }
        val account = state.getString("account")
        // seen is kept separately for each account, so one account's history does not hide
        // another's reminders.
        val userPrefs = c.getSharedPreferences("crm_personal_$account", Context.MODE_PRIVATE)
        val seen = userPrefs.getStringSet("seen", emptySet()).orEmpty()
        if (!shouldDeliverPersonal(
                key,
                seen,
                entry.getLong("at"),
                System.currentTimeMillis(),
            )
        ) {
            return
        }
        val items = state.getJSONObject("items")
        val dueKeys = items.keys().asSequence().filter {
            items.getJSONObject(it).getLong("at") <= System.currentTimeMillis()
        }.toSet()
        // Example: due {a,b,c} and seen {a} give fresh {b,c}. That is more than one, so a single
        // grouped notification is posted, titled with all 3 due items.
        val fresh = dueKeys - seen
        // The action includes the key, so tap PendingIntents for different keys stay distinct even
        // though they share request code 4202.
        val intent = Intent(c, MainActivity::class.java).setAction("crm.personal.$key")
            .putExtra("task_id", "personal-items").putExtra("task_account", account)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        val pendingTap =
            PendingIntent.getActivity(
                c,
                4202,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val many = fresh.size > 1
        val n = NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (many) "有 ${dueKeys.size} 条个人事项到时间了" else "个人事项到时间了")
            .setContentText("点击登录查看，仅本人可见").setContentIntent(pendingTap).setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(c).notify(
                if (many) "crm-personal" else "personal:$key",
                if (many) 4200 else 4202,
                n,
            )
            // Keys are marked as seen only after the post succeeds. After a SecurityException they
            // stay unseen, so a later call tries again.
            userPrefs.edit().putStringSet("seen", seen + fresh).commit()
        } catch (_: SecurityException) {
        }
    }

    private fun updateSummary(c: Context, state: JSONObject) {
        // Refreshes the grouped notification only if it is already showing; it never creates one.
        val summary =
            manager(c).activeNotifications.firstOrNull { it.tag == "crm-personal" && it.id == 4200 }
                ?: return
        val items = state.optJSONObject("items") ?: JSONObject()
        val count =
            items.keys().asSequence().count {
                items.getJSONObject(it).getLong("at") <= System.currentTimeMillis()
            }
        // Once nothing is due, the group notification is removed. Otherwise it is rebuilt from the
        // showing one with a new count, and setOnlyAlertOnce stops it from alerting again.
        if (count == 0) {
            manager(c).cancel("crm-personal", 4200)
        } else {
            manager(c).notify(
                "crm-personal",
                4200,
                NotificationCompat.Builder(
                    c,
                    summary.notification,
                ).setContentTitle("有 $count 条个人事项到时间了").setOnlyAlertOnce(true).build(),
            )
        }
    }

    fun status(c: Context): String = synchronized(lock) {
        // Messages are checked in order: blocked notifications, never synced, waiting for sync,
        // failed alarms, then the normal line.
        if (!notificationAllowed(c)) return "通知未开启，暂时只能在应用内查看提醒"
        val state = cache(c)
        if (!state.has("synced_at")) return "尚未同步本机提醒，请联网刷新"
        if (state.optBoolean("pending")) return "事项已保存，等待同步本机提醒；请保持联网"
        // Shown in Asia/Shanghai time. take(16) keeps the date, hours and minutes, with the T
        // replaced by a space.
        val time =
            Instant.ofEpochMilli(
                state.getLong("synced_at"),
            ).atZone(ZoneId.of("Asia/Shanghai")).toLocalDateTime().toString()
                .replace('T', ' ').take(16)
        if (state.optInt("failed") > 0) {
            return "本机${state.optInt(
                "failed",
            )}条提醒未安排成功，请检查系统限制后重新打开应用"
        }
        "上次同步本机 · $time · " + if (exact(c)) "精准定时已授权" else "普通定时，可能延迟"
    }
}
