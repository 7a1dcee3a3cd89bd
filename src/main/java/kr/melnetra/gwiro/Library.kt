package kr.melnetra.gwiro

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException

/**
 * 글 목록 저장소. 목록은 이 한 곳의 StateFlow로 모으고, 파일 캐시에 저장한다.
 */
class Library(
    private val file: File,
    private val api: Api,
    private val progress: ProgressStore,
    private val scope: CoroutineScope,
) {
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    // 파일 접근 자체를 직렬화해 옛 스냅샷이 최신 것 위에 덮여쓰이거나
    // tmp가 서로 밟는 일을 막는다.
    private val fileLock = Any()

    fun loadCache() {
        val text = try {
            // A missing, unreadable or malformed cache leaves the current list as it is.
            if (!file.exists()) return
            file.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            return
        }
        // 손상된 캐시가 앱을 죽이게 두지 않는다.
        val list = try {
            Item.listFromJson(JSONArray(text))
        } catch (_: JSONException) {
            return
        }
        _items.value = list
    }

    /** 서버 목록을 새 기준으로 삼는다. */
    suspend fun refresh(): List<Item> = withContext(Dispatchers.IO) {
        val list = api.items()
        // The server list replaces every local edit outright. Progress is then pruned against that
        // same list before it is written out.
        _items.value = list
        progress.prune(list)
        persist()
        list
    }

    fun byId(id: String): Item? = _items.value.firstOrNull { it.id == id }

    fun put(item: Item) {
        // An item whose id is already listed is replaced where it stands, so its position is kept.
        // A new id goes to the front.
        _items.update { old ->
            if (old.any { it.id == item.id }) old.map { if (it.id == item.id) item else it }
            else listOf(item) + old
        }
        persistSoon()
    }

    /** 목록 안의 한 글만 바꾼다. 바뀐 게 있을 때만 쓴다. */
    fun patch(id: String, change: (Item) -> Item) {
        var changed = false
        _items.update { old ->
            old.map {
                if (it.id == id) {
                    changed = true
                    change(it)
                } else it
            }
        }
        if (changed) persistSoon()
    }

    fun remove(id: String) {
        _items.update { old -> old.filterNot { it.id == id } }
        persistSoon()
    }

    fun clear() {
        // 목록을 비우고 캐시 파일도 지운다. 저장과 같은 락 안에서 지워
        // 쓰는 중인 파일과 엇갈리지 않게 한다.
        _items.value = emptyList()
        synchronized(fileLock) { file.delete() }
    }

    /**
     * Each run writes whatever the list holds once it has the lock, so a burst of edits never ends
     * with an older snapshot on disk.
     */
    private fun persistSoon() {
        scope.launch(Dispatchers.IO) { persist() }
    }

    private fun persist() {
        synchronized(fileLock) {
            val arr = JSONArray()
            _items.value.forEach { arr.put(it.toJson()) }
            try {
                file.writeAtomic(arr.toString())
            } catch (_: IOException) {
                // 캐시를 못 썼다고 화면까지 멈출 일은 아니다.
            }
        }
    }
}
