/*
 * Each call returns a new Compose string state for service time input that starts empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * サービス時間入力用の文字列 state を作る。初期値は空文字。
 */
internal object ServiceTimeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
