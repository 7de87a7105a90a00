package com.privilio.crm.debug.ui

/**
 * Empty no-argument callback; it is private, so only this file can reach it.
 */
private object HomeScreenAction6 : () -> Unit {
    override fun invoke() = Unit
}
