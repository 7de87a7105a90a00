/*
 * A callback that does nothing, for places that need a () -> Unit.
 */
package com.privilio.crm.debug.ui

internal object CustomersScreenEmptyAction: () -> Unit {
    override fun invoke() {}
}
