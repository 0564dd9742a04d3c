/*
 * Callback contract through which a request task reports progress, success and failure.
 */
package com.b.a.a.http;

public abstract interface HttpRequestListener
{
  public abstract void onRequestSucceeded(HttpRequestTask request);

  public abstract void onRequestFailed(HttpRequestTask request);

  public abstract void onRequestProgress(HttpRequestTask request);
}
