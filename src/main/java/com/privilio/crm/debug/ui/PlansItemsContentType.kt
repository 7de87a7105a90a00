/*
 * Adapts a per-item content-type function into the index-based lambda that lazy lists take.
 */
package com.privilio.crm.debug.ui

internal class PlansItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
