/*
 * Turns a list index into the content type that the supplied function computes for the item at
 * that index.
 */
package com.privilio.crm.debug.ui

class ItemContentTypeAdapter(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
