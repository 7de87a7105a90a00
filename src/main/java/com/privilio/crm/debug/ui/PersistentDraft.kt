/*
 * Keeps a JSON form draft per account and form name in `TokenStore`. `rememberPersistentDraft`
 * first resolves the current user into an account key. It then restores any stored draft and its
 * attachments through the caller's callback, deletes stale attachment files, and only then sets
 * `ready`. `SavePersistentDraft` writes the form on each change, and `save` ignores calls until
 * `ready` is true and `account` is set. Calling `clear` blocks all later saves until `resume` is
 * called.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PersistentDraft(private val store: TokenStore, private val name: String) {
    var account: String? = null
    var ready by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Set by `clear`, so recompositions after a submit do not write the draft back.
     */
    private var completed = false

    fun save(value: JSONObject) {
        // While `ready` is false, the form may still hold its blank defaults, and saving them
        // would overwrite the stored draft before it is restored.
        if (ready && !completed) account?.let { store.saveFormDraft(it, name, value.toString()) }
    }

    fun resume() { completed = false }

    fun clear() {
        completed = true
        // Writes null for this account and name.
        account?.let { store.saveFormDraft(it, name, null) }
    }
}

@Composable
fun rememberPersistentDraft(api: CrmApi, name: String, restore: (JSONObject) -> Unit): PersistentDraft {
    val context = LocalContext.current
    val store = remember { TokenStore(context) }
    // Keyed on `name`, so a different form name gets a fresh draft with `ready` back at false.
    val draft = remember(name) { PersistentDraft(store, name) }
    // Lets the effect call the latest callback without restarting when the lambda changes.
    val currentRestore by rememberUpdatedState(restore)
    LaunchedEffect(api, name) {
        try {
            val user = withContext(Dispatchers.IO) { api.currentUser() }
            // Drafts are keyed by a hash of the server address and the user id
            val account = MessageDigest.getInstance("SHA-256").digest("${store.baseUrl}|${user.id}".toByteArray()).joinToString("") { "%02x".format(it) }
            draft.account = account
            store.formDraft(account, name)?.let { raw ->
                val json = JSONObject(raw)
                val restored = restoreDraftFiles(context, json)
                // Only the first five entries can be restored. A draft listing seven existing
                // files therefore yields 5 < 7 and also shows this warning.
                if (restored.size < (json.optJSONArray("files")?.length() ?: 0)) {
                    draft.error = "部分草稿附件已不存在，请重新选择后再保存"
                }
                // The callback runs even when attachments are missing, so the remaining fields
                // still come back.
                currentRestore(json)
            }
            // Remove stored attachments that no draft references and that are older than a week
            withContext(Dispatchers.IO) {
                val live = store.referencedDraftFiles()
                // 604_800_000 ms is seven days. Files still listed by some stored draft are kept
                // regardless of age.
                File(context.filesDir, "upload-drafts").listFiles()?.filter { it.isFile && it.name !in live && System.currentTimeMillis() - it.lastModified() > 604_800_000 }?.forEach(File::delete)
            }
            // Reached only if every step succeeds. After any exception, `ready` stays false and
            // this draft is never saved.
            draft.ready = true
        } catch (e: Exception) {
            draft.error = "草稿未恢复：${e.message ?: "请检查网络并重新进入"}"
        }
    }
    return draft
}

@Composable
fun SavePersistentDraft(draft: PersistentDraft, value: JSONObject, enabled: Boolean = true) {
    // Keying the effect on the serialized text reruns it only when the content changes. The
    // `ready` key also makes it save once restoration finishes.
    val serialized = value.toString()
    LaunchedEffect(draft.ready, serialized, enabled) {
        if (enabled) draft.save(JSONObject(serialized))
    }
}

/**
 * Stores only the bare local file name. `restoreDraftFiles` resolves it against the
 * `upload-drafts` directory.
 */
internal fun draftFiles(files: List<SelectedTaskFile>) = JSONArray().apply {
    files.forEach { put(JSONObject().put("file", it.localFile.name).put("name", it.filename).put("compressed", it.compressed)) }
}

internal fun restoreDraftFiles(context: Context, json: JSONObject): List<SelectedTaskFile> {
    val directory = File(context.filesDir, "upload-drafts").canonicalFile
    val entries = json.optJSONArray("files") ?: JSONArray()
    return (0 until entries.length()).take(5).mapNotNull { index ->
        val item = entries.getJSONObject(index)
        // Canonical resolution turns names like `../x` into their real location, which then fails
        // the parent comparison below. A missing `file` or `name` key throws, and
        // `rememberPersistentDraft` turns that into its error text.
        val file = File(directory, item.getString("file")).canonicalFile
        // Only accept existing files placed directly inside the draft directory
        file.takeIf { it.parentFile == directory && it.isFile }?.let {
            // A missing `compressed` key reads as false.
            SelectedTaskFile(item.getString("name"), it, item.optBoolean("compressed"))
        }
    }
}
