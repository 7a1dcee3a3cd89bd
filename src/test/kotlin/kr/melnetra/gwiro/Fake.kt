package kr.melnetra.gwiro

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/** A server answer for the rule tests: status, body and headers. */
class Answer(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap()) {
    constructor(code: Int, json: String) : this(code, json.toByteArray())
}

/** An OkHttpClient whose every call is answered by [answer], with no network. */
fun fakeHttp(vararg interceptors: Interceptor, answer: (Request) -> Answer): OkHttpClient =
    OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.addInterceptor { chain ->
        val a = answer(chain.request())
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(a.code).message("")
            .apply { a.headers.forEach { (k, v) -> header(k, v) } }
            .body(a.body.toResponseBody()).build()
    }.build()

const val BASE = "https://audio-server.example"
const val ID = "0123456789abcdef"
