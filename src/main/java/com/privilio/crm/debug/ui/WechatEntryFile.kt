/*
 * Prepares a shared file by handing the context and uri straight to prepareTaskFile, unchanged.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri

internal suspend fun prepareWechatFile(context: Context, uri: Uri): SelectedTaskFile =
    prepareTaskFile(context, uri)
