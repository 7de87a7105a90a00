/*
 * Clears the review note and sets reviewing to "review", packaged as a no-argument function object
 * usable as a callback.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 清空审核意见并进入「审核」状态。
 */
internal class PlansScreenReviewReset(
    private val reviewNote: MutableState<String>,
    private val reviewing: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        reviewNote.value = ""
        reviewing.value = "review"
    }
}
