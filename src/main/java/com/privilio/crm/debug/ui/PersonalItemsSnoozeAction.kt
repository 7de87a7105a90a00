/*
 * Callback that snoozes one personal item through the API until the given time string, sending the
 * item's id and revision from its JSON.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal class PersonalItemsSnoozeAction(
    private val api: CrmApi,
    private val item: JSONObject,
    private val until: String,
) : () -> Unit {
      override fun invoke() {
        api.snoozePersonalItem(item.getString("id"), item.getInt("revision"), until,
    )
      }
}
