package de.dorbefen.pendelbus.io;

/**
 * Signals an unrecoverable import error.
 */
public class ImportException extends RuntimeException {

    /**
     * Unchecked, so parsing helpers can throw it without declaring throws clauses.
     */
    public ImportException(String message) {
        super(message);
    }

}
