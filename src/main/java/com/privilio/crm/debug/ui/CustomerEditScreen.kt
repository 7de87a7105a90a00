/*
 * Loads one customer's detail and the current user, fills the profile fields and notes, and lets
 * the user edit them and queue images for the rich notes before saving. Each field is a remembered
 * MutableState that the change handlers write and CustomerEditSaveAction reads when Save is
 * pressed, together with the loaded version and an idempotency key. A persistent draft keyed by
 * customer id holds notes, rich text and pending images. The draft is written only after the load
 * succeeds, and once a draft has been restored the load leaves the notes untouched. Picked images
 * are handled in the screen's coroutine scope and added to pendingImages.
 */
package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 编辑客户：负责人或经理可改资料，其他人只改备注；图文备注可插入最多 5 张图片，保存时先上传。
 * 备注、图文备注和待传图片存为草稿，保存成功或点返回时清除。
 */
@Composable
fun CustomerEditScreen(api: CrmApi, id: String, onSaved: () -> Unit, onCancel: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field state is created once per screen instance by its init function and survives
    // recomposition.
    val name = remember(calculation = NameStateInit)
    val shortName = remember(calculation = CustomerEditScreenShortNameState)
    val contact = remember(calculation = ContactStateInit)
    val phone = remember(calculation = PhoneStateInit)
    val mobile = remember(calculation = MobileStateInit)
    val email = remember(calculation = EmailStateInit)
    val region = remember(calculation = CustomerEditScreenRegionState)
    val address = remember(calculation = AddressStateInit)
    val industry = remember(calculation = IndustryStateInit)
    val notes = remember(calculation = NotesStateInit)
    val richText = remember(calculation = CustomerEditScreenRichTextState)
    val idempotencyKey = remember(calculation = IdempotencyKeyInit)
    // Filled from the stored rich notes at load and handed to the save action; the screen only
    // shows its count.
    val richImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val pendingImages = remember { mutableStateOf<List<SelectedTaskFile>>(emptyList()) }
    // Record version from the loaded detail; it is null until the load succeeds and is passed to
    // the save action.
    val version = remember { mutableStateOf<Int?>(null) }
    val canEditProfile = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val restored = remember { mutableStateOf(false) }
    // The callback reads notes and rich text with optString, which gives empty text for a missing
    // key, and rebuilds the pending files from the draft JSON.
    val draft = rememberPersistentDraft(api, "customer-edit-$id") {
        notes.value = it.optString("notes")
        richText.value = it.optString("rich")
        pendingImages.value = restoreDraftFiles(context, it)
        restored.value = true
    }
    // The draft JSON is rebuilt on every recomposition from the current notes, rich text and
    // pending files; enabled stays false until the load finishes, so the pre-load field values are
    // never written as a draft.
    SavePersistentDraft(
        draft,
        JSONObject().put("notes", notes.value).put("rich", richText.value).put("files", draftFiles(pendingImages.value)),
        enabled = loaded.value,
    )
    // Runs once per customer id; a new id restarts the load.
    LaunchedEffect(id) {
        try {
            // The detail and the current user are fetched together off the main thread and
            // destructured from a pair.
            val (detail, user) = withContext(Dispatchers.IO) { CustomerDetailLoader(api, id).load() }
            val c = detail.customer
            name.value = c.name; shortName.value = c.shortName; contact.value = c.contact; phone.value = c.phone
            mobile.value = c.mobile; email.value = c.email; region.value = c.region; address.value = c.address; industry.value = c.industry
            // Managers and the customer's owner may edit the profile; everyone else keeps only the
            // notes fields, and Save is still available to them.
            canEditProfile.value = user.isManager() || c.ownerId == user.id
            version.value = detail.version
            // Images already in the notes stay as their <img> tags, ahead of new ones.
            richImages.value = Regex("<img[^>]+>", RegexOption.IGNORE_CASE).findAll(detail.crmNotesRich).map(MatchResultValue).toList()
            // A restored draft holds unsaved notes, which the stored ones don't replace.
            if (!restored.value) {
                notes.value = detail.crmNotes
                richText.value = richNotesText(detail.crmNotesRich)
            }
            // Reached only when every step above succeeds; it enables Save and draft writing.
            loaded.value = true
        } catch (e: Exception) {
            // On failure loaded stays false, so Save and draft saving remain disabled; handle
            // receives onLogout, the error state and the load message.
            handle(onLogout, error, e, "加载客户失败")
        }
    }
    // OpenMultipleDocuments returns the chosen URIs, and the upload step runs in the screen scope,
    // writing pendingImages and error.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        scope.launch(block = imagePickerUpload(pendingImages, uris, context, error, onLogout))
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Leaving through the back button discards the draft; only an interrupted edit keeps it.
            CustomerEditBackButton(ClearDraftAndDone(draft, onCancel)).Content()
            Text("编辑客户", style = MaterialTheme.typography.titleLarge)
        }
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Profile fields lock while saving or for users without profile rights; the notes fields
        // lock only while saving.
        val profile = canEditProfile.value && !saving.value
        // Shown only after load, because canEditProfile is false until then and the hint would
        // otherwise appear for every user during loading.
        if (loaded.value && !canEditProfile.value) Text("仅负责人或经理可改资料，可编辑备注", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(name.value, NameChangeHandler(name), Modifier.fillMaxWidth(), enabled = profile, label = { Text("客户名称") })
        OutlinedTextField(shortName.value, ShortNameChangeHandler(shortName), Modifier.fillMaxWidth(), enabled = profile, label = { Text("简称") })
        OutlinedTextField(contact.value, ContactChangeHandler(contact), Modifier.fillMaxWidth(), enabled = profile, label = { Text("主联系人") })
        OutlinedTextField(phone.value, PhoneChangeHandler(phone), Modifier.fillMaxWidth(), enabled = profile, label = { Text("电话") })
        OutlinedTextField(mobile.value, MobileChangeHandler(mobile), Modifier.fillMaxWidth(), enabled = profile, label = { Text("手机") })
        OutlinedTextField(email.value, EmailChangeHandler(email), Modifier.fillMaxWidth(), enabled = profile, label = { Text("邮箱") })
        OutlinedTextField(region.value, RegionChangeHandler(region), Modifier.fillMaxWidth(), enabled = profile, label = { Text("地区") })
        OutlinedTextField(address.value, AddressChangeHandler(address), Modifier.fillMaxWidth(), enabled = profile, label = { Text("地址") })
        OutlinedTextField(industry.value, IndustryChangeHandler(industry), Modifier.fillMaxWidth(), enabled = profile, label = { Text("行业") })
        OutlinedTextField(notes.value, NotesChangeHandler(notes), Modifier.fillMaxWidth(), enabled = !saving.value, label = { Text("备注") }, minLines = 3)
        NotesCounter(notes).Content()
        OutlinedTextField(richText.value, RichTextChangeHandler(richText), Modifier.fillMaxWidth(), enabled = !saving.value, label = { Text("图文备注") }, minLines = 3)
        if (richImages.value.isNotEmpty()) Text("已有图片 ${richImages.value.size} 张", style = MaterialTheme.typography.bodySmall)
        // Picking turns off once five images are pending: at size 5 the button is disabled, and
        // removing one enables it again.
        OutlinedButton(onClick = PickImageAction(imagePicker), enabled = !saving.value && pendingImages.value.size < 5) {
            with(PendingImagesLabel(pendingImages)) { Content() }
        }
        // Each pending image gets a removal button bound to its index at the time of composition.
        pendingImages.value.forEachIndexed { i, file ->
            OutlinedButton(onClick = RemovePendingImageAction(pendingImages, i), enabled = !saving.value) {
                with(RemovePendingImageLabel(file)) { Content() }
            }
        }
        // Field states are passed as state objects, so the action reads their values at click
        // time; the idempotency key is passed as its current value.
        Button(
            onClick = CustomerEditSaveAction(
                scope, id, canEditProfile, name, shortName, contact, phone, mobile, email, region, address, industry, notes, richText,
                richImages, pendingImages, version, idempotencyKey.value, draft, api, onUnauthorized = onLogout, saving, error, onDone = onSaved,
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded.value && !saving.value,
            content = saveButtonText(saving),
        )
    }
}
