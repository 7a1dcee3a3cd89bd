/*
 * Writes each app.speed value, formatted by fmtSpeed, into plSpeed, so it must be collected on the
 * main thread.
 */
package kr.melnetra.gwiro

suspend fun MainActivity.watchSpeed() {
    app.speed.collect { b.player.plSpeed.text = fmtSpeed(it) }
}
