package com.privilio.crm.debug.ui

/**
 * Calling this object does nothing; it only satisfies the () -> Unit type.
 */
private object HomeScreenAction7 : () -> Unit {
    override fun invoke() = Unit
}
