package kr.melnetra.gwiro

/** 401: login required. */
class AuthError(message: String = "로그인이 필요합니다.") : ApiError(message, 401)
