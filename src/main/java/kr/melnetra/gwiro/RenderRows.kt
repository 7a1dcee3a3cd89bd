package kr.melnetra.gwiro

/**
 * Build the list's row data from the items and the current download state,
 * marking the row whose id matches [cur].
 */
internal fun MainActivity.renderRows(items: List<Item>, cur: String?): List<Row> {
    // Download state and time are read once, so every row is built from the same snapshot.
    val active = app.downloads.active.value
    val now = System.currentTimeMillis()
    return items.map { item ->
        Row(
            item = item,
            meta = rowMeta(item, app.downloads.isReady(item), active[item.id], now),
            tags = statusTags(item, now),
            current = item.id == cur,
        )
    }
}
