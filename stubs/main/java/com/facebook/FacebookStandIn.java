// Stand-in for the Facebook service, not the real SDK: the one in-memory account that sessions sign in to.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class FacebookStandIn {
    /** App ids given to AppEventsLogger.activateApp, kept even with no account registered. */
    public static final List<String> activatedApps = new ArrayList<>();
    private static FacebookStandIn account;

    public final String userId;
    public final List<String> friendIds;
    public final List<String> permissions = new ArrayList<>(List.of("public_profile"));
    /** Each post's fields (message, name, caption, description, picture, link), in posting order. */
    public final List<Map<String, Object>> feed = new ArrayList<>();

    private FacebookStandIn(String userId, String[] friendIds) {
        this.userId = userId;
        this.friendIds = new ArrayList<>(Arrays.asList(friendIds));
    }

    public static FacebookStandIn register(String userId, String... friendIds) {
        return account = new FacebookStandIn(userId, friendIds);
    }

    public static FacebookStandIn account() { return account; }

    /** Forgets the account, the activated apps and the active session. */
    public static void clear() {
        account = null;
        activatedApps.clear();
        Session.setActiveSession(null);
    }
}
