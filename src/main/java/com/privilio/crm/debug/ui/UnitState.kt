/*
 * Each call returns a new Compose string state for the unit, preset to "台".
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 単位入力用の文字列 state を作る。既定は "台"。
 */
internal object UnitState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("台")
}
