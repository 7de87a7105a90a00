/*
 * Content-type function that ignores its argument and always returns null, declared as Function1.
 */
package com.privilio.crm.debug.ui

object LambdaNullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
