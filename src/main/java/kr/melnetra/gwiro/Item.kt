/*
 * Holds one song's metadata as an immutable value and converts it to and from org.json objects.
 * toJson writes every field under its own name, and fromJson reads the same keys back. fromJson
 * rejects records whose id is not exactly 16 lowercase hex digits and fills blank title and state
 * fields with fallbacks. listFromJson applies fromJson across an array, so one bad entry drops
 * only itself.
 */
package kr.melnetra.gwiro

import org.json.JSONArray
import org.json.JSONObject

/**
 * 곡 하나의 메타 정보. 불변 — 상태가 바뀌면 copy 해서 다시 넣는다.
 */
data class Item(
    val id: String,
    val title: String,
    val origName: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val duration: Double = 0.0,
    val audioState: String = "pending",
    val audioSize: Long = 0,
    val audioMime: String = "",
    val videoState: String = "pending",
    val videoSize: Long = 0,
    val videoMime: String = "",
    val videoExt: String = "",
    val hasThumb: Boolean = false,
    val position: Double = 0.0,
    val positionAt: Long = 0,
    val done: Boolean = false,
) {
    /**
     * A state counts as ready only when it is exactly "done"; "pending" and any other string are
     * not ready.
     */
    val audioReady get() = audioState == "done"
    val videoReady get() = videoState == "done"
    val playable get() = audioReady || videoReady

    /** 음성본이 준비되지 않아 재생할 때 영상을 써야 하는지. */
    val usesVideo get() = !audioReady

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("origName", origName)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("duration", duration)
        .put("audioState", audioState)
        .put("audioSize", audioSize)
        .put("audioMime", audioMime)
        .put("videoState", videoState)
        .put("videoSize", videoSize)
        .put("videoMime", videoMime)
        .put("videoExt", videoExt)
        .put("hasThumb", hasThumb)
        .put("position", position)
        .put("positionAt", positionAt)
        .put("done", done)

    companion object {
        // The pattern is anchored on both ends, so an id must be exactly 16 characters; uppercase
        // hex digits fail.
        private val ID_RE = Regex("^[a-f0-9]{16}$")

        /** 16자리 소문자 16진수 ID인지 확인한다. */
        fun validId(id: String?) = id != null && ID_RE.matches(id)

        fun fromJson(o: JSONObject): Item? {
            val id = o.str("id")
            // A record that fails the id check yields null rather than an Item, and listFromJson
            // then leaves it out.
            if (!validId(id)) return null
            val origName = o.str("origName")
            // The title falls back first to origName and then to the fixed placeholder when both
            // are blank. Blank states become "pending", so a record without states reads as not
            // ready.
            return Item(
                id = id,
                title = o.str("title").ifBlank { origName.ifBlank { "제목 없음" } },
                origName = origName,
                createdAt = o.lng("createdAt"),
                updatedAt = o.lng("updatedAt"),
                duration = o.num("duration"),
                audioState = o.str("audioState").ifBlank { "pending" },
                audioSize = o.lng("audioSize"),
                audioMime = o.str("audioMime"),
                videoState = o.str("videoState").ifBlank { "pending" },
                videoSize = o.lng("videoSize"),
                videoMime = o.str("videoMime"),
                videoExt = o.str("videoExt"),
                hasThumb = o.bool("hasThumb"),
                position = o.num("position"),
                positionAt = o.lng("positionAt"),
                done = o.bool("done"),
            )
        }

        fun listFromJson(a: JSONArray?): List<Item> {
            if (a == null) return emptyList()
            val out = ArrayList<Item>(a.length())
            for (i in 0 until a.length()) {
                // Entries that are not JSON objects are skipped, so the result can be shorter than
                // the array.
                val o = a.optJSONObject(i) ?: continue
                fromJson(o)?.let { out.add(it) }
            }
            return out
        }
    }
}
