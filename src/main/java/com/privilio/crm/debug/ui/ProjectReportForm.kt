/*
 * A Compose form for a project stage report. Stage and progress are seeded from `raw`, while
 * report date, summary, risks and next steps start fresh as remembered local state. Submitting
 * builds a new JSONObject and passes it to `submit`. Every input and the submit button are
 * disabled while `busy` is true or when `progress_mode` is "task_weighted". Submission is also
 * gated by a validity check that is recomputed on each recomposition.
 */
package com.privilio.crm.debug.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun ProjectReportForm(raw: JSONObject, busy: Boolean, submit: (JSONObject) -> Unit) {
    val context = LocalContext.current
    // `remember` has no key, so `raw` is read only on first composition and later changes to it
    // don't reset the fields.
    var stage by remember { mutableStateOf(raw.optString("project_stage", "立项")) }
    // Progress is held as text so any typed input is accepted, and is only range-checked when
    // computing `valid`.
    var progress by remember { mutableStateOf(raw.optString("progress_percent", "0")) }
    // Defaults to today's date, formatted with Locale.ROOT so the digits stay ASCII.
    var reportDate by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())) }
    var summary by remember { mutableStateOf("") }
    var risks by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var stageMenu by remember { mutableStateOf(false) }
    // In this mode the form is read-only and only the explanatory text is shown above it.
    val automatic = raw.optString("progress_mode") == "task_weighted"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (automatic) Text("当前按任务权重计算进度，请在 PC 端进度设置中切回手动后提交阶段汇报。")
        Box {
            OutlinedButton(onClick = { stageMenu = true }, enabled = !busy && !automatic) { Text("阶段：$stage") }
            DropdownMenu(expanded = stageMenu, onDismissRequest = { stageMenu = false }) {
                listOf("立项","需求确认","方案设计","开发实施","试制/测试","交付验收","运维/复盘","暂停","关闭").forEach {
                    DropdownMenuItem(text = { Text(it) }, onClick = { stage = it; stageMenu = false })
                }
            }
        }
        // The picker opens on the current `reportDate`. Its month is zero-based, so picking March
        // gives m = 2, which is stored as "-03-".
        OutlinedButton(onClick = {
            val calendar = Calendar.getInstance()
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(reportDate)?.let { calendar.time = it }
            DatePickerDialog(context, { _, y, m, d -> reportDate = String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d) }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE]).show()
        }, enabled = !busy && !automatic) { Text("汇报日期：$reportDate") }
        OutlinedTextField(progress, { progress = it }, label = { Text("进度 %：0-100") }, enabled = !busy && !automatic)
        OutlinedTextField(summary, { summary = it }, Modifier.fillMaxWidth(), label = { Text("阶段概括") }, enabled = !busy && !automatic)
        OutlinedTextField(risks, { risks = it }, Modifier.fillMaxWidth(), label = { Text("风险") }, enabled = !busy && !automatic)
        OutlinedTextField(next, { next = it }, Modifier.fillMaxWidth(), label = { Text("下一步") }, enabled = !busy && !automatic)
        // For example, progress "101" or "abc" fails, and a summary of only spaces fails
        // `isNotBlank`. The 2000-character limits apply to the untrimmed text.
        val valid = !busy && !automatic && (progress.toIntOrNull()?.let { it in 0..100 } == true) && summary.isNotBlank() && summary.length <= 2000 && risks.length <= 2000 && next.length <= 2000
        // `toInt()` cannot throw here because `valid` already required `toIntOrNull` to succeed.
        // Text fields are trimmed, while stage and date are sent as they are.
        Button(onClick = { submit(JSONObject().put("project_stage", stage).put("progress_percent", progress.toInt()).put("report_date", reportDate).put("summary", summary.trim()).put("risks", risks.trim()).put("next_steps", next.trim())) }, enabled = valid) { Text("提交阶段汇报") }
        Text("提交后更新项目阶段和进度；100% 不会自动验收。", style = MaterialTheme.typography.bodySmall)
    }
}
