/*
 * Feeds PCM to WaveformExtractor.loadWaveform through the MediaExtractor and MediaCodec shadows
 * and checks the [max, min] byte pairs it returns, ten points a second. It covers the 529-sample
 * delay and the format keys that turn it off, a partial last point, float PCM, a sample rate that
 * cannot be split, and cancellation.
 */
package unnamed

import android.media.AudioFormat
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

// loadWaveform's platform path, fed through the MediaExtractor and MediaCodec shadows.
@RunWith(RobolectricTestRunner::class)
class WaveformExtractorTest {

    private fun format(sampleRate: Int, vararg keys: Pair<String, Int>) =
        MediaFormat.createAudioFormat("audio/raw", sampleRate, 1).apply { keys.forEach { (key, value) -> setInteger(key, value) } }

    private fun shorts(count: Int, value: Short): ByteArray =
        ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(count) { putShort(value) } }.array()

    /**
     * The test never creates /audio.raw; the shadow supplies its track.
     */
    private fun load(format: MediaFormat, pcm: ByteArray, cancelled: () -> Boolean = { false }): Map<*, *>? {
        TestAudio.register("/audio.raw", format, pcm)
        return WaveformExtractor.loadWaveform(File("/audio.raw"), cancelled)
    }

    @Test
    fun delaysBy529ZeroSamplesWithoutEncoderDelayOrPadding() {
        // 1600 samples at 8000 Hz: the first point holds the 529 leading zeros, and the last 529
        // samples stay in the delay line.
        val delayed = load(format(8000), shorts(1600, 16384))!!
        assertArrayEquals(byteArrayOf(63, 0, 63, 63), delayed["samplesBytes"] as ByteArray)
        assertEquals(0.2, delayed["duration"])
    }

    @Test
    fun encoderDelayOrPaddingTurnsTheDelayOff() {
        for (key in listOf("encoder-delay", "encoder-padding")) {
            // Either key lets all 1600 samples reach the two points, both 63.
            val waveform = load(format(8000, key to 1), shorts(1600, 16384))!!
            assertArrayEquals(byteArrayOf(63, 63, 63, 63), waveform["samplesBytes"] as ByteArray)
        }
    }

    @Test
    fun splitsTenPointsASecondAndFlushesTheLastPartialPoint() {
        // 800 samples a point: one whole point, then 200 samples of another.
        val pcm = shorts(800, 8192) + shorts(200, -32768)
        // encoder-delay keeps the delay out of this split; 1000 samples at 8000 Hz last 0.125 s.
        val waveform = load(format(8000, "encoder-delay" to 1), pcm)!!
        assertArrayEquals(byteArrayOf(31, 31, -127, -127), waveform["samplesBytes"] as ByteArray)
        assertEquals(0.125, waveform["duration"])
        assertEquals(8000, waveform["sampleRate"])
    }

    @Test
    fun readsFloatOutput() {
        // One point: 0.5 gives the max, 63, and -2f, beyond full scale, gives the min, -128.
        val pcm = ByteBuffer.allocate(800 * 4).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(800) { putFloat(if (it == 0) -2f else 0.5f) } }.array()
        val waveform = load(format(8000, "encoder-delay" to 1, "pcm-encoding" to AudioFormat.ENCODING_PCM_FLOAT), pcm)!!
        assertArrayEquals(byteArrayOf(63, -128), waveform["samplesBytes"] as ByteArray)
    }

    @Test(expected = IllegalArgumentException::class)
    fun failsForASampleRateThatIsNotAMultipleOfTen() {
        // 11025 Hz gives no whole number of samples per tenth of a second.
        load(format(11025), shorts(1600, 1))
    }

    @Test
    fun cancellationBeforeDecodingGivesNullAndDuringItThrows() {
        // Cancelled at the first check, before decoding starts, the result is null.
        assertNull(load(format(8000), shorts(1600, 1)) { true })
        var checks = 0
        // Here the first check passes and the second cancels during decoding, which throws.
        val error = runCatching { load(format(8000), shorts(1600, 1)) { ++checks > 1 } }.exceptionOrNull()
        assertEquals("DAI cancelled", (error as IOException).message)
    }
}
