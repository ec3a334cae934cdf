/*
 * Builds a compact waveform for an audio file, one signed-byte [max, min] pair per tenth of a
 * second, first through a native decoder and otherwise by streaming the file through
 * MediaExtractor and MediaCodec. The decode loop keeps its running state in Ref holders and passes
 * them to the push and accumulate helpers. Those helpers apply a zero-filled delay line, fold
 * samples into per-point peaks and append pairs to a growing byte array.
 */
package unnamed

import ai.podwise.audio.Mp3WaveformNative
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

// Each waveform point is stored as 2 bytes: [maxSample, minSample] as signed Int8.
// Total length = duration_seconds * 2 * 10 samples.
abstract class WaveformExtractor {

    companion object {
        @JvmField
        val offsetTable = intArrayOf(
            0, 0, 0, 0, 0, 4096, 9216, 21504, 35840, 44032, 53248, 63488, 74752, 87040, 93696,
            100864, 104704, 106752, 108928, 113536, 115968, 118528, 119872, 121280, 122016,
        )

        @JvmField
        val bitTable = intArrayOf(0, 0, 0, 0, 10, 10, 11, 11, 10, 10, 10, 10, 10, 9, 9, 8, 7, 7, 8, 7, 7, 6, 6, 5, 5)

        @JvmStatic
        fun loadWaveform(file: File, cancelled: () -> Boolean): Map<*, *>? {
            // Cancellation is checked here only once before any I/O and yields null. Inside the
            // platform decode loop it throws instead.
            if (cancelled()) { Log.i("WaveformExtractor", "DAI cancelled"); return null }

            // Skip the native decoder for MP4, Ogg, RIFF and FLAC headers.
            val nativeWaveform = if (Mp3WaveformNative.isAvailable) {
                // Only the first 12 bytes are read. If fewer than 8 arrive, or reading fails, the
                // header cannot be judged and the native decoder is tried anyway.
                val header = ByteArray(12)
                val headerOk = try {
                    file.inputStream().use { it.read(header) >= 8 }
                } catch (_: IOException) { false }

                val unsupported = headerOk && (
                    (header[4] == 0x66.toByte() && header[5] == 0x74.toByte() && header[6] == 0x79.toByte() && header[7] == 0x70.toByte()) ||
                    (header[0] == 0x4F.toByte() && header[1] == 0x67.toByte() && header[2] == 0x67.toByte() && header[3] == 0x53.toByte()) ||
                    (header[0] == 0x52.toByte() && header[1] == 0x49.toByte() && header[2] == 0x46.toByte() && header[3] == 0x46.toByte()) ||
                    (header[0] == 0x66.toByte() && header[1] == 0x4C.toByte() && header[2] == 0x61.toByte() && header[3] == 0x43.toByte())
                )

                if (unsupported) null else {
                    // The native call fills outMeta. Index 0 is the sample rate and index 1 a
                    // sample count that is divided by that rate to give seconds. Index 2 is a
                    // status where 1 means cancelled and any other nonzero value means failure.
                    val outMeta = LongArray(3)
                    val samplesBytes = Mp3WaveformNative.decodeWaveform(
                        file.path, cancelled, outMeta,
                    )
                    if (outMeta[2] == 1L) { Log.i("WaveformExtractor", "DAI cancelled"); return null }
                    // The output must be whole [max, min] pairs. A failure status, a null array,
                    // or an array that is odd or shorter than 2 bytes gives null, so the platform
                    // decoder runs instead.
                    if (outMeta[2] != 0L || samplesBytes == null || samplesBytes.size < 2 || samplesBytes.size % 2 != 0) null else {
                        val sampleRate = outMeta[0].toInt()
                        val duration = outMeta[1].toDouble() / sampleRate
                        mapOf(
                            "samplesBytes" to samplesBytes,
                            "sampleRate" to sampleRate,
                            "duration" to duration,
                        )
                    }
                }
            } else null

            // nativeWaveform is null in three cases: the native library is unavailable, the header
            // matched a skipped format, or native decoding failed. All three fall through to the
            // platform path.
            if (nativeWaveform != null) return nativeWaveform

            // Fall back to decoding with MediaExtractor and MediaCodec.
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(file.path)
                // Picks the first track whose MIME type starts with "audio/". A file with no such
                // track throws IOException, which propagates after the extractor is released.
                val trackIndex = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString("mime")?.startsWith("audio/") == true
                } ?: throw IOException("No audio track")
                extractor.selectTrack(trackIndex)
                val format = extractor.getTrackFormat(trackIndex)

                // Without encoder delay/padding metadata, shift the output by 529 samples, starting with zeros.
                val delaySamples = if (listOf("encoder-delay", "encoder-padding").none {
                        // A key counts only when it is present and positive. So 529 is used only
                        // when neither encoder-delay nor encoder-padding says so.
                        format.containsKey(it) && format.getInteger(it) > 0
                    }) 529 else 0

                val mime = format.getString("mime")!!
                val codec = MediaCodec.createDecoderByType(mime)
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()

                    // The container's rate seeds samplesPerPoint until the codec reports its real
                    // output format. For example, 44100 Hz gives 4410 samples per point.
                    var sr = format.getInteger("sample-rate")
                    val samplesPerPoint = Ref.IntRef().apply { element = sr / 10 }

                    var channelCount = format.getInteger("channel-count")
                    val accIdx = Ref.IntRef()
                    val totalSamples = Ref.LongRef()
                    // Extreme sentinels make the first sample of each point replace both the max
                    // and the min.
                    val maxShort = Ref.ShortRef().apply { element = Short.MIN_VALUE }
                    val minShort = Ref.ShortRef().apply { element = Short.MAX_VALUE }
                    val maxFloat = Ref.FloatRef().apply { element = -Float.MAX_VALUE }
                    val minFloat = Ref.FloatRef().apply { element = Float.MAX_VALUE }
                    // The result starts at 8192 bytes and appendSamplePair grows it. Only the
                    // first resultLen bytes are meaningful.
                    val resultBytes = Ref.ObjectRef<ByteArray>().apply { element = ByteArray(8192) }
                    val resultLen = Ref.IntRef()
                    // Both pending buffers start as delaySamples zeros, and those zeros become the
                    // leading silence. Only the one matching isFloat is ever used.
                    var pendingShortBuf = ShortArray(delaySamples)
                    var pendingFloatBuf = FloatArray(delaySamples)
                    // These scratch buffers are reused across output buffers and reallocated only
                    // when a larger output arrives.
                    var shortBuf = ShortArray(8192)
                    var shortMono = ShortArray(4096)
                    var floatBuf = FloatArray(8192)
                    var floatMono = FloatArray(4096)
                    // Output is treated as 16-bit PCM until a format change reports float
                    // encoding.
                    var isFloat = false
                    val bufferInfo = MediaCodec.BufferInfo()
                    var sawEos = false
                    var sawOutputEos = false

                    while (!sawOutputEos) {
                        // Cancellation here throws IOException rather than returning null. The
                        // finally blocks still release the codec and the extractor.
                        if (cancelled()) throw IOException("DAI cancelled")

                        // Feed compressed samples; queue end of stream when the extractor runs out
                        var queuedInput = false
                        // Fills every free input slot without blocking. sawEos makes sure end of
                        // stream is queued exactly once and no reads happen after it.
                        while (!sawEos) {
                            val idx = codec.dequeueInputBuffer(0L)
                            if (idx < 0) break
                            val inputBuf = codec.getInputBuffer(idx)!!
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer carrying the end-of-stream flag is queued.
                            val sampleSize = extractor.readSampleData(inputBuf, 0)
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(idx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawEos = true
                            } else {
                                codec.queueInputBuffer(idx, 0, sampleSize, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                            queuedInput = true
                        }

                        // Drain decoded output; wait briefly only when no input was queued
                        var outIdx = codec.dequeueOutputBuffer(bufferInfo, if (queuedInput) 0L else 1000L)
                        // Format changes keep the drain going. Other negative codes, such as
                        // try-again-later, end this pass so the outer loop can feed input or check
                        // for cancellation.
                        while (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                val out = codec.outputFormat
                                sr = out.getInteger("sample-rate")
                                channelCount = out.getInteger("channel-count")
                                val pcmEncoding = if (out.containsKey("pcm-encoding")) out.getInteger("pcm-encoding") else AudioFormat.ENCODING_PCM_16BIT
                                // A failed require throws IllegalArgumentException. For example,
                                // 44100 and 48000 pass, but 11025 fails because points need a
                                // whole number of samples, sr / 10. 16-bit is assumed when the
                                // key is missing.
                                require(sr > 0 && sr % 10 == 0 && channelCount > 0)
                                require(pcmEncoding == AudioFormat.ENCODING_PCM_16BIT || pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
                                samplesPerPoint.element = sr / 10
                                isFloat = pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT
                            } else {
                                if (bufferInfo.size > 0) {
                                    // duplicate() lets position, limit and order change without
                                    // touching the codec's own buffer. Little-endian order must be
                                    // set before the asFloatBuffer or asShortBuffer view is taken.
                                    val outputBuf = codec.getOutputBuffer(outIdx)!!.duplicate()
                                    outputBuf.position(bufferInfo.offset)
                                    outputBuf.limit(bufferInfo.offset + bufferInfo.size)
                                    outputBuf.order(ByteOrder.LITTLE_ENDIAN)

                                    if (isFloat) {
                                        val sc = bufferInfo.size / 4
                                        // nMono counts frames. For example, 4608 bytes of float
                                        // stereo gives 1152 floats and 576 frames.
                                        val nMono = sc / channelCount
                                        if (floatBuf.size < sc) floatBuf = FloatArray(sc)
                                        outputBuf.asFloatBuffer().get(floatBuf, 0, sc)
                                        if (channelCount != 1) {
                                            if (floatMono.size < nMono) floatMono = FloatArray(nMono)
                                            var i = 0; var j = 0
                                            // Keeps only the first channel of each interleaved
                                            // frame, with no averaging. For stereo, j walks 0, 2,
                                            // 4 and so on.
                                            while (i < nMono) { floatMono[i] = floatBuf[j]; i++; j += channelCount }
                                            pushFloatSamples(delaySamples, pendingFloatBuf, samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatMono, nMono)
                                        } else {
                                            pushFloatSamples(delaySamples, pendingFloatBuf, samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatBuf, nMono)
                                        }
                                    } else {
                                        val sc = bufferInfo.size / 2
                                        // For example, 4608 bytes of 16-bit stereo gives 2304
                                        // shorts and 1152 frames.
                                        val nMono = sc / channelCount
                                        if (shortBuf.size < sc) shortBuf = ShortArray(sc)
                                        outputBuf.asShortBuffer().get(shortBuf, 0, sc)
                                        if (channelCount != 1) {
                                            if (shortMono.size < nMono) shortMono = ShortArray(nMono)
                                            var i = 0; var j = 0
                                            while (i < nMono) { shortMono[i] = shortBuf[j]; i++; j += channelCount }
                                            pushShortSamples(delaySamples, pendingShortBuf, samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, shortMono, nMono)
                                        } else {
                                            pushShortSamples(delaySamples, pendingShortBuf, samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, shortBuf, nMono)
                                        }
                                    }
                                }
                                // The end-of-stream flag can arrive on a buffer that still carries
                                // data. That data is pushed first, and the buffer is released
                                // before the loop ends.
                                sawOutputEos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                                codec.releaseOutputBuffer(outIdx, false)
                                if (sawOutputEos) break
                            }
                            outIdx = codec.dequeueOutputBuffer(bufferInfo, 0L)
                        }
                    }

                    // Flushes a final partial point. For example, if 1000 samples have built up
                    // toward a 4410-sample point, one more pair is appended from their peaks.
                    if (accIdx.element > 0) {
                        if (isFloat) appendSamplePair(resultLen, resultBytes, floatToByte(maxFloat.element), floatToByte(minFloat.element))
                        else appendSamplePair(resultLen, resultBytes, shortToByte(maxShort.element), shortToByte(minShort.element))
                    }

                    // Duration comes from totalSamples, which includes the leading zeros and
                    // leaves out the samples still held in the pending buffer. sr is the last rate
                    // the codec reported.
                    mapOf(
                        "samplesBytes" to resultBytes.element!!.copyOf(resultLen.element),
                        "sampleRate" to sr,
                        "duration" to totalSamples.element.toDouble() / sr,
                    )
                } finally {
                    // The codec is released before the extractor, and both are released even when
                    // decoding throws.
                    codec.release()
                }
            } finally {
                extractor.release()
            }
        }

