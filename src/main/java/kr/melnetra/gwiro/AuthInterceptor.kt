package kr.melnetra.gwiro

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` to every request to [base] when a token
 * is present. Leaves cross-origin URLs alone.
 */
class AuthInterceptor(
    private val base: HttpUrl,
    private val token: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val tok = token()
        val u = req.url
        // An empty token counts as none, a caller-set Authorization header is kept, and only
        // base's exact scheme, host and port get the token.
        if (!tok.isNullOrEmpty() && req.header("Authorization") == null &&
            u.scheme == base.scheme && u.host == base.host && u.port == base.port
        ) {
            return chain.proceed(
                req.newBuilder().header("Authorization", "Bearer $tok").build()
            )
        }
        return chain.proceed(req)
    }
}
