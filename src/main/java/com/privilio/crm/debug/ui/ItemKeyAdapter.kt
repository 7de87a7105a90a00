/*
 * Turns a list index into the non-null key that the supplied function computes for that item.
 */
package com.privilio.crm.debug.ui

class ItemKeyAdapter(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
