/*
 * String-change callback whose invoke takes the new text and changes no state.
 */
package com.privilio.crm.debug.ui

private object LineSearchTextChanged : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
