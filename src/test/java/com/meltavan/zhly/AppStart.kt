/*
 * Opens the login screen under Robolectric beside BackendServer and waits for its upApp call. It
 * then prints the title, the calls and the screen's texts, and saves a PNG of the window.
 */
package com.meltavan.zhly

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meltavan.zhly.login.LoginActivity
import org.junit.Test
import java.io.File

/** The README's start command: the launcher beside the backend stand-in; prints the screen's texts, saves its picture. */
class AppStart : AppTest() {
    @Test
    fun start() {
        val login = start(LoginActivity::class.java)
        // The request runs on another thread, so waitFor idles the main looper until the server
        // has seen upApp.
        waitFor { "upApp" in server.calls }
        println("== ${login.title} (backend stand-in at ${server.base()}, asked for: ${server.calls})")
        printTexts(login.window.decorView)
        val screen = login.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/start.png")
    }

    private fun printTexts(view: View) {
        // Empty text falls back to the hint, so blank fields still print.
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
