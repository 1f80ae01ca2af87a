package com.veltera.gallery.lock.vault.views.pattern;

/**
 * Thrown when the pattern encrypter cannot be loaded or is not an {@link IEncrypter}.
 */
public class InvalidEncrypterException extends RuntimeException {

    public InvalidEncrypterException() {
        super("Invalid pattern encrypter");
    }
}
