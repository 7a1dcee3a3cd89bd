package kr.melnetra.gwiro

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.launch
import kr.melnetra.gwiro.databinding.ActivityLoginBinding

/** 로그인 화면. 코드를 보내 받은 토큰을 저장하고 목록을 연다. */
class LoginActivity : ComponentActivity() {

    private val app get() = application as App
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.go.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val code = b.code.text.toString().trim()
        if (code.isEmpty()) return
        b.go.isEnabled = false
        b.busy.visibility = View.VISIBLE
        b.error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                app.signedIn(app.api.login(code, Build.MODEL))
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (e: ApiError) {
                showError(
                    e.message + when {
                        e.retryMinutes != null -> " ${e.retryMinutes}분 뒤에 다시 해 주세요."
                        e.left != null -> " (남은 기회 ${e.left}번)"
                        else -> ""
                    }
                )
            } catch (e: IOException) {
                showError("서버에 닿지 못했습니다. 네트워크를 확인해 주세요.")
            } finally {
                b.go.isEnabled = true
                b.busy.visibility = View.GONE
            }
        }
    }

    private fun showError(text: String) {
        b.error.text = text
        b.error.visibility = View.VISIBLE
    }
}