        @JvmStatic
        fun appendSamplePair(resultLen: Ref.IntRef, resultBytes: Ref.ObjectRef<ByteArray>, first: Int, second: Int) {
            // Doubles the capacity only when the next pair would overflow. For example, 8192 bytes
            // grows to 16384 once 8191 or 8192 bytes are used.
            if (resultLen.element + 2 > resultBytes.element!!.size) resultBytes.element = resultBytes.element!!.copyOf(resultBytes.element!!.size * 2)
            resultBytes.element!![resultLen.element++] = first.toByte()
            resultBytes.element!![resultLen.element++] = second.toByte()
        }

        @JvmStatic
        fun floatToByte(value: Float): Int {
            // Maps the nominal range −1..1 onto bytes and clamps anything outside it. For example,
            // 0.5 becomes floor(63.5) = 63, −1.0 becomes −127, and 2.0 clamps to 127.
            val v = kotlin.math.floor(value * 127.0f).toInt()
            return if (v < -128) -128 else if (v > 127) 127 else v
        }

        @JvmStatic
        fun shortToByte(value: Short): Int {
            // Scales a short to −1..1 and then to bytes. For example, 16384 becomes 63, −32768
            // becomes −127, and 32767 becomes floor(126.996) = 126.
            val v = kotlin.math.floor(value / 32768.0f * 127.0f).toInt()
            return if (v < -128) -128 else if (v > 127) 127 else v
        }

