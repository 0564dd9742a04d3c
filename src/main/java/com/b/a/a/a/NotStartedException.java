package com.b.a.a.a;

/**
 * Thrown when an event is recorded before the analytics client has started.
 */
public class NotStartedException extends Exception {
    public NotStartedException(String message) {
        super(message);
    }
}
