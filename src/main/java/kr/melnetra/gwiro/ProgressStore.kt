package kr.melnetra.gwiro

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps playback positions on disk and pushes the pending ones to the server.
 *
 * Each entry records the moment it describes.
 */
class ProgressStore(
    private val file: File,
    private val api: Api,
    private val hasToken: () -> Boolean,
    private val onAuthLost: () -> Unit,
    private val scope: CoroutineScope,
) {
    data class Rec(val position: Double, val at: Long, val done: Boolean, val pending: Boolean)

    private val lock = Any()
    private val recs = HashMap<String, Rec>()
    /**
     * Incremented after every change so observers can re-read.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Only one flush runs at a time. */
    private val flushLock = Mutex()
    private val scheduled = AtomicBoolean(false)

    /** Set on every flushSoon call; the scheduled loop keeps flushing while it is set. */
    @Volatile private var again = false

    fun load() {
        // A missing, unreadable or malformed file leaves the in-memory records untouched and does
        // not bump.
        val text = try {
            if (!file.exists()) return
            file.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            return
        }
        val root = try {
            JSONObject(text)
        } catch (_: JSONException) {
            return
        }
        synchronized(lock) {
            recs.clear()
            val ids = root.keys()
            while (ids.hasNext()) {
                val id = ids.next()
                if (!Item.validId(id)) continue
                val r = root.optJSONObject(id) ?: continue
                recs[id] = Rec(
                    position = r.num("p"),
                    at = r.lng("at"),
                    done = r.bool("d"),
                    pending = r.bool("q"),
                )
            }
        }
        bump()
    }

    fun get(id: String): Rec? = synchronized(lock) { recs[id] }

    fun record(id: String, position: Double, done: Boolean, now: Long = System.currentTimeMillis()) {
        if (!Item.validId(id)) return
        // NaN, infinite, zero and negative positions are stored as 0.0.
        val pos = if (position.isFinite() && position > 0) position else 0.0
        synchronized(lock) {
            val prior = recs[id]
            // Timestamps per id stay strictly increasing, even if the clock
            // repeats or goes back.
            val at = if (prior != null && now <= prior.at) prior.at + 1 else now
            // A completion that has not been sent yet survives a later non-done record, so the
            // server still gets it; once sent, a new record may clear it.
            val done = done || (prior?.done == true && prior.pending)
            recs[id] = Rec(pos, at, done, pending = true)
            persistLocked()
        }
        bump()
        flushSoon()
    }

    /**
     * If the local record is newer than the item's `positionAt`, its
     * position replaces the item's.
     */
    fun overlay(item: Item): Item {
        val r = get(item.id) ?: return item
        // On equal timestamps the item's own values win.
        if (r.at <= item.positionAt) return item
        return item.copy(position = r.position, positionAt = r.at, done = item.done || r.done)
    }

    /** Drop local state for items the server has acknowledged or no longer lists. */
    fun prune(items: List<Item>) {
        val byId = items.associateBy { it.id }
        var changed = false
        synchronized(lock) {
            val iterator = recs.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val remote = byId[entry.key]
                // An entry is kept only while the server lists the item and either it is still
                // pending or the server's timestamp is older.
                val acked = remote != null && !entry.value.pending && remote.positionAt >= entry.value.at
                if (acked || remote == null) {
                    iterator.remove(); changed = true
                }
            }
            if (changed) persistLocked()
        }
        if (changed) bump()
    }

    /** Stop tracking this item. */
    fun forget(id: String) {
        var changed = false
        synchronized(lock) {
            changed = recs.remove(id) != null
            if (changed) persistLocked()
        }
        if (changed) bump()
    }

    fun clear() {
        synchronized(lock) {
            recs.clear()
            // The file is deleted rather than rewritten empty, so a later load finds nothing.
            file.delete()
        }
        bump()
    }

    fun flushSoon() {
        again = true
        // At most one loop is scheduled; later calls only set again.
        if (!scheduled.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            try {
                while (again) {
                    // Cleared before the delay, so records arriving during the delay or the flush
                    // cause another round.
                    again = false
                    // Bursts of records are coalesced into a single flush.
                    delay(1_000)
                    flush()
                }
            } finally {
                scheduled.set(false)
            }
            // A flushSoon call made after the loop's last check but before scheduled was reset
            // launches nothing itself, so the loop is restarted here to serve it.
            if (again) flushSoon()
        }
    }

    suspend fun flush() {
        flushLock.withLock {
            // Without a token nothing is sent and every entry stays pending.
            if (!hasToken()) return
            val pendingItems = synchronized(lock) {
                // A snapshot, so the network calls below run without holding lock.
                recs.filterValues { it.pending }.map { it.key to it.value }
            }
            var changed = false
            try {
                for ((id, r) in pendingItems) {
                    val delivered = try {
                        api.progress(id, r.position, r.at, r.done)
                    } catch (_: AuthError) {
                        onAuthLost()
                        // Entries not yet sent stay pending; the finally block still bumps for
                        // those already handled.
                        return
                    } catch (_: NotFoundError) {
                        // The item is gone on the server; the entry is dropped.
                        false
                    } catch (e: ApiError) {
                        // Other 4xx responses drop the entry like a rejection; any other status
                        // stops this flush and leaves the rest pending.
                        if (e.status in 400..499) false else break
                    } catch (_: IOException) {
                        // Network failure: everything not yet sent stays pending.
                        return
                    }
                    synchronized(lock) {
                        val cur = recs[id]
                        // Only mark what was actually sent. A newer write that
                        // arrived while this was in flight must go out later.
                        if (cur != null && cur.at == r.at) {
                            if (delivered) recs[id] = cur.copy(pending = false)
                            else recs.remove(id)
                            persistLocked()
                            changed = true
                        }
                    }
                }
            } finally {
                if (changed) bump()
            }
        }
    }

    /**
     * The caller must hold lock.
     */
    private fun persistLocked() {
        val root = JSONObject()
        for ((id, r) in recs) {
            root.put(
                id,
                JSONObject()
                    .put("p", r.position)
                    .put("at", r.at)
                    .put("d", r.done)
                    .put("q", r.pending),
            )
        }
        try {
            file.writeAtomic(root.toString())
        } catch (_: IOException) {
            // The records stay in memory and are written again on the next change.
        }
    }

    private fun bump() { _version.update { it + 1 } }
}
