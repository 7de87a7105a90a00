/*
 * Looks up the item at an index and returns the key function's result for it, failing on indexes
 * outside the list.
 */
package com.privilio.crm.debug.ui

class LambdaItemKeyAdapter(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
