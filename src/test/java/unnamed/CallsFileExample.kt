/*
 * The start: does the Expo host's part for PodwiseAudioModule under Robolectric. It builds the
 * module through the stand-in runtime with the application context, runs OnCreate, then reads the
 * calls file named by -Dcalls, one JSON array a line, ["functionName", arg, ...], calls that
 * function and prints "functionName -> result" (JSON) or "functionName -> error: message". Every
 * event the module sends prints as "event name body". Lines for the host itself:
 * ["host.wait", ms] lets the main looper run that long; ["host.carBrowse", parentId, reply] has
 * the car (a Media3 MediaBrowser connected to the session's token) ask for that item's children,
 * each carRequest event being answered with replyCarAudio(requestId, reply); ["host.carNowPlaying"]
 * prints the title and artist the car shows. Before a waveform call on a .wav file, that file's
 * PCM is registered with the MediaExtractor and MediaCodec shadows, the device's codecs here.
 * Run: mvn -q -Pexample test -Dcalls=path/to/calls.jsonl
 */
package unnamed

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaConstants
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallsFileExample {
    private val module = PodwiseAudioModule()
    private lateinit var definition: ModuleDefinitionData
    private var browser: MediaBrowser? = null
    private var carReply: String? = null

    @Test
    fun run() {
        module.appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body ->
            println("event $name ${json(body)}")
            val reply = carReply
            if (name == "carRequest" && reply != null) definition.call("replyCarAudio", listOf(body!!["requestId"], reply))
        }
        definition = module.definition()
        definition.create()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val call = JSONArray(line)
            val name = call.getString(0)
            val args = (1 until call.length()).map { call.get(it).takeUnless { value -> value == JSONObject.NULL } }
            val result = try {
                when (name) {
                    "host.wait" -> json(idle((args[0] as Number).toLong()))
                    "host.carBrowse" -> carBrowse(args[0] as String, args[1].toString())
                    "host.carNowPlaying" -> car().also { idle(100) }.mediaMetadata.run { "$title / $artist" }
                    else -> {
                        val path = args.firstOrNull()
                        if (name == "waveform" && path is String && path.endsWith(".wav")) TestAudio.registerWav(File(path.removePrefix("file://")))
                        json(definition.call(name, args))
                    }
                }
            } catch (e: Exception) {
                "error: ${e.message}"
            }
            println("$name -> $result")
        }
        browser?.release()
        definition.destroy()
    }

    private fun car(): MediaBrowser = browser ?: await(
        MediaBrowser.Builder(RuntimeEnvironment.getApplication(), module.session!!.librarySession!!.token).buildAsync(),
    ).also { browser = it }.also { idle(100) }

    private fun carBrowse(parentId: String, reply: String): String {
        carReply = reply
        val result = await(car().getChildren(parentId, 0, 20, null))
        if (result.resultCode != LibraryResult.RESULT_SUCCESS) return "car error ${result.resultCode}"
        return result.value!!.joinToString("; ") {
            val completion = it.mediaMetadata.extras?.getInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS)
            "${it.mediaId} \"${it.mediaMetadata.title}\" completion=$completion"
        }
    }

    private fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
        is String -> JSONObject.quote(wrapped)
        null -> "null"
        else -> wrapped.toString()
    }
}
