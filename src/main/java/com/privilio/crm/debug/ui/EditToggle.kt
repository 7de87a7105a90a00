/*
 * Toggles edit mode for one task. Leaving edit mode only clears the flag. Entering it goes through
 * beginEdit, which copies the task's title, problem, next action, due date and result into the
 * form states. The values come from the record captured when the toggle was built, not from a
 * later reload.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal class EditToggle(
    private val record: CrmApi.TaskDetail,
    private val editing: MutableState<Boolean>,
    private val editTitle: MutableState<String>,
    private val editProblem: MutableState<String>,
    private val editNextAction: MutableState<String>,
    private val editDueDate: MutableState<String>,
    private val editResult: MutableState<String>,
    private val transferOpen: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (editing.value) {
            // The form keeps its typed values here, and the next entry overwrites them from the
            // record.
            editing.value = false
        } else {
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

/** Fills the edit form from the task, closes the transfer panel and enters edit mode. */
internal fun beginEdit(
    editTitle: MutableState<String>,
    editProblem: MutableState<String>,
    editNextAction: MutableState<String>,
    editDueDate: MutableState<String>,
    editResult: MutableState<String>,
    transferOpen: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
    record: CrmApi.TaskDetail,
) {
    // Every form field is reset from the record, so earlier unsaved edits are dropped.
    editTitle.value = record.title
    editProblem.value = record.problem
    editNextAction.value = record.nextAction
    editDueDate.value = record.dueDate
    editResult.value = record.result
    // Closes transfer so it and editing are not open together; TransferToggle does the reverse.
    transferOpen.value = false
    error.value = null
    // The flag is set only after every field has been copied and the error cleared.
    editing.value = true
}
