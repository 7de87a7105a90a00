/*
 * Closes the item editor by setting the item being edited to null.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

private class PlansCloseEditor(private val editing: MutableState<CrmApi.PlanItem?>) : () -> Unit {
    override fun invoke() {
        editing.value = null
    }
}
