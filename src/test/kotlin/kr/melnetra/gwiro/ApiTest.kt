package kr.melnetra.gwiro

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    private fun api(answer: (okhttp3.Request) -> Answer) = Api(BASE, fakeHttp(answer = answer))
    private inline fun <reified E : Throwable> fails(crossinline block: suspend () -> Unit): E =
        try { runBlocking { block() }; throw AssertionError("no error") } catch (e: Throwable) { e as? E ?: throw e }

    @Test fun statusesMapToTheirErrors() {
        val wrong = fails<ApiError> { api { Answer(401, """{"error":"틀림","left":3}""") }.login("1", "x") }
        assertTrue(wrong !is AuthError)
        assertEquals(listOf("틀림", 3, null), listOf(wrong.message, wrong.left, wrong.retryMinutes))
        val locked = fails<ApiError> { api { Answer(429, """{"error":"잠김","retryMinutes":10}""") }.login("1", "x") }
        assertEquals(listOf(429, null, 10), listOf(locked.status, locked.left, locked.retryMinutes))
        assertEquals("만료", fails<AuthError> { api { Answer(401, """{"error":"만료"}""") }.me() }.message)
        assertEquals("없음", fails<NotFoundError> { api { Answer(404, """{"error":"없음"}""") }.item(ID) }.message)
    }

    @Test fun blankAndHtmlBodies() {
        assertEquals("서버 오류(502)", fails<ApiError> { api { Answer(502, "<html>bad gateway</html>") }.items() }.message)
        assertEquals("서버 오류(401)", fails<AuthError> { api { Answer(401, "") }.me() }.message)
        assertTrue(runBlocking { api { Answer(200, "") }.items() }.isEmpty())
        assertNull(runBlocking { api { Answer(200, "<html/>") }.appRelease() })
    }

    @Test fun aTokenOfTheWrongLengthIsRefused() {
        fails<ApiError> { api { Answer(200, """{"token":"short"}""") }.login("1", "x") }
        val t = "t".repeat(20)
        assertEquals(t, runBlocking { api { Answer(200, """{"token":"$t"}""") }.login("1", "x") })
    }

    @Test fun tokensGoOnlyToTheServersOrigin() {
        var seen: String? = null
        var token: String? = "secret"
        val http = fakeHttp(AuthInterceptor(BASE.toHttpUrl()) { token }) { seen = it.header("Authorization"); Answer(200) }
        fun call(url: String, auth: String? = null): String? {
            http.newCall(okhttp3.Request.Builder().url(url).apply { auth?.let { header("Authorization", it) } }.build()).execute().close()
            return seen
        }
        assertEquals("Bearer secret", call("$BASE/api/items"))
        assertNull(call("http://audio-server.example/api/items"))
        assertNull(call("$BASE:8443/api/items"))
        assertNull(call("https://other.example/api/items"))
        assertEquals("Basic x", call("$BASE/api/items", "Basic x"))
        token = ""
        assertNull(call("$BASE/api/items"))
    }
}
