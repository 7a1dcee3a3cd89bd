package kr.melnetra.gwiro

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.BindException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer

/**
 * The host's part, as Android would do it: the stand-in server at the address the build gives
 * (gwiro.server), PlaybackService bound for the MediaController, and a main looper that runs.
 */
object Host {
    const val CODE = "246810"

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** The server's folder: a copy of stubs/sample, oldest first as listed here. Shared by the JVM. */
    val dir: File get() = File(System.getProperty("standin.dir") ?: copySample())

    private fun copySample(): String {
        val dir = Files.createTempDirectory("standin").toFile()
        File("stubs/sample").copyRecursively(dir)
        listOf("아침 강의", "산책 노트", "회의 녹음").forEachIndexed { i, name ->
            dir.listFiles()!!.filter { it.name.startsWith(name) }.forEach { it.setLastModified(1_700_000_000_000 + i * 86_400_000L) }
        }
        System.setProperty("standin.dir", dir.path)
        return dir.path
    }

    /** A fresh stand-in server (no sign-ins, positions or done marks) at the address the app uses. */
    private fun startServer() {
        val props = System.getProperties()
        (props.remove("standin.stop") as Runnable?)?.run()
        try {
            val server = StandInServer.start(System.getProperty("gwiro.server").substringAfterLast(':').toInt(), dir, CODE)
            props["standin.stop"] = Runnable { server.stop() }
        } catch (_: BindException) {
            // A server that the README started already serves this address.
        }
    }

    /** A fresh token from the server, stored as sign-in would store it. */
    fun signIn() {
        app.signedIn(runBlocking { app.api.login(CODE, "test") })
    }

    private var service: ServiceController<PlaybackService>? = null

    /**
     * A test's host: a fresh server, WorkManager for this test's App, and PlaybackService bound as
     * the service manager would bind it; [tearDown] ends the service.
     */
    fun setUp() {
        startServer()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        val svc = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), svc.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
    }

    fun tearDown() {
        service?.destroy()
        service = null
    }

    /** Runs the main looper in real time until [done] holds, for at most [ms]. */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** The device's network comes up as unmetered Wi-Fi, for the callbacks registered so far; its battery is not low. */
    fun networkUp() {
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_OKAY))
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val caps = ShadowNetworkCapabilities.newInstance()
        // Every capability that a request may ask for (INTERNET, NOT_METERED, NOT_VCN_MANAGED, ...).
        (0..40).forEach { runCatching { shadowOf(caps).addCapability(it) } }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val net = ShadowNetwork.newInstance(1)
        // WorkManager's shared callback stays with the ConnectivityManager of the test that registered it.
        val work = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").getField("INSTANCE").apply { isAccessible = true }.get(null)
        (cm.networkCallbacks + work as ConnectivityManager.NetworkCallback).toSet().forEach {
            it.onCapabilitiesChanged(net, caps)
            it.onBlockedStatusChanged(net, false)
        }
    }

    /** Picks an item of the list screen's toolbar menu. */
    fun menu(main: MainActivity, id: Int) = check(main.b.toolbar.menu.performIdentifierAction(id, 0))

    /** The activity that [from] started, created and shown. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        check(next?.component?.className == type.name) { "started ${next?.component}" }
        return Robolectric.buildActivity(type, next).setup().get()
    }
}
