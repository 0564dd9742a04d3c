/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and reports the outcome to native
 * code through an int handle. doInBackground first checks connectivity. It then builds the request
 * from params[0] (the URL) and params[1] (a query or body string) and streams a 200 response body
 * in chunks, unzipping it when Content-Encoding names gzip. Each chunk goes through
 * onProgressUpdate, and onPostExecute or onCancelled sends the final success or failure. m_error
 * and m_ContentMD5 are written on the background thread and read afterwards on the UI thread.
 * Native callbacks fire only while the handle is nonzero.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

class HttpTask extends AsyncTask<String, byte[], byte[]>
{
	private Context m_context;
	private String	m_machine;
	/**
	 * Zero means no native receiver, and every callback checks for it, so a task built with 0 runs
	 * silently until setNativeInstance gives it a handle.
	 */
	private int		m_nativeHandle = 0;
	private boolean	m_isPost;
	private int		m_error;
	/**
	 * Holds the Content-MD5 header of the last 200 response, or empty when the header is absent;
	 * it is handed to accessFinished with the body.
	 */
	private String	m_ContentMD5 = "";

	/**
	 * These are the codes accessFailed receives; this class only ever sets NONE, UNKOWN,
	 * CANCELLED, BAD_URL, TIMED_OUT, NOT_CONNECTED_INTERNET and SERVER.
	 */
	public final int NETWORK_ERROR_NONE  = 0;
	public final int NETWORK_ERROR_UNKOWN = 1;
	public final int NETWORK_ERROR_CANCELLED = 2;
	public final int NETWORK_ERROR_BAD_URL = 3;
	public final int NETWORK_ERROR_TIMED_OUT = 4;
	public final int NETWORK_ERROR_UNSUPPORTED_URL = 5;
	public final int NETWORK_ERROR_CANNOT_FIND_HOST = 6;
	public final int NETWORK_ERROR_CANNOT_CONNETCT_TO_HOST = 7;
	public final int NETWORK_ERROR_CONNECTION_LOST = 8;
	public final int NETWORK_ERROR_DNS_LOCKUP_FAILD = 9;
	public final int NETWORK_ERROR_HTTP_TO_MANY_REDIRECTS = 10;
	public final int NETWORK_ERROR_RESOURCE_UNAVAILABLE = 11;
	public final int NETWORK_ERROR_NOT_CONNECTED_INTERNET = 12;
	public final int NETWORK_ERROR_REDIRECT_TO_NON_EXISTENT_LOCATION = 13;
	public final int NETWORK_ERROR_SERVER_RESPONSE = 14;
	public final int NETWORK_ERROR_SERVER = 15;

	public HttpTask(Context context, String machine, int handle, boolean isPost)
	{
		super();
		m_context = context;
		m_machine = machine;
		m_nativeHandle = handle;
		m_isPost = isPost;
	}
	
