/*
 * Saves a personal item from the editor's form state. Each invocation launches a coroutine that
 * sets busy, builds a JSON body from the item plus the current fields, and sends it on the IO
 * dispatcher. The outcome is reported through onSaved, onUnauthorized or the error state. busy is
 * reset in finally, whatever the outcome.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class SavePersonalItemLauncher(private val scope: CoroutineScope,
                               private val item: JSONObject,
                               private val onSaved: () -> Unit,
                               private val onUnauthorized: () -> Unit,
                               private val busy: MutableState<Boolean>,
                               private val error: MutableState<String?>,
                               private val content: MutableState<String>,
                               private val kind: MutableState<String>,
                               private val due: MutableState<String>,
                               private val reminder: MutableState<String>,
                               private val customerId: MutableState<String>,
                               private val api: CrmApi) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            busy.value = true
            // Clears the previous attempt's message, so only this save's failure can show.
            error.value = null
            try {
                // Form fields overwrite the matching keys of the base body. A time that
                // personalInstant cannot turn into a value, or a blank customer, is sent as
                // explicit JSON null rather than left out.
                val body = personalBody(item).put("content", content.value).put("kind", kind.value)
                    .put("due_at", personalInstant(due.value) ?: JSONObject.NULL)
                    .put("remind_at", personalInstant(reminder.value) ?: JSONObject.NULL)
                    .put("customer_id", customerId.value.takeIf(String::isNotBlank) ?: JSONObject.NULL)
                // Only the network call moves to IO; state writes before and after stay in the
                // scope's context.
                withContext(Dispatchers.IO) { api.savePersonalItem(body) }
                // Reached only when the save returns without throwing.
                onSaved()
            } catch (e: ApiException) {
                // A 401 goes to onUnauthorized instead of showing a message.
                if (e.code == 401) onUnauthorized() else error.value = e.message
            } catch (_: Exception) {
                // Any other failure, including one raised while building the body, shows a fixed
                // message; the form states are not cleared.
                error.value =
                    "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u65f6\u95f4\u683c\u5f0f\u4e3a \u5e74-\u6708-\u65e5T\u65f6:\u5206\uff1b\u5185\u5bb9\u5df2\u4fdd\u7559"
            } finally {
                busy.value = false
            }
        }
    }
}
