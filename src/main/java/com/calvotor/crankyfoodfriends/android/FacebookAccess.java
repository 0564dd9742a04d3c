/*
 * Wraps a Facebook SDK login session and its Graph API calls behind one polled status value.
 * OpenSession, UpdateMe, UpdateFriendList and FeedMe each set m_Status to STATE_GET, post their
 * work to the UI thread of the stored Activity, and return at once. The session callback or a
 * Graph request callback later sets STATE_SUCCESS or STATE_ERROR. The caller polls GetStatus, then
 * reads GetMyId or GetFriendList. OpenSession must be called first because it stores the Activity
 * the other calls post to, and the single shared status means only one operation at a time can be
 * tracked.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.graphics.Rect;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FacebookAccess implements Session.StatusCallback
{
	public static final String 		TAG					= "FacebookAccess";
	/**
	 * Values held by m_Status; each new operation overwrites the outcome of the one before it.
	 */
	public static final int 		STATE_NONE 			= 0;// 何もやってない
	public static final int 		STATE_GET			= 1;// 取得/投稿中
	public static final int 		STATE_OPEN_URL 		= 2;// URLを開いている
	public static final int 		STATE_ERROR			= 3;// エラー
	public static final int 		STATE_SUCCESS		= 4;// 成功


	// Volatile: set by callbacks on the UI thread, polled through GetStatus from the caller's thread.
	volatile List<GraphUser>	m_Friends;
	/**
	 * Written only by a successful UpdateMe; null until then, and kept unchanged when a later
	 * UpdateMe fails.
	 */
	volatile String		m_myId;
	volatile int		m_Status = STATE_NONE;

	/**
	 * Stored by OpenSession; UpdateMe, UpdateFriendList and FeedMe dereference it, so calling them
	 * before OpenSession throws NullPointerException.
	 */
	Activity			m_activity;

	public FacebookAccess()
	{
	}

	/**
	 * Accepts any link without examining it.
	 */
	public boolean CheckScheme(String link)
	{
		return true;
	}

	public void Suspend() {}
	public void Resume() {}

	/**
	 * Reads the SDK's process-wide active session; false when none has been set.
	 */
	public boolean IsOpenSession()
	{
		Session session = Session.getActiveSession();
		return (session == null) ? false : session.isOpened();
	}

    // Logs the user in and allows us to call the Graph API.
	public boolean OpenSession(Activity activity)
    {
		// Set before posting so that a poll straight after this call sees STATE_GET rather than
		// the previous operation's result.
		m_Status = STATE_GET;

		m_activity = activity;

		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				_DoOpenSession(m_activity);
			}
		});

		// When called off the UI thread, the posted login may not have run yet, so this reports
		// the session that was active before; the login's outcome arrives through GetStatus.
		Session session = Session.getActiveSession();
		return (session == null) ? false : session.isOpened();
    }

	/**
	 * Builds a fresh session on every call, replacing any active one, and opens it for reading
	 * with this object as the callback, so call() receives each state change of the login.
	 */
	final void _DoOpenSession(Activity activity)
	{
		 Session.OpenRequest	request = new Session.OpenRequest(activity);

		 request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);	// SSO抑制
		 request.setCallback(this);// コールバックを設定

		 // 開く
		 Session.Builder	builder = new Session.Builder(activity);
		 Session			session = builder.build();

		 // Made active before opening so that IsOpenSession and the Update and Feed methods, which
		 // all use getActiveSession, find this session.
		 Session.setActiveSession(session);

		 // ログインする！
		 session.openForRead(request);
	}

	// コールバックを受け取る！
	@Override
	public void call(Session session, SessionState state, Exception exception)
	{

		// セッションがエラーなら認証オワター
		if (exception != null)
		{
			// Clearing the token means the next OpenSession starts a new login instead of reusing
			// the failed one.
			session.closeAndClearTokenInformation();
			m_Status = STATE_ERROR;
		}
		else if ((state==SessionState.CREATED)
			||
			(state==SessionState.CREATED_TOKEN_LOADED)
			||
			(state==SessionState.OPENING)
		)
		{
			// 無視
		}
		// セッションが開いているなら詳細な権限をチェック
		else if (state==SessionState.OPENED)
		{
			// Permissions are checked in array order and only the first missing one is requested
			// on each pass; for example, with neither granted, only publish_actions is requested.
			List<String> requestPermissions = new ArrayList<String>();
			boolean moreAccess=false;
			String Perms[] = {	"publish_actions",		// 書き込み
								"user_friends",			// 読み込み
								};
			for(String perm: Perms) {
				if (!session.getPermissions().contains(perm))
				{
					requestPermissions.clear();
					requestPermissions.add(perm);
					moreAccess = true;
					break;
				}
			}
			// 許可されていない権限ありなら、アクセス権のリクエストを再発行
			if (moreAccess)
			{
				try
				{
				    Session.NewPermissionsRequest permReq = new Session.NewPermissionsRequest(m_activity, requestPermissions);

					permReq.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);	// SSO抑制

				    // The SDK handles publish and read permissions through separate request
				    // methods, so the missing permission's kind picks the call.
				    if (Session.isPublishPermission(requestPermissions.get(0)))
				    {
				    	session.requestNewPublishPermissions(permReq);
				    }
				    else
				    {
				    	session.requestNewReadPermissions(permReq);
				    }
				} catch (Exception e)
				{
					session.closeAndClearTokenInformation();
					m_Status = STATE_ERROR;
				}
			}

			// When the permission request threw, moreAccess is still true, so the STATE_ERROR set
			// in the catch is not overwritten; when the request went out, status stays STATE_GET
			// until the SDK calls back again.
			if (moreAccess==false)
			{
				m_Status = STATE_SUCCESS;
			}
		}
		// セッションが更新されたのなら次へ進む
		else if (state==SessionState.OPENED_TOKEN_UPDATED)
		{
			// Reached after the session's permissions change, such as when a requested permission
			// has been granted.
			m_Status = STATE_SUCCESS;
		}
		// セッションに失敗しているのなら認証オワター
		else if (state==SessionState.CLOSED_LOGIN_FAILED)
		{
			// Any state not handled above leaves m_Status as it was.
			session.closeAndClearTokenInformation();
			m_Status = STATE_ERROR;
		}
	}

    public void CloseSession()
    {
    	// Does not change m_Status.
    	if (Session.getActiveSession() != null)
		{
    		  Session.getActiveSession().closeAndClearTokenInformation();
		}
    }

	// 自分の情報取得
	public void UpdateMe()
	{
		m_Status = STATE_GET;

		m_activity.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	// セッションがオープンしているなら処理
		    	Session session = Session.getActiveSession();

		    	// Without an open session no request is sent and the failure is reported straight
		    	// away.
		    	boolean successed = (session != null) && session.isOpened();
		    	if (successed)
		    	{
		    	    // make request to the /me API
		    	    Request.newMeRequest(session, new Request.GraphUserCallback()
		    	    	    	    	    {
			    	                        // callback after Graph API response with user object
			    	                        @Override
			    	                        public void onCompleted(GraphUser user, Response response)
			    	                        {
			    	                        	if (response.getError() == null)
			    	                        	{
					    	                    	m_Status = STATE_SUCCESS;
					    	                    	m_myId = user.getId();
			    	                        	}
			    	                        	else
			    	                        	{
			    	                        		m_Status = STATE_ERROR;
			    	                        	}
			    	                        }
		    	    	    	    	    }).executeAsync();
		    	}
		    	else
		    	{
		    		m_Status = STATE_ERROR;
		    	}
		    }
		});
	}


	// 自分のフレンド情報取得
	public void UpdateFriendList()
	{
		m_Status = STATE_GET;

		m_activity.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	// セッションがオープンしているなら処理
		    	Session session = Session.getActiveSession();

		    	boolean successed = (session != null) && session.isOpened();
		    	if (successed)
		    	{
		    	    // request the friend list
		    	    Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		    	    	    	    	    {
			    	                        // callback after Graph API response with the list of users
			    	                        @Override
			    	                        public void onCompleted(List<GraphUser> users, Response response)
			    	                        {
			    	                        	if (response.getError() == null)
			    	                        	{
					    	                    	// The list is replaced only on success, so a failed
					    	                    	// refresh leaves the previous friends readable
					    	                    	// through GetFriendList.
					    	                    	m_Friends = users;
					    	                    	m_Status = STATE_SUCCESS;
			    	                        	}
			    	                        	else
			    	                        	{
				    	                        	m_Status = STATE_ERROR;
			    	                        	}
			    	                        }
		    	    	    	    	    }).executeAsync();
		    	}
		    	else
		    	{
		    		m_Status = STATE_ERROR;
		    	}
		    }
		});
	}

	// ステータス取得
	public int GetStatus()
	{
		return m_Status;
	}

	// 自分のIDゲッター
	public String GetMyId()
	{
		return m_myId;
	}

	// 保持してるフレンドリストを返す
	public String[] GetFriendList()
	{
		// Copies the friend IDs in list order; returns an empty array rather than null when no
		// list has been fetched yet.
		String		friendIds[];
		if (m_Friends != null)
		{
			friendIds = new String[m_Friends.size()];
			for (int i = 0; i < m_Friends.size(); i++)
			{
				friendIds[i] = m_Friends.get(i).getId();
			}
		}
		else
		{
			friendIds = new String[0];
		}
		return friendIds;
	}

	// ステータス更新
	public boolean PostStatusUpdate(String facebookID, String facebookName, Rect rect)
	{
		return true;
	}

	// ステータス更新
	public void FeedMe(String message, String name, String caption, String description, String picture, String link)
	{
		m_Status = STATE_GET;

		m_activity.runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	// セッションがオープンしているなら処理
		    	Session session = Session.getActiveSession();

		    	boolean successed = (session != null) && session.isOpened();
		    	if (successed)
		    	{
		    		assert(message != null);
		    	    // post to the /me/feed API

		    		com.facebook.model.GraphObject	obj = com.facebook.model.GraphObject.Factory.create();

		    		// Each argument becomes a field of the graph object posted to the user's feed.
		    		obj.setProperty("message", 		message);
		    		obj.setProperty("name",			name);
		    		obj.setProperty("caption",		caption);
		    		obj.setProperty("description",	description);
		    		obj.setProperty("picture",		picture);
		    		obj.setProperty("link",			link);

		    		Request request = Request.newPostRequest(session, "me/feed",obj,
	    	    	    	    	    	  	  		    	                 new Request.Callback()
	    	    	    	    	    	  	  		    	                 {
			    	                        							 public void onCompleted(Response response)
			    	                        							 {
			    	                        						 		if (response.getError() == null)
			    	                        						 		{
					    	                    							m_Status = STATE_SUCCESS;
			    	                        						 		}
			    	                        						 		else
			    	                        						 		{
														    	            m_Status = STATE_ERROR;
			    	                        						 		}
			    	                        							 }
	    	    	    	    	    	  	  		    	                 });
	    	    	 request.executeAsync();
		    	}
		    	else
		    	{
		    		m_Status = STATE_ERROR;
		    	}
		    }
		});
	}

	/**
	 * Uses its own Activity parameter rather than m_activity, so it does not depend on
	 * OpenSession; the app ID is read from the fb_client_id string resource.
	 */
	public void PublishInstall(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Logs 'install' and 'app activate' App Events.
				AppEventsLogger.activateApp(activity, activity.getString(R.string.fb_client_id));
            }
        });
    }
}
