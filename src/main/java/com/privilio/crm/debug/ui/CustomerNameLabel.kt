/*
 * Row content that shows only the customer's name; the RowScope argument is accepted to fit the
 * slot type but never used.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privilio.crm.debug.data.CrmApi

internal class CustomerNameLabel(private val customer: CrmApi.Customer) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) = Text(customer.name)
}
