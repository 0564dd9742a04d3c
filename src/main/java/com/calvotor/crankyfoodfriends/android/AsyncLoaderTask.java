/*
 * Downloads the body of one URL on a background thread and reports each stage to native code
 * through the handle given to the constructor. doInBackground checks connectivity and sends a GET
 * with a 5-second connect timeout. It calls the response callback with the status and length,
 * calls the data callback once per chunk, and collects the body. onPostExecute then passes the
 * bytes to the finish callback or reports an error. _SetError stores each error in m_error_id,
 * which carries it from the background thread to the completion step.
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
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

//非同期処理
class AsyncLoaderTask extends AsyncTask<String, Integer, byte[]> {
	private static final String TAG = "AsyncLoaderTask";
	private Context m_context;
	/**
	 * Passed unchanged as the first argument of every native callback.
	 */
	private int m_nativeHandle; //C++側のアドレス
	/**
	 * Written by _SetError during doInBackground and read in onPostExecute, where any nonzero
	 * value blocks the finish callback.
	 */
	private int m_error_id = 0; //エラーID (0: なし)
	private static final int BUFFER_SIZE = 1024*4;
	
	//エラーコード
	private static final int kURLRequestResult_None = 0; //成功 or 無し
	private static final int kURLRequestResult_Success = 1; //成功
	private static final int kURLRequestResult_RequestError = 2; //失敗
	private static final int kURLRequestResult_ConnectionError = 3; //初期化失敗（ネットワーク接続なし）
	private static final int kURLRequestResult_HttpError = 4; //HTTP Error
	
	
	public AsyncLoaderTask(Context context, int nativeHandle) {
		m_context = context;
		m_nativeHandle = nativeHandle;
	}
	
	//バックグランド処理
	@Override
	protected byte[] doInBackground(String... params)
	{
		byte[] returnByte = null;

		// With no active network, no request is made. The null result then adds a second error in
		// onPostExecute.
		if (!isConnected()) {
			_SetError(kURLRequestResult_ConnectionError);
		}
		else 
		{
			boolean connectError = false;
			InputStream inputStream = null;
			ByteArrayOutputStream webStream = null;
			HttpClient httpClient = null;
			try
			{
				httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(params[0]); //URLを指定
				
				// Accept-Encoding:gzipヘッダの追加
				httpGet.addHeader("Accept-Encoding", "gzip");
				
				HttpResponse response = httpClient.execute(httpGet); //HTTP通信開始
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				if (statusCode == HttpStatus.SC_OK)
				{
					//コンテンツサイズを取得
					HttpEntity entity = response.getEntity();
					// getContentLength gives -1 when the server sends no length, so native code
					// can receive -1 here.
					int file_size = (int) entity.getContentLength();
					
					this.native_callback_receiveResponse(m_nativeHandle, statusCode, file_size);
					
					//データ読み取り
					byte[] buffer = new byte[BUFFER_SIZE];
					int readedSize = 0;
					BufferedInputStream bufferdStream = null;
					try
					{
						// The request only offers gzip, so the body is decompressed only when the
						// response's Content-Encoding says gzip was used.
						if(isGZipResponse(response)){
							inputStream = new GZIPInputStream(entity.getContent());
						}else{
							inputStream = entity.getContent();
						}
						bufferdStream = new BufferedInputStream(inputStream);
						webStream = new ByteArrayOutputStream();
						
						while (true)
						{
							readedSize = bufferdStream.read(buffer);
							if (-1 == readedSize) break; 
							
							// Only chunk sizes are reported here. The bytes reach native code
							// once, in the finish callback.
							native_callback_receiveData(m_nativeHandle, readedSize);
							
							webStream.write(buffer, 0, readedSize);
						}
						returnByte = webStream.toByteArray();
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
						_SetError(kURLRequestResult_RequestError);
					}
					finally
					{
						try
						{
							if (bufferdStream != null) bufferdStream.close();
						}
						catch (Exception e2) {}
						try
						{
							if (webStream != null) webStream.close();
						}
						catch (Exception e2) {}
					}
				}
				else
				{
					// A non-200 status reports size 0 and leaves the result null, so onPostExecute
					// reports RequestError. For example, a 404 gives receiveResponse(handle, 404,
					// 0) followed by error 2.
					this.native_callback_receiveResponse(m_nativeHandle, statusCode, 0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				connectError = true;
			}
			finally
			{
				if (connectError)
				{
					_SetError(kURLRequestResult_RequestError);
				}
				// This runs on every exit from the try, so connections are released even after an
				// exception.
				if (httpClient != null) httpClient.getConnectionManager().shutdown(); //接続を開放
			}
		}
		
		return returnByte;
	}

	//プログレスバーの表示を開始する前に呼ばれるメソッド
	@Override
	protected void onPreExecute()
	{
	}

	//プログレスバーの表示処理
	@Override
	protected void onProgressUpdate(Integer... params)
	{
	}

	//バックグランド処理が終わった後に呼ばれる
	@Override
	protected void onPostExecute(byte[] result)
	{
		// An error already sent from doInBackground is followed here by a second error callback
		// with RequestError, so native code can get two error calls for one request.
		if(m_error_id != kURLRequestResult_None || result == null){
			_SetError(kURLRequestResult_RequestError);
		}
		else {
			native_callback_finish(m_nativeHandle, result);
		}
	}

	//キャンセルされた場合 
	@Override
	protected void onCancelled()
	{
	}

	//
	//ネットワークへの接続確認
	//
	boolean isConnected() {
		ConnectivityManager cManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
		if (networkInfo == null) return false;
		return networkInfo.isConnected();
	}

	//
	// レスポンスがGZip圧縮かどうか
	//
	private boolean isGZipResponse(HttpResponse response){
		boolean isGZip = false;
		Header header = response.getEntity().getContentEncoding();
		if(header != null){
			String values = header.getValue();
			String log_data = "GZIP:"+values.contains("gzip");
			// Any value containing gzip matches, for example "x-gzip".
			if(!TextUtils.isEmpty(values) && values.contains("gzip")) {
				isGZip = true;
			}
		}

		return isGZip;
	}
	
	//
	//エラー設定
	//
	private void _SetError(int errorNo)
	{
		m_error_id = errorNo;
		this.native_callback_error(m_nativeHandle, errorNo);
	}
	
	//
	//コールバック関数
	//

	//レスポンスヘッダを受け取った
	private native void native_callback_receiveResponse(int m_nativeHandle2, int statusCode, int file_size);
	
	//データを受け取った
	private native void native_callback_receiveData(int m_nativeHandle2, int bytesRead);
	
	//完了した
	private native void native_callback_finish(int m_nativeHandle2, byte[] result);
	
	//エラーが発生した
	private native void native_callback_error(int m_nativeHandle2, int errorNo);
}
