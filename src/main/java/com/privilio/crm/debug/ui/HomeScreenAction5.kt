package com.privilio.crm.debug.ui

/**
 * No-argument function object whose invoke body is just Unit, doing nothing.
 */
private object HomeScreenAction5 : () -> Unit {
    override fun invoke() = Unit
}
