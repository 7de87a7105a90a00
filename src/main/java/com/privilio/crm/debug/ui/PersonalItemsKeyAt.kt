/*
 * Adapts a per-item key function to a per-index one, returning key(items[index]) for each list
 * position.
 */
package com.privilio.crm.debug.ui

import org.json.JSONObject

internal class PersonalItemsKeyAt(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
      override fun invoke(index: Int): Any {
        return key(items[index])
      }
}
