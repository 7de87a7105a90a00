/*
 * Adapts a per-item content type function to a per-index one by passing items[index] to
 * contentType.
 */
package com.privilio.crm.debug.ui

import org.json.JSONObject

internal class PersonalItemsContentTypeAt(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
      override fun invoke(index: Int): Any? {
        return contentType(items[index])
      }
}
