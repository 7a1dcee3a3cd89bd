package kr.melnetra.gwiro

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted player + library preferences in SharedPreferences "gwiro". `token` is only
 * returned when its length is between 20 and 128; otherwise it reads as null.
 */
class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("gwiro", Context.MODE_PRIVATE)

    /**
     * An out-of-range stored value reads as null but stays stored until overwritten or set to
     * null.
     */
    var token: String?
        get() = sp.getString("token", null)?.takeIf { it.length in 20..128 }
        set(v) { val e = sp.edit(); if (v == null) e.remove("token") else e.putString("token", v); e.apply() }

    var speed: Float
        get() = validSpeed(sp.getFloat("speed", 1f))
        set(v) { sp.edit().putFloat("speed", validSpeed(v)).apply() }

    var autoNext: Boolean
        get() = sp.getBoolean("autoNext", true)
        set(v) { sp.edit().putBoolean("autoNext", v).apply() }

    var wifiDl: Boolean
        get() = sp.getBoolean("wifiDl", true)
        set(v) { sp.edit().putBoolean("wifiDl", v).apply() }

    var sort: String
        get() = sp.getString("sort", "new")?.takeIf { it == "new" || it == "old" || it == "todo" } ?: "new"
        set(v) { sp.edit().putString("sort", v).apply() }
}
