package com.privilio.crm.debug.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray

/** Enqueued by PersonalAlarms.requestSync: reads the server's reminder schedule and arms it through PersonalAlarms.sync. */
class PersonalReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val store = TokenStore(applicationContext)
        if (!store.isLoggedIn) return Result.success()
        // Taken before the requests, so a change made while they run makes sync refuse this snapshot.
        val generation = PersonalAlarms.beginSync(applicationContext)
        val base = store.baseUrl
        return try {
            val api = CrmApi(store)
            val account = accountKey(base, api.currentUser().id)
            val rows = api.personalSchedule().optJSONArray("items") ?: JSONArray()
            PersonalAlarms.sync(applicationContext, account, base, generation, (0 until rows.length()).map { rows.getJSONObject(it) })
            Result.success()
        } catch (e: ApiException) {
            // A lost session leaves nothing to sync; a server error is tried again later.
            if (e.code == 401) Result.success() else Result.retry()
        } catch (_: IOException) {
            Result.retry()
        }
    }
}

/** The account a notification is for, as CrmApp checks a tap: SHA-256 of "<baseUrl>|<user id>" in lowercase hex. */
internal fun accountKey(base: String, userId: String): String =
    MessageDigest.getInstance("SHA-256").digest("$base|$userId".toByteArray()).joinToString("") { "%02x".format(it) }
