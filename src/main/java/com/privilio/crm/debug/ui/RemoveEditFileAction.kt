/*
 * Removes one picked edit attachment by its position in the list.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 删除已选的编辑附件。
 *
 * 该 Action 按下标从列表中剔除目标项，并把结果写回 state。
 */
internal class RemoveEditFileAction(
    private val editFiles: MutableState<List<SelectedTaskFile>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // filterIndexed makes a new list, so [a, b, c] with index 1 gives [a, c]. An index out of
        // range keeps every item.
        editFiles.value = editFiles.value.filterIndexed { i, _ -> i != index }
    }
}
