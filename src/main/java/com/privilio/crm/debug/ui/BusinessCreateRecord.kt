/*
 * Creates a work item through CrmApi, reading the key and selected files from Compose state only
 * when invoked, so edits made before the call are used.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import org.json.JSONObject

/**
 * 入力済みの本文・キー・選択ファイルを使って業務を作成する。
 */
internal class BusinessCreateRecord(
    private val api: CrmApi,
    private val kind: String,
    private val body: JSONObject,
    private val key: MutableState<String>,
    private val files: MutableState<List<SelectedTaskFile>>,
) {
    suspend operator fun invoke(): CrmApi.WorkItem {
        val k = key.value
        // Each file's upload() runs in list order before createWork is called.
        val uploads = files.value.map { it.upload() }
        return api.createWork(
            kind,
            body,
            k,
            uploads,
        )
    }
}
