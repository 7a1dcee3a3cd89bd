/*
 * Shows a list of Row values in a RecyclerView and diffs them by song id, so list updates apply
 * per song. Each row binds the title, meta text, coloured tags, a progress bar and a thumbnail.
 * Taps go through the callbacks given at construction, and the row is read at click time. Stable
 * ids come from the song id, which Item's check limits to 16 hex digits.
 */
package kr.melnetra.gwiro

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kr.melnetra.gwiro.databinding.ItemRowBinding

/** 곡 목록 어댑터. */
class ItemAdapter(
    private val thumbs: Thumbs,
    private val scope: CoroutineScope,
    private val onTap: (Item) -> Unit,
    private val onMore: (Item, View) -> Unit,
) : ListAdapter<Row, ItemAdapter.Holder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Row>() {
            // Rows with the same song id count as the same entry even when their other fields
            // change. areContentsTheSame then uses Row's equals to decide whether to rebind.
            override fun areItemsTheSame(a: Row, b: Row) = a.item.id == b.item.id
            override fun areContentsTheSame(a: Row, b: Row) = a == b
        }

        /** 태그들을 '·'로 잇고 종류별 색을 입힌다. */
        fun tagText(ctx: Context, tags: List<Pair<String, String>>): CharSequence {
            val sp = SpannableStringBuilder()
            tags.forEachIndexed { i, (cls, text) ->
                if (i > 0) sp.append("  ·  ")
                // Classes that match none of these cases fall back to the muted colour.
                val color = when (cls) {
                    "bad" -> R.color.warn
                    "done" -> R.color.ok
                    "wait" -> R.color.accent_text
                    else -> R.color.muted
                }
                val start = sp.length
                sp.append(text)
                sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(ctx, color)), start, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sp
        }
    }

    init {
        setHasStableIds(true)
    }

    /**
     * Parses the 16-hex-digit id as an unsigned 64-bit value and reinterprets its bits as a Long.
     * For example, "0000000000000010" gives 16 and "8000000000000000" gives Long.MIN_VALUE.
     */
    override fun getItemId(position: Int): Long = getItem(position).item.id.toULong(16).toLong()

    inner class Holder(val b: ItemRowBinding) : RecyclerView.ViewHolder(b.root) {
        // Returns null when the holder is no longer bound to an adapter position, so a click
        // during removal does nothing.
        fun row(): Row? = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { getItem(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val b = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val h = Holder(b)
        // 행은 클릭 시점에 읽는다(표시 시점 아님) — RecyclerView 가 행을 재활용해도 올바른 곡을 가리킨다.
        b.root.setOnClickListener { h.row()?.let { onTap(it.item) } }
        b.more.setOnClickListener { v -> h.row()?.let { onMore(it.item, v) } }
        return h
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val r = getItem(position)
        val item = r.item
        val b = holder.b
        val ctx = b.root.context

        b.root.isActivated = r.current
        b.title.text = item.title
        // Items with neither audio nor video done are shown dimmed.
        b.title.alpha = if (item.playable) 1f else 0.55f
        b.meta.text = r.meta

        b.tags.visibility = if (r.tags.isNotEmpty()) View.VISIBLE else View.GONE
        if (r.tags.isNotEmpty()) b.tags.text = tagText(ctx, r.tags)

        // The bar appears only for unfinished items that have both a saved position and a known
        // duration.
        val showProgress = !item.done && item.position > 0 && item.duration > 0
        b.progress.visibility = if (showProgress) View.VISIBLE else View.GONE
        if (showProgress) {
            // The fraction is scaled to 0..1000. For example, position 30 of duration 120 gives
            // 250, and a position past the duration is capped at 1000.
            b.progress.progress = (item.position / item.duration * 1000).toInt().coerceIn(0, 1000)
        }

        b.root.contentDescription = item.title + " 듣기"
        // Skips the load when this view already has a drawable and its tag equals this id, so
        // rebinding the same song does not reload it.
        if (b.thumb.tag != item.id || b.thumb.drawable == null) {
            thumbs.load(item, b.thumb, scope)
        }
    }
}
