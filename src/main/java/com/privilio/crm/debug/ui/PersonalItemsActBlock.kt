/*
 * Calls the given non-suspending block once, directly, from suspending code.
 */
package com.privilio.crm.debug.ui

internal suspend fun actBlock(block: () -> Unit) = block()
