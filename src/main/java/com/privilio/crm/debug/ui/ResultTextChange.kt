/*
 * Holds the result-text state and writes each input back to it.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 写回结果文本输入的类。
 */
internal class ResultTextChange(
    private val resultText: MutableState<String>,
) : (String) -> Unit {
    /**
     * Unlike the report fields, there is no length check here.
     */
    override fun invoke(v: String) {
        resultText.value = v
    }
}
