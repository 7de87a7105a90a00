/*
 * Each call returns a new Compose string state for the review note, starting empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenReviewNoteState(): MutableState<String> = mutableStateOf("")
