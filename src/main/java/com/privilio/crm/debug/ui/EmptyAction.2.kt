package com.privilio.crm.debug.ui

/**
 * Shared callback that does nothing when invoked.
 */
private object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
