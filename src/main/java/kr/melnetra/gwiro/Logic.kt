package kr.melnetra.gwiro

import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.floor

const val SORT_TODO = "todo"
const val SORT_NEW = "new"
const val SORT_OLD = "old"

val SPEEDS = floatArrayOf(1f, 1.25f, 1.5f, 1.75f, 2f, 0.8f)

const val SKIP_MS = 15_000L
const val STALE_UPLOAD_MS = 24L * 60 * 60 * 1000

private fun Long.pad2(): String = if (this < 10) "0$this" else "$this"

fun fmtTime(sec: Double): String {
    // 음수나 Infinity 가 들어와도 터지거나 "-1:-50"을 찍지 않게 한다.
    val total = if (sec.isNaN() || sec.isInfinite() || sec <= 0) 0L else floor(sec).toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // For example, 3725.9 s gives "1:02:05" and 65 s gives "1:05".
    return if (h > 0) "$h:${m.pad2()}:${s.pad2()}" else "$m:${s.pad2()}"
}

fun fmtSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = bytes.toDouble()
    var i = 0
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    // One decimal is shown only below 10 of a unit above bytes. For example, 1536 gives "1.5 KB"
    // and 10240 gives "10 KB". TB is the largest unit.
    val n = if (i > 0 && v < 10) String.format(Locale.ROOT, "%.1f", v) else Math.round(v).toString()
    return "$n ${units[i]}"
}

/**
 * 목록의 날짜. 올해 글은 "5월 14일", 지난 해는 "2024. 5. 14." 처럼 한국식으로 읽힌다.
 */
fun fmtDate(ms: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
    val t = Instant.ofEpochMilli(ms).atZone(zone)
    val n = Instant.ofEpochMilli(now).atZone(zone)
    return if (t.year == n.year) "${t.monthValue}월 ${t.dayOfMonth}일"
    else "${t.year}. ${t.monthValue}. ${t.dayOfMonth}."
}

/**
 * 총 시간. 분 단위로 반올림하고, 60분부터는 시간을 앞에 붙인다.
 */
fun fmtTotal(sec: Double): String {
    val safe = if (sec.isInfinite() || sec.isNaN() || sec <= 0) 0.0 else sec
    // Rounds half up. 90 s gives "2분", and 3690 s is 61.5 minutes, which gives "1시간 2분".
    val m = Math.round(safe / 60)
    return if (m >= 60) "${m / 60}시간 ${m % 60}분" else "${m}분"
}

fun fmtSpeed(s: Float): String {
    return "${s}×"
}

fun nextSpeed(cur: Float): Float {
    val i = SPEEDS.indexOfFirst { it == cur }
    // An unknown speed gives index -1, which maps to 1f. After the last entry, 0.8f, it wraps back
    // to 1f.
    return SPEEDS[(i + 1).coerceAtLeast(0) % SPEEDS.size]
}

/** 저장된 값이 목록에 없는 배속이면 1배속으로 돌린다. */
fun validSpeed(s: Float): Float = if (SPEEDS.any { it == s }) s else 1f

/**
 * 이어듣기 위치. 손상된 값(음수·Infinity)은 0 으로 보고,
 * 다 들었거나 끝나기 5초 전을 넘긴 곳은 처음부터 틀어 준다.
 */
fun resumeSec(item: Item): Double {
    val pos = if (item.position.isInfinite() || item.position.isNaN() || item.position <= 0) 0.0 else item.position
    // With a duration of 100, any position above 95 counts as finished. An unknown duration (0 or
    // less) never does.
    val nearEnd = item.duration > 0 && pos > item.duration - 5
    return if (item.done || nearEnd) 0.0 else pos
}

fun sortItems(items: List<Item>, mode: String): List<Item> {
    val newFirst = compareByDescending<Item> { it.createdAt }
    return when (mode) {
        SORT_OLD -> items.sortedBy { it.createdAt }
        // 들을 것이 위로, 다 들은 것은 밑으로. 같은 묶음 안에서는 새 순.
        SORT_TODO -> items.sortedWith(compareBy<Item> { it.done }.then(newFirst))
        else -> items.sortedWith(newFirst)
    }
}

