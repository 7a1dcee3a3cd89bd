/*
 * Stops playback and empties the queue before logging out and opening login.
 */
package kr.melnetra.gwiro

suspend fun MainActivity.logoutAndOpenLogin() {
    controller?.let { it.stop(); it.clearMediaItems() }
    app.logout()
    openLogin()
}
