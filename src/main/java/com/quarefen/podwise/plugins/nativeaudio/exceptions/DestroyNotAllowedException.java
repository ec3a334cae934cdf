/*
 * Checked exception carrying a caller-supplied message for a refused destroy request.
 */
package com.quarefen.podwise.plugins.nativeaudio.exceptions;

public class DestroyNotAllowedException extends Exception {

    public DestroyNotAllowedException(String message) {
        super(message);
    }

}
