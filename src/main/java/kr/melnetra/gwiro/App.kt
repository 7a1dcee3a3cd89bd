package kr.melnetra.gwiro

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** The server; the system property gwiro.server points a run at another one. */
private val BASE_URL = System.getProperty("gwiro.server") ?: "https://audio-server.example"

/** Process-wide singletons and the auth state the UI reacts to. */
class App : Application(), Configuration.Provider {

    lateinit var prefs: Prefs; private set
    lateinit var http: OkHttpClient; private set
    lateinit var api: Api; private set
    lateinit var progress: ProgressStore; private set
    lateinit var library: Library; private set
    lateinit var downloads: Downloads; private set
    lateinit var thumbs: Thumbs; private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Playback prefs mirrored into state flows so observers update live.
    private val _autoNext = MutableStateFlow(true)
    val autoNext: StateFlow<Boolean> = _autoNext.asStateFlow()
    private val _speed = MutableStateFlow(1.0f)
    val speed: StateFlow<Float> = _speed.asStateFlow()

    /** Set when the stored token is rejected; cleared again on sign-in. */
    private val _authLost = MutableStateFlow(false)
    val authLost: StateFlow<Boolean> = _authLost.asStateFlow()

    /** Id of the item currently playing, if any. */
    @Volatile
    var playingId: String? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        _autoNext.value = prefs.autoNext
        _speed.value = prefs.speed

        http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(BASE_URL.toHttpUrl(), { prefs.token }))
            .build()
        api = Api(BASE_URL, http)

        // Progress is created before Library, which takes it; the lambda checks sign-in state at
        // call time.
        progress = ProgressStore(File(filesDir, "progress.json"), api, { prefs.token != null }, ::onAuthLost, scope)
        progress.load()
        library = Library(File(filesDir, "items.json"), api, progress, scope)
        library.loadCache()
        downloads = Downloads(File(filesDir, "audio"), http, api)
        thumbs = Thumbs(File(cacheDir, "thumbs"), http, api)

        // Flush pending progress the moment a network appears.
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = progress.flushSoon()
            })

        // Prefetch is scheduled only when signed in and wifiDl is set; signedIn schedules it
        // otherwise.
        if (prefs.token != null && prefs.wifiDl) Prefetch.schedule(this)
    }

    /** WorkManager starts on demand from this, as no manifest provider initialises it. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /** The item with stored progress applied, or null if it is unknown. */
    fun itemFor(id: String): Item? =
        library.byId(id)?.let { progress.overlay(it) }

    fun displayItems(): List<Item> = library.items.value.map { progress.overlay(it) }

    fun setSpeed(s: Float) {
        // Prefs and the flow both get the validated value, so they stay equal.
        val v = validSpeed(s)
        prefs.speed = v
        _speed.value = v
    }

    fun setAutoNext(on: Boolean) {
        prefs.autoNext = on
        _autoNext.value = on
    }

    /** Stores the token after a successful sign-in. */
    fun signedIn(token: String) {
        prefs.token = token
        _authLost.value = false
        if (prefs.wifiDl) Prefetch.schedule(this)
        progress.flushSoon()
    }

    fun onAuthLost() {
        prefs.token = null
        Prefetch.cancelAll(this)
        _authLost.value = true
    }

    suspend fun logout() {
        // Flush and server logout run while the token is still set, so their requests carry it;
        // failures are ignored so local sign-out always completes.
        try { progress.flush() } catch (e: Exception) {}
        try { api.logout() } catch (e: Exception) {}
        prefs.token = null
        Prefetch.cancelAll(this)
        // File deletion runs on IO because scope dispatches on the main thread.
        withContext(Dispatchers.IO) {
            progress.clear()
            library.clear()
            downloads.clearAll()
            thumbs.clear()
        }
    }
}
