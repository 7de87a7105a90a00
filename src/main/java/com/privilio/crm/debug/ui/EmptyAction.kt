/*
 * A shared no-op callback for slots that require a click action.
 */
package com.privilio.crm.debug.ui

internal object EmptyAction : Function0<Unit> {
    override fun invoke() {}
}
