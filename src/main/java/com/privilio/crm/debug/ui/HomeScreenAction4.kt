package com.privilio.crm.debug.ui

/**
 * Private to this file; invoking it has no effect and returns Unit.
 */
private object HomeScreenAction4 : () -> Unit {
    override fun invoke() = Unit
}
