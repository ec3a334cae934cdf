/*
 * The player session behind one PodwiseAudioModule. It holds one Media3 ExoPlayer, built when
 * first needed, whose HTTP data source sends userAgent(); the player's item is the prepared uri,
 * with that uri as its media id. start() puts a MediaLibrarySession over the player so that media
 * controllers, the car among them, can connect with its token. A controller's request for the
 * children of an item goes to JavaScript as a message through onCarRequest, with a promise for it
 * registered in pendingCalls under the message's request id; JavaScript's reply, a JSON array of
 * items, resolves it. Released, the session's cancel check turns true for a waveform in progress.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AudioSession(
    appContext: AppContext,
    private val pendingCalls: ConcurrentHashMap<String, Promise>,
    private val onCarRequest: (Map<String, Any?>) -> Unit,
) {
    private val context = requireNotNull(appContext.reactContext)
    private var player: ExoPlayer? = null
    private val completedUris = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var released = false
    @Volatile private var carConnected = false

    // The session controllers connect to; null until start().
    var librarySession: MediaLibrarySession? = null
        private set

    fun userAgent(): String =
        Util.getUserAgent(context, context.applicationInfo.loadLabel(context.packageManager).toString())

    private fun player(): ExoPlayer = player ?: ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent(userAgent())),
            ),
        )
        .build().also { player = it }

    fun prepare(uri: String, startPositionSeconds: Double?) {
        val player = player()
        player.setMediaItem(
            MediaItem.Builder().setMediaId(uri).setUri(uri).build(),
            ((startPositionSeconds ?: 0.0) * 1000).toLong(),
        )
        player.prepare()
    }

    // The player while it has an item.
    fun audio(): ExoPlayer? = player?.takeIf { it.currentMediaItem != null }

    fun audio(uri: String): ExoPlayer? = player?.takeIf { it.currentMediaItem?.mediaId == uri }

    fun release(uri: String) {
        audio(uri)?.run { stop(); clearMediaItems() }
    }

    fun waveform(uri: String): Map<*, *>? =
        WaveformExtractor.loadWaveform(File(if (uri.startsWith("file:")) Uri.parse(uri).path!! else uri)) { released }

    fun start() {
        if (librarySession == null) {
            librarySession = MediaLibrarySession.Builder(context, player(), LibraryCallback()).build()
        }
    }

    fun connected() {
        carConnected = true
    }

    fun disconnected() {
        carConnected = false
    }

    fun setUriCompleted(uri: String, isCompleted: Boolean) {
        if (isCompleted) completedUris.add(uri) else completedUris.remove(uri)
    }

    // payload: {"title", "artist", "artworkUri"?} of what is playing now.
    fun publishState(payload: String) {
        val player = audio() ?: return
        val state = JSONObject(payload)
        val metadata = MediaMetadata.Builder()
            .setTitle(state.getString("title"))
            .setArtist(state.getString("artist"))
            .setArtworkUri(state.optString("artworkUri", null)?.let(Uri::parse))
            .build()
        player.replaceMediaItem(
            player.currentMediaItemIndex,
            player.currentMediaItem!!.buildUpon().setMediaMetadata(metadata).build(),
        )
    }

    fun release() {
        released = true
        librarySession?.release()
        librarySession = null
        player?.release()
        player = null
    }

    // reply: a JSON array of {"uri", "title", "artist"?}; the items are playable, with the uri as
    // media id, and completed uris carry the fully played completion status.
    private fun children(reply: String): LibraryResult<ImmutableList<MediaItem>> {
        val items = try {
            val array = JSONArray(reply)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val uri = item.getString("uri")
                val extras = if (uri in completedUris) Bundle().apply {
                    putInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS, MediaConstants.EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED)
                } else null
                MediaItem.Builder().setMediaId(uri).setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(item.getString("title"))
                        .setArtist(item.optString("artist", null))
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setExtras(extras)
                        .build(),
                ).build()
            }
        } catch (e: JSONException) {
            return LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
        }
        return LibraryResult.ofItemList(items, null)
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(
            LibraryResult.ofItem(
                MediaItem.Builder().setMediaId("root").setMediaMetadata(
                    MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build(),
                ).build(),
                params,
            ),
        )

        // Without JavaScript to answer, the controller gets an error at once.
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            if (!carConnected) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_SESSION_DISCONNECTED))
            val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            val requestId = UUID.randomUUID().toString()
            pendingCalls[requestId] = object : Promise {
                override fun resolve(value: Any?) {
                    result.set(children(value as String))
                }
            }
            onCarRequest(mapOf("requestId" to requestId, "parentId" to parentId, "page" to page, "pageSize" to pageSize))
            return result
        }

        // Browsed items carry only their media id, which is the uri to play.
        override fun onAddMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.map { it.buildUpon().setUri(it.mediaId).build() }.toMutableList())
    }
}
