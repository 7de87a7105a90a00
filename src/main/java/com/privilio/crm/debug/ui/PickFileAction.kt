/*
 * A callback that opens the system document picker through the given launcher, accepting any MIME
 * type.
 */
package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFileAction(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        picker.launch(arrayOf("*/*"))
    }
}
