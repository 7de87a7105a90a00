/*
 * Content type function that returns null for every item it is given.
 */
package com.privilio.crm.debug.ui

internal object PersonalItemsDefaultContentType : (Any?) -> Nothing? {
      override fun invoke(item: Any?): Nothing? {
        return null
      }
}
