/*
 * Receives timer broadcasts and runs personal-alarm delivery on a single worker thread.
 */
package com.privilio.crm.debug.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class PersonalAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The finish call in the
        // finally block releases it even if deliver throws.
        val pending = goAsync()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // The key is the last path segment of the intent's data URI. Other actions and a
                // missing URI are ignored.
                val key = intent.data?.lastPathSegment
                if (intent.action == "crm.personal.timer" && key != null) {
                    PersonalAlarms.deliver(context, key)
                }
            } finally {
                pending.finish()
                executor.shutdown()
            }
        }
    }
}
