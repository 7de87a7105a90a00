package com.privilio.crm.debug

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the stand-in server on 127.0.0.1 (port from -Dcrm.port, a free one by default) and
 * MainActivity under Robolectric, its host here; it logs in as -Dcrm.user (manager by default) and writes
 * target/start.png of the screen it then shows. Not a test: Surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        server.stop()
        server.start(System.getProperty("crm.port", "0").toInt())
        println("CRM stand-in server at ${server.url}")
        login(System.getProperty("crm.user", "manager"))
        waitFor("刷新")
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { decor.draw(Canvas(bitmap)) }
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity's screen: ${file.absolutePath}")
    }
}
