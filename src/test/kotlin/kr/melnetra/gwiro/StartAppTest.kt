package kr.melnetra.gwiro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example: the app as Android starts it, against the stand-in server. With no token
 * stored the launcher opens the sign-in screen, whose picture goes to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsOnTheSignInScreen() {
        Host.setUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = Host.follow(main, LoginActivity::class.java)
        Host.waitFor(500) { false }
        val root = login.window.decorView
        assertEquals("코드로 로그인", login.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.code).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.go).visibility)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.tearDown()
    }
}
