package kr.melnetra.gwiro.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kr.melnetra.gwiro.R

/** View binding for layout item_row. */
class ItemRowBinding private constructor(val root: View) {
    val thumb: ImageView = root.findViewById(R.id.thumb)
    val title: TextView = root.findViewById(R.id.title)
    val meta: TextView = root.findViewById(R.id.meta)
    val tags: TextView = root.findViewById(R.id.tags)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val more: ImageButton = root.findViewById(R.id.more)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemRowBinding(inflater.inflate(R.layout.item_row, parent, attachToParent))
    }
}
