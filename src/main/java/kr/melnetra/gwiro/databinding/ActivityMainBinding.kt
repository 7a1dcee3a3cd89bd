package kr.melnetra.gwiro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kr.melnetra.gwiro.R

/** View binding for layout activity_main; [player] is the included view_player. */
class ActivityMainBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val swipe: SwipeRefreshLayout = root.findViewById(R.id.swipe)
    val list: RecyclerView = root.findViewById(R.id.list)
    val empty: TextView = root.findViewById(R.id.empty)
    val banner: View = root.findViewById(R.id.banner)
    val bannerText: TextView = root.findViewById(R.id.banner_text)
    val bannerGo: Button = root.findViewById(R.id.banner_go)
    val player: ViewPlayerBinding = ViewPlayerBinding.bind(root.findViewById(R.id.player))

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
