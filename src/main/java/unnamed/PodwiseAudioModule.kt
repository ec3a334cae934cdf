/*
 * Exposes a JavaScript module named PodwiseAudio that forwards playback, car-audio and clip calls
 * to a per-instance AudioSession and a process-wide ClipCache. The session is built in OnCreate
 * with a callback that turns its messages into carRequest events. OnDestroy releases it and clears
 * the field, so every session call is null-safe and yields null or an empty map when no session
 * exists. Positions and durations are converted from milliseconds to seconds before they are
 * returned.
 */
package unnamed

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class PodwiseAudioModule : Module() {

    companion object {
        @JvmField var audioFile: File? = null

        // Static, so buffered clips outlive a single module instance.
        @JvmField val clipCache: ClipCache = ClipCache(8)
    }

    @JvmField var session: AudioSession? = null

    /**
     * Promises keyed by request id; replyCarAudio removes an entry before resolving it, so each
     * promise resolves at most once and a repeated or unknown id does nothing.
     */
    @JvmField val pendingCalls = ConcurrentHashMap<String, Promise>()

    override fun definition() = ModuleDefinition {
        Name("PodwiseAudio")

        Events("clipCaptured", "carRequest", "carConnection", "playbackVersionChanged")

        AsyncFunction("connectCarAudio") {
            session?.connected()
            // The connection event is sent even when no session exists.
            sendEvent("carConnection", mapOf("connected" to true))
        }
        Function<Any?>("disconnectCarAudio") {
            session?.disconnected()
            sendEvent("carConnection", mapOf("connected" to false))
        }
        Function("replyCarAudio") { requestId: String, result: String ->
            val promise = pendingCalls.remove(requestId) ?: return@Function
            promise.resolve(result)
        }
        Function("publishCarAudio") { payload: String ->
            session?.publishState(payload)
        }
        Function<Any?>("audioUserAgent") {
            session?.userAgent()
        }
        AsyncFunction("startMediaRuntime") {
            session?.start()
        }

        OnCreate { session = AudioSession(appContext, pendingCalls) { msg -> sendEvent("carRequest", msg) } }

        Function("configureClips") { rssUrls: String?, clipWindowStart: String, enabled: Boolean, skipPolicy: String ->
            clipCache.configure(rssUrls, clipWindowStart, enabled, skipPolicy)
        }

        AsyncFunction("captureClip") {
            clipCache.captureClip()
        }

        AsyncFunction("drainClips") {
            clipCache.drainAllForResolution()
        }

        AsyncFunction("acknowledgeClip") { clipId: String ->
            clipCache.acknowledgeClip(clipId)
        }

        Function("prepare") { uri: String, startPositionSeconds: Double? ->
            session?.prepare(uri, startPositionSeconds)
            // prepare runs before the player is read, so the returned times come after preparing
            // the new uri; a currentPosition of 90500 ms is returned as 90.5.
            val audio = session?.audio() ?: return@Function emptyMap<String, Any>()
            mapOf(
                "currentTime" to (audio.currentPosition / 1000.0),
                "duration" to (audio.duration / 1000.0),
                "contentDuration" to (audio.contentDuration / 1000.0),
            )
        }

        Function("status") { uri: String ->
            val audio = session?.audio(uri) ?: return@Function emptyMap<String, Any>()
            mapOf(
                "playing" to audio.playWhenReady,
                "currentTime" to (audio.currentPosition / 1000.0),
                "duration" to (audio.duration / 1000.0),
                "contentDuration" to (audio.contentDuration / 1000.0),
            )
        }

        Function("setComplete") { uri: String, isCompleted: Boolean ->
            session?.setUriCompleted(uri, isCompleted)
        }

        Function("release") { uri: String ->
            session?.release(uri)
        }

        AsyncFunction("waveform") { uri: String ->
            session?.waveform(uri) ?: emptyMap<String, Any>()
        }

        // Clearing the field after release turns later session calls into no-ops instead of calls
        // on a released session.
        OnDestroy { session?.release(); session = null }
    }
}
