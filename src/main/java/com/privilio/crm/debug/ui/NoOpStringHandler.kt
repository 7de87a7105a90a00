/*
 * A shared string callback that ignores its argument and does nothing.
 */
package com.privilio.crm.debug.ui

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
