/*
 * Handles picking one snooze option for an item. It turns the option into an until value relative
 * to the current instant and clears the snoozing state. It then runs the snooze API call through
 * act, together with the shared busy, error and serial state and the unauthorized callback.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.notifications.personalSnoozeUntil
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PersonalItemsSnoozeOption(
    private val option: String,
    private val snoozing: MutableState<JSONObject?>,
    private val api: CrmApi,
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val serial: MutableState<Int>,
) : () -> Unit {
      override fun invoke() {
        // until is computed at the moment the option is picked, not when this callback was built.
        val until = personalSnoozeUntil(option,
        Instant.now()
    )
        // Cleared before the call starts, so the snoozing state no longer holds this item whatever
        // the call's outcome.
        snoozing.value = null
        act(scope, onUnauthorized, busy, error, serial)
          {
            api.snoozePersonalItem(item.getString("id"), item.getInt("revision"), until,
        )
          }
      }
}
