/*
 * Collects the server address, username and password, prefilled from the stored base URL and any
 * remembered login, and signs in through CrmApi. On a press, the base URL is stored first and the
 * login request runs on the IO dispatcher. Only after that request returns is the remembered login
 * saved and onLoggedIn called, and any exception becomes the on-screen error.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 登录：服务器地址写入 TokenStore.baseUrl，记住密码按该地址保存；成功后 onLoggedIn。 */
@Composable
fun LoginScreen(api: CrmApi, tokenStore: TokenStore, onLoggedIn: () -> Unit) {
    // Read once per screen instance: either a pair of username and password, or null when none is
    // stored.
    val remembered = remember { tokenStore.rememberedLogin() }
    var server by remember { mutableStateOf(tokenStore.baseUrl) }
    var username by remember { mutableStateOf(remembered?.first.orEmpty()) }
    var password by remember { mutableStateOf(remembered?.second.orEmpty()) }
    // The checkbox starts ticked exactly when a remembered login was found.
    var remember by remember { mutableStateOf(remembered != null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("登录 CRM", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(remember, { remember = it }); Text("记住密码") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                scope.launch {
                    busy = true; error = null
                    try {
                        // Written before the request and left in place even if login fails.
                        tokenStore.baseUrl = server
                        // The username is trimmed for both login and saving; the password is sent
                        // exactly as typed.
                        withContext(Dispatchers.IO) { api.login(username.trim(), password) }
                        // Reached only after a successful login; the remember flag is passed
                        // through for TokenStore to act on.
                        tokenStore.saveRememberedLogin(username.trim(), password, remember)
                        onLoggedIn()
                    } catch (e: Exception) { error = e.message ?: "登录失败" } finally { busy = false }
                }
            },
            enabled = !busy && server.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { if (busy) CircularProgressIndicator() else Text("登录") }
    }
}