        @JvmStatic
        fun accumulateFloatSamples(
            samplesPerPoint: Ref.IntRef, accIdx: Ref.IntRef, maxFloat: Ref.FloatRef,
            minFloat: Ref.FloatRef, totalSamples: Ref.LongRef, resultLen: Ref.IntRef,
            resultBytes: Ref.ObjectRef<ByteArray>, monoBuf: FloatArray, nMono: Int,
        ) {
            var i = 0
            while (i < nMono) {
                // take is the smaller of the room left in the current point and the input left.
                // For example, with 4410 per point, accIdx 4000 and 1152 input samples, the first
                // take of 410 closes a point and the second take of 742 starts the next.
                val take = minOf(samplesPerPoint.element - accIdx.element, nMono - i)
                val end = i + take
                // Starting from the running peaks lets a point that spans several decoder buffers
                // keep its extremes.
                var localMax = maxFloat.element
                var localMin = minFloat.element
                var p = i
                while (p < end) {
                    val v = monoBuf[p++]
                    if (v > localMax) localMax = v
                    if (v < localMin) localMin = v
                }
                maxFloat.element = localMax; minFloat.element = localMin
                accIdx.element += take
                i += take
                // Every sample is counted exactly once, so totalSamples / sr gives the duration in
                // seconds.
                totalSamples.element += take
                // An equality test is enough because take never lets accIdx go past
                // samplesPerPoint.
                if (accIdx.element == samplesPerPoint.element) {
                    appendSamplePair(resultLen, resultBytes, floatToByte(maxFloat.element), floatToByte(minFloat.element))
                    accIdx.element = 0
                    maxFloat.element = -Float.MAX_VALUE; minFloat.element = Float.MAX_VALUE
                }
            }
        }


