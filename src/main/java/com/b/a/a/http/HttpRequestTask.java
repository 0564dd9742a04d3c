/*
 * Performs one HTTP request on its own worker thread, retries failed attempts, and keeps the
 * response in memory or in a file. A task is built READY, and start launches run. run takes one of
 * two paths: a plain GET through HttpURLConnection that streams the body in chunks with progress
 * callbacks, or a GET, POST, PUT or DELETE through the NetworkManager's Apache client. Outcomes
 * reach the NetworkManager through notifySucceeded or notifyFailed, while dispatchState turns the
 * current state into a listener callback. release stops a live worker and, for a cancelled task,
 * discards partial output.
 */
package com.b.a.a.http;

import com.b.a.a.AnalyticsClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask implements Runnable
{
  public static final int CONTENT_TYPE_JSON = 0;
  public static final int CONTENT_TYPE_MULTIPART = 1;
  public static final int CONTENT_TYPE_FORM = 2;
  public static final int STATE_NONE = 0;
  public static final int STATE_READY = 1;
  public static final int STATE_RUNNING = 2;
  public static final int STATE_CANCELLED = 3;
  public static final int STATE_SUCCEEDED = 4;
  public static final int STATE_FAILED = 5;
  public static final int METHOD_GET = 1;
  public static final int METHOD_POST = 2;
  public static final int METHOD_PUT = 3;
  public static final int METHOD_DELETE = 4;
  /**
   * Worker thread, created lazily by start; release joins it.
   */
  Thread thread = null;

  /**
   * Apache request of the attempt in progress, kept so release can abort it; it is cleared after
   * each attempt.
   */
  HttpUriRequest request = null;
  private NetworkManager client=null;
  private HttpRequestListener callback = null;
  /**
   * Goes from READY to RUNNING for each attempt and back to READY for a retry, then ends in
   * SUCCEEDED, FAILED or CANCELLED.
   */
  int state = STATE_NONE;
  private int method = METHOD_GET;
  /**
   * Extra attempts after the first, read from the analytics client's settings when the task is
   * built, so that client must be reachable then; with 2, a request is tried up to three times
   * before failing.
   */
  private int retriesLeft = AnalyticsClient.instance().getSettings().httpRequestRetries;
  private String url = null;
  private String body = null;
  private boolean useUrlConnection = false;
  /**
   * Stays -1 until an HttpURLConnection response sets it, and that call also gives -1 when the
   * server sends no length.
   */
  private long contentLength = -1L;
  /**
   * Counted only on the HttpURLConnection path, as each chunk is written.
   */
  private long bytesReceived = 0L;
  HttpURLConnection connection = null;
  String filePath = null;
  private int statusCode = 0;
  /**
   * Holds the response body when no filePath is given; the Apache path also fills it with the body
   * of a non-2xx reply.
   */
  ByteArrayOutputStream buffer = null;
  /**
   * Parse cache shared by getJsonObject and getJsonArray; setBuffer clears it.
   */
  private Object parsedJson = null;

  /**
   * Guards state changes in notifySucceeded and notifyFailed against dispatchState, which holds it
   * while a listener runs.
   */
  protected ReentrantLock lock = new ReentrantLock();

  /**
   * General form that takes any METHOD_ constant; a non-null filePath receives a 2xx body instead
   * of buffer.
   */
  private HttpRequestTask(NetworkManager client, int method, String url, String body, String filePath, HttpRequestListener callback)
  {
    this.client = client;
    this.method = method;
    this.url = url;
    this.callback = callback;
    this.body = body;

    this.filePath = filePath;
    this.state = STATE_READY;
  }

  /**
   * Selects the HttpURLConnection path; method keeps its GET default and no body is sent.
   */
  protected HttpRequestTask(NetworkManager client, String url, String filePath, HttpRequestListener callback)
  {
    this.client = client;
    this.url = url;
    this.filePath = filePath;
    this.callback = callback;

    this.useUrlConnection = true;
    this.state = STATE_READY;
  }

  /**
   * The unused byte argument only sets this signature apart from the download constructor, which
   * has the same NetworkManager, String, String and listener types; this form POSTs body through
   * the Apache client with no file target.
   */
  protected HttpRequestTask(NetworkManager client, String url, String body, HttpRequestListener callback, byte marker)
  {
    this.client = client;
    this.method = METHOD_POST;
    this.url = url;
    this.callback = callback;
    this.body = body;
    this.state = STATE_READY;
  }

  private int getState()
  {
    return this.state;
  }

  private int getStatusCode()
  {
    return this.statusCode;
  }

  private long getContentLength()
  {
    return this.contentLength;
  }

  private long getBytesReceived()
  {
    return this.bytesReceived;
  }

  private String getFilePath()
  {
    return this.filePath;
  }

  /**
   * Parses buffer once and caches the result; on a parse error it returns null and tries again on
   * the next call. Bytes are decoded with the platform default charset, and because the cache is
   * shared with getJsonArray, callers must use the one that matches the body.
   */
  private JSONObject getJsonObject()
  {
    if ((this.parsedJson == null) && (this.buffer != null) && (this.buffer.size() > 0)) {
      try {
        this.parsedJson = new JSONObject(new String(this.buffer.toByteArray())); } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return (JSONObject)this.parsedJson;
  }

  /**
   * Same lazy, cached parse as getJsonObject, but into a JSONArray.
   */
  private JSONArray getJsonArray()
  {
    if ((this.parsedJson == null) && (this.buffer != null) && (this.buffer.size() > 0)) {
      try {
        this.parsedJson = new JSONArray(new String(this.buffer.toByteArray())); } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return (JSONArray)this.parsedJson;
  }

  /**
   * Only marks the task; notifySucceeded and notifyFailed then report nothing, and release does
   * the cleanup.
   */
  private void cancel()
  {
    this.state = STATE_CANCELLED;
  }

  /**
   * Aborts the request and disconnects before joining, so a worker blocked in network I/O is woken
   * instead of join waiting for the transfer to end; a cancelled task then loses its partial file
   * and buffer.
   */
  private void release()
  {
    if ((this.thread != null) && (this.thread.isAlive())) {
      try {
        if (this.request != null) {
          try {
            this.request.abort();
            this.request = null; } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }
        if (this.connection != null) {
          this.connection.disconnect();
          this.connection = null;
        }
        this.thread.join(); } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if (this.state == STATE_CANCELLED) {
      if (this.filePath != null) {
        new File(this.filePath).delete();
      }
      this.buffer = null;
    }
  }

  /**
   * Acts only from RUNNING, so a cancelled or already finished task is not reported again; the
   * lock is released before the NetworkManager is called.
   */
  private void notifySucceeded()
  {
    if (this.state == STATE_RUNNING) {
      this.lock.lock();
      this.state = STATE_SUCCEEDED;
      this.lock.unlock();
      if (this.client != null)
        this.client.requestSucceeded(this);
    }
  }

  /**
   * Like notifySucceeded, but records FAILED.
   */
  private void notifyFailed()
  {
    if (this.state == STATE_RUNNING) {
      this.lock.lock();
      this.state = STATE_FAILED;
      this.lock.unlock();
      if (this.client != null)
        this.client.requestFailed(this);
    }
  }

  public final ByteArrayOutputStream getBuffer()
  {
    return this.buffer;
  }

  /**
   * Replaces the response body with a copy of data and clears the parse cache, so the next getJson
   * call parses the new bytes.
   */
  public final void setBuffer(byte[] data)
  {
    this.parsedJson = null;
    this.buffer = new ByteArrayOutputStream();
    try {
      this.buffer.write(data);
      this.buffer.close(); } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // Returns true when the worker thread is already running.
  public final boolean start()
  {
    boolean result = false;

    // Any state other than READY returns false without starting a thread.
    if (this.state == STATE_READY) {
      if (this.thread == null) {
        this.thread = new Thread(this);
      }

      if (!this.thread.isAlive())
        this.thread.start();
      else {
        result = true;
      }
    }
    return result;
  }

  /**
   * Maps RUNNING to progress and SUCCEEDED and FAILED to their callbacks, with nothing for other
   * states; holding the lock keeps the notify methods from changing state mid-dispatch.
   */
  protected final void dispatchState()
  {
    this.lock.lock();
    if (this.callback != null) {
      if (this.state == STATE_RUNNING)
        this.callback.onRequestProgress(this);
      else if (this.state == STATE_SUCCEEDED)
        this.callback.onRequestSucceeded(this);
      else if (this.state == STATE_FAILED) {
        this.callback.onRequestFailed(this);
      }
    }
    this.lock.unlock();
  }

  @Override
  public final void run() {
    // Each failed attempt puts the state back to READY and spends one retry. The loop works only
    // while the state is READY; any other state, such as CANCELLED, ends it.
    if (this.useUrlConnection) {
      // HttpURLConnection path: each pass of the loop is one attempt.
      boolean done = false;

      while (!done) {
        if (this.state == STATE_READY) {
          try {
            // Set before connecting so that the notify methods, which act only from RUNNING, can
            // report this attempt.
            this.state = STATE_RUNNING;
            this.connection = ((HttpURLConnection)new URL(this.url).openConnection());
            this.statusCode = this.connection.getResponseCode();

            // Any status outside 200 to 299 counts as a failed attempt, and its body is not read.
            if ((this.statusCode < 200) || (this.statusCode >= 300)) {
              this.connection.disconnect();

              if (this.retriesLeft == 0) {
                notifyFailed();
                done = true;
              } else {
                this.state = STATE_READY;
                this.retriesLeft -= 1;
              }
            } else {
              this.contentLength = this.connection.getContentLength();

              OutputStream out=null;
              // Each attempt starts a fresh buffer, dropping bytes from an earlier attempt.
              if (this.filePath==null) {
                this.buffer = new ByteArrayOutputStream();
                out=this.buffer;
              } else
                try {
                  out=new FileOutputStream(this.filePath);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  this.connection.disconnect();
                  this.connection = null;
                  notifyFailed();
                  done = true;
                }

              // Reached only when the file could not be opened; done is already true, so continue
              // ends the loop.
              if (out==null) {
                continue;
              }
              try
              {
                InputStream input = this.connection.getInputStream();

                byte[] buf = new byte[40960];
                int i;
                while ((i = input.read(buf)) != -1) {
                  // After a cancel, the stream is still read to its end, but nothing more is
                  // written or counted.
                  if (this.state != STATE_CANCELLED) {
                    out.write(buf, 0, i);

                    this.bytesReceived += i;
                    // Progress is reported only when the length is known, so a listener can
                    // compute a fraction, e.g. 81920 of 204800 bytes.
                    if ((this.contentLength > 0L) && (this.callback != null)) {
                      this.callback.onRequestProgress(this);
                    }
                  }
                }

                this.connection.disconnect();
                this.connection = null;

                input.close();

                out.flush();
                out.close();

                // A cancelled download reports nothing and leaves its partial output for release
                // to delete.
                if (this.state != STATE_CANCELLED) {
                  notifySucceeded();
                }
                done = true;
              } catch (MalformedURLException e) {
                notifyFailed();
                done = true;
              } catch (IOException e) {
                this.connection.disconnect();
                try {
                  out.close();
                } catch (IOException closeError) {
                }

                // A failure partway through the body costs one retry, like a bad status; the next
                // attempt reopens the file, which truncates it.
                if (this.retriesLeft == 0) {
                  notifyFailed();
                  done = true;
                } else {
                  this.state = STATE_READY;
                  this.retriesLeft -= 1;
                }
              }
            }
          } catch (MalformedURLException e) {
            notifyFailed();
            done = true;
          } catch (IOException e) {
            this.connection.disconnect();

            if (this.retriesLeft == 0) {
              notifyFailed();
              done = true;
            } else {
              this.state = STATE_READY;
              this.retriesLeft -= 1;
            }
          }
        } else {
          done = true;
        }
      }
    }
    else {
      boolean done = false;

      while (!done) {
        if (this.state == STATE_READY) {
          try {
            // Apache path: only POST and PUT carry body, sent through RequestEntity as the
            // String's default-charset bytes with a JSON content type.
            if (this.method == METHOD_GET) {
              this.request = new HttpGet(this.url);
            }
            else if (this.method == METHOD_POST) {
              this.request = new HttpPost(this.url);
              if (this.body != null) {
                ((HttpPost)this.request).setEntity(new RequestEntity(this, this.body.getBytes()));
              }
            } else if (this.method == METHOD_DELETE) {
              this.request = new HttpDelete(this.url);
            } else if (this.method == METHOD_PUT) {
              this.request = new HttpPut(this.url);
              if (this.body != null) {
                ((HttpPut)this.request).setEntity(new RequestEntity(this, this.body.getBytes()));
              }
            }

            this.state = STATE_RUNNING;

            // Each attempt takes a fresh context from the NetworkManager.
            HttpResponse response = client.getHttpClient().execute(this.request, client.newHttpContext());
            this.statusCode = response.getStatusLine().getStatusCode();
            if ((this.statusCode >= 200) && (this.statusCode < 300))
            {
              // File write errors are not retried: the task fails, and notifySucceeded below then
              // does nothing.
              if (this.filePath == null)
              {
                this.buffer = new ByteArrayOutputStream();
                if (response.getEntity() != null) {
                  response.getEntity().writeTo(this.buffer);
                  this.buffer.close();
                }
              } else {
                // try-with-resources closes the file on every exit, and FileOutputStream replaces
                // any existing file.
                try (FileOutputStream fileOut = new FileOutputStream(this.filePath)) {
                  if (response.getEntity() != null) {
                    response.getEntity().writeTo(fileOut);
                  }
                  fileOut.flush();
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  notifyFailed();
                } catch (IOException e) {
                  e.printStackTrace();
                  notifyFailed();
                }
              }

              notifySucceeded();
              done = true;
            }
            else {
              // A non-2xx body is kept in buffer, so after the last retry the listener can read
              // the error reply.
              this.buffer = new ByteArrayOutputStream();
              if (response.getEntity() != null) {
                response.getEntity().writeTo(this.buffer);
              }
              this.buffer.close();

              if (this.retriesLeft == 0) {
                notifyFailed();
                done = true;
              } else {
                this.state = STATE_READY;
                this.retriesLeft -= 1;
              }
            }

            // Cleared so release has no finished request to abort.
            this.request = null;
          } catch (IOException e) {
            // Network errors from execute or from reading the body cost one retry, as a bad status
            // does.
            if (this.retriesLeft == 0) {
              notifyFailed();
              done = true;
            } else {
              this.state = STATE_READY;
              this.retriesLeft -= 1;
            }
          }
        } else {
          done = true;
        }
      }
    }
  }
}
