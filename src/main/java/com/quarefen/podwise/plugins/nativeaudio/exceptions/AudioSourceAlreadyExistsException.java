/*
 * Exception whose message names the asset ID of an already existing audio source.
 */
package com.quarefen.podwise.plugins.nativeaudio.exceptions;

public class AudioSourceAlreadyExistsException extends Exception {

    public AudioSourceAlreadyExistsException(String assetId) {
        super(String.format("Audio source with ID %s already exists.", assetId));
    }
}
