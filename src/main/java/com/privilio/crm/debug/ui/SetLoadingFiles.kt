/*
 * Callback that writes the given flag into the shared loading-files state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class SetLoadingFiles(private val loadingFiles: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(loading: Boolean) {
        loadingFiles.value = loading
    }
}
