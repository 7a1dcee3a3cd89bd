/*
 * Pairs the ready-download count with the bytes the downloads use.
 */
package kr.melnetra.gwiro

suspend fun MainActivity.loadClearStats(): Pair<Int, Long> =
    app.downloads.readyCount() to app.downloads.usedBytes()