        // Uses the same point-splitting as the float version, for 16-bit input, and resets to
        // Short.MIN_VALUE and Short.MAX_VALUE after each point.
        @JvmStatic
        fun accumulateShortSamples(
            samplesPerPoint: Ref.IntRef, accIdx: Ref.IntRef, maxShort: Ref.ShortRef,
            minShort: Ref.ShortRef, totalSamples: Ref.LongRef, resultLen: Ref.IntRef,
            resultBytes: Ref.ObjectRef<ByteArray>, monoBuf: ShortArray, nMono: Int,
        ) {
            var i = 0
            while (i < nMono) {
                val take = minOf(samplesPerPoint.element - accIdx.element, nMono - i)
                val end = i + take
                var localMax = maxShort.element
                var localMin = minShort.element
                var p = i
                while (p < end) {
                    val v = monoBuf[p++]
                    if (v > localMax) localMax = v
                    if (v < localMin) localMin = v
                }
                maxShort.element = localMax; minShort.element = localMin
                accIdx.element += take
                i += take
                totalSamples.element += take
                if (accIdx.element == samplesPerPoint.element) {
                    appendSamplePair(resultLen, resultBytes, shortToByte(maxShort.element), shortToByte(minShort.element))
                    accIdx.element = 0
                    maxShort.element = Short.MIN_VALUE
                    minShort.element = Short.MAX_VALUE
                }
            }
        }

