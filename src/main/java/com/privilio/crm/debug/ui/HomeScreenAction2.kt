/*
 * Callback object that takes no arguments and does nothing when invoked.
 */
package com.privilio.crm.debug.ui

private object HomeScreenAction2 : () -> Unit {
    override fun invoke() = Unit
}
