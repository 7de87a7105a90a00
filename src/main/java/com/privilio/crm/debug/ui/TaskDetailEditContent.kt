/*
 * Renders the form for editing an existing task inside the caller's column. Every value it shows
 * or changes lives in MutableState owned by the caller, so the function keeps no state of its own.
 * Each text field writes back through a small change handler, and all inputs lock while busy is
 * true. New attachments come from the file picker or the camera and are added to editFiles, and
 * each one can be removed before saving. The save button passes all of this state to
 * SaveEditAction along with api, taskId and onUnauthorized.
 */
package com.privilio.crm.debug.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver lets the caller place this form directly in its own Column. The caller
 * must keep the states passed in alive across recompositions, because this function only reads and
 * writes them.
 */
@Composable
internal fun ColumnScope.TaskDetailEditContent(
    editTitle: MutableState<String>,
    busy: MutableState<Boolean>,
    editDueDate: MutableState<String>,
    editProblem: MutableState<String>,
    editNextAction: MutableState<String>,
    editResult: MutableState<String>,
    loadingFiles: MutableState<Boolean>,
    editFiles: MutableState<List<SelectedTaskFile>>,
    editFilePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    detail: MutableState<CrmApi.TaskDetail?>,
    info: MutableState<String?>,
    api: CrmApi,
    taskId: String,
    editing: MutableState<Boolean>,
    onUnauthorized: () -> Unit
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "修改任务",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // While busy is true every field is disabled, so the values cannot change while an action
        // that uses busy is running.
        OutlinedTextField(
            value = editTitle.value,
            onValueChange = EditTitleSetter(editTitle),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            singleLine = true,
            label = { Text("任务标题") }
        )
        // The due date is taken as plain single-line text, and this form does no format check on
        // it.
        OutlinedTextField(
            value = editDueDate.value,
            onValueChange = EditDueDateChange(editDueDate),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            singleLine = true,
            label = { Text("截止日期") }
        )
        // The multi-line fields differ only in minLines, which sets their starting height. This
        // one starts at three lines.
        OutlinedTextField(
            value = editProblem.value,
            onValueChange = EditProblemChange(editProblem),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("问题描述") },
            minLines = 3
        )
        OutlinedTextField(
            value = editNextAction.value,
            onValueChange = EditNextActionChange(editNextAction),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("下一步动作") },
            minLines = 2
        )
        OutlinedTextField(
            value = editResult.value,
            onValueChange = EditResultChange(editResult),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("处理结果") },
            minLines = 2
        )
        Text(
            text = "追加任务图片、文档（原有附件保留）"
        )
        // This is the total byte size of the files queued in this session, recomputed on each
        // recomposition. For example, two queued files of 10485760 bytes each give 20971520.
        val editFileBytes = editFiles.value.sumOf { it.size }
        // At most 5 attachments can be added
        OutlinedButton(
            onClick = PickEditFiles(editFilePicker),
            enabled = !busy.value && !loadingFiles.value && editFiles.value.size < 5,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color(
                    0xFFEFF6FF
                ),
                contentColor = Color(0xFF1D4ED8)
            )
        ) {
            // The label shows the queued count against the cap, for example 3/5. While a file is
            // being read it shows a loading message instead.
            Text(
                if (loadingFiles.value) "正在读取文件…" else "选择文件（${editFiles.value.size}/5）"
            )
        }
        // The camera uses the same enable rule as the picker, so both sources share the five-file
        // cap. That cap counts only files added here, not attachments the task already has. With
        // the 20971520 bytes from the example above, the camera gets 52428800 - 20971520 =
        // 31457280 bytes of room. The callbacks report reading progress, append the captured files
        // and publish any error.
        TaskCameraButton(
            !busy.value && !loadingFiles.value && editFiles.value.size < 5,
            // Remaining room within the 50 MB total attachment limit
            52428800L - editFileBytes,
            { loadingFiles.value = it },
            { editFiles.value = editFiles.value + it },
            { error.value = it }
        )
        // Rows follow the list order, and each remove action captures its row's index at
        // composition time. After a removal the list recomposes, so the indexes are rebuilt.
        editFiles.value.forEachIndexed { index, file ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = file.filename,
                    modifier = Modifier.weight(1f)
                )
                // Removing a file is blocked only while busy is true, not while files are loading.
                TextButton(
                    onClick = RemoveEditFileAction(editFiles, index),
                    enabled = !busy.value,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color(
                            0xFFFEF2F2
                        ),
                        contentColor = Color(0xFFB91C1C)
                    )
                ) {
                    Text("移除")
                }
            }
        }
        // Saving is disabled while a file read is still running, so a selection that is only
        // partly loaded cannot be submitted.
        Button(
            onClick = SaveEditAction(
                scope, detail, editTitle, editDueDate, editProblem, editNextAction, editResult,
                error, busy, info, api, taskId, editFiles, editing, onUnauthorized
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !loadingFiles.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(
                    0xFF15803D
                ),
                contentColor = Color.White
            )
        ) {
            Text("保存修改")
        }
    }
}
