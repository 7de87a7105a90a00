package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Only as many picked files as still fit into the limit of 5 attachments are prepared.
fun prepareFiles(uris: List<Uri>, filesState: MutableState<List<SelectedTaskFile>>, context: Context): List<SelectedTaskFile> {
    // With 3 files already selected, only the first 2 URIs are prepared and the rest are dropped.
    return uris.take(5 - filesState.value.size).map { prepareTaskFile(context, it) }
}
