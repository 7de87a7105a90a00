/*
 * Stores each edit of the customer query as typed, with no trimming or length cap.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class CustomerQueryChangeHandler(
    private val customerQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        customerQuery.value = value
    }
}
