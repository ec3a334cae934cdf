/*
 * Builds a compact waveform for an audio file, one signed-byte [max, min] pair per tenth of a
 * second, first through a native decoder and otherwise by streaming the file through
 * MediaExtractor and MediaCodec. The decode loop keeps its running state in Ref holders and passes
 * them to the push and accumulate helpers. Those helpers apply a zero-filled delay line, fold
 * samples into per-point peaks and append pairs to a growing byte array. The companion also holds
 * the shared state that binds one React surface and one headless task to the current React host.
 * It adds static helpers for type substitution, coroutine scopes, edge-effect pulls and cue text
 * sizing, while subclasses supply create, update, query and close.
 */
package unnamed

import ai.podwise.audio.Mp3WaveformNative
import android.content.ContextWrapper
import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Build
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.widget.EdgeEffect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import com.quarefen.podwise.MainApplication
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Each waveform point is stored as 2 bytes: [maxSample, minSample] as signed Int8.
// Total length = duration_seconds * 2 * 10 samples.
abstract class WaveformExtractor {

    abstract fun setEnabled(enabled: Boolean)

    abstract fun create(source: l10, config: h20): aa2?

    abstract fun update(target: aa2, value: p84)

    abstract fun query(target: aa2, index: Int): Map<*, *>?

    abstract fun close(target: aa2)

    companion object {
        // Surface built by attachMediaSurface. On a host change it is released through e() and set
        // to null, so the next call builds a new one.
        @JvmField
        var reactSurface: n66? = null

        // Host that the surface, listener and task are bound to. attachMediaSurface compares it by
        // identity to detect a host change.
        @JvmField
        var reactHost: r26? = null

        // Sticky request flag. Any call with requestTask true sets it, and only a host change
        // clears it, so a task requested before the React context exists still starts on a later
        // call.
        @JvmField
        var taskRequested: Boolean = false

        @JvmField
        var taskContext: fz2? = null

        // Set together with taskContext when the task starts and cleared together on a host
        // change. A non-null value stops a second task from being started.
        @JvmField
        var taskId: Int? = null

        @JvmField
        val offsetTable = intArrayOf(
            0, 0, 0, 0, 0, 4096, 9216, 21504, 35840, 44032, 53248, 63488, 74752, 87040, 93696,
            100864, 104704, 106752, 108928, 113536, 115968, 118528, 119872, 121280, 122016,
        )

        @JvmField
        val bitTable = intArrayOf(0, 0, 0, 0, 10, 10, 11, 11, 10, 10, 10, 10, 10, 9, 9, 8, 7, 7, 8, 7, 7, 6, 6, 5, 5)

        // One shared instance, so the exact reference added to a host's listener list can later be
        // removed from it.
        @JvmField
        val hostListener = MediaHostListener()

        @JvmStatic
        fun loadWaveform(file: File, cancelled: mj5): Map<*, *>? {
            // Cancellation is checked here only once before any I/O and yields null. Inside the
            // platform decode loop it throws instead.
            if (cancelled.invoke() as Boolean) { yp2.f("DAI cancelled"); return null }

            // Skip the native decoder for MP4, Ogg, RIFF and FLAC headers.
            val supported = if (Mp3WaveformNative.isAvailable) {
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
                        file.path, ku2(20), outMeta,
                    )
                    if (outMeta[2] == 1L) { yp2.f("DAI cancelled"); return null }
                    // The output must be whole [max, min] pairs. A failure status, a null array,
                    // or an array that is odd or shorter than 2 bytes gives null, so the platform
                    // decoder runs instead.
                    if (outMeta[2] != 0L || samplesBytes == null || samplesBytes.size < 2 || samplesBytes.size % 2 != 0) null else {
                        val sampleRate = outMeta[0].toInt()
                        val duration = outMeta[1].toDouble() / sampleRate
                        b84.R(
                            "samplesBytes" to samplesBytes,
                            "sampleRate" to sampleRate,
                            "duration" to duration,
                        )
                    }
                }
            } else null

            // supported is null in three cases: the native library is unavailable, the header
            // matched a skipped format, or native decoding failed. All three fall through to the
            // platform path.
            if (supported != null) return supported

