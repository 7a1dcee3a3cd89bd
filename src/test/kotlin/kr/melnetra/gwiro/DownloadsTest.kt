package kr.melnetra.gwiro

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloadsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val data = ByteArray(100) { it.toByte() }
    private val item = Item(ID, "t", audioState = "done", audioSize = 100)
    private var ranges = mutableListOf<String?>()
    private var answer: (Long) -> Answer = { from -> Answer(206, data.copyOfRange(from.toInt(), 100), mapOf("Content-Range" to "bytes $from-99/100")) }
    private val dl by lazy {
        Downloads(tmp.root, fakeHttp { req ->
            val range = req.header("Range")
            ranges += range
            answer(range?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0)
        }, Api(BASE, fakeHttp { Answer(500) }))
    }
    private val part get() = File(tmp.root, "$ID.part")

    @Test fun fetchResumesOrRestarts() {
        part.writeBytes(data.copyOf(40))
        assertEquals(Downloads.Result.DONE, dl.fetch(item))
        assertEquals(listOf("bytes=40-"), ranges)
        assertArrayEquals(data, dl.file(ID).readBytes())
        assertFalse(part.exists())
        dl.delete(ID)
        part.writeBytes(ByteArray(40) { 7 })
        answer = { Answer(200, data) }
        assertEquals(Downloads.Result.DONE, dl.fetch(item))
        assertArrayEquals(data, dl.readyFile(item)!!.readBytes())
    }

    @Test fun fetchDropsOrKeepsThePart() {
        part.writeBytes(data.copyOf(40))
        answer = { Answer(206, data, mapOf("Content-Range" to "bytes 0-99/100")) }
        assertEquals(Downloads.Result.STOPPED, dl.fetch(item))
        assertFalse(part.exists())
        part.writeBytes(data.copyOf(40))
        answer = { Answer(416) }
        assertEquals(Downloads.Result.STOPPED, dl.fetch(item))
        assertFalse(part.exists())
        answer = { Answer(200, data.copyOf(60)) }
        assertEquals(Downloads.Result.STOPPED, dl.fetch(item))
        assertEquals(60, part.length())
        part.delete()
        answer = { Answer(200, data + data) }
        try { dl.fetch(item); throw AssertionError("no error") } catch (_: IOException) {}
        assertFalse(part.exists() || dl.file(ID).exists())
        answer = { Answer(404) }
        assertEquals(Downloads.Result.GONE, dl.fetch(item))
        try { answer = { Answer(401) }; dl.fetch(item); throw AssertionError("no error") } catch (_: AuthError) {}
    }

    @Test fun aSecondFetchOfTheSameIdStops() {
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        answer = { inside.countDown(); release.await(); Answer(200, data) }
        var first: Downloads.Result? = null
        val t = thread { first = dl.fetch(item) }
        inside.await()
        assertEquals(Downloads.Result.STOPPED, dl.fetch(item))
        release.countDown()
        t.join()
        assertEquals(Downloads.Result.DONE, first)
    }

    @Test fun cleanupAndClearAll() {
        val other = "fedcba9876543210"
        val keep = "00000000000000aa"
        fun f(name: String, size: Int) = File(tmp.root, name).apply { writeBytes(ByteArray(size)) }
        val good = f("$ID.audio", 100)
        val wrong = f("$other.audio", 5)
        val done = f("$other.part", 5)
        val kept = f("$keep.audio", 1)
        dl.cleanup(listOf(item, item.copy(id = other, done = true, audioSize = 5)), setOf(keep))
        assertTrue(good.exists() && kept.exists())
        assertFalse(wrong.exists() || done.exists())
        f("$other.audio", 5)
        f("$other.part", 5)
        assertEquals(2, dl.clearAll(except = setOf(keep)))
        assertEquals(listOf(kept.name), tmp.root.list()!!.toList())
    }
}
