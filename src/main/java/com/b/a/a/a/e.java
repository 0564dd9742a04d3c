package com.b.a.a.a;

/**
 * Thrown when an event is recorded before the analytics client has started.
 */
public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
