package kr.melnetra.gwiro

/** 서버가 거절한 실패. HTTP 상태와 메시지를 함께 들고, 서버가 주면 [left]·[retryMinutes]도 담는다. */
open class ApiError(message: String, val status: Int = 0, val left: Int? = null, val retryMinutes: Int? = null) :
  Exception(message)
