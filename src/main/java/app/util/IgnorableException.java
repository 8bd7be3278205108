/*
 * Marks exceptions that ExceptionReporter drops without reporting.
 */
package app.util;

public class IgnorableException extends RuntimeException {
    public IgnorableException(String message) {
        super(message);
    }
}