	@Override
	protected void onPreExecute()
	{
	}
	@Override
	protected byte[] doInBackground(String... params) {
		// A null return means failure; onPostExecute turns a null result with no error code into
		// UNKOWN.
		byte[] ret = null;
		m_error = NETWORK_ERROR_NONE;
		if ( !isConnected() ) {
			m_error = NETWORK_ERROR_NOT_CONNECTED_INTERNET;
			return ret;
		}
		
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient();
			// Only the connection timeout (5000 ms) is set; no socket read timeout is set here.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); 
			// Fewer than two params throws inside the try and ends as UNKOWN, like any other
			// exception.
			HttpResponse response = client.execute( m_isPost ? getHttpPost(params[0],params[1]) : getHttpGet(params[0],params[1]) );
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				SetContentMD5( response );
				HttpEntity entity = response.getEntity();
				// getContentLength gives -1 when the length is unknown, and that -1 is passed to
				// accessStart unchanged.
				int contentSize = (int)entity.getContentLength();
				if ( m_nativeHandle != 0) {
					native_callback_accessStart( m_nativeHandle, statusCode, contentSize);
				}
				m_buf = new byte[BUFFER_SIZE];
				InputStream is = null;
				BufferedInputStream bufferedIS = null;
				ByteArrayOutputStream byteArrayStream = null;
				try {
					is = ( isGZipResponse( response )? 
									new GZIPInputStream(entity.getContent()) : entity.getContent());
					bufferedIS = new BufferedInputStream(is, BUFFER_SIZE);
					byteArrayStream = new ByteArrayOutputStream( );
					// Each read returns at most 8192 bytes; a 20000-byte body might arrive as
					// 8192, 8192 and 3616, each appended to the result and published.
					while (true) {
						int len = bufferedIS.read(m_buf);
						if (len == -1) break;
						byteArrayStream.write(m_buf, 0, len);
						// Progress carries a copy of this chunk: m_buf is refilled before the UI thread reads it.
						publishProgress(Arrays.copyOf(m_buf, len));
					}
					ret = byteArrayStream.toByteArray( );
				}
				finally {
					// Closing the buffered stream also closes the wrapped content stream.
					if ( bufferedIS != null ) {
						try {
							bufferedIS.close( );
						}
						catch( Exception e ) { }
					}
					if ( byteArrayStream != null ) {
						try {
							byteArrayStream.close( );
						}
						catch( Exception e ) { }
					}
				}
			}
			else {
			// ステータスコードが200以外は通信失敗と判定
				// 404 maps to BAD_URL; 504, 408 and 503 map to TIMED_OUT; any other status,
				// including other 2xx codes, maps to SERVER. In every such case ret stays null.
				switch(statusLine.getStatusCode()){
				case HttpStatus.SC_NOT_FOUND:
					m_error = NETWORK_ERROR_BAD_URL;
					break;
				case HttpStatus.SC_GATEWAY_TIMEOUT:
				case HttpStatus.SC_REQUEST_TIMEOUT:
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					m_error = NETWORK_ERROR_TIMED_OUT;
					break;
				default:
					m_error = NETWORK_ERROR_SERVER;
					break;
				}
			}
		}
		catch (Exception e) {
			// accessStart may already have been sent when this runs; ret stays null because it is
			// only assigned after the whole body is read.
			e.printStackTrace();
			m_error = NETWORK_ERROR_UNKOWN;
		}
		finally {
			if ( client != null ) {
				// Each task makes its own client, and the client is shut down here, so connections
				// are never reused across tasks.
				client.getConnectionManager().shutdown();
			}
		}
		return ret;
	}

	/**
	 * Called only for 200 responses, before the body is read; the else branch keeps an earlier
	 * value from carrying over.
	 */
	void SetContentMD5( HttpResponse response ) {
		Header CMD5 = response.getFirstHeader( "Content-MD5" );
		if( CMD5 != null ) {
			m_ContentMD5 = CMD5.getValue();
		}
		else {
			m_ContentMD5 = "";
		}
	}
	@Override
	protected void onPostExecute(byte[] result)
	{
		// Any recorded error, or a null body, goes to accessFailed exactly once, and success skips
		// that path.
		if (m_error != NETWORK_ERROR_NONE || result == null) {
			if( m_error == NETWORK_ERROR_NONE ) {
				m_error = NETWORK_ERROR_UNKOWN;
			}
			if ( m_nativeHandle != 0) {
			native_callback_accessFailed( m_nativeHandle, m_error);
			}
			return;
		}
		if (m_nativeHandle != 0) {
			native_callback_accessFinished( m_nativeHandle, result, result.length, m_ContentMD5 );
		}
	}
	@Override
	protected void onProgressUpdate(byte[]... progress)
	{
		if ( m_nativeHandle != 0) {
			native_callback_accessing( m_nativeHandle, progress[0], progress[0].length);
		}
	}
	
	@Override
	protected void onCancelled(){
		// AsyncTask calls this instead of onPostExecute after cancel, so a cancelled task reports
		// only CANCELLED.
		if (m_nativeHandle != 0){
			native_callback_accessFailed(m_nativeHandle,NETWORK_ERROR_CANCELLED );
		}
	}
	public void setNativeInstance(int handle) {
		m_nativeHandle = handle;
	}
	/**
	 * The match is a substring test, so a header such as "x-gzip" also selects gzip decoding.
	 */
	private boolean isGZipResponse(HttpResponse response) {
		boolean isGzip = false;
		final Header encodingHeader = response.getEntity().getContentEncoding();
		if (encodingHeader != null) {
			final String contentEncoding = encodingHeader.getValue();
			final boolean bIsContentGZip = contentEncoding.contains("gzip");
			if( !TextUtils.isEmpty( contentEncoding ) && bIsContentGZip ) isGzip = true;
		}
		return isGzip;
	}	
	
	HttpGet getHttpGet(String url, String params) {
		if( params.length( ) > 0 ) {
			url += "?";
		}
		HttpGet get = new HttpGet( url + params );
		get.addHeader("Content-Type", "application/x-www-form-urlencoded");
		// GET sends m_machine as User-Agent, while POST sends the device name.
		get.addHeader("User-Agent", m_machine);
		get.addHeader("Accept-Encoding", "gzip");
		return 	(HttpGet) onCreateHttpRequest(get);
	}

	HttpPost getHttpPost(String url, String params) {
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded");

		String dn = DeviceName.GetDeviceName();
		// A 60-character name is cut to its first 49 characters.
		if(dn.length()>50){
			dn=dn.substring(0,49);
		}
		post.addHeader("User-Agent", dn);
		post.addHeader("Accept-Encoding", "gzip");
		try {
			// The body is the UTF-8 bytes of params, sent as given under the form-encoded content
			// type, so the caller has to encode it first.
			post.setEntity(new ByteArrayEntity(params.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return (HttpPost) onCreateHttpRequest(post);
	}
	/**
	 * Returns the request unchanged; an override must return an object of the same type, because
	 * both callers cast the result back.
	 */
	HttpRequestBase onCreateHttpRequest( HttpRequestBase request ) {
		return request;
	}
	/**
	 * Returns false when there is no active network, so no request is attempted.
	 */
	boolean isConnected(){
		ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if( netInfo == null ) return false;
		else return netInfo.isConnected();
	}
	
	/**
	 * The same size sets both the read buffer and the BufferedInputStream buffer.
	 */
	private static final int BUFFER_SIZE = 8192;
	private static final String TAG = "AccessServerAndroid";
	private native void native_callback_accessStart(int handle, int status,  int size);
	private native void native_callback_accessing(int handle, byte[] buf, int length);
	private native void native_callback_accessFinished(int m_handle, byte[] buf, int size, String ContentMD5);
	private native void native_callback_accessFailed(int m_handle, int errorCode);

	// Read buffer of the background thread
	private byte[]	m_buf;	
}
