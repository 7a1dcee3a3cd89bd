/*
 * Adapts MainActivity.onMore into a function object taking an item and its view.
 */
package kr.melnetra.gwiro

import android.view.View

class MoreListener(private val activity: MainActivity) : (Item, View) -> Unit {
    override fun invoke(item: Item, view: View) = activity.onMore(item, view)
}
