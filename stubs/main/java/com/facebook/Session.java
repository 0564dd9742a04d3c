// Stand-in for the Facebook SDK's Session, not the real SDK: signs in to FacebookStandIn's account.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback { void call(Session session, SessionState state, Exception exception); }

    public static class OpenRequest {
        StatusCallback callback;
        public OpenRequest(Activity activity) {}
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) { return this; }
        public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
    }

    public static class Builder {
        public Builder(Context context) {}
        public Session build() { return new Session(); }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        public NewPermissionsRequest(Activity activity, List<String> permissions) { this.permissions = new ArrayList<>(permissions); }
        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) { return this; }
    }

    private static volatile Session active;
    private volatile SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    FacebookStandIn account;

    public static Session getActiveSession() { return active; }
    public static void setActiveSession(Session session) { active = session; }
    public static boolean isPublishPermission(String permission) {
        return permission.startsWith("publish") || permission.startsWith("manage");
    }

    public SessionState getState() { return state; }
    public boolean isOpened() { return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED; }
    public List<String> getPermissions() { return account == null ? new ArrayList<>() : new ArrayList<>(account.permissions); }

    /** Reports OPENING, then, on a later turn of the main looper, OPENED with the registered account or CLOSED_LOGIN_FAILED. */
    public void openForRead(OpenRequest request) {
        callback = request.callback;
        state = SessionState.OPENING;
        report();
        post(() -> {
            account = FacebookStandIn.account();
            state = account == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
        });
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) { grant(request); }
    public void requestNewReadPermissions(NewPermissionsRequest request) { grant(request); }

    /** The account grants every permission asked for, reported as OPENED_TOKEN_UPDATED. */
    private void grant(NewPermissionsRequest request) {
        if (!isOpened()) throw new UnsupportedOperationException("Session: not open");
        post(() -> {
            for (String p : request.permissions) if (!account.permissions.contains(p)) account.permissions.add(p);
            state = SessionState.OPENED_TOKEN_UPDATED;
        });
    }

    public void closeAndClearTokenInformation() {
        account = null;
        if (!isOpened()) return;
        state = SessionState.CLOSED;
        report();
    }

    /** Login needs no activity here, so no result is the session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

    /** Runs the change on the main looper, then tells the callback the new state, unless the session closed meanwhile. */
    private void post(Runnable change) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == SessionState.CLOSED) return;
            change.run();
            if (callback != null) callback.call(this, state, null);
        });
    }

    private void report() {
        SessionState s = state;
        new Handler(Looper.getMainLooper()).post(() -> { if (callback != null) callback.call(this, s, null); });
    }
}
