/*
 * Row text that shows a customer's non-blank name, code and owner name joined by " · ". For
 * example, name "A", a blank code and owner "B" give "A · B".
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privilio.crm.debug.data.CrmApi

internal class TaskCreateScreenCustomerLabel(
    private val customer: CrmApi.Customer,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = listOf(customer.name, customer.code, customer.ownerName)
                .filter { value -> value.isNotBlank() }
                .joinToString(" · "),
        )
    }
}
