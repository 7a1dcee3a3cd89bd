package kr.melnetra.gwiro

/** The requested item no longer exists (HTTP 404). */
class NotFoundError(message: String = "이미 지워졌거나 없는 항목입니다.") : ApiError(message, 404)
