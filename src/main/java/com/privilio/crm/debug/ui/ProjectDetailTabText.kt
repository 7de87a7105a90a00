/*
 * Renders a tab's label as plain text inside a row.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProjectDetailTabText(label: String) {
    Text(label)
}
