/*
 * Reacts to reboot, app replacement, clock or time-zone changes and exact-alarm permission changes
 * by calling PersonalAlarms.restore and then requestSync on a background thread.
 */
package com.privilio.crm.debug.notifications

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class PersonalAlarmRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before goAsync, so no worker thread is started.
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )) return
        val pending = goAsync()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // restore always runs before requestSync. The finally block finishes the pending
                // result and shuts down the one-off executor even if either call throws.
                PersonalAlarms.restore(context)
                PersonalAlarms.requestSync(context)
            } finally {
                pending.finish()
                executor.shutdown()
            }
        }
    }
}
