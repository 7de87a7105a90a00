/*
 * Hosts the Compose UI and feeds it intents: a tapped task's id and account become observable
 * state that CrmApp reads, and CrmApp's callback clears that state and the extras once the task is
 * handled.
 */
package com.privilio.crm.debug

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

import com.privilio.crm.debug.nav.CrmApp
import com.privilio.crm.debug.ui.WechatShare
import com.privilio.crm.debug.ui.theme.PrivilioCrmTheme

/** The start: CrmApp in the app's theme, fed by notification taps (task_id/task_account) and shares. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new task from onNewIntent recomposes CrmApp; null means nothing is
     * pending.
     */
    private val taskIntent = mutableStateOf<Pair<String, String>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readTaskIntent(intent)
        // A recreated activity has already taken its share.
        if (savedInstanceState == null) WechatShare.receive(intent)
        setContent {
            PrivilioCrmTheme {
                CrmApp(taskIntent.value) {
                    taskIntent.value = null
                    intent.removeExtra("task_id")
                    intent.removeExtra("task_account")
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the callback's removeExtra calls act on this newest intent, not the launch one.
        setIntent(intent)
        readTaskIntent(intent)
        WechatShare.receive(intent)
    }

    private fun readTaskIntent(intent: Intent) {
        // Both extras are required; if either is missing, a pending task stays as it was.
        val id = intent.getStringExtra("task_id") ?: return
        val account = intent.getStringExtra("task_account") ?: return
        taskIntent.value = id to account
    }
}
