// Stand-in for the Facebook SDK's Graph requests, not the real SDK: answers from FacebookStandIn's account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Request {
    public interface Callback { void onCompleted(Response response); }
    public interface GraphUserCallback { void onCompleted(GraphUser user, Response response); }
    public interface GraphUserListCallback { void onCompleted(List<GraphUser> users, Response response); }

    /** Gets the signed-in account, or null (with an error in the response) when the session is not open. */
    private interface Answer { void from(FacebookStandIn account, Response response); }

    private final Session session;
    private final Answer answer;

    private Request(Session session, Answer answer) { this.session = session; this.answer = answer; }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, (a, r) -> callback.onCompleted(a == null ? null : new GraphUser(a.userId), r));
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, (a, r) -> {
            List<GraphUser> users = null;
            if (a != null) {
                users = new ArrayList<>();
                for (String id : a.friendIds) users.add(new GraphUser(id));
            }
            callback.onCompleted(users, r);
        });
    }

    /**
     * graphPath is ignored, unlike the real SDK: every post goes to the account's feed.
     */
    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, (a, r) -> {
            if (a != null) a.feed.add(new LinkedHashMap<>(graphObject.asMap()));
            callback.onCompleted(r);
        });
    }

    /**
     * Unlike the real SDK, no network call is made and nothing is returned; the answer comes on
     * the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookStandIn a = session != null && session.isOpened() ? session.account : null;
            answer.from(a, new Response(a != null ? null
                    : new FacebookRequestError(2500, "OAuthException", "An active access token must be used.")));
        });
    }
}
