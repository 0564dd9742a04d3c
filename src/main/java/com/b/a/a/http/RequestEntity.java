/*
 * Supplies an outgoing Apache request body from either a file or a byte array, with a Content-Type
 * chosen from the task's CONTENT_TYPE_ constants. Each method uses the file when its stream opened
 * and the byte array otherwise, so getContent, getContentLength and writeTo always agree on the
 * source.
 */
package com.b.a.a.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public final class RequestEntity
  implements HttpEntity
{
  final HttpRequestTask owner;
  protected File file = null;
  protected FileInputStream fileStream = null;
  protected byte[] data = null;
  protected int contentType;

  /**
   * A missing or unopenable file leaves fileStream null, so the file-based branches do not apply.
   */
  private RequestEntity(HttpRequestTask hrtask, int contentType, String filePath)
  {
    owner=hrtask;this.file = new File(filePath);
    if (this.file.exists()) {
      try {
        this.fileStream = new FileInputStream(this.file); } catch (FileNotFoundException e) {
      }
    }
    this.contentType = contentType;
  }

  protected RequestEntity(HttpRequestTask hrtask, byte[] data)
  {
    owner=hrtask;
    this.data = data;

    this.contentType = HttpRequestTask.CONTENT_TYPE_JSON;
  }

  public final void consumeContent()
  {
  }

  public final InputStream getContent()
  {
    if (this.fileStream != null) {
      return this.fileStream;
    }

    return new ByteArrayInputStream(this.data);
  }

  public final Header getContentEncoding()
  {
    return null;
  }

  public final long getContentLength()
  {
    if (this.fileStream != null) {
      return this.file.length();
    }
    return this.data.length;
  }

  /**
   * Any value other than JSON or MULTIPART gets the form-urlencoded type.
   */
  public final Header getContentType()
  {
    if (this.contentType == HttpRequestTask.CONTENT_TYPE_JSON) {
      		return new BasicHeader("Content-Type", "application/json");
    }
    if (this.contentType == HttpRequestTask.CONTENT_TYPE_MULTIPART)
      return new BasicHeader("Content-Type", "multipart/form-data");
     return new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
  }

  public final boolean isChunked()
  {
    return false;
  }

  /**
   * Reported as non-repeatable; a file stream is used up by its first write.
   */
  public final boolean isRepeatable() {
    return false;
  }

  public final boolean isStreaming() {
    return false;
  }

  /**
   * Copies the file in 102400-byte chunks until read returns -1 or 0.
   */
  public final void writeTo(OutputStream stream) throws IOException {
    if (this.fileStream != null) {
      byte[] buf = new byte[102400];

      for (int i = this.fileStream.read(buf, 0, 102400); i > 0; i = this.fileStream.read(buf, 0, 102400))
      {
        stream.write(buf, 0, i);
      }
    } else {
      stream.write(this.data);
    }
  }
}
