/*
 * A row-scoped button label that reads "insert image" plus how many selected images still wait to
 * be uploaded.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PendingImagesLabel(
    private val pendingImages: MutableState<List<SelectedTaskFile>>,
) {
    @Composable
    fun RowScope.Content() {
        // The count is the size of the shared pending list, so two picked files show 2.
        Text("插入图片（待上传 ${pendingImages.value.size} 张）")
    }
}
