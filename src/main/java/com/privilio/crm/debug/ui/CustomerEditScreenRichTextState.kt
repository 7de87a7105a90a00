/*
 * Calling this object yields a mutable Compose string state for the screen.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CustomerEditScreenRichTextState : () -> MutableState<String> {
	override fun invoke(): MutableState<String> {
		// A new state object is created on every invoke.
		return mutableStateOf("")
	}
}
