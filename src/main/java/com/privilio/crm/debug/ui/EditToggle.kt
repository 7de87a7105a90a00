package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

/**
 * record is fixed when this object is built, so a refreshed detail needs a new instance.
 */
private class EditToggle(
    private val record: CrmApi.TaskDetail,
    private val editing: MutableState<Boolean>,
    private val editTitle: MutableState<String>,
    private val editProblem: MutableState<String>,
    private val editNextAction: MutableState<String>,
    private val editDueDate: MutableState<String>,
    private val editResult: MutableState<String>,
    private val transferOpen: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (editing.value) {
            // Cancelling only clears the flag; the edit fields keep their current text.
            editing.value = false
        } else {
            // Entering edit mode hands the record and every form, panel and error state to
            // beginEdit.
            beginEdit(
                editTitle = editTitle,
                editProblem = editProblem,
                editNextAction = editNextAction,
                editDueDate = editDueDate,
                editResult = editResult,
                transferOpen = transferOpen,
                editing = editing,
                error = error,
                record = record,
            )
        }
    }
}
