/*
 * Re-renders the list whenever any of seven flows emits, for as long as the caller stays active.
 */
package kr.melnetra.gwiro

import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.merge

suspend fun MainActivity.observeList() {
    // Emitted values are ignored, and conflate merges emissions that arrive during a render into
    // one later render.
    merge(app.library.items, app.progress.version, app.downloads.version,
        app.downloads.active, sortFlow, currentId, redraw)
        .conflate()
        .collect { renderList() }
}
