package com.privilio.crm.debug.ui

/**
 * Accepts a String and ignores it, so calling it has no effect.
 */
private object HomeScreenStringAction : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
