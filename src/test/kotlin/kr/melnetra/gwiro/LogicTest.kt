package kr.melnetra.gwiro

import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Logic.kt's rules, and the parsing of items and releases. */
class LogicTest {
    private fun item(id: Char, created: Long, done: Boolean = false, audio: String = "done", size: Long = 0) =
        Item("$id".repeat(16), "$id", createdAt = created, done = done, audioState = audio, videoState = audio, audioSize = size)

    @Test fun formatting() {
        assertEquals(listOf("1:02:05", "1:05", "0:00"), listOf(3725.9, 65.0, Double.NaN).map { fmtTime(it) })
        assertEquals(listOf("0 B", "1.5 KB", "10 KB", "1024 TB"), listOf(0L, 1536L, 10240L, 1L shl 50).map { fmtSize(it) })
        assertEquals(listOf("2분", "1시간 2분", "0분"), listOf(90.0, 3690.0, -1.0).map { fmtTotal(it) })
        val day = 1_715_644_800_000L // 2024-05-14
        assertEquals("5월 14일", fmtDate(day, day + 86_400_000, ZoneOffset.UTC))
        assertEquals("2024. 5. 14.", fmtDate(day, day + 365L * 86_400_000, ZoneOffset.UTC))
        assertEquals(listOf(1.25f, 1f, 1f), listOf(1f, 0.8f, 3f).map { nextSpeed(it) })
        assertEquals(listOf(1.5f, 1f), listOf(1.5f, 1.1f).map { validSpeed(it) })
    }

    @Test fun resumeAndRows() {
        val it = Item(ID, "t", duration = 100.0, position = 50.0, audioState = "done", audioSize = 2048)
        assertEquals(listOf(50.0, 0.0, 0.0, 96.0), listOf(it, it.copy(done = true), it.copy(position = 96.0), it.copy(position = 96.0, duration = 0.0)).map { resumeSec(it) })
        assertEquals("1970. 1. 1. · 1:40 · 2.0 KB · 받는 중 25%", rowMeta(it, true, 25, now = 400L * 86_400_000))
        assertEquals("1970. 1. 1. · 1:40 · 2.0 KB · 받아 둠", rowMeta(it, true, null, now = 400L * 86_400_000))
        val now = 10 * STALE_UPLOAD_MS
        assertEquals(listOf("bad" to "원본 올리기 실패"), statusTags(it.copy(videoState = "failed", audioState = "x"), now))
        assertEquals(listOf("wait" to "원본 올리는 중"), statusTags(it.copy(videoState = "pending", updatedAt = now - 1000), now).take(1))
        assertEquals(listOf("bad" to "올리다 멈춤"), statusTags(it.copy(videoState = "pending", updatedAt = 0), now).take(1))
        assertEquals(listOf("" to "원본 소리로 재생", "done" to "다 들음"), statusTags(it.copy(videoState = "done", audioState = "pending", done = true), now))
        assertEquals("2개 · 2분 · 안 들은 것 1개", librarySummary(listOf(it, it.copy(done = true, duration = Double.NaN))))
    }

    @Test fun sortingQueueAndPrefetch() {
        val a = item('a', 1)
        val b = item('b', 2, done = true)
        val c = item('c', 3, audio = "pending")
        val d = item('d', 4)
        val all = listOf(b, d, a, c)
        assertEquals(listOf(d, c, b, a), sortItems(all, SORT_NEW))
        assertEquals(listOf(a, b, c, d), sortItems(all, SORT_OLD))
        assertEquals(listOf(d, c, a, b), sortItems(all, SORT_TODO))
        assertEquals(listOf(b, d), buildQueue(listOf(a, b, c, d), b.id))
        assertEquals(emptyList<Item>(), buildQueue(all, "ffffffffffffffff"))
        val sized = listOf(item('x', 3, size = 80), item('y', 2, size = 30), item('z', 1, size = 15), item('w', 4, size = 5, done = true))
        assertEquals(listOf("x", "z"), prefetchList(sized, 100).map { it.title })
    }

    @Test fun parsingItemsAndReleases() {
        val list = JSONArray("""[{"id":"$ID","origName":"a.mp4","audioState":"","duration":null,"done":null},
            {"id":"0123456789ABCDEF"}, 3, {"id":"${"e".repeat(16)}","title":"t","position":1.5}]""")
        val items = Item.listFromJson(list)
        assertEquals(listOf("a.mp4", "t"), items.map { it.title })
        assertEquals(Item(ID, "a.mp4", origName = "a.mp4"), items[0])
        assertEquals(items[1], Item.fromJson(JSONObject(items[1].toJson().toString())))
        assertEquals("제목 없음", Item.fromJson(JSONObject("""{"id":"$ID"}"""))!!.title)
        fun rel(json: String) = AppRelease.fromJson(JSONObject(json))
        assertEquals(AppRelease(2, "1.1", 10, "ab", "/download/gwiro.apk"),
            rel("""{"available":true,"versionCode":2,"versionName":"1.1","size":10,"sha256":"ab"}"""))
        assertNull(rel("""{"available":false,"versionCode":2}"""))
        assertNull(rel("""{"available":true,"versionCode":0}"""))
        assertNull(rel("""{"available":true,"versionCode":${Int.MAX_VALUE + 1L}}"""))
        assertEquals(mapOf("n" to null, "s" to null, "i" to 2), mapOf("n" to "null", "s" to "\"3\"", "i" to "2.9").mapValues { JSONObject("""{"k":${it.value}}""").intOrNull("k") })
    }
}
