package com.b.a.a;

/**
 * Settings of the analytics client, from a_2.c().
 */
public class i {
    /** Retries after a failed upload; HttpRequestTask reads it when made. */
    public int p = 2;
    private boolean debug;

    /** Debug mode: successful uploads are logged too. */
    public void a(boolean debug) {
        this.debug = debug;
    }

    public boolean a() {
        return debug;
    }
}
