package com.privilio.crm.debug.ui

/**
 * Singleton no-argument callback whose invocation performs no work and returns Unit.
 */
private object HomeScreenAction8 : () -> Unit {
    override fun invoke() = Unit
}
