/*
 * Each invocation creates a new Compose string state holding a freshly generated random UUID, so
 * no two calls share a key.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

internal object BusinessCreateScreenKeyState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(UUID.randomUUID().toString())
}
