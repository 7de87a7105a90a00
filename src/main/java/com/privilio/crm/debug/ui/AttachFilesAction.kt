package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class AttachFilesAction(
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        picker.launch(arrayOf("*/*"))
    }
}
