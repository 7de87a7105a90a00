package com.privilio.crm.debug.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.privilio.crm.debug.data.TokenStore
import org.json.JSONObject

class PersistentDraft(private val store: TokenStore, private val name: String) {
    var account: String? = null
    var ready by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    private var completed = false

    fun save(value: JSONObject) {
        // Writes are skipped before ready is set, after clear, or when there is no account.
        if (ready && !completed) account?.let { store.saveFormDraft(it, name, value.toString()) }
    }

    fun resume() { completed = false }

    fun clear() {
        // This is set first so later saves cannot rewrite the cleared draft until resume.
        completed = true
        account?.let { store.saveFormDraft(it, name, null) }
    }
}
