package kr.melnetra.gwiro

import org.json.JSONObject

// Null-tolerant readers: a JSON null or missing key yields a default value instead of
// throwing. `num` also maps NaN and infinite values to 0.0.
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k, "")
fun JSONObject.num(k: String): Double {
    if (isNull(k)) return 0.0; val v = optDouble(k, 0.0); return if (v.isNaN() || v.isInfinite()) 0.0 else v }
fun JSONObject.lng(k: String): Long = if (isNull(k)) 0L else optLong(k, 0L)
fun JSONObject.bool(k: String): Boolean = if (isNull(k)) false else optBoolean(k, false)
// Returns Int? so callers can distinguish "missing" from a real zero.
// Reads a JSON number; returns null on null/missing/non-number.
fun JSONObject.intOrNull(k: String): Int? {
    if (isNull(k)) return null
    // A numeric string such as "3" yields null; fractional numbers truncate toward zero, e.g. 2.9
    // becomes 2.
    return (opt(k) as? Number)?.toInt()
}
