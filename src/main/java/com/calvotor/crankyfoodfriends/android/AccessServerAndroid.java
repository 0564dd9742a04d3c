/*
 * Runs a server request through a fresh HttpTask for each execute call, built on the activity's UI
 * thread by the overridable CreateHttpTask. cancel and setNativeInstance act on the latest task;
 * the native handle is also stored for tasks made later.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;

public class AccessServerAndroid {
	protected String m_machine;
	protected boolean m_isPost;
	protected Activity m_activity;
	protected HttpTask m_task;
	protected int m_nativeHandle  = 0;
	
		
	public AccessServerAndroid(Activity activity, String machine, int nativeId, boolean isPost) {
		m_activity = activity;
		m_machine = machine;
		m_nativeHandle = nativeId;
		m_isPost = isPost;
		m_task = null;
	}
	
    protected HttpTask CreateHttpTask() {
    	return new HttpTask(m_activity, m_machine, m_nativeHandle, m_isPost);
    }
		
	/**
	 * m_task is assigned on the UI thread, so a cancel issued just after execute may find no task
	 * yet and return false.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return (m_task != null) ? m_task.cancel(mayInterruptIfRunning) : false;
	}
	
	public void execute(final String... params) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				m_task = CreateHttpTask();
				m_task.execute(params);
				
			} });
	}
	public void setNativeInstance(int nativeId) {
		m_nativeHandle = nativeId;
		if(m_task != null)
			m_task.setNativeInstance(nativeId);
	}
	
}
