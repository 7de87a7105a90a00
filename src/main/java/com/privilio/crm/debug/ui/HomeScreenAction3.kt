package com.privilio.crm.debug.ui

/**
 * Callback with no arguments whose invoke returns Unit without side effects.
 */
private object HomeScreenAction3 : () -> Unit {
    override fun invoke() = Unit
}
