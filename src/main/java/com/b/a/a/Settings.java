package com.b.a.a;

/**
 * Settings of the analytics client, from AnalyticsClient.getSettings().
 */
public class Settings {
    /** Retries after a failed upload; HttpRequestTask reads it when made. */
    public int httpRequestRetries = 2;
    private boolean debug;

    /** Debug mode: successful uploads are logged too. */
    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebugMode() {
        return debug;
    }
}
