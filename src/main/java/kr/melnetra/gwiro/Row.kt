/*
 * Holds one list row, built by renderRows; current is true only for the row whose id matches cur.
 */
package kr.melnetra.gwiro

data class Row(val item: Item, val meta: String, val tags: List<Pair<String, String>>, val current: Boolean)
