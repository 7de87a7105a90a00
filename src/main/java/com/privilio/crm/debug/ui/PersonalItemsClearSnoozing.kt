/*
 * No-argument callback that sets the shared snoozing state to null each time it is invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PersonalItemsClearSnoozing(
    private val snoozing: MutableState<JSONObject?>,
) : () -> Unit {
      override fun invoke() {
        snoozing.value = null
      }
}