        // Delays the stream by delaySamples through pendingFloatBuf. Each call emits the oldest
        // delaySamples held samples, then the head of the new input, and keeps the newest samples
        // for the next call.
        @JvmStatic
        fun pushFloatSamples(
            delaySamples: Int, pendingFloatBuf: FloatArray, samplesPerPoint: Ref.IntRef, accIdx: Ref.IntRef, maxFloat: Ref.FloatRef,
            minFloat: Ref.FloatRef, totalSamples: Ref.LongRef, resultLen: Ref.IntRef,
            resultBytes: Ref.ObjectRef<ByteArray>, floatMono: FloatArray, nMono: Int,
        ) {
            if (nMono <= 0) return
            // With no delay the input goes straight to accumulation and the pending buffer is
            // never touched.
            if (delaySamples == 0) { accumulateFloatSamples(samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatMono, nMono); return }
            // For example, with delay 529 and 1152 input samples, 529 pending samples are emitted,
            // then input 0..622, and input 623..1151 become the new pending buffer.
            if (nMono >= delaySamples) {
                accumulateFloatSamples(samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, pendingFloatBuf, delaySamples)
                val keep = nMono - delaySamples
                if (keep > 0) accumulateFloatSamples(samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatMono, keep)
                System.arraycopy(floatMono, keep, pendingFloatBuf, 0, delaySamples)
            } else {
                // For example, with delay 529 and 300 input samples, pending 0..299 are emitted,
                // the remaining 229 shift to the front, and the 300 new samples fill the back.
                accumulateFloatSamples(samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, pendingFloatBuf, nMono)
                val keep = delaySamples - nMono
                System.arraycopy(pendingFloatBuf, nMono, pendingFloatBuf, 0, keep)
                System.arraycopy(floatMono, 0, pendingFloatBuf, keep, nMono)
            }
        }

        // Applies the same delay line as pushFloatSamples to 16-bit input through pendingShortBuf.
        @JvmStatic
        fun pushShortSamples(
            delaySamples: Int, pendingShortBuf: ShortArray, samplesPerPoint: Ref.IntRef, accIdx: Ref.IntRef, maxShort: Ref.ShortRef,
            minShort: Ref.ShortRef, totalSamples: Ref.LongRef, resultLen: Ref.IntRef,
            resultBytes: Ref.ObjectRef<ByteArray>, shortMono: ShortArray, nMono: Int,
        ) {
            if (nMono <= 0) return
            if (delaySamples == 0) { accumulateShortSamples(samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, shortMono, nMono); return }
            if (nMono >= delaySamples) {
                accumulateShortSamples(samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, pendingShortBuf, delaySamples)
                val keep = nMono - delaySamples
                if (keep > 0) accumulateShortSamples(samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, shortMono, keep)
                System.arraycopy(shortMono, keep, pendingShortBuf, 0, delaySamples)
            } else {
                accumulateShortSamples(samplesPerPoint, accIdx, maxShort, minShort, totalSamples, resultLen, resultBytes, pendingShortBuf, nMono)
                val keep = delaySamples - nMono
                System.arraycopy(pendingShortBuf, nMono, pendingShortBuf, 0, keep)
                System.arraycopy(shortMono, 0, pendingShortBuf, keep, nMono)
            }
        }

        @JvmStatic
        fun boxedType(type: Class<*>): Class<*> = when (type) {
            Int::class.javaPrimitiveType -> Int::class.javaObjectType
            Float::class.javaPrimitiveType -> Float::class.javaObjectType
            Byte::class.javaPrimitiveType -> Byte::class.javaObjectType
            Double::class.javaPrimitiveType -> Double::class.javaObjectType
            Long::class.javaPrimitiveType -> Long::class.javaObjectType
            Char::class.javaPrimitiveType -> Char::class.javaObjectType
            Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
            Short::class.javaPrimitiveType -> Short::class.javaObjectType
            Void.TYPE -> Void::class.java
            else -> type
        }

        // Fast cube root: a bit-level estimate refined by two Newton steps.
        @JvmStatic
        fun cubeRoot(value: Float): Float {
            // Each step is a Newton iteration for x³ = value, rewritten as x − (x − value/x²)/3.
            // For example, with value 27 and estimate 3.1, one step gives about 3.0032.
            val estimate = Float.fromBits(((value.toRawBits().toLong() and 0x1ffffffffL) / 3L).toInt() + 709952852)
            val refined = estimate - (estimate - value / (estimate * estimate)) * 0.33333334f
            return refined - (refined - value / (refined * refined)) * 0.33333334f
        }

        @JvmStatic
        fun scaleBySizeType(sizeType: Int, size: Float, typeOneScale: Int, typeZeroScale: Int): Float {
            // The unset sentinel stays unset. For example, sizeType 0 with size 2.5 and
            // typeZeroScale 10 gives 25, sizeType 2 returns 2.5 as is, and any other type gives
            // the sentinel.
            if (size == -Float.MAX_VALUE) {
                return -Float.MAX_VALUE
            }
            val multiplier = when (sizeType) {
                0 -> typeZeroScale
                1 -> typeOneScale
                2 -> return size
                else -> return -Float.MAX_VALUE
            }
            return size * multiplier
        }
    }
}
