/*
 * A service that posts local notifications from a static pending list. Update adds an entry or
 * replaces the one with the same key, and Cancel and CancelAll remove entries, all under the class
 * lock. Each onStart launches a worker thread. Once a second, while holding that lock, the thread
 * posts the first due entry and removes it. When the list is empty it clears m_tcInstance and
 * stops the service. PrepareNotificationSound copies a bundled asset into a private file, and
 * every notification uses that file as its sound.
 */
package com.calvotor.crankyfoodfriends.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("WorldReadableFiles")
public class LocalNotificationService extends Service {
	final static String TAG = "smapnf";
	final static String t_input_sound_file = "asset/sound/se_ing00_pafu.ogg";
	final static String t_output_sound_file = "se_ing00_pafu.ogg";

	/**
	 * Set in onCreate and cleared in onDestroy, and also by the worker under the class lock; null
	 * tells callers the service has to be started again.
	 */
	static LocalNotificationService m_tcInstance = null;

	/**
	 * Holds pending notifications. Update keeps at most one entry per m_UniqueKey. Every use holds
	 * the class lock, as the worker thread and the app's thread both change it.
	 */
	static ArrayList<NotificationInfo> m_List = new ArrayList<NotificationInfo>();

	/**
	 * m_Context stores the application context, so a queued entry does not hold on to the
	 * activity.
	 */
	static class NotificationInfo {
		public Context m_Context = null;
		public int m_UniqueKey = 0;
		public String m_TickerText;
		public long m_AppearTime = 0;

		public NotificationInfo( Activity activity, int uniqueKey,
				String tickerText, long appearTime ) {
			m_Context = activity.getApplicationContext();
			m_UniqueKey = uniqueKey;
			m_TickerText = tickerText;
			m_AppearTime = appearTime;
		}

		public void Reset( Activity activity, int uniqueKey,
				String tickerText, long appearTime ) {
			m_Context = activity.getApplicationContext();
			m_UniqueKey = uniqueKey;
			m_TickerText = tickerText;
			m_AppearTime = appearTime;
		}
	}

	/**
	 * The static synchronized method locks the class, the same lock the worker uses. Returning
	 * right after the removal stops the for-each from going on over the changed list.
	 */
	public static synchronized void Cancel(int uniqueKey) {
		for (NotificationInfo info : m_List) {
			if (info.m_UniqueKey == uniqueKey) {
				m_List.remove(info);
				return;
			}
		}
	}

	/**
	 * Once the list is empty, the worker stops the service on its next tick.
	 */
	public static synchronized void CancelAll() {
		Iterator<NotificationInfo> iterator = m_List.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	/**
	 * Uses number -1 and adds no launch or mid extras.
	 */
	public static void GenerateNotification(Context context, int uniqueKey,
			String tickerText, long appearTime) {
		GenerateNotification(context, uniqueKey, tickerText, appearTime, -1,
				null, null);
	}

	public static void GenerateNotification(Context context, int uniqueKey,
			String tickerText, long appearTime, int number, String launch,
			String mid) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		final Bitmap bitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher);

		File sound_file = context.getFileStreamPath(t_output_sound_file);
		Intent notificationIntent = new Intent(context,
				NativeActivitySmap.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (launch != null) {
			notificationIntent.putExtra("launch", launch);
		}
		if (mid != null) {
			notificationIntent.putExtra("mid", mid);
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent,
		// so the latest launch and mid extras replace earlier ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int smallicon = R.drawable.ic_launcher;
		// On API 14 and later, looks up ic_notification by reflection; if the field is missing, it
		// keeps ic_launcher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Class<?> cls = R.drawable.class;
				Field fld = cls.getField("ic_notification");
				smallicon = fld.getInt(cls);
			} catch (Exception e) {
			}
		}

		// The key is the notification id, so posting the same key again replaces the shown
		// notification.
		notificationManager.notify(uniqueKey, new NotificationCompat.Builder(context)
				.setSmallIcon(smallicon)
				.setLargeIcon(bitmap)
				.setTicker(tickerText)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(tickerText).setWhen(appearTime)
				.setNumber(number).setContentIntent(pendingIntent)
				.setSound(Uri.parse(sound_file.getPath())).setAutoCancel(true)
				.build());
	}

	static public void PrepareNotificationSound(Activity activity) {
		final Context context = activity.getApplicationContext();
		AssetManager assets = context.getResources().getAssets();
		InputStream in = null;
		FileOutputStream out = null;
		try {
			final byte[] buffer = new byte[4096];
			in = assets.open(t_input_sound_file);

			// The copy is rewritten on every call, and world-readable mode plus setReadable(true,
			// false) open it to other processes.
			out = context.openFileOutput(t_output_sound_file,
					Context.MODE_WORLD_READABLE);

			for (int len = -1; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		File soundFile = context.getFileStreamPath(t_output_sound_file);
		if (soundFile.exists()) {
			soundFile.setReadable(true, false);
			soundFile.setExecutable(true, false);
		}
	}

	static LocalNotificationService GetInstance() {
		return m_tcInstance;
	}

	/**
	 * Calling Update twice with key 5 leaves one entry holding the second call's text and time.
	 */
	public static synchronized void Update(Activity activity, int uniqueKey,
			String tickerText, long appearTime) {
		if (!m_List.isEmpty()) {
			for (NotificationInfo info : m_List) {
				if (info.m_UniqueKey == uniqueKey) {
					info.Reset(activity, uniqueKey, tickerText, appearTime);
					return;
				}
			}
		}
		m_List.add(new NotificationInfo(activity, uniqueKey, tickerText,
				appearTime));
	}

	/**
	 * Runs on the worker thread while it holds the class lock; an entry with a null context is
	 * dropped without posting.
	 */
	final void runNotification(NotificationInfo info) {
		Context context = info.m_Context;
		if (context != null) {
			LocalNotificationService.GenerateNotification(context,
					info.m_UniqueKey, info.m_TickerText, info.m_AppearTime);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		m_tcInstance = this;
	}

	@Override
	public void onDestroy() {
		m_tcInstance = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		new Thread() {

			// Returns the first due entry in list order, not the earliest appear time.
			NotificationInfo checkAppearTime(long sysTime) {
				NotificationInfo ret = null;
				for (NotificationInfo info : m_List) {
					if (sysTime >= info.m_AppearTime) {
						ret = info;
						break;
					}
				}
				return ret;
			}

			@Override
			public void run() {
				try {
					NotificationInfo dueInfo = null;

					while (true) {
						// At most one notification is posted per tick, so three entries that fall
						// due together appear over about three seconds.
						sleep(1000L);

						synchronized (LocalNotificationService.class) {
							dueInfo = checkAppearTime(System.currentTimeMillis());
							if (dueInfo != null) {
								runNotification(dueInfo);
								// The entry is removed after posting, so it fires only once.
								m_List.remove(dueInfo);
							}
							if (m_List.isEmpty()) {
								// 処理後で他に登録あるかもしれないので再確認。
								// Cleared under the lock, so a notification scheduled from now on
								// starts the service again.
								m_tcInstance = null;
								stopSelf();
								break;
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}
}