/**
 * 재생 대기열. 지금 틀 글로 시작해, 그 뒤에 놓인 글 가운데
 * 재생할 수 있고 아직 다 듣지 않은 글이 순서대로 잇는다.
 */
fun buildQueue(sorted: List<Item>, startId: String): List<Item> {
    val startIndex = sorted.indexOfFirst { it.id == startId }
    if (startIndex < 0) return emptyList()
    // The starting item is always included, even if it is done or not playable. An id that isn't
    // in the list gives an empty queue.
    return listOf(sorted[startIndex]) + sorted.subList(startIndex + 1, sorted.size)
        .filter { it.playable && !it.done }
}

/**
 * 미리 받아 둘 글. 소리가 준비됐고 아직 다 듣지 않은 글만, 최신순으로, 상한까지만 추린다.
 */
fun prefetchList(items: List<Item>, capBytes: Long): List<Item> {
    val out = ArrayList<Item>()
    val candidates = items
        .filter { it.audioReady && !it.done && it.audioSize > 0 }
        .sortedByDescending { it.createdAt }
    var sum = 0L
    for (item in candidates) {
        // This uses continue rather than break, so a smaller, older item can still fill leftover
        // room. With a cap of 100 and newest-first sizes 80, 30 and 15, it keeps 80 and 15.
        if (sum + item.audioSize > capBytes) continue
        sum += item.audioSize
        out.add(item)
    }
    return out
}

/** 목록의 상태 표시. (종류, 글) 묶음으로 돌려준다. */
fun statusTags(item: Item, now: Long = System.currentTimeMillis()): List<Pair<String, String>> = buildList {
    if (item.videoState == "failed") {
        add("bad" to "원본 올리기 실패")
    } else if (!item.videoReady) {
        // An upload that hasn't become ready within 24 hours of the last update is shown as
        // stalled.
        add(if (now - item.updatedAt < STALE_UPLOAD_MS) "wait" to "원본 올리는 중" else "bad" to "올리다 멈춤")
    }
    if (item.videoReady && !item.audioReady) add("" to "원본 소리로 재생")
    if (item.done) add("done" to "다 들음")
}

fun rowMeta(item: Item, downloaded: Boolean, dlPct: Int?, now: Long = System.currentTimeMillis()): String {
    val parts = ArrayList<String>(4)
    parts += fmtDate(item.createdAt, now)
    if (item.duration > 0) parts += fmtTime(item.duration)
    val size = when {
        item.audioReady -> item.audioSize
        item.videoReady -> item.videoSize
        else -> 0L
    }
    if (size > 0) parts += fmtSize(size)
    // A download in progress takes the place of the "받아 둠" label.
    when {
        dlPct != null -> parts += "받는 중 $dlPct%"
        downloaded -> parts += "받아 둠"
    }
    return parts.joinToString(" · ")
}

fun librarySummary(items: List<Item>): String = when {
    items.isEmpty() -> "아직 비어 있습니다"
    else -> {
        // Non-finite or non-positive durations count as zero toward the total.
        val totalSec = items.sumOf { if (it.duration.isFinite() && it.duration > 0) it.duration else 0.0 }
        "${items.size}개 · ${fmtTotal(totalSec)} · 안 들은 것 ${items.count { !it.done }}개"
    }
}

/**
 * 임시 파일에 받아 쓴 뒤 제자리로 바꾼다. 그래야 중간에 끊긴 쓰기가
 * 진짜 파일을 반쯤 쓴 채로 남기지 않는다.
 */
fun File.writeAtomic(text: String) {
    val dir = absoluteFile.parentFile ?: throw IOException("폴더가 없습니다: $path")
    dir.mkdirs()
    val tmp = File(dir, "$name.tmp")
    tmp.writeText(text, Charsets.UTF_8)
    // If the target exists, renameTo can fail on some platforms. Between the delete and the retry,
    // no file exists at this path.
    if (!tmp.renameTo(this)) {
        // 있는 파일 위로 이름 바꾸기가 안 되면 지우고 한 번 더 해 본다.
        delete()
        if (!tmp.renameTo(this)) {
            tmp.delete()
            throw IOException("파일을 바꾸지 못했습니다: $name")
        }
    }
}