            // Fall back to decoding with MediaExtractor and MediaCodec.
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(file.path)
                val nTracks = extractor.trackCount
                // Picks the first track whose MIME type starts with "audio/". A file with no such
                // track throws IOException, which propagates after the extractor is released.
                val trackIndex = (0 until nTracks).firstOrNull {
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
                        if (cancelled.invoke() as Boolean) throw IOException("DAI cancelled")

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
                                val pcmEncoding = if (out.containsKey("pcm-encoding")) out.getInteger("pcm-encoding") else 2
                                // A failed require throws IllegalArgumentException. For example,
                                // 44100 and 48000 pass, but 11025 fails because points need a
                                // whole number of samples, sr / 10. The codes 2 and 4 are
                                // AudioFormat's 16-bit and float PCM encodings, and 16-bit is
                                // assumed when the key is missing.
                                require(sr > 0 && sr % 10 == 0 && channelCount > 0)
                                require(pcmEncoding == 2 || pcmEncoding == 4)
                                samplesPerPoint.element = sr / 10
                                isFloat = pcmEncoding == 4
                            } else {
                                if (bufferInfo.size > 0) {
                                    // duplicate() lets position, limit and order change without
                                    // touching the codec's own buffer. Little-endian order must be
                                    // set before the asFloatBuffer or asShortBuffer view is taken.
                                    val outputBuf = codec.getOutputBuffer(outIdx)!!.duplicate()
                                    outputBuf.position(bufferInfo.offset)
                                    outputBuf.limit(bufferInfo.offset + bufferInfo.size)
                                    outputBuf.order(ByteOrder.LITTLE_ENDIAN)
                                    
                                    val actualLength = bufferInfo.size
                                    
                                    if (isFloat) {
                                        val sc = actualLength / 4
                                        // nMono counts frames. For example, 4608 bytes of float
                                        // stereo gives 1152 floats and 576 frames.
                                        val nMono = sc / channelCount
                                        if (floatBuf.size < sc) floatBuf = FloatArray(sc)
                                        outputBuf.asFloatBuffer().get(floatBuf, 0, sc)
                                        if (channelCount != 1) {
                                            if (floatMono.size < nMono) floatMono = FloatArray(nMono)
                                            var i2 = 0; var j = 0
                                            // Keeps only the first channel of each interleaved
                                            // frame, with no averaging. For stereo, j walks 0, 2,
                                            // 4 and so on.
                                            while (i2 < nMono) { floatMono[i2] = floatBuf[j]; i2++; j += channelCount }
                                            pushFloatSamples(delaySamples, pendingFloatBuf, samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatMono, nMono)
                                        } else {
                                            pushFloatSamples(delaySamples, pendingFloatBuf, samplesPerPoint, accIdx, maxFloat, minFloat, totalSamples, resultLen, resultBytes, floatBuf, nMono)
                                        }
                                    } else {
                                        val sc = actualLength / 2
                                        // For example, 4608 bytes of 16-bit stereo gives 2304
                                        // shorts and 1152 frames.
                                        val nMono = sc / channelCount
                                        if (shortBuf.size < sc) shortBuf = ShortArray(sc)
                                        outputBuf.asShortBuffer().get(shortBuf, 0, sc)
                                        if (channelCount != 1) {
                                            if (shortMono.size < nMono) shortMono = ShortArray(nMono)
                                            var i2 = 0; var j = 0
                                            while (i2 < nMono) { shortMono[i2] = shortBuf[j]; i2++; j += channelCount }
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
                    b84.R(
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
        fun findHolderById(handler: hd, id: Int): bd? {
            // Does a linear scan of layoutNodeToHolder and returns the first holder whose key's y
            // equals id, or null when none matches.
            val entry = handler.layoutNodeToHolder.entries.firstOrNull { (it.key as ru3).y == id }
            return entry?.value as bd?
        }

        // Keeps one React surface and one headless task bound to the current React host.
        @JvmStatic
        fun attachMediaSurface(wrapper: ContextWrapper, requestTask: Boolean) {
            // Must run on the main thread. Otherwise check throws IllegalStateException.
            check(Looper.myLooper() == Looper.getMainLooper())
            // Throws if the application has no current React host.
            val host = requireNotNull((wrapper.applicationContext as MainApplication).currentReactHost())
            if (reactHost !== host) {
                // On a host change the old task is stopped through b with its id before its state
                // is cleared. Then the surface is released and the listener moves to the new host.
                taskRequested = false
                val runningTaskId = taskId
                if (runningTaskId != null) {
                    taskContext?.b(runningTaskId)
                }
                taskContext = null
                taskId = null
                reactSurface?.e()
                reactSurface = null
                val previous = reactHost
                if (previous != null) {
                    (previous as ReactHostImpl).r.remove(hostListener)
                }
                reactHost = host
                (host as ReactHostImpl).r.add(hostListener)
            }
            // A false requestTask never clears an earlier request.
            if (requestTask) {
                taskRequested = true
            }
            // The surface is built once per host and reused on later calls while the host stays
            // the same.
            if (reactSurface == null) {
                val appContext = wrapper.applicationContext
                val surface = n66(appContext, "PodwiseMedia", null)
                val view = o66(appContext, surface)
                view.setShouldLogContentAppeared(true)
                surface.b(view)
                surface.a(host as ReactHostImpl)
                surface.d()
                reactSurface = surface
            }
            // The React context can be null before the host is ready. The task then starts on a
            // later call that finds the context, still requested and not yet running.
            val reactContext: ReactContext? = (host as ReactHostImpl).d()
            if (reactContext != null && taskRequested && taskId == null) {
                val context = ab.p(reactContext)
                taskContext = context
                taskId = context.c(dz2("PodwiseMediaTask", Arguments.createMap(), 0L, true, l81.J))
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

        @JvmStatic
        fun withDefaultJob(context: u21): g11 =
            g11(if (context.get(uy4.I) == null) context.plus(uj3(null)) else context)

        @JvmStatic
        fun requireSimpleType(type: ot3): l47? {
            // Returns the unwrapped type only when it is an l47. Otherwise it logs the type and
            // returns null.
            val simple = type.m0() as? l47
            if (simple != null) {
                return simple
            }
            yp2.m("This is should be simple type: ", type)
            return null
        }

        // Awaits final-pass events until no entry of the latest event is flagged.
        @JvmStatic
        suspend fun awaitFinalWhileFlagged(scope: pk7) {
            // Starts from the current event's entries and keeps awaiting final-pass events until
            // none of the latest entries has d set. An event with no entries ends the loop at
            // once.
            var changes: List<*> = scope.D.Q.a
            while (changes.any { (it as tk5).d }) {
                changes = (scope.a(nk5.Final) as lk5).a
            }
        }

        @JvmStatic
        fun startHandlerCoroutine(scope: xk5, block: Function2<*, *, *>, continuation: kk7): Any? {
            val context = continuation.context
            // Wraps the block with the caller's context and creates a cancellable continuation
            // tied to the caller before the handler exists.
            val task = hl2(context, block, null)
            val node = scope as rk7
            val cancellable = uh0(1, to6.s(continuation))
            cancellable.u()
            val handler = pk7(node, cancellable)
            val suspended = e31.COROUTINE_SUSPENDED
            // Registering the handler and starting the block happen together under node.S, so
            // anything else holding that lock sees either neither step or both.
            synchronized(node.S) {
                node.R.b(handler)
                hp6(to6.s(to6.k(handler, handler, task)), suspended).resumeWith(Result.success(Unit))
            }
            // Installs the qk7 callback built on the handler, then reads the outcome.
            cancellable.w(qk7(0, handler))
            val result = cancellable.s()
            // Returns COROUTINE_SUSPENDED while the handler is still running. Otherwise it returns
            // Unit and drops the value.
            return if (result === suspended) result else Unit
        }

        @JvmStatic
        fun cancelScope(scope: d31, cause: CancellationException?) {
            // Cancels the scope's entry under uy4.I with cause when it exists. A scope without one
            // is only logged.
            val job = scope.g().get(uy4.I) as sj3?
            if (job != null) {
                job.c(cause)
                return
            }
            yp2.m("Scope cannot be cancelled because it does not have a job: ", scope)
        }

        @JvmStatic
        fun runScoped(block: Function2<*, *, *>, continuation: k11): Any? {
            // Builds an mr6 over the caller's continuation and context and hands the block to
            // xu4.C to run with it.
            val coroutine = mr6(continuation, continuation.context)
            return xu4.C(coroutine, true, coroutine, block)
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
        fun getDistance(effect: EdgeEffect): Float {
            // Returns 0 below API 31, where the distance is not queried.
            if (Build.VERSION.SDK_INT >= 31) {
                return aw1.b(effect)
            }
            return 0.0f
        }

        @JvmStatic
        fun backingField(property: zp3): Field? {
            // Returns null when k88.c finds no implementation for the property.
            val impl = k88.c(property) ?: return null
            return impl.I.value as Field?
        }

        @JvmStatic
        fun javaMethod(function: mo3): Method? {
            // Returns null when no callable is found or its member is not a Method.
            val callable = k88.a(function)
            val member = callable?.p()?.b()
            return member as? Method
        }

        @JvmStatic
        fun containerClassFor(
            container: st5, forProperty: Boolean, forField: Boolean, isConst: Boolean?,
            includeInterfaces: Boolean, finder: nd4, version: pn4,
        ): fc6? {
            // Checks run in a fixed order: property cases, then companion fields, then a facade
            // source. The first match wins, and null means no container class was found.
            val source = container.c
            val interfaceKind = sr5.INTERFACE
            if (forProperty) {
                if (isConst == null) {
                    // Property lookups need isConst, so a null value throws IllegalStateException
                    // here.
                    throw IllegalStateException("isConst should not be null for property (container=$container)")
                }
                if (container is qt5 && container.g == interfaceKind) {
                    // A property in an interface resolves to that interface's nested
                    // "DefaultImpls" class.
                    return hv2.j(finder, container.f.d(tt4.e("DefaultImpls")), version)
                }
                if (isConst && container is rt5) {
                    val facade = (source as? im3)?.y
                    if (facade != null) {
                        // Turns the facade's internal name into a dotted one, for example "a/b/C"
                        // into "a.b.C". Dots in the relative part then become '$' to name the
                        // nested class, which is prefixed with the parent package unless that
                        // package is empty.
                        val className = fn2(facade.d().replace('/', '.'))
                        val parent = className.b()
                        val shortName = className.a.f()
                        val qualified = y83.T(shortName).a
                        qualified.c()
                        val relativeName = qualified.a.replace('.', '$')
                        val found = finder.E(if (!parent.a.c()) "$parent.$relativeName" else relativeName)
                        return found?.y as fc6?
                    }
                }
            }
            // A companion's field resolves to the outer class only for classes and enum classes,
            // or for interfaces and annotation classes when includeInterfaces is true.
            if (forField && container is qt5 && container.g == sr5.COMPANION_OBJECT) {
                val outer = container.e
                if (outer != null) {
                    val kind = outer.g
                    if (kind == sr5.CLASS || kind == sr5.ENUM_CLASS || includeInterfaces && (kind == interfaceKind || kind == sr5.ANNOTATION_CLASS)) {
                        return (outer.c as? lt3)?.x
                    }
                }
            }
            if (container is rt5 && source is im3) {
                // Uses the source's own class when present. Otherwise it looks the class up by the
                // source's name.
                return source.A ?: hv2.j(finder, source.a(), version)
            }
            return null
        }

        @JvmStatic
        fun performListAction(node: yw6) {
            // Looks up the action stored under xw6.a, calls it with an empty list, and calls
            // qi4.c() only when it returns true and the list's first element is non-null.
            val results = ArrayList<Any?>()
            val key: kx6 = xw6.a
            val entry = node.x.g(key) as a4?
            if (entry != null) {
                @Suppress("UNCHECKED_CAST")
                val action = entry.b as Function1<Any?, Any?>?
                if (action != null && action.invoke(results) as Boolean && results[0] != null) {
                    qi4.c()
                }
            }
        }

        @JvmStatic
        fun failureDescription(matcher: al0, item: ii3): String? {
            // Returns the matcher's description when the item is rejected and null when it is
            // accepted.
            if (!matcher.a(item)) {
                return matcher.description
            }
            return null
        }

        @JvmStatic
        fun isScopeActive(scope: d31): Boolean {
            // A scope with no entry under uy4.I counts as active.
            val job = scope.g().get(uy4.I) as sj3?
            if (job != null) {
                return job.b()
            }
            return true
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // Below API 31, onPull is applied and deltaDistance is returned unchanged as the
            // consumed amount.
            if (Build.VERSION.SDK_INT >= 31) {
                return aw1.c(effect, deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        // Clears the text size and strips absolute and relative size spans from the text.
        @JvmStatic
        fun clearTextSize(cue: a61) {
            // These sentinels mark the size as unset. scaleBySizeType passes −Float.MAX_VALUE
            // straight through.
            cue.k = -Float.MAX_VALUE
            cue.j = Int.MIN_VALUE
            val text = cue.a
            if (text is Spanned) {
                // A read-only Spanned is copied into a SpannableString so its spans can be
                // removed. cue.b is cleared with it.
                if (text !is Spannable) {
                    cue.a = SpannableString.valueOf(text)
                    cue.b = null
                }
                val spannable = cue.a as Spannable
                for (span in spannable.getSpans(0, spannable.length, Any::class.java)) {
                    if (span is AbsoluteSizeSpan || span is RelativeSizeSpan) {
                        spannable.removeSpan(span)
                    }
                }
            }
        }

        @JvmStatic
        fun replaceArguments(type: l47, arguments: List<*>, attributes: x18): l47 {
            // Returns the same instance when nothing changes, and changes only the attributes when
            // there are no arguments.
            if (arguments.isEmpty() && attributes === type.i0()) {
                return type
            }
            if (arguments.isEmpty()) {
                return type.replaceAttributes(attributes)
            }
            // An h12 is rebuilt with its own fields and the new arguments instead of going through
            // y83.P.
            if (type is h12) {
                return h12(type.y, type.A, type.B, arguments, type.D, *type.E)
            }
            return y83.P(attributes, type.j0(), arguments, type.k0())
        }

        // Bit 2 of defaults takes the type's own annotations.
        @JvmStatic
        fun replaceTypeArguments(type: ot3, arguments: List<*>, annotations: vf?, defaults: Int): ot3? {
            var newAnnotations = annotations
            if ((defaults and 2) != 0) {
                newAnnotations = type.annotations
            }
            // Because && binds tighter than ||, this is true when new non-empty arguments differ
            // from the type's own, or when the annotations differ.
            if (arguments.isNotEmpty() && arguments !== type.h0() || newAnnotations !== type.annotations) {
                // An empty le2 annotation set is replaced by sy4.A before it is merged into the
                // type's attributes.
                val attributes = jy1.w(type.i0(), if (newAnnotations is le2 && newAnnotations.isEmpty()) sy4.A else newAnnotations)
                val unwrapped = type.m0()
                if (unwrapped is bh2) {
                    // A bh2 has its y and A bounds each rebuilt with the same arguments and
                    // attributes.
                    return y83.m(replaceArguments(unwrapped.y, arguments, attributes), replaceArguments(unwrapped.A, arguments, attributes))
                }
                if (unwrapped is l47) {
                    return replaceArguments(unwrapped, arguments, attributes)
                }
                // Any other unwrapped type gives null after yp2.a().
                yp2.a()
                return null
            }
            return type
        }

        // Bit 1 of defaults takes the type's own arguments, bit 2 its own attributes.
        @JvmStatic
        fun replaceArgumentsWithDefaults(type: l47, arguments: List<*>?, attributes: x18?, defaults: Int): l47 =
            replaceArguments(
                type,
                if ((defaults and 1) != 0) type.h0() else arguments!!,
                if ((defaults and 2) != 0) type.i0() else attributes!!,
            )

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
