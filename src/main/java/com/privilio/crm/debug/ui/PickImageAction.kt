/*
 * Opens the system picker restricted to image types when invoked.
 */
package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Selected files come back through the launcher's own callback as a list of URIs.
        imagePicker.launch(arrayOf("image/*"))
    }
}
