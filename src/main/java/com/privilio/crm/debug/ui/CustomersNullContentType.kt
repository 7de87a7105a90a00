package com.privilio.crm.debug.ui

// Every list item gets the same (null) content type.
internal object CustomersNullContentType: (Any?) -> Nothing? {
    /**
     * The item is ignored, and Nothing? allows null as the only result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
