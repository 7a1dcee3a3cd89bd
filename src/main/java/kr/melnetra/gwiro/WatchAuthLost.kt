/*
 * Calls onAuthLost each time authLost emits true and ignores false values.
 */
package kr.melnetra.gwiro

import kotlinx.coroutines.flow.filter

suspend fun MainActivity.watchAuthLost() {
    app.authLost.filter { it }.collect { onAuthLost() }
}
