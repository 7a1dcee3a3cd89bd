package kr.melnetra.gwiro.databinding

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import kr.melnetra.gwiro.R

/** View binding for layout view_player. */
class ViewPlayerBinding private constructor(val root: View) {
    val plArt: ImageView = root.findViewById(R.id.pl_art)
    val plTitle: TextView = root.findViewById(R.id.pl_title)
    val plSub: TextView = root.findViewById(R.id.pl_sub)
    val plCur: TextView = root.findViewById(R.id.pl_cur)
    val plDur: TextView = root.findViewById(R.id.pl_dur)
    val plSeek: SeekBar = root.findViewById(R.id.pl_seek)
    val plBack: ImageButton = root.findViewById(R.id.pl_back)
    val plPlay: ImageButton = root.findViewById(R.id.pl_play)
    val plFwd: ImageButton = root.findViewById(R.id.pl_fwd)
    val plNext: ImageButton = root.findViewById(R.id.pl_next)
    val plSpeed: TextView = root.findViewById(R.id.pl_speed)
    val plAuto: TextView = root.findViewById(R.id.pl_auto)

    companion object {
        fun bind(root: View) = ViewPlayerBinding(root)
    }
}
