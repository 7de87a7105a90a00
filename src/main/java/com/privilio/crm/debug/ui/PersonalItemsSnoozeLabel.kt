/*
 * Row-scoped composable content that shows the label fixed at construction as plain text.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PersonalItemsSnoozeLabel(
    private val label: String,
) {
      @Composable
      operator fun invoke(
        rowScope: RowScope,
      ) {
        Text(
          label,
        )
      }
}
