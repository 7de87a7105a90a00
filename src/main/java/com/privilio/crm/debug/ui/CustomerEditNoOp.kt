/*
 * A callback that does nothing when called; being private, it is visible only inside this file.
 */
package com.privilio.crm.debug.ui

private object CustomerEditNoOp : () -> Unit {
    override fun invoke() {
    }
}
