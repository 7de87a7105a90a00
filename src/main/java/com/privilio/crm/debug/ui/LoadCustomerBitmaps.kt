/*
 * Downloads each listed rich image of a customer one after another and decodes it to a bitmap,
 * keeping the order of ids.
 */
package com.privilio.crm.debug.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadCustomerBitmaps(ids: List<String>, api: CrmApi, customerId: String): List<Bitmap> {
    return ids.mapNotNull { id ->
        val bytes = runCatching { api.downloadCustomerRichImage(customerId, id).bytes }.getOrNull()
        // A failed download or bytes that BitmapFactory cannot decode give null, and mapNotNull
        // drops that id.
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
}
