/*
 * Renders the edit button's label, which switches between two fixed strings based on the shared
 * editing flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditButtonLabel(private val editing: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading editing.value here makes the label recompose when edit mode changes.
        Text(if (editing.value) "\u53d6\u6d88\u4fee\u6539" else "\u4fee\u6539\u4efb\u52a1")
    }
}
