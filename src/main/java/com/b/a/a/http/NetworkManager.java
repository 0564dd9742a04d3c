package com.b.a.a.http;

import android.os.Handler;
import android.os.Looper;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client of the analytics uploads. It routes through the JVM's proxy settings, as
 * SystemDefaultHttpClient would; that class needs SSL classes newer than the platform's.
 * Tasks report back here from their worker threads; the listener is called on the main thread.
 */
public final class NetworkManager
{
  private final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
  private final Handler handler = new Handler(Looper.getMainLooper());

  public NetworkManager()
  {
    this.client.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
  }

  public final HttpClient getHttpClient()
  {
    return this.client;
  }

  /**
   * A fresh context per request: tasks run at once on their own threads, and a context is not
   * thread-safe.
   */
  public final HttpContext newHttpContext()
  {
    return new BasicHttpContext();
  }

  final void requestSucceeded(HttpRequestTask task)
  {
    dispatch(task);
  }

  final void requestFailed(HttpRequestTask task)
  {
    dispatch(task);
  }

  private void dispatch(final HttpRequestTask task)
  {
    this.handler.post(new Runnable() {
      public void run() {
        task.dispatchState();
      }
    });
  }

  /**
   * Starts a POST of the JSON body to url.
   */
  public final HttpRequestTask post(String url, String body, HttpRequestListener callback)
  {
    HttpRequestTask task = new HttpRequestTask(this, url, body, callback, (byte) 0);
    task.start();
    return task;
  }
}
