/*
 * Stores the typed title, keeping only its first 200 characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansTitleInput(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        title.value = value.take(200)
    }
}
