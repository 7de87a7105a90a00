/*
 * Callback that does nothing, for slots that need a () -> Unit.
 */
package com.privilio.crm.debug.ui

internal object ProjectDetailScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
