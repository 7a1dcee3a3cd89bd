package kr.melnetra.gwiro

import android.os.Bundle
import android.view.View
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 4, 5 and 6: play from the list, the player bar, saved positions. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app get() = Host.app
    private lateinit var main: MainActivity
    private val c: MediaController get() = main.controller!!

    @Before fun open() {
        Host.bindPlayback()
        Host.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.waitFor { main.controller != null && app.library.items.value.size == 3 })
    }
    @After fun unbind() = Host.unbindPlayback()

    private fun item(title: String) = app.displayItems().first { it.title == title }
    private fun playing(title: String) = c.currentMediaItem?.mediaId == item(title).id && c.isPlaying

    // Robolectric's AudioTrack reports every written frame as played: the first item of a queue is
    // over at once, and the items after it play in real time.

    @Test fun aTappedRowPlaysAndTheNextFollowsAtItsEnd() {
        val played = mutableListOf<String>()
        c.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) played += c.currentMediaItem!!.mediaId
            }
        })
        main.onTap(item("산책 노트"))
        assertTrue(Host.waitFor { playing("아침 강의") && c.currentPosition > 500 })
        assertEquals(item("산책 노트").id, played.first())
        assertTrue(item("산책 노트").done)
        val bar = main.b.player
        assertTrue(Host.waitFor { bar.root.visibility == View.VISIBLE && bar.plTitle.text == "아침 강의" })
        assertEquals("0:03", bar.plDur.text.toString())
        assertEquals(item("아침 강의").id, main.currentId.value)
        bar.plPlay.performClick()
        assertTrue(Host.waitFor { !c.isPlaying })
        assertEquals(c.currentPosition / 1000.0, app.progress.get(item("아침 강의").id)!!.position, 0.25)
    }

    @Test fun aSavedPositionReachesTheServerAndATapResumesThere() {
        val id = item("회의 녹음").id
        main.onTap(item("회의 녹음"))
        c.pause()
        assertTrue(Host.waitFor { c.playbackState == Player.STATE_READY && c.currentMediaItem?.mediaId == id })
        c.seekTo(4_000)
        assertTrue(Host.waitFor(15_000) { runBlocking { app.api.item(id) }.position == 4.0 })
        main.onTap(item("아침 강의"))
        assertTrue(Host.waitFor { main.currentId.value == item("아침 강의").id })
        main.onTap(item("회의 녹음"))
        assertEquals(id, c.currentMediaItem?.mediaId)
        assertEquals(4_000, c.currentPosition)
    }

    @Test fun speedAutoNextAndSessionCommandsChangeThePlayer() {
        val bar = main.b.player
        bar.plAuto.performClick()
        assertTrue(!app.prefs.autoNext)
        // With auto-next off the player stops at the item's end and marks it done.
        main.onTap(item("산책 노트"))
        assertTrue(Host.waitFor { c.currentMediaItem != null && !c.playWhenReady && item("산책 노트").done })
        assertEquals(item("산책 노트").id, c.currentMediaItem?.mediaId)
        bar.plSpeed.performClick()
        assertTrue(Host.waitFor { c.playbackParameters.speed == 1.25f && bar.plSpeed.text == "1.25×" })
        c.sendCustomCommand(SessionCommand("kr.melnetra.gwiro.NEXT", Bundle.EMPTY), Bundle.EMPTY)
        assertTrue(Host.waitFor { c.currentMediaItem?.mediaId == item("아침 강의").id })
    }
}
