/*
 * Removes one pending image, chosen by its position, from the shared list.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class RemovePendingImageAction(
    private val pendingImages: MutableState<List<SelectedTaskFile>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // A new list is assigned so Compose sees the change; an out-of-range index, such as 5 with
        // three items, removes nothing.
        pendingImages.value =
            pendingImages.value.filterIndexed { currentIndex, _ -> currentIndex != index }
    }
}
