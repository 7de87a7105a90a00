/*
 * Content-type function that ignores any item and always returns null for it.
 */
package com.privilio.crm.debug.ui

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
