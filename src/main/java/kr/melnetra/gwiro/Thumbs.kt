package kr.melnetra.gwiro

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 글 썸네일의 디스크 캐시. {id}.thumb 한 파일씩, 받는 중에는 {id}.tmp 에 쓴 뒤 이름을 바꾼다.
 */
class Thumbs(private val dir: File, private val http: OkHttpClient, private val api: Api) {

  /** 받아 둔 썸네일, 없으면 null. */
  fun cachedFile(id: String): File? =
    File(dir, "${Api.checkId(id)}.thumb").takeIf { it.length() > 0 }

  /** 썸네일이 있는 글인데 아직 받지 않았으면 받는다. 401 은 [AuthError], 그 밖의 실패는 IOException. */
  fun ensure(item: Item) {
    if (!item.hasThumb || cachedFile(item.id) != null) return
    val req = Request.Builder().url(api.thumbUrl(item.id)).build()
    http.newCall(req).execute().use { resp ->
      when (resp.code) {
        200 -> {}
        404 -> return
        401 -> throw AuthError()
        else -> throw IOException("썸네일을 받지 못했습니다(${resp.code})")
      }
      dir.mkdirs()
      val tmp = File(dir, "${item.id}.tmp")
      tmp.outputStream().use { out -> resp.body?.byteStream()?.copyTo(out) ?: throw IOException("빈 응답") }
      if (!tmp.renameTo(File(dir, "${item.id}.thumb"))) {
        tmp.delete()
        throw IOException("썸네일을 옮기지 못했습니다")
      }
    }
  }

  /** 뷰에 글의 썸네일을 넣는다. 뷰의 tag 가 글 id 이고, 받는 사이 다른 글로 바뀐 뷰는 건드리지 않는다. */
  fun load(item: Item, view: ImageView, scope: CoroutineScope) {
    view.tag = item.id
    view.setImageResource(R.drawable.ic_wave)
    if (!item.hasThumb) return
    scope.launch {
      val bmp = try {
        withContext(Dispatchers.IO) {
          ensure(item)
          cachedFile(item.id)?.let { BitmapFactory.decodeFile(it.path) }
        }
      } catch (_: IOException) {
        null
      } catch (_: ApiError) {
        null
      }
      if (bmp != null && view.tag == item.id) view.setImageBitmap(bmp)
    }
  }

  fun clear() {
    dir.deleteRecursively()
  }
}
