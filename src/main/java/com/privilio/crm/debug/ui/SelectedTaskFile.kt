package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import java.io.File

data class SelectedTaskFile(
    val filename: String,
    val localFile: File,
    val compressed: Boolean,
) {
    /**
     * Queried from disk on each access; a missing file gives 0.
     */
    val size: Long get() = localFile.length()
    /**
     * Rereads the whole file into memory on every access.
     */
    val bytes: ByteArray get() = localFile.readBytes()
    /** An upload backed by [localFile] rather than by in-memory bytes. */
    fun upload(): CrmApi.AttachmentUpload = CrmApi.AttachmentUpload(filename, file = localFile)
}
