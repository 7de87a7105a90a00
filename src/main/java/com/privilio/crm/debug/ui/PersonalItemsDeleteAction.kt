/*
 * Callback that deletes one personal item through the API.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal class PersonalItemsDeleteAction(
    private val api: CrmApi,
    private val item: JSONObject,
) : () -> Unit {
      override fun invoke() {
        // The id and revision are read from the item's JSON, and getString or getInt throws
        // JSONException if either is missing.
        api.deletePersonalItem(item.getString("id"), item.getInt("revision"),
    )
      }
}
