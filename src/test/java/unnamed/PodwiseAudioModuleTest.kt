/*
 * Runs PodwiseAudioModule through its definition, calling functions by name with a list of
 * arguments, as the host does. The listener keeps every event in events and, once carReply is set,
 * answers each carRequest through replyCarAudio with it. The tests cover playback status, the
 * waveform of a generated WAV, the user agent sent over HTTP, car browsing and metadata through a
 * Media3 MediaBrowser, clips, and calls after OnDestroy.
 */
package unnamed

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaConstants
import androidx.media3.session.SessionError
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

// Runs PodwiseAudioModule as the stand-in Expo host does.
@RunWith(RobolectricTestRunner::class)
class PodwiseAudioModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private var carReply: String? = null
    /**
     * The listener fires only after construction, when definition is already set for the call
     * helper it uses.
     */
    private val module = PodwiseAudioModule().apply {
        appContext = AppContext(app) { name, body ->
            events += name to body
            carReply?.let { reply -> if (name == "carRequest") call("replyCarAudio", body!!["requestId"], reply) }
        }
    }
    private val definition: ModuleDefinitionData = module.definition().also { it.create() }
    private val dir = Files.createTempDirectory("audio").toFile()

    /**
     * Also runs after callsAfterOnDestroyGiveNullOrAnEmptyMap has destroyed the module itself, so
     * a second destroy must pass.
     */
    @After
    fun destroy() = definition.destroy()

    private fun call(name: String, vararg args: Any?) = definition.call(name, args.toList())

    // 8000 Hz mono: silence, then a full-scale square wave.
    private fun wav(): File = File(dir, "a.wav").also { file ->
        TestAudio.writeWav(file, 8000, ShortArray(8000) { i -> if (i < 4000) 0 else if (i % 2 == 0) 32767 else -32768 })
    }

    /**
     * The browser connects to the token of the library session, which startMediaRuntime must have
     * built first.
     */
    private fun car(): MediaBrowser {
        call("startMediaRuntime")
        return await(MediaBrowser.Builder(app, module.session!!.librarySession!!.token).buildAsync())
    }

    @Test
    fun preparesAndReportsStatusUntilReleased() {
        val uri = wav().path
        // The reported currentTime is the requested start, right after prepare.
        assertEquals(0.25, (call("prepare", uri, 0.25) as Map<*, *>)["currentTime"])
        // Duration stays unknown until the player reads the file, which needs the main looper to
        // run.
        idle(10_000) { module.session!!.audio()!!.duration > 0 }
        // 8000 samples at 8000 Hz last 1.0 s.
        assertEquals(1.0, (call("status", uri) as Map<*, *>)["duration"])
        // A uri that is not the current item's media id gets an empty map.
        assertEquals(emptyMap<String, Any>(), call("status", "other.wav"))
        call("release", uri)
        assertEquals(emptyMap<String, Any>(), call("status", uri))
    }

    @Test
    fun waveformFollowsTheFilesLoudness() {
        val file = wav()
        TestAudio.registerWav(file)
        val waveform = call("waveform", "file://${file.path}") as Map<*, *>
        val bytes = waveform["samplesBytes"] as ByteArray
        // One second at ten points a second: ten [max, min] pairs of bytes.
        assertEquals(20, bytes.size)
        // The first point falls in the silent half; the last, in the square wave, reads 126 and
        // -127.
        assertEquals(listOf<Byte>(0, 0), bytes.take(2))
        assertEquals(listOf<Byte>(126, -127), bytes.takeLast(2))
        assertEquals(1.0, waveform["duration"])
    }

    @Test(expected = IOException::class)
    fun waveformOfAFileWithNoAudioTrackFails() {
        // No PCM is registered for this path, so the extractor finds no audio track.
        call("waveform", wav().path)
    }

    @Test
    fun playerSendsTheUserAgentToHttpStreams() {
        // Port 0 takes any free loopback port; the thread reads one request's headers up to the
        // blank line.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var received: String? = null
        thread {
            server.accept().use { socket ->
                received = socket.getInputStream().bufferedReader().lineSequence()
                    .takeWhile { it.isNotEmpty() }.first { it.startsWith("User-Agent:", ignoreCase = true) }.substringAfter(": ")
            }
        }
        call("prepare", "http://${server.inetAddress.hostAddress}:${server.localPort}/a.wav", null)
        idle(10_000) { received != null }
        server.close()
        assertEquals(call("audioUserAgent"), received)
    }

    @Test
    fun carBrowseIsAnsweredByJavaScriptWithCompletedUrisMarked() {
        val browser = car()
        call("connectCarAudio")
        // The only event so far: startMediaRuntime in car() sends none.
        assertEquals("carConnection" to mapOf("connected" to true), events.single())
        call("setComplete", "a.mp3", true)
        call("setComplete", "b.mp3", true)
        // Setting b.mp3 false again leaves only a.mp3 marked completed.
        call("setComplete", "b.mp3", false)
        carReply = """[{"uri": "a.mp3", "title": "A", "artist": "X"}, {"uri": "b.mp3", "title": "B"}]"""
        val items = await(browser.getChildren("root", 1, 20, null)).value!!
        // requestId is a random UUID, so it is left out of the comparison.
        assertEquals(mapOf("parentId" to "root", "page" to 1, "pageSize" to 20), events.last().second!! - "requestId")
        assertEquals(listOf("a.mp3", "b.mp3"), items.map { it.mediaId })
        assertEquals("A", items[0].mediaMetadata.title)
        assertEquals(MediaConstants.EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED, items[0].mediaMetadata.extras!!.getInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS))
        assertNull(items[1].mediaMetadata.extras)
        // Answering took the request's promise out of pendingCalls.
        assertTrue(module.pendingCalls.isEmpty())
        browser.release()
    }

    @Test
    fun carBrowseFailsWhileDisconnectedOrOnABadReply() {
        val browser = car()
        call("connectCarAudio")
        call("disconnectCarAudio")
        events.clear()
        // Disconnected, the request fails at once and no carRequest event goes out.
        assertEquals(SessionError.ERROR_SESSION_DISCONNECTED, await(browser.getChildren("root", 0, 20, null)).resultCode)
        assertTrue(events.isEmpty())
        call("connectCarAudio")
        // An object where an array is expected is an unreadable reply.
        carReply = """{"uri": "a.mp3"}"""
        assertEquals(SessionError.ERROR_BAD_VALUE, await(browser.getChildren("root", 0, 20, null)).resultCode)
        browser.release()
    }

    @Test
    fun publishedStateIsWhatTheCarShows() {
        // publishState does nothing without a current item, so the player gets one first.
        call("prepare", wav().path, null)
        val browser = car()
        call("publishCarAudio", """{"title": "Episode", "artist": "Show"}""")
        idle(10_000) { browser.mediaMetadata.title != null }
        assertEquals("Episode", browser.mediaMetadata.title)
        assertEquals("Show", browser.mediaMetadata.artist)
        browser.release()
    }

    @Test
    fun clipsStayUntilAcknowledged() {
        call("configureClips", "https://example.com/feed", "30", true, "none")
        val first = call("captureClip") as Map<*, *>
        val second = call("captureClip") as Map<*, *>
        // Draining leaves both clips in place until they are acknowledged.
        assertEquals(listOf(first, second), call("drainClips"))
        assertEquals("https://example.com/feed", first["rssUrls"])
        assertEquals(true, call("acknowledgeClip", first["clipId"]))
        assertEquals(listOf(second), call("drainClips"))
        // The cache is process-wide, so this leaves it empty.
        call("acknowledgeClip", second["clipId"])
    }

    @Test
    fun callsAfterOnDestroyGiveNullOrAnEmptyMap() {
        definition.destroy()
        assertNull(call("audioUserAgent"))
        assertEquals(emptyMap<String, Any>(), call("prepare", wav().path, 0))
        assertEquals(emptyMap<String, Any>(), call("waveform", wav().path))
    }

    @Test
    fun releasedSessionCancelsItsWaveform() {
        val file = wav()
        TestAudio.registerWav(file)
        val session = AudioSession(module.appContext, ConcurrentHashMap()) {}
        // Released before a player was built, so the waveform's cancel check is true from the
        // start and the result is null.
        session.release()
        assertNull(session.waveform(file.path))
    }
}
