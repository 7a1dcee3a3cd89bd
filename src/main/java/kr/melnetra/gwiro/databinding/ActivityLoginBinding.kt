package kr.melnetra.gwiro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import kr.melnetra.gwiro.R

/** View binding for layout activity_login. */
class ActivityLoginBinding private constructor(val root: View) {
    val code: EditText = root.findViewById(R.id.code)
    val go: Button = root.findViewById(R.id.go)
    val error: TextView = root.findViewById(R.id.error)
    val busy: ProgressBar = root.findViewById(R.id.busy)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
