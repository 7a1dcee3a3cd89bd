package kr.melnetra.gwiro

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProgressStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private var answer: () -> Answer = { Answer(200, """{"applied":true}""") }
    private var lost = 0
    private var token = true
    private val sent = mutableListOf<String>()
    /** Scheduled flushes never run (cancelled scope): only the test's own flush() calls send. */
    private val store by lazy {
        ProgressStore(File(tmp.root, "progress.json"), Api(BASE, fakeHttp { sent += it.url.pathSegments[2]; answer() }),
            { token }, { lost++ }, CoroutineScope(Job().apply { cancel() }))
    }
    private val item = Item(ID, "t", duration = 100.0, positionAt = 500)

    @Test fun recordKeepsTimesRisingAndAnUnsentDone() {
        store.record(ID, 10.0, done = true, now = 1000)
        store.record(ID, 20.0, done = false, now = 900)
        assertEquals(ProgressStore.Rec(20.0, 1001, done = true, pending = true), store.get(ID))
        runBlocking { store.flush() }
        store.record(ID, Double.NaN, done = false, now = 1001)
        assertEquals(ProgressStore.Rec(0.0, 1002, done = false, pending = true), store.get(ID))
        val reloaded = ProgressStore(File(tmp.root, "progress.json"), Api(BASE, fakeHttp { Answer(500) }), { true }, {}, CoroutineScope(Job()))
        reloaded.load()
        assertEquals(store.get(ID), reloaded.get(ID))
    }

    @Test fun overlayAndPrune() {
        store.record(ID, 30.0, done = true, now = 500)
        assertEquals(item, store.overlay(item))
        store.record(ID, 40.0, done = false, now = 600)
        assertEquals(item.copy(position = 40.0, positionAt = 600, done = true), store.overlay(item))
        store.prune(listOf(item.copy(positionAt = 9999)))
        assertTrue(store.get(ID) != null)
        runBlocking { store.flush() }
        store.prune(listOf(item.copy(positionAt = 599)))
        assertTrue(store.get(ID) != null)
        store.prune(listOf(item.copy(positionAt = 600)))
        assertNull(store.get(ID))
        store.record(ID, 1.0, done = false)
        store.prune(emptyList())
        assertNull(store.get(ID))
    }

    private fun flushWith(a: () -> Answer): ProgressStore.Rec? {
        store.record(ID, 5.0, done = false, now = 100)
        answer = a
        runBlocking { store.flush() }
        return store.get(ID)
    }

    @Test fun flushOutcomes() {
        assertFalse(flushWith { Answer(200, """{"applied":true}""") }!!.pending)
        assertNull(flushWith { Answer(200, """{"applied":false}""") })
        assertNull(flushWith { Answer(400) })
        assertNull(flushWith { Answer(404) })
        assertTrue(flushWith { Answer(503) }!!.pending)
        assertTrue(flushWith { throw IOException("offline") }!!.pending)
        assertEquals(0, lost)
        assertTrue(flushWith { Answer(401) }!!.pending)
        assertEquals(1, lost)
        token = false
        sent.clear()
        assertTrue(flushWith { Answer(200, """{"applied":true}""") }!!.pending)
        assertTrue(sent.isEmpty())
    }
}
