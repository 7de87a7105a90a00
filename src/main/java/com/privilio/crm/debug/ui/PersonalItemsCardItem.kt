/*
 * Renders one entry of a lazy list as a full-width card: the JSON item at the given index is
 * looked up and passed to PersonalItemsCardBody along with the API, scope, unauthorized callback
 * and state holders. The state holders are passed through as references, so the body reads and
 * writes the same state the caller owns.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PersonalItemsCardItem(
    private val items: List<JSONObject>,
    private val busy: MutableState<Boolean>,
    private val api: CrmApi,
    private val completed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val error: MutableState<String?>,
    private val serial: MutableState<Int>,
    private val editor: MutableState<String?>,
    private val snoozing: MutableState<JSONObject?>,
    private val deleting: MutableState<JSONObject?>,
) {
      @Composable
      operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
      ) {
        // index must be inside the bounds of items, or this lookup throws.
        val item = items[index]
        Card(
          modifier = Modifier.fillMaxWidth(),
        ) {
          // The trailing (this) passes the Card content's ColumnScope to the body's invoke, so the
          // body lays out inside the card.
          PersonalItemsCardBody(
              item,
              busy,
              api,
              completed,
              scope,
              onUnauthorized,
              error,
              serial,
              editor,
              snoozing,
              deleting,
          )(this)
        }
      }
}
