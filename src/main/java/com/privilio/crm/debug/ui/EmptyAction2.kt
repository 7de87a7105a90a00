/*
 * Another stateless no-op callback; calling it changes no state.
 */
package com.privilio.crm.debug.ui

private object EmptyAction2 : () -> Unit {
    override fun invoke() {
    }
}
