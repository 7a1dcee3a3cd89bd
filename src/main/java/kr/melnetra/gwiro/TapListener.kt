/*
 * Adapts MainActivity.onTap into a function object taking the tapped item.
 */
package kr.melnetra.gwiro

class TapListener(private val activity: MainActivity) : (Item) -> Unit {
    override fun invoke(item: Item) = activity.onTap(item)
}
