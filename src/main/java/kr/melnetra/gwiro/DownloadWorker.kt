package kr.melnetra.gwiro

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 소리 파일 받기: id 가 주어지면 그 한 건만 받고, 없으면 썸네일과 소리를 미리 받아 둔다.
class DownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as App
        if (app.prefs.token == null) return Result.success()
        val id = inputData.getString(KEY_ID)

        return try {
            withContext(Dispatchers.IO) {
                // 시작 전에 목록을 새로 받고, 받지 못하면 캐시해 둔 목록을 쓴다.
                val base = try { app.library.refresh() } catch (e: AuthError) { throw e }
                           catch (e: ApiError) { app.library.items.value } catch (e: IOException) { app.library.items.value }
                val items = base.map { app.progress.overlay(it) }
                if (id != null) fetchOne(app, items, id) else prefetch(app, items)
            }
        } catch (e: AuthError) {
            app.onAuthLost(); Result.success()
        } catch (e: IOException) {
            // runAttemptCount starts at 0, so the work runs at most six times.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }

    private fun fetchOne(app: App, items: List<Item>, id: String): Result =
        when (items.firstOrNull { it.id == id }?.let { app.downloads.fetch(it) { isStopped } }) {
            // A STOPPED result while the worker is still running means the download halted for
            // another reason, so it is retried. A STOPPED result after this worker was stopped
            // ends as success.
            Downloads.Result.STOPPED -> if (isStopped) Result.success() else Result.retry()
            else -> Result.success()  // 그 밖의 결과, 또는 해당 항목 없음
        }

    // Wi-Fi 받기가 꺼져 있으면 아무것도 하지 않는다.
    private suspend fun prefetch(app: App, items: List<Item>): Result {
        if (!app.prefs.wifiDl) return Result.success()
        // Keeps the files of the item now playing.
        app.downloads.cleanup(items, setOfNotNull(app.playingId))
        for (item in items) { if (isStopped) return Result.success(); try { app.thumbs.ensure(item) } catch (_: IOException) {} }
        val cand = prefetchList(items, CAP_BYTES)
        // A second pass retries items whose fetch threw IOException. Items already finished are
        // skipped by isReady.
        repeat(2) {
            for (item in cand) {
                if (isStopped) return Result.success()
                if (app.downloads.isReady(item)) continue
                // Stops all prefetching once a fetch would leave under 500 MB free. For example,
                // 700 MB free minus a 300 MB item leaves 400 MB, so it stops.
                if (app.downloads.freeBytes() - item.audioSize < KEEP_FREE_BYTES) return Result.success()
                try { app.downloads.fetch(item) { isStopped } } catch (_: IOException) {}
            }
        }
        return Result.success()
    }

    companion object {
        const val KEY_ID = "id"
        const val CAP_BYTES = 3L shl 30            // 3 GB 캐시 상한
        const val KEEP_FREE_BYTES = 500L shl 20    // 남겨 둘 빈 공간 500 MB
    }
}
