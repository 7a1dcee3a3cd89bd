package kr.melnetra.gwiro

import org.json.JSONObject

/** Parsed latest-APK release info. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val url: String, // "/download/gwiro.apk" when the server sends none
) {
    companion object {
        /** null when no release is available or the version code is invalid. */
        fun fromJson(o: JSONObject): AppRelease? {
            if (!o.bool("available")) return null
            val code = o.lng("versionCode")
            // Read as a long so codes above Int.MAX_VALUE are rejected rather than wrapping in
            // toInt(); zero and negatives are rejected too.
            if (code <= 0 || code > Int.MAX_VALUE) return null
            return AppRelease(
                versionCode = code.toInt(),
                versionName = o.str("versionName"),
                size = o.lng("size"),
                sha256 = o.str("sha256"),
                url = o.str("url").ifBlank { "/download/gwiro.apk" },
            )
        }
    }
}
