/*
 * A function object that does nothing when invoked, visible only in this file.
 */
package com.privilio.crm.debug.ui

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
