/*
 * Audio for the tests and the example: writes a 16-bit mono WAV, and registers PCM with
 * Robolectric's MediaExtractor shadow and a pass-through audio/raw decoder with its MediaCodec
 * shadow, which stand in for the device's extractor and codecs.
 */
package unnamed

import android.media.MediaFormat
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object TestAudio {
    fun writeWav(file: File, sampleRate: Int, samples: ShortArray) {
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.capacity())
        file.writeBytes(header.array() + pcm.array())
    }

    fun register(path: String, format: MediaFormat, pcm: ByteArray) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    }

    // Registers the PCM of a 16-bit WAV file under its path.
    fun registerWav(file: File) {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1
        var sampleRate = 0
        var offset = 12
        while (offset + 8 <= bytes.limit()) {
            val id = String(bytes.array(), offset, 4)
            val size = bytes.getInt(offset + 4)
            if (id == "fmt ") {
                channels = bytes.getShort(offset + 10).toInt()
                sampleRate = bytes.getInt(offset + 12)
            } else if (id == "data") {
                val pcm = bytes.array().copyOfRange(offset + 8, minOf(offset + 8 + size, bytes.limit()))
                return register(file.path, MediaFormat.createAudioFormat("audio/raw", sampleRate, channels), pcm)
            }
            offset += 8 + size + size % 2
        }
    }
}
