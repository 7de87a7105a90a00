/*
 * Offers approve and return buttons for a plan review, both disabled while busy. Each button only
 * prepares the review state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun PlanReviewAction(reviewNote: MutableState<String>, busy: MutableState<Boolean>, reviewing: MutableState<String?>) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Each button clears the previous note, then records the chosen mode as "review" or
        // "return" in reviewing.
        Button(onClick = { reviewNote.value = ""; reviewing.value = "review" }, enabled = !busy.value) { Text("通过") }
        TextButton(onClick = { reviewNote.value = ""; reviewing.value = "return" }, enabled = !busy.value) { Text("退回") }
    }
}
