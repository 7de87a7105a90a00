/*
 * A function object that does nothing when called and returns Unit.
 */
package com.privilio.crm.debug.ui

private object TaskCreateScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
