package com.privilio.crm.debug

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.privilio.crm.debug.data.TokenStore
import com.privilio.crm.debug.ui.WechatShare
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.crmserver.CrmServer
import stubs.keystore.FakeAndroidKeyStore

/** MainActivity under Robolectric against a fresh in-process stand-in server, with the keystore stand-in installed first. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: CrmServer
    private var snapshotWrites: ObserverHandle? = null

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // Logging in starts the task-event poll. WorkManager is one per process and Robolectric creates no
            // manifest provider to start it: each test gets its own, over its own application, through the library.
            WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), Configuration.Builder().build()))
            // FileProvider keeps its roots per authority for the whole process, while each test's application has its own folders.
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
            server = CrmServer().also { it.start() }
            // What Compose's own global snapshot manager does on a device: state written outside a
            // composition (say, from a network thread) is applied on the main thread. Its own one
            // doesn't survive Robolectric's reset of the main looper between tests.
            snapshotWrites = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
        }

        override fun after() {
            server.stop()
            snapshotWrites?.dispose()
            WechatShare.clear()
        }
    }

    // Effects and the screens' coroutines run on the main thread, as on a device: the rule's own unconfined test
    // dispatcher would go on with a coroutine on the thread that ended its withContext(Dispatchers.IO) block, and
    // navigating from there fails (NavController's lifecycles are main-thread only).
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)

    val tokenStore: TokenStore get() = TokenStore(compose.activity)

    /** Logs in through the login screen and waits for the home screen. */
    fun login(username: String = "manager", password: String = "${username}123", expectHome: Boolean = true) {
        compose.onNodeWithText("服务器地址").performTextReplacement(server.url)
        compose.onNodeWithText("用户名").performTextReplacement(username)
        compose.onNodeWithText("密码").performTextInput(password)
        tap("登录")
        if (expectHome) waitFor("工作台")
    }

    /** Clicks the node with this text, scrolled into view first where it sits in a scrolling list. */
    fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Waits for a condition off the screen (the server's store, say), letting the main thread run meanwhile. */
    fun eventually(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Waits until a node shows this text (substring), as screens load off the main thread. */
    fun waitFor(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }
}
