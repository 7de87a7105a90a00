/*
 * Ends the review by setting the shared reviewing value to null.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansCloseReview(private val reviewing: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        reviewing.value = null
    }
}
