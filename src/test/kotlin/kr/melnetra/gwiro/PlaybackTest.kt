package kr.melnetra.gwiro

import android.os.Bundle
import android.view.View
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
import org.robolectric.annotation.Config

/** Jobs 4, 5 and 6: play from the list, the player bar, saved positions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class PlaybackTest {
    private val app get() = Host.app
    private lateinit var main: MainActivity
    private val c: MediaController get() = main.controller!!

    @Before fun open() {
        Host.setUp()
        Host.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.waitFor { main.controller != null && app.library.items.value.size == 3 })
    }
    @After fun tearDown() = Host.tearDown()

    private fun item(title: String) = app.displayItems().first { it.title == title }
    private fun playing(title: String) = c.currentMediaItem?.mediaId == item(title).id && c.isPlaying

    @Test fun aTappedRowPlaysAndTheNextFollowsAtItsEnd() {
        main.onTap(item("산책 노트"))
        assertTrue(Host.waitFor { playing("산책 노트") && c.currentPosition > 500 })
        val bar = main.b.player
        assertTrue(Host.waitFor { bar.root.visibility == View.VISIBLE && bar.plTitle.text == "산책 노트" })
        assertEquals("0:05", bar.plDur.text.toString())
        assertTrue(Host.waitFor(15_000) { playing("아침 강의") })
        assertTrue(item("산책 노트").done)
        assertTrue(Host.waitFor { main.currentId.value == item("아침 강의").id })
    }

    @Test fun aPauseSavesThePositionAndATapResumesThere() {
        val id = item("회의 녹음").id
        main.onTap(item("회의 녹음"))
        assertTrue(Host.waitFor { playing("회의 녹음") && c.currentPosition > 1_500 })
        main.b.player.plPlay.performClick()
        assertTrue(Host.waitFor { !c.isPlaying })
        val saved = app.progress.get(id)!!.position
        assertEquals(c.currentPosition / 1000.0, saved, 0.25)
        assertTrue(Host.waitFor { runBlocking { app.api.item(id) }.position == saved })
        main.onTap(item("아침 강의"))
        assertTrue(Host.waitFor { main.currentId.value == item("아침 강의").id })
        main.onTap(item("회의 녹음"))
        assertEquals(id, c.currentMediaItem?.mediaId)
        assertEquals((saved * 1000).toLong(), c.currentPosition)
    }

    @Test fun speedAutoNextAndSessionCommandsChangeThePlayer() {
        val bar = main.b.player
        bar.plAuto.performClick()
        assertTrue(!app.prefs.autoNext)
        // With auto-next off the player stops at the item's end and marks it done.
        main.onTap(item("산책 노트"))
        bar.plSpeed.performClick()
        assertTrue(Host.waitFor { c.playbackParameters.speed == 1.25f && bar.plSpeed.text == "1.25×" })
        assertTrue(Host.waitFor(15_000) { c.currentMediaItem != null && !c.playWhenReady && item("산책 노트").done })
        assertEquals(item("산책 노트").id, c.currentMediaItem?.mediaId)
        // The save made as playback stops must not take back the completion the server gets.
        assertTrue(Host.waitFor { runBlocking { app.api.item(item("산책 노트").id) }.done })
        c.sendCustomCommand(SessionCommand("kr.melnetra.gwiro.NEXT", Bundle.EMPTY), Bundle.EMPTY)
        assertTrue(Host.waitFor { c.currentMediaItem?.mediaId == item("아침 강의").id })
    }
}
