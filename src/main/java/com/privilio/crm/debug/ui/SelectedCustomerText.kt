/*
 * Shows the chosen customer's name after a fixed label in a row.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privilio.crm.debug.data.CrmApi

@Composable
internal fun RowScope.SelectedCustomerText(customer: CrmApi.Customer) {
    // Name is appended unchanged; an empty name leaves only the label.
    Text("\u9009\u62e9 \u00b7 " + customer.name)
}
