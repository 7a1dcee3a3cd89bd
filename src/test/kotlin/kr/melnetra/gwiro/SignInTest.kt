package kr.melnetra.gwiro

import android.view.View
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 12 and 13: sign in, sign out, and a lost sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = Host.app

    @Before fun setUp() { Host.setUp() }
    @After fun tearDown() = Host.tearDown()

    private fun login(code: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.code).text = code
        a.findViewById<View>(R.id.go).performClick()
        return a
    }

    @Test fun wrongCodeShowsTheTriesLeft() {
        val a = login("000000")
        val error = a.findViewById<TextView>(R.id.error)
        assertTrue(Host.waitFor { error.visibility == View.VISIBLE })
        assertTrue(error.text.toString(), error.text.matches(Regex("코드가 맞지 않습니다\\. \\(남은 기회 \\d번\\)")))
        assertNull(app.prefs.token)
    }

    @Test fun rightCodeOpensTheList() {
        val a = login(Host.CODE)
        assertTrue(Host.waitFor { a.isFinishing })
        val main = Host.follow(a, MainActivity::class.java)
        assertTrue(Host.waitFor { app.library.items.value.size == 3 })
        assertTrue(Host.waitFor { main.b.list.adapter!!.itemCount == 3 })
    }

    @Test fun signOutClearsEverythingAndOpensSignIn() {
        Host.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.waitFor { app.library.items.value.size == 3 })
        val item = app.library.items.value[0]
        app.progress.record(item.id, 1.0, false)
        assertEquals(Downloads.Result.DONE, app.downloads.fetch(item))
        Host.menu(main, R.id.m_logout)
        assertTrue(Host.waitFor { main.isFinishing })
        Host.follow(main, LoginActivity::class.java)
        assertNull(app.prefs.token)
        assertTrue(app.library.items.value.isEmpty() && !File(app.filesDir, "items.json").exists())
        assertNull(app.progress.get(item.id))
        assertTrue(File(app.filesDir, "audio").list().isNullOrEmpty())
    }

    @Test fun aRevokedTokenBringsSignInBack() {
        Host.signIn()
        runBlocking { app.api.logout() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.waitFor { main.isFinishing })
        Host.follow(main, LoginActivity::class.java)
        assertNull(app.prefs.token)
    }
}
