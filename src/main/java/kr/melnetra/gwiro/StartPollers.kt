package kr.melnetra.gwiro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Starts the Activity's background loops. The last one refreshes the player
 * every 500 ms for as long as the scope is alive.
 */
internal fun CoroutineScope.startPollers(activity: MainActivity) {
    launch { activity.observeList() }
    launch { activity.watchSpeed() }
    launch { activity.watchAuthLost() }
    // Loops until the scope is cancelled; delay is where that cancellation takes effect.
    launch { while (true) { activity.updatePlayer(); delay(500L) } }
}
