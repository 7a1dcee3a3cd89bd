package kr.melnetra.gwiro

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 디바이스에 받아둔 소리 파일들을 관리한다.
 * 한 권 = {id}.audio 단일 파일. 받는 중 = {id}.part (Range 로 이어받기 위해 .audio 와 다른 이름).
 * 완성되면 .part -> .audio 로 rename.
 * 파일만으로 상태가 정해지므로 별도 상태 파일이 없다.
 */
class Downloads(private val dir: File, private val http: OkHttpClient, private val api: Api) {
  enum class Result { DONE, STOPPED, GONE }

  // 진행 중인 받기의 id -> 진행률(%).
  private val _active = MutableStateFlow<Map<String, Int>>(emptyMap())
  val active: StateFlow<Map<String, Int>> = _active.asStateFlow()
  private val _version = MutableStateFlow(0)
  val version: StateFlow<Int> = _version.asStateFlow()
  private val fetching = ConcurrentHashMap.newKeySet<String>()

  fun file(id: String) = File(dir, "${Api.checkId(id)}.audio")
  private fun part(id: String) = File(dir, "${Api.checkId(id)}.part")

  /** 크기가 서버 기록과 맞는 완성 파일, 없으면 null. */
  fun readyFile(item: Item): File? =
    if (item.audioReady && item.audioSize > 0 && file(item.id).length() == item.audioSize)
      file(item.id) else null

  fun isReady(item: Item) = readyFile(item) != null

  /**
   * 소리 파일을 받는다 — stop() 이 true 가 되면 멈춘다(남은 파트는 Range 로 이어받음).
   * 한 id 의 동시 받기는 스킵(STOPPED). 받은 크기가 서버의 audio_size 와
   * 일치할 때만 .audio 로 이름을 바꾼다.
   * 도중 종료는 예외가 아니라 STOPPED — 부분 파일은 이어받으려 남긴다.
   * 소리가 준비되지 않았으면 GONE.
   */
  fun fetch(item: Item, stop: () -> Boolean = { false }): Result {
    if (!item.audioReady || item.audioSize <= 0) return Result.GONE
    // A second call for the same id returns at once without touching that id's files.
    if (!fetching.add(item.id)) return Result.STOPPED
    try {
      return fetchOne(item, stop)
    } finally {
      fetching.remove(item.id)
      _active.update { it - item.id }
    }
  }

