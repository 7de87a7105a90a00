/*
 * Immutable value holding one release's code, version, url, sha, size and notes.
 */
package com.privilio.crm.debug.updates

internal data class Release(
    val code: Int,
    val version: String,
    val url: String,
    val sha: String,
    val size: Long,
    val notes: String
)
