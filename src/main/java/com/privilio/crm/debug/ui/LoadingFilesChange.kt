/*
 * Holds the attachment-loading flag so a caller can set it on or off.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * 写回「正在读取附件」标志的类。
 */
internal class LoadingFilesChange(
    private val loadingFiles: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Stores the flag with no check, whatever its current value.
     */
    override fun invoke(v: Boolean) {
        loadingFiles.value = v
    }
}
