/*
 * Keeps the app's session credentials, auth mode, server address, remembered login, alarm state
 * and per-account drafts on the device. Secrets and drafts go to encrypted preferences, while the
 * base URL lives in plain private preferences. Changing to a different server and calling clear()
 * both reset PersonalAlarms before anything else is written. The remembered login is tied to the
 * base URL current at save time, so switching servers hides it. Most writes use apply, but
 * personalAlarmState uses commit.
 */
package com.privilio.crm.debug.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.privilio.crm.debug.notifications.PersonalAlarms
import org.json.JSONException
import org.json.JSONObject

class TokenStore(context: Context) {
    /**
     * The application context is held so the store does not keep a caller's Activity alive.
     */
    private val app = context.applicationContext

    /**
     * Preference names are encrypted with deterministic AES256-SIV so lookups by key still work,
     * and values are encrypted with AES256-GCM under a MasterKey built for this app.
     */
    private val encryptedPrefs = EncryptedSharedPreferences.create(
        app,
        "privilio_crm_mobile_tokens",
        MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Only the base URL is kept here, in app-private but unencrypted preferences.
     */
    private val settings = app.getSharedPreferences("privilio_crm_mobile_settings", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = encryptedPrefs.getString(KEY_ACCESS, null)
        set(value) {
            // Null or blank values remove the entry, so the getter returns null and never an empty
            // token.
            if (value.isNullOrBlank()) encryptedPrefs.edit().remove(KEY_ACCESS).apply()
            else encryptedPrefs.edit().putString(KEY_ACCESS, value).apply()
        }

    var refreshToken: String?
        get() = encryptedPrefs.getString(KEY_REFRESH, null)
        set(value) {
            if (value.isNullOrBlank()) encryptedPrefs.edit().remove(KEY_REFRESH).apply()
            else encryptedPrefs.edit().putString(KEY_REFRESH, value).apply()
        }

    /**
     * Either credential counts as logged in, and authMode is not consulted.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank() || !sessionCookie.isNullOrBlank()

    var sessionCookie: String?
        get() = encryptedPrefs.getString(KEY_COOKIE, null)
        set(value) {
            if (value.isNullOrBlank()) encryptedPrefs.edit().remove(KEY_COOKIE).apply()
            else encryptedPrefs.edit().putString(KEY_COOKIE, value).apply()
        }

    /**
     * Falls back to MODE_COOKIE when nothing is stored, including after clear() removes the entry;
     * the setter does not validate the value.
     */
    var authMode: String
        get() = encryptedPrefs.getString(KEY_AUTH_MODE, MODE_COOKIE) ?: MODE_COOKIE
        set(value) = encryptedPrefs.edit().putString(KEY_AUTH_MODE, value).apply()

    var baseUrl: String
        get() = normalizeBaseUrl(settings.getString(KEY_BASE_URL, null)?.trim().orEmpty())
            .ifBlank { normalizeBaseUrl(LEGACY_DEFAULT_BASE_URL) }
        set(value) {
            val normalized = normalizeBaseUrl(value)
            // Switching servers invalidates alarms scheduled for the previous one
            if (normalized != baseUrl) PersonalAlarms.clear(app)
            settings.edit().putString(KEY_BASE_URL, normalized).apply()
        }

    /**
     * Only auth entries are removed; the base URL, remembered login, drafts and alarm state stay.
     */
    fun clear() {
        PersonalAlarms.clear(app)
        encryptedPrefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_COOKIE)
            .remove(KEY_AUTH_MODE)
            .apply()
    }

    /**
     * Returns null when nothing is stored, when the saved URL differs, or when the JSON is
     * malformed or missing a field, because runCatching turns that failure into null.
     */
    fun rememberedLogin(): Pair<String, String>? {
        return runCatching {
            val raw = encryptedPrefs.getString("remembered_login", null) ?: return null
            val value = JSONObject(raw)
            if (value.getString("url") != baseUrl) return null
            value.getString("username") to value.getString("password")
        }.getOrNull()
    }

    /**
     * When remember is false, any previously stored login is deleted.
     */
    fun saveRememberedLogin(username: String, password: String, remember: Boolean) {
        val editor = encryptedPrefs.edit()
        if (remember) {
            editor.putString(
                "remembered_login",
                JSONObject()
                    .put("url", baseUrl)
                    .put("username", username)
                    .put("password", password)
                    .toString(),
            )
        } else {
            editor.remove("remembered_login")
        }
        editor.apply()
    }

    var personalAlarmState: String?
        get() = encryptedPrefs.getString("personal_alarm_state", null)
        set(value) {
            // Uses commit, so the write reaches disk before the setter returns, unlike the
            // apply-based setters above.
            if (value == null) encryptedPrefs.edit().remove("personal_alarm_state").commit()
            else encryptedPrefs.edit().putString("personal_alarm_state", value).commit()
        }

    fun resetPersonalReminders() = PersonalAlarms.clear(app)

    fun beginPersonalMutation() = PersonalAlarms.invalidate(app)

    @Throws(JSONException::class)
    fun personalChanged(id: String) {
        PersonalAlarms.cancelItem(app, id)
        PersonalAlarms.requestSync(app)
    }

    /**
     * The key joins account and name, so account "a" with name "b" reads "form_draft_a_b".
     */
    fun formDraft(account: String, name: String): String? =
        encryptedPrefs.getString("form_draft_${account}_$name", null)

    fun saveFormDraft(account: String, name: String, value: String?) {
        val key = "form_draft_${account}_$name"
        // A null value deletes the draft rather than storing an empty one.
        if (value == null) encryptedPrefs.edit().remove(key).apply()
        else encryptedPrefs.edit().putString(key, value).apply()
    }

    // Collects the "file" entries listed in every stored task and form draft
    fun referencedDraftFiles(): Set<String> = encryptedPrefs.all
        .filter { it.key.startsWith("task_draft_") || it.key.startsWith("form_draft_") }
        .values
        .mapNotNull { value: Any? -> runCatching { JSONObject(value as String) }.getOrNull() }
        .flatMap { draft ->
            draft.optJSONArray("files")?.let { files ->
                (0 until files.length()).map { index -> files.optJSONObject(index)?.optString("file").orEmpty() }
            } ?: emptyList()
        }
        .toSet()

    fun taskDraft(account: String): String? =
        encryptedPrefs.getString("task_draft_$account", null)

    /**
     * A null json deletes the account's task draft.
     */
    fun saveTaskDraft(account: String, json: String?) {
        val key = "task_draft_$account"
        if (json == null) encryptedPrefs.edit().remove(key).apply()
        else encryptedPrefs.edit().putString(key, json).apply()
    }

    companion object {
        internal val sessionLock = Any()
        const val MODE_COOKIE = "cookie"
        const val MODE_BEARER = "bearer"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_COOKIE = "crm_session"
        private const val KEY_AUTH_MODE = "auth_mode"
        private const val KEY_BASE_URL = "crm_base_url"
        private const val LEGACY_DEFAULT_BASE_URL = ""

        // Adds https:// when the given address has no scheme
        fun normalizeBaseUrl(raw: String): String {
            val value = raw.trim()
            if (value.isEmpty()) return LEGACY_DEFAULT_BASE_URL.trimEnd(*charArrayOf())
            val scheme = if (value.contains("://")) value else "https://$value"
            return scheme.trimEnd(*charArrayOf())
        }
    }
}
