/*
 * Deletes downloaded sound files on the IO dispatcher, then toasts how many were removed.
 */
package kr.melnetra.gwiro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.clearDownloads() {
    // 재생 중인 파일은 건드리지 않는다.
    val n = withContext(Dispatchers.IO) { app.downloads.clearAll(setOfNotNull(app.playingId)) }
    toast("소리 파일 ${n}개를 지웠습니다.")
}
