/*
 * Draws a list's pager row with a previous button, a label showing the current page and total
 * count, and a next button. Page and total are read from shared state, and both buttons are
 * disabled while busy is true.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class PersonalItemsScreenPagerRow(
    private val page: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val total: MutableState<Int>,
) {
      @Composable
      operator fun invoke(
        itemScope: LazyItemScope,
      ) {
        Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
        ) {
          TextButton(
              onClick = remember {
                  // remember builds the action once and keeps it across recompositions; it holds
                  // the page state itself, so it still acts on the current page.
                  PreviousPageAction(page)
              },
              enabled = page.value > 1 && !busy.value,
          ) {
              Text("上一页")
          }
          Text(
              "${page.value} 页 · ${total.value} 条",
          )
          TextButton(
              onClick = remember {
                  NextPageAction(page)
              },
              // 50 items per page
              enabled = page.value * 50 < total.value && !busy.value,
          ) {
              Text("下一页")
          }
        }
      }
}
