/*
 * Each call returns a new, separate Compose string state for the title that starts empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 件名入力用の文字列 state を作る。初期値は空文字。
 */
internal object TitleState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
