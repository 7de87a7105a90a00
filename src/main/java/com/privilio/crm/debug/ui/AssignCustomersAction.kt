/*
 * Assigns the selected customer-pool rows to a chosen owner when invoked as a no-argument
 * callback. It gathers each selected row's id and version, marks the screen busy, then calls the
 * API on the IO dispatcher and shows a success or refresh-first message.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class AssignCustomersAction(
    private val scope: CoroutineScope,
    private val rows: MutableState<List<JSONObject>>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val owner: MutableState<String?>,
    private val reason: MutableState<String>,
    private val message: MutableState<String?>,
    private val onUnauthorized: () -> Unit,
    private val dialog: MutableState<Boolean>,
    private val revision: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Only rows whose id is in the selected set are included, each with its version. An empty
        // selection still sends an empty array.
        val selectedTargets = JSONArray()
        readRows(rows)
            .filter { readSelected(selected).contains(it.getString("id")) }
            .forEach { row ->
                selectedTargets.put(
                    JSONObject()
                        .put("id", row.getString("id"))
                        .put("version", row.get("version"))
                )
            }
        // Busy is set and any old error cleared before launching, so both states belong to this
        // request.
        setBusy(busy, true)
        setError(error, null)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.assignPoolCustomers(
                        selectedTargets,
                        readOwner(owner),
                        readReason(reason).trim()
                    )
                }
                setMessage(message, "客户分配完成")
            } catch (e: Exception) {
                // Any exception goes to failAction along with the unauthorized callback and the
                // error state, and the user is told to refresh before retrying.
                failAction(onUnauthorized, error, e)
                setMessage(message, "请刷新核对客户归属后再操作，避免重复分配")
            } finally {
                // Always reset the dialog state and trigger a reload, whatever the outcome
                setBusy(busy, false)
                setDialog(dialog, false)
                // Selection is cleared after both success and failure, so a retry needs rows to be
                // picked again.
                setSelected(selected, emptySet())
                setRevision(revision, readRevision(revision) + 1)
            }
        }
    }
}