  private fun fetchOne(item: Item, stop: () -> Boolean): Result {
    dir.mkdirs()
    val size = item.audioSize
    val ready = file(item.id)
    // A missing file has length 0 and fetch only calls this with size > 0, so absence never counts
    // as done.
    if (ready.length() == size) return Result.DONE // 이미 받은 상태
    if (ready.exists()) ready.delete() // 크기가 맞지 않는 옛 파일
    val part = part(item.id)
    var offset = part.length()
    if (offset > size) { // 서버 크기보다 큰 파트는 버린다
      part.delete()
      offset = 0L
    }
    // A part already equal to size skips the request and is only renamed.
    if (offset < size) {
      val request = Request.Builder().url(api.audioUrl(item.id))
        // 압축 전송으로 Range 오프셋이 디코딩된 길이와 어긋나는 걸 막는다.
        .header("Accept-Encoding", "identity")
        .apply { if (offset > 0) header("Range", "bytes=$offset-") }
        .build()
      var overrun = false
      http.newCall(request).execute().use { resp ->
        when (resp.code) {
          // Resetting offset also makes the stream below open without append, so the old part is
          // overwritten from its start.
          200 -> offset = 0L // 서버가 Range 를 무시 — 처음부터 받는다
          206 -> {
            // 응답 시작 위치가 파트 길이와 다르면 이어붙일 수 없으니 파트를 버린다.
            val from = CONTENT_RANGE.find(resp.header("Content-Range") ?: "")
              ?.groupValues?.get(1)?.toLongOrNull()
            // A missing or unparsable Content-Range gives null, which never equals offset, so the
            // part is dropped too.
            if (from != offset) {
              part.delete()
              return Result.STOPPED
            }
          }
          404 -> return Result.GONE // 서버에서 사라짐
          416 -> { // Range 가 크기를 넘어섬 — 그 파트를 버린다
            part.delete()
            return Result.STOPPED
          }
          401 -> throw AuthError()
          else -> throw IOException("소리 파일을 받지 못했습니다(${resp.code})")
        }
        val body = resp.body ?: throw IOException("빈 응답")
        FileOutputStream(part, offset > 0).use { out ->
          body.byteStream().use { input ->
            val buf = ByteArray(65536)
            var shownPct = -1
            while (true) {
              if (stop()) return Result.STOPPED
              val n = input.read(buf)
              if (n < 0) break
              // Checked before writing, so bytes past the server size never reach the part file.
              if (offset + n > size) {
                overrun = true
                break
              }
              out.write(buf, 0, n)
              offset += n
              // Whole percent of size, pushed only when it changes; e.g. 512 of 2048 bytes gives
              // 25.
              val pct = (offset * 100 / size).toInt()
              if (pct != shownPct) {
                shownPct = pct
                _active.update { it + (item.id to pct) }
              }
            }
          }
        }
      }
      if (overrun) {
        // 서버 기록보다 큰 파일이 왔다 — 파트를 버리고 오류로 알린다.
        part.delete()
        throw IOException("받은 파일 크기가 서버 기록과 다릅니다")
      }
    }
    // A body that ended early leaves the part in place for a later Range resume.
    if (offset != size) return Result.STOPPED
    if (!part.renameTo(ready)) { // 대상이 남아 있으면 지우고 다시 시도
      ready.delete()
      if (!part.renameTo(ready)) throw IOException("받은 파일을 옮기지 못했습니다")
    }
    _version.update { it + 1 }
    return Result.DONE
  }

  fun delete(id: String) {
    file(id).delete()
    part(id).delete()
    _version.update { it + 1 }
  }

  /**
   * 디바이스에 받아둔 파일을 모두 지운다(서버 원본은 그대로). except 에 든 id 의 파일은
   * 건드리지 않는다. 반환: 지운 .audio 파일 수.
   */
  fun clearAll(except: Set<String> = emptySet()): Int {
    var n = 0
    dir.listFiles()?.forEach { f ->
      val id = f.name.substringBefore('.')
      if (id in except) return@forEach
      // Only .audio files that were actually deleted are counted.
      if (f.delete() && f.name.endsWith(".audio")) n++
    }
    _version.update { it + 1 }
    return n
  }

  /**
   * 서버 현재 목록 기준으로 잔여물 정리. keep 에 든 id 의 파일은 건드리지 않는다.
   * 그 밖에는 아직 끝나지 않았고 소리가 준비된 항목의, 크기가 맞는 .audio 와
   * 서버 크기를 넘지 않는 .part 만 남긴다. 무언가 지웠으면 version 을 올린다.
   */
  fun cleanup(items: List<Item>, keep: Set<String>) {
    val byId = items.associateBy { it.id }
    var changed = false
    dir.listFiles()?.forEach { f ->
      val id = f.name.substringBefore('.')
      if (id in keep) return@forEach
      val item = byId[id]
      val retain = item != null &&
        !item.done && item.audioReady && when {
          f.name == "$id.audio" -> f.length() == item.audioSize
          f.name == "$id.part" -> f.length() <= item.audioSize
          else -> false
        }
      if (!retain && f.delete()) changed = true
    }
    if (changed) _version.update { it + 1 }
  }

  fun usedBytes(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0

  fun readyCount(): Int = dir.listFiles()?.count { it.name.endsWith(".audio") } ?: 0

  fun freeBytes(): Long {
    dir.mkdirs() // 없는 경로는 usableSpace 가 0 을 돌려준다
    return dir.usableSpace
  }

  companion object {
    /**
     * Group 1 is the first byte offset of the returned range.
     */
    private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
  }
}
