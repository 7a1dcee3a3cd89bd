/*
 * Runs a background media session around one ExoPlayer that plays listening-list items and keeps
 * their progress. Controllers send MediaItems that carry only an item id; the session callback
 * turns each id into a playable item through resolve(), using a downloaded file or an API stream
 * URL. Player listener events and a one-second timer share currentId, lastPosMs and lastSaveAt,
 * and they write positions through save() or completion through markDone(). onCreate must build
 * the player before the session. onDestroy saves the position before it releases the player.
 */
package kr.melnetra.gwiro

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 백그라운드 재생 서비스.
 * 알림(헤드셋/블루투스 컨트롤 포함)으로 계속 재생된다.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {

    companion object {
        private const val CHANNEL_ID = "playback"
        /**
         * Minimum gap between timer-driven saves. Because tick() runs about once a second, a
         * playing item is saved roughly every 10 seconds.
         */
        private const val SAVE_EVERY_MS = 10_000L
        private const val ALBUM = "듣는 목록"
        /**
         * These action strings have to match in buttons(), onConnect() and onCustomCommand(). A
         * controller can only send commands that onConnect() has made available.
         */
        private const val ACT_BACK = "kr.melnetra.gwiro.BACK15"
        private const val ACT_FWD = "kr.melnetra.gwiro.FWD15"
        private const val ACT_NEXT = "kr.melnetra.gwiro.NEXT"
    }

    private lateinit var app: App
    private lateinit var player: ExoPlayer
    /**
     * Becomes null in onDestroy, so onGetSession returns null to controllers after that.
     */
    private var session: MediaSession? = null
    /**
     * Main.immediate keeps every player call on the main thread the player was built on.
     * SupervisorJob stops one failing collector from cancelling the save timer. The scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * mediaId of the item the player is on, as last reported by onMediaItemTransition. Every save
     * and completion path keys on it.
     */
    private var currentId: String? = null
    /**
     * elapsedRealtime of the last save or item change. tick() measures SAVE_EVERY_MS from this
     * value.
     */
    private var lastSaveAt = 0L
    /**
     * Last known position of currentId in ms. It is needed once the player has moved on to another
     * item, where currentPosition already belongs to the new item.
     */
    private var lastPosMs = 0L

    override fun onCreate() {
        super.onCreate()
        app = application as App

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setChannelName(R.string.notif_channel)
                .build()
        )

        // Wraps the OkHttp client so that HTTP(S) stream URIs go through app.http, while file URIs
        // from downloads are still handled by DefaultDataSource.
        val dataSource = DefaultDataSource.Factory(
            this,
            OkHttpDataSource.Factory(app.http)
        )
        // The `true` passed with the audio attributes makes the player manage audio focus. SKIP_MS
        // sets the jump for both seekBack and seekForward.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true) // 이어폰 분리 시 정지
            .setWakeMode(C.WAKE_MODE_NETWORK)  // 스트리밍이라 wifi lock
            .setSeekBackIncrementMs(SKIP_MS)
            .setSeekForwardIncrementMs(SKIP_MS)
            .build()

        // 영상 트랙은 디코드하지 않는다. 소리만 재생한다.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()

        // With auto-next off, the player pauses at the end of each item. onPlayWhenReadyChanged
        // then sees END_OF_MEDIA_ITEM and marks the item done.
        player.setPauseAtEndOfMediaItems(!app.autoNext.value)
        player.setPlaybackSpeed(app.speed.value)
        player.addListener(listener)

        // 알림을 누르면 메인 화면을 연다.
        val launch = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The button preferences only put the custom commands on the notification. onConnect still
        // has to grant them.
        session = MediaSession.Builder(this, player)
            .setCallback(callback)
            .setSessionActivity(launch)
            .setMediaButtonPreferences(buttons())
            .build()

        // 핫 프로퍼티. 설정 바뀌면 즉시 반영.
        scope.launch { app.autoNext.collect { player.setPauseAtEndOfMediaItems(!it) } }
        scope.launch { app.speed.collect { player.setPlaybackSpeed(it) } }

        // 10초 주기 저장은 위치가 변하길 기다리지 않고 타이머로 동작한다.
        scope.launch {
            while (isActive) {
                delay(1_000L)
                tick()
            }
        }
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Saves first, then keeps the service only while something is actually playing. Playback keeps
     * going after the app is swiped away, but a paused, empty or finished player stops the
     * service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        saveCurrent()
        val p = session?.player
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0 || p.playbackState == Player.STATE_ENDED) {
            stopSelf()
        }
    }

    /**
     * Order matters here. saveCurrent reads player.currentPosition, so it has to run before
     * release. Cancelling the scope stops the collectors and the timer before they can reach a
     * released player.
     */
    override fun onDestroy() {
        saveCurrent()
        scope.cancel()
        session?.run {
            player.release()
            release()
        }
        session = null
        // Clears playingId so that app-side code no longer sees any item as playing.
        app.playingId = null
        super.onDestroy()
    }

    /**
     * Back and forward go in the fixed skip slots, and "next" goes to the overflow slot.
     */
    private fun buttons(): List<CommandButton> = listOf(
        CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
            .setDisplayName(getString(R.string.cmd_back15))
            .setSessionCommand(SessionCommand(ACT_BACK, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_BACK)
            .build(),
        CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_15)
            .setDisplayName(getString(R.string.cmd_fwd15))
            .setSessionCommand(SessionCommand(ACT_FWD, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_FORWARD)
            .build(),
        CommandButton.Builder(CommandButton.ICON_NEXT)
            .setDisplayName(getString(R.string.cmd_next))
            .setSessionCommand(SessionCommand(ACT_NEXT, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build()
    )

    /** 커스텀 명령(15초 이동, 다음)과 큐 항목 해석. MediaItem 의 mediaId 가 항목 id 다. */
    private val callback = object : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Grants the three custom commands on top of the default ones to every controller.
            val cmds = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand(ACT_BACK, Bundle.EMPTY))
                .add(SessionCommand(ACT_FWD, Bundle.EMPTY))
                .add(SessionCommand(ACT_NEXT, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(cmds)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Unknown actions fall through and still report success. At the last item, ACT_NEXT
            // does nothing.
            when (customCommand.customAction) {
                ACT_BACK -> player.seekBack()
                ACT_FWD -> player.seekForward()
                ACT_NEXT -> if (player.hasNextMediaItem()) player.seekToNextMediaItem()
            }
            return Futures.immediateFuture(
                SessionResult(SessionResult.RESULT_SUCCESS)
            )
        }

        /** 큐에 추가 — 재생할 수 있는 항목만. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            // Items that cannot be resolved are dropped silently, so the returned list may be
            // shorter or empty.
            val resolved = mediaItems.mapNotNull { resolve(it) }.toMutableList()
            return Futures.immediateFuture(resolved)
        }

        /** 큐 교체 — 재생할 수 없는 항목은 건너뛰고 startIndex 를 보정한다. */
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // idx follows where startIndex lands in the filtered list. Example: items [a,b,c] with
            // startIndex 1 and b unplayable. At i=1, resolved holds [a], so idx=1 and startPos=0.
            // Then c is added at index 1, so c plays from the start.
            var idx = 0
            var startPos = startPositionMs
            val resolved = ArrayList<MediaItem>(mediaItems.size)
            mediaItems.forEachIndexed { i, item ->
                val r = resolve(item)
                if (i == startIndex) {
                    idx = resolved.size
                    if (r == null) startPos = 0L // 선택된 항목이 빠지면 다음 항목을 처음부터 재생한다.
                }
                if (r != null) resolved.add(r)
            }
            // Covers a dropped last item, an empty result, or a startIndex outside the list.
            // Playback then starts at the first item.
            if (idx >= resolved.size) idx = 0
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(resolved, idx, startPos)
            )
        }
    }

    /** @return 재생할 수 없는 항목은 null. */
    private fun resolve(mi: MediaItem): MediaItem? {
        // A ready download is preferred, then the audio stream, then the video stream (only its
        // sound plays, since video tracks are disabled). Returns null for an invalid or unknown
        // id, or when nothing is ready.
        val id = mi.mediaId
        if (!Item.validId(id)) return null
        val item = app.itemFor(id) ?: return null
        val file = app.downloads.readyFile(item)
        val uri = when {
            file != null -> Uri.fromFile(file)
            item.audioReady -> Uri.parse(app.api.audioUrl(id))
            item.videoReady -> Uri.parse(app.api.videoUrl(id))
            else -> return null
        }
        val md = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(getString(R.string.app_name))
            .setAlbumTitle(ALBUM)
        // Artwork is set only when a thumbnail is already cached, so resolve never fetches one.
        app.thumbs.cachedFile(id)?.let { md.setArtworkUri(Uri.fromFile(it)) }
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setMediaMetadata(md.build())
            .build()
    }

    private val listener = object : Player.Listener {
        // Runs when the player changes items. The outgoing item is marked done or saved, currentId
        // moves on, and a new item started by auto-advance or seek jumps to its resume point.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val prev = currentId
            val next = mediaItem?.mediaId

            // 자동으로 넘어갔으면 이전 항목을 완료 처리한다.
            if (prev != null && prev != next) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    markDone(prev)
                } else {
                    // lastPosMs is used here because the player already reports the new item's
                    // position.
                    save(prev, lastPosMs) // 건너뛴 항목은 마지막 위치를 저장한다.
                }
            }
            currentId = next
            app.playingId = next

            // 자동 진행이나 항목 이동으로 새 항목이 시작되면 이어 듣기 위치로 seek 한다.
            if (next != null && prev != next &&
                (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
            ) {
                val item = app.itemFor(next)
                // resumeSec gives seconds, and seekTo takes ms; for example, 90.5 s becomes 90500.
                // Transitions caused by a playlist change are left alone, so the start position
                // from onSetMediaItems stays in effect.
                val resume = if (item != null) resumeSec(item) else 0.0
                if (resume > 0) player.seekTo((resume * 1000).toLong())
            }
            // Resets the timer baseline so that tick() waits a full interval on the new item.
            lastPosMs = player.currentPosition
            lastSaveAt = SystemClock.elapsedRealtime()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // This covers the end of the whole queue, where no later transition would mark the
            // last item done.
            if (playbackState == Player.STATE_ENDED) {
                currentId?.let { markDone(it) }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // 항목 끝에서 멈췄으면(자동 다음 꺼짐) 완료 처리한다.
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                currentId?.let { id -> markDone(id) }
            }
        }

        // Pausing, stopping or buffering all end isPlaying, and each saves the current position.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) return
            val id = currentId ?: return
            if (player.playbackState == Player.STATE_ENDED) return // 종료는 onPlaybackStateChanged 가 처리한다.
            lastPosMs = player.currentPosition
            save(id, lastPosMs)
        }

        /** 같은 항목 안에서 seek 하면 바로 저장한다. */
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only user seeks within one item are handled here. Seeks across items arrive as a
            // transition.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return
            if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) return
            val id = currentId ?: return
            lastPosMs = newPosition.positionMs
            save(id, lastPosMs)
        }

        override fun onPlayerError(error: PlaybackException) {
            // 401 이면 인증이 만료된 것이다. 다시 로그인하게 한다.
            var cause: Throwable? = error.cause
            // Walks the whole cause chain, because the HTTP error is usually wrapped. onAuthLost
            // fires at most once per error, and other errors are not handled here.
            while (cause != null) {
                if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode == 401) {
                    app.onAuthLost()
                    break
                }
                cause = cause.cause
            }
        }
    }

    /**
     * Called about once a second while the service runs. Each call refreshes lastPosMs, so a later
     * skip saves a position at most about a second old.
     */
    private fun tick() {
        val id = currentId ?: return
        if (!player.isPlaying) return
        lastPosMs = player.currentPosition
        if (SystemClock.elapsedRealtime() - lastSaveAt >= SAVE_EVERY_MS) save(id, lastPosMs)
    }

    /** 완료되지 않은 항목의 저장 위치를 시작 직후(3초 미만)의 위치로 덮어쓰지 않는다. */
    private fun save(id: String, posMs: Long) {
        lastSaveAt = SystemClock.elapsedRealtime()
        val pos = posMs / 1000.0
        val item = app.itemFor(id)
        // Example: stored 120 s and new 1.5 s. Since 1.5 < 3 and 120 > 6.5, the save is skipped.
        // lastSaveAt is still updated above, so the timer does not retry at once.
        if (item != null && !item.done && pos < 3.0 && item.position > pos + 5) return
        app.progress.record(id, pos, false)
    }

    private fun markDone(id: String) {
        // Falls back to the last seen position when the duration is missing or zero; for example,
        // lastPosMs 183400 gives 183.4.
        val dur = app.itemFor(id)?.duration?.takeIf { it > 0.0 } ?: (lastPosMs / 1000.0)
        app.progress.record(id, dur, true)
        // Progress is recorded as finished, and the library copy is flagged as well.
        app.library.patch(id) { it.copy(done = true) }
    }

    private fun saveCurrent() {
        // Returns early if onCreate never got as far as building the player.
        if (!::player.isInitialized) return
        val id = currentId ?: return
        // A finished item was already recorded by markDone. Saving its end position again as
        // unfinished would override that.
        if (player.playbackState == Player.STATE_ENDED) return
        lastPosMs = player.currentPosition
        save(id, lastPosMs)
    }
}
