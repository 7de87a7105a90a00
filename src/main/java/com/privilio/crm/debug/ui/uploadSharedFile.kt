/*
 * Uploads one file as a customer attachment in a fixed category, named as keyState's value, a
 * hyphen, and the local file name.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

internal suspend fun uploadSharedFile(
    api: CrmApi,
    chosen: CrmApi.Customer,
    file: SelectedTaskFile,
    keyState: MutableState<String>
) = api.uploadCustomerAttachment(
    chosen.id,
    "其他",
    file.upload(),
    keyState.value + "-" + file.localFile.name
)
