package kr.melnetra.gwiro

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** 기기앱 API 한 벌. 401(로그인 자체 제외)은 [AuthError], 404는 [NotFoundError], 그 밖 실패는
 *  [ApiError]. 토큰 영속은 호출자 몫이다. */
class Api(baseUrl: String, private val http: OkHttpClient) {
  val base: HttpUrl = baseUrl.toHttpUrl()
  private val jsonType = "application/json; charset=utf-8".toMediaType()

  /** 로그인. 실패는 [ApiError]([ApiError.left]/[ApiError.retryMinutes])로 번진다. */
  suspend fun login(code: String, label: String): String {
    val o = call(post("/api/login", JSONObject().put("code", code).put("kind", "app").put("label", label)), loginCall = true)
    val t = o.str("token")
    // 길이가 어긋난 토큰은 받지 않는다.
    if (t.length !in 20..128) throw ApiError("서버 응답이 이상합니다. 잠시 후 다시 해 주세요.")
    return t
  }

  /** 로그인 검증 — GET /api/me, 401이면 [AuthError]. 원시 [JSONObject]를 돌려준다. */
  suspend fun me(): JSONObject = call(get("/api/me"))

  /** 로그아웃. */
  suspend fun logout() { call(post("/api/logout", JSONObject())) }

  suspend fun items(): List<Item> =
    Item.listFromJson(call(get("/api/items")).optJSONArray("items"))

  /** 항목 한 개를 받는다. 항목이 없으면(404) [NotFoundError]. */
  suspend fun item(id: String, timeoutMs: Long = 0): Item =
    parseItem(call(get(itemPath(id)), timeoutMs))

  /** 완료 표시를 바꾸고 갱신된 항목을 돌려준다. */
  suspend fun setDone(id: String, done: Boolean): Item =
    parseItem(
      call(
        Request.Builder().url(url(itemPath(id)))
          .patch(JSONObject().put("done", done).toString().toRequestBody(jsonType)).build()
      )
    )

  /** 위치 보고. position은 0 이상 유한수로 맞춰 보내고, [done]이 true면 완료 표시도 함께 싣는다.
   *  서버가 적용했는지를 돌려준다. */
  suspend fun progress(id: String, position: Double, at: Long, done: Boolean = false): Boolean {
    // NaN, infinite and negative positions are sent as 0.0. org.json's put also throws
    // JSONException on NaN or infinity, so this guard keeps the request buildable.
    val safe = if (position.isFinite() && position > 0) position else 0.0
    val body = JSONObject().put("position", safe).put("at", at)
    if (done) body.put("done", true)
    val o = call(post("${itemPath(id)}/progress", body))
    return o.bool("applied")
  }

  /** 앱 신판 정보. */
  suspend fun appRelease(): AppRelease? =
    AppRelease.fromJson(call(get("/api/app")))

  // ── URL 빌더 ──────────────────────────────────────────────────────────────

  private fun url(path: String): HttpUrl = base.newBuilder().encodedPath(path).build()

  /**
   * An invalid id fails here with IllegalArgumentException, before any request is built.
   */
  private fun itemPath(id: String): String = "/api/items/${checkId(id)}"

  /** 오디오(바이트). 토큰 쿼리 없음. */
  fun audioUrl(id: String): String = url("${itemPath(id)}/audio").toString()

  fun videoUrl(id: String): String = url("${itemPath(id)}/video").toString()

  fun thumbUrl(id: String): String = url("${itemPath(id)}/thumb").toString()

  private fun get(path: String): Request = Request.Builder().url(url(path)).get().build()

  private fun post(path: String, body: JSONObject): Request =
    Request.Builder().url(url(path)).post(body.toString().toRequestBody(jsonType)).build()

  private fun parseItem(o: JSONObject): Item =
    o.optJSONObject("item")?.let { Item.fromJson(it) } ?: throw ApiError("서버 응답이 이상합니다.")

  /** IO 스레드에서 요청하고 본문을 JSON으로 읽는다(비었거나 깨졌으면 빈 객체). 실패 상태면 알맞은 오류로 던진다. */
  private suspend fun call(req: Request, timeoutMs: Long = 0, loginCall: Boolean = false): JSONObject =
    withContext(Dispatchers.IO) {
      val c = http.newCall(req)
      // A zero or negative timeoutMs keeps the client's own timeouts; a positive value caps this
      // single call.
      if (timeoutMs > 0) c.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
      c.execute().use { r ->
        val text = r.body?.string() ?: ""
        val o = try {
          // A blank or non-JSON body, such as an HTML 502 page, becomes an empty object. The
          // status checks below then still run and produce a fallback message.
          if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: JSONException) {
          JSONObject()
        }
        if (!r.isSuccessful) {
          val msg = o.str("error").ifBlank { "서버 오류(${r.code})" }
          // A 401 from login is a wrong code, not an expired session. It falls through to ApiError
          // so that left and retryMinutes still reach the caller.
          if (r.code == 401 && !loginCall) throw AuthError(msg)
          if (r.code == 404) throw NotFoundError(msg)
          throw ApiError(msg, r.code, o.intOrNull("left"), o.intOrNull("retryMinutes"))
        }
        o
      }
    }

  companion object {
    /** 항목 id 모양 검증. id는 경로 세그먼트가 되므로, 클라이언트가 엉뚱한 경로를 빚지 않게 여기서 기각한다. */
    fun checkId(id: String): String {
      require(Item.validId(id)) { "항목 번호 모양이 아닙니다" }
      return id
    }
  }
}
