/*
 * JNI binding to the native MP3 waveform decoder that WaveformExtractor.loadWaveform tries first.
 * isAvailable is true only when the native library loads; that library is not built in this
 * project, so here it is false and loadWaveform takes its MediaExtractor/MediaCodec path.
 */
package ai.podwise.audio

object Mp3WaveformNative {
    @JvmStatic
    val isAvailable: Boolean = try {
        System.loadLibrary("mp3waveform")
        true
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    // Fills outMeta with [sample rate, sample count, status] (status 1: cancelled, any other
    // nonzero value: failure) and returns the [max, min] byte pairs, ten a second. The decoder
    // polls cancelled while it runs.
    @JvmStatic
    external fun decodeWaveform(path: String, cancelled: () -> Boolean, outMeta: LongArray): ByteArray?
}
