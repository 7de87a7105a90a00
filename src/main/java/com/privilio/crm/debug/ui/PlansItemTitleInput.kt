/*
 * Stores the typed item title, keeping only its first 200 characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansItemTitleInput(private val itemTitle: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        itemTitle.value = value.take(200)
    }
}
