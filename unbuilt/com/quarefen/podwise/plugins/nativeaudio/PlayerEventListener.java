/*
 * Relays Media3 player events for one audio source to JavaScript by resolving saved Capacitor
 * calls whose IDs the source stores. Constructing the listener registers it on the source. Changes
 * in playing state update the source's paused, playing or stopped flag and its metadata updater,
 * then report a status string. Reaching the ready state applies a pending seek, and the ended
 * state either advances the source's queue or stops and rewinds. Player errors are mapped to
 * numeric codes, and code -1005 is first offered to the source to retry or skip.
 */
package com.quarefen.podwise.plugins.nativeaudio;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;

public class PlayerEventListener implements Player.Listener {

    private static final String TAG = "PlayerEventListener";

    private final AudioPlayerPlugin plugin;
    private final AudioSource audioSource;

    public PlayerEventListener(AudioPlayerPlugin plugin, AudioSource audioSource) {
        this.plugin = plugin;
        this.audioSource = audioSource;
        // The source keeps a back-reference to this listener from construction onward.
        this.audioSource.setEventListener(this);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        String status;

        // An uninitialized source is reported as stopped without querying its player.
        if (this.audioSource.isInitialized()) {
            Player player = this.audioSource.getPlayer();
            int playbackState = player.getPlaybackState();

            // Buffering with play-when-ready set reports "waiting" and leaves the source's flags
            // as they are.
            if (playbackState == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                status = "waiting";
            } else if (playbackState == Player.STATE_READY && !player.getPlayWhenReady() && !this.audioSource.isStopped()) {
                status = "paused";
                this.audioSource.setIsPaused();
                this.audioSource.audioMetadata.stopUpdater();
            } else if (isPlaying || this.audioSource.isPlaying()) {
                status = "playing";
                this.audioSource.setIsPlaying();
                this.audioSource.audioMetadata.startUpdater();
                if (isPlaying) {
                    this.audioSource.finishAutoplayTransitionIfNeeded();
                }
            } else {
                status = "stopped";
            }
        } else {
            status = "stopped";
        }

        makeCall(
                this.audioSource.onPlaybackStatusChangeCallbackId,
                new JSObject()
                        .put("status", status)
                        .put("outId", this.audioSource.getEventOutId())
        );
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            // Runs before the ready callback is resolved.
            this.audioSource.applyPendingSeek();
            makeCall(
                    this.audioSource.onReadyCallbackId,
                    new JSObject()
                            .put("outId", this.audioSource.outId != null && !this.audioSource.outId.isEmpty() ? this.audioSource.outId : null)
            );
        }

        if (playbackState == Player.STATE_ENDED) {
            // When the source moves on to another queue item, the player is not stopped and no end
            // event is sent.
            if (this.audioSource.advanceQueueAfterCurrentItemEnded()) {
                return;
            }

            this.audioSource.getPlayer().stop();
            this.audioSource.getPlayer().seekToDefaultPosition();
            // Marking the source stopped keeps the later ready state after the rewind from being
            // reported as paused.
            this.audioSource.setIsStopped();
            this.audioSource.audioMetadata.stopUpdater();

            makeCall(
                    this.audioSource.onEndCallbackId,
                    new JSObject()
                            .put("outId", this.audioSource.getEventOutId())
            );
        }

        // This check is separate from the ready and ended checks, so buffering while set to play
        // sends "waiting" from here as well as from the playing-change handler.
        if (playbackState == Player.STATE_BUFFERING && this.audioSource.getPlayer().getPlayWhenReady()) {
            makeCall(
                    this.audioSource.onPlaybackStatusChangeCallbackId,
                    new JSObject()
                            .put("status", "waiting")
                            .put("outId", this.audioSource.getEventOutId())
            );
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Player error: " + error.getMessage(), error);

        int errorCode = getErrorCode(error);
        String errorMessage = error.getMessage() != null ? error.getMessage() : "Unknown playback error";

        // Only code -1005 can be retried or skipped; if the source handles it, no error reaches
        // JavaScript and the source's state is left unchanged.
        if (errorCode == -1005 && this.audioSource.retryOrSkipFailedQueueItem()) {
            return;
        }

        // Set playback state to stopped on error
        this.audioSource.setIsStopped();
        this.audioSource.audioMetadata.stopUpdater();
        this.audioSource.cancelAutoplayTransition();

        // Pass error information to JavaScript
        makeCall(
                this.audioSource.onErrorCallbackId,
                new JSObject()
                        .put("code", errorCode)
                        .put("message", errorMessage)
                        .put("outId", this.audioSource.getEventOutId())
        );
    }

    // Maps a Media3 playback error to the numeric error code reported to JavaScript.
    private int getErrorCode(PlaybackException error) {
        // The cause chain is searched for the HTTP response exception. For example, a 503 or 429
        // yields -1003, while a 404, or no such cause, yields -1005.
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            HttpDataSource.InvalidResponseCodeException responseCodeException =
                findCause(error, HttpDataSource.InvalidResponseCodeException.class);
            if (responseCodeException != null && isTransientHttpStatus(responseCodeException.responseCode)) {
                return -1003;
            }

            return -1005;
        } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return -1005;
        } else if (error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED &&
                   error.errorCode <= PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
            if (error.getCause() instanceof IOException) {
                return -1003;
            }
            return -1002;
        } else if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                   error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                   error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                   error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                   error.errorCode == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED) {
            // Parsing and decoding failures
            if (this.audioSource.usesClipQueueControls()) {
                return -1005;
            }
            return -1002;
        } else if (error.errorCode == PlaybackException.ERROR_CODE_UNSPECIFIED) {
            return -1;
        } else {
            // Any code not matched above yields -1004.
            return -1004;
        }
    }

    /**
     * Starts with the throwable itself and follows getCause until a match or the end of the chain,
     * returning null if nothing matches.
     */
    private <T extends Throwable> T findCause(Throwable throwable, Class<T> causeType) {
        while (throwable != null) {
            if (causeType.isInstance(throwable)) {
                return causeType.cast(throwable);
            }

            throwable = throwable.getCause();
        }

        return null;
    }

    private void makeCall(String callId) {
        makeCall(callId, new JSObject());
    }

    private void makeCall(String callId, JSObject response) {
        // Does nothing when no callback ID was registered or the bridge holds no saved call for
        // it.
        if (callId == null) {
            return;
        }

        PluginCall call = this.plugin.getBridge().getSavedCall(callId);
        if (call == null) {
            return;
        }
        // An object with no keys resolves the call without a payload.
        if (response.length() == 0) {
            call.resolve();
        } else {
            call.resolve(response);
        }
    }

    private boolean isTransientHttpStatus(int statusCode) {
        // 401, 408, 429 and every status from 500 upward count as transient.
        return statusCode == 401 || statusCode == 408 || statusCode == 429 || statusCode >= 500;
    }
}
