package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
internal fun AdaptScope.ReviewActionsItem() {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both actions clear the note before choosing the mode, so a new review never starts with
        // the previous note's text.
        Button(onClick = { reviewNote = ""; reviewing = "approve" }, enabled = !busy) { Text("通过") }
        TextButton(onClick = { reviewNote = ""; reviewing = "return" }, enabled = !busy) { Text("退回") }
    }
}
