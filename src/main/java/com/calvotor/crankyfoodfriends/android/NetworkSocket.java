/*
 * Wraps one accepted TCP connection in two threads started by the constructor. The read thread
 * hands each chunk it receives to the listener, which is the owning server unless replaced. The
 * write thread sends byte arrays that write() has put in a queue. When either thread ends, it
 * closes the socket and unregisters from the server through removeSocket. close() closes the
 * socket and waits for both threads to finish.
 */
package com.calvotor.crankyfoodfriends.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetworkSocket {
	public interface OnReadEventListener {
		public void onReadEvent(int socketId, byte[] data, int length);
	}

	private int socketId_ = 0;
	private NetworkServerSocket server_ = null;
	private Socket socket_ = null;
	/**
	 * Unbounded, so write() never blocks the caller. Arrays are queued as given and sent in the
	 * order they were added.
	 */
	private BlockingQueue<byte[]> writeQueue_ = new LinkedBlockingQueue<byte[]>();
	private Thread readThread_ = null;
	private Thread writeThread_ = null;
	private Object sync_ = new Object();
	private OnReadEventListener listener_ = null;

	public NetworkSocket(int socketId, NetworkServerSocket server, Socket socket) {
		socketId_ = socketId;
		server_ = server;
		socket_ = socket;
		// Set before the reader starts: a client's first bytes can arrive before setReadEventListener.
		listener_ = server;
		readThread_ = new Thread(new Runnable() {
			@Override
			public void run() {
				readWorker();
			}
		});
		writeThread_ = new Thread(new Runnable() {
			@Override
			public void run() {
				writeWorker();
			}
		});
		readThread_.start();
		writeThread_.start();
	}

	private void callReadEvent(byte[] data, int length) {
		if (listener_ != null) {
			listener_.onReadEvent(socketId_, data, length);
		}
	}

	/**
	 * The one 1024-byte buffer is reused for every read, so a listener must use or copy the data
	 * before it returns. A read of -1 at end of stream ends the loop, as does any exception.
	 */
	final void readWorker() {
		AndroidLog.Debug("start socket read thread");
		try {
			InputStream stream = socket_.getInputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while (true) {
				len = stream.read(buf);
				if (len <= 0) {
					break;
				}
				AndroidLog.Debug("read data " + len + "byte");
				callReadEvent(buf, len);
			}
		} catch (IOException e) {
			AndroidLog.Exception(e);
		} catch (Exception e) {
			AndroidLog.Exception(e);
		}
		AndroidLog.Debug("end socket read thread");
		// Wakes the writer out of take() so both threads stop when the peer closes.
		writeThread_.interrupt();
		try {
			socket_.close();
		} catch (Exception e) {
			AndroidLog.Exception(e);
		}
		removeSocket();
	}

	/**
	 * Both workers call this, and server_ is set to null under sync_, so the server's removeSocket
	 * runs at most once per socket.
	 */
	private void removeSocket() {
		synchronized (sync_) {
			if (server_ != null) {
				server_.removeSocket(this);
			}
			server_ = null;
		}
	}

	final void writeWorker() {
		AndroidLog.Debug("start socket write thread");
		try {
			OutputStream stream = socket_.getOutputStream();
			while (true) {
				byte[] buf = writeQueue_.take();
				AndroidLog.Debug("start send " + buf.length + "byte");
				stream.write(buf);
				AndroidLog.Debug("end send " + buf.length + "byte");
			}
		} catch (InterruptedException e) {
		} catch (SocketException e) {
			AndroidLog.Exception(e);
		} catch (IOException e) {
			AndroidLog.Exception(e);
		}
		AndroidLog.Debug("end socket write thread");
		try {
			socket_.close();
		} catch (Exception e) {
			AndroidLog.Exception(e);
		}
		// Drops any data still queued, since the socket can no longer send it.
		writeQueue_.clear();
		removeSocket();
	}

	public void close() {
		try {
			// Closing the socket makes the reader's blocked read fail, which ends that thread so
			// the join below can return.
			socket_.close();
		} catch (Exception e) {
			AndroidLog.Exception(e);
		}
		if (writeThread_ != null) {
			writeThread_.interrupt();
			try {
				writeThread_.join();
			} catch (Exception e) {
				AndroidLog.Exception(e);
			}
		}
		if (readThread_ != null) {
			try {
				readThread_.join();
			} catch (Exception e) {
				AndroidLog.Exception(e);
			}
		}
		socket_ = null;
		writeThread_ = null;
		readThread_ = null;
	}
	
	public void removeReadEventListener(OnReadEventListener listener) {
		listener_ = null;
	}

	public void setReadEventListener(OnReadEventListener listener) {
		listener_ = listener;
	}

	public void write(byte[] data) {
		if (data != null) {
			writeQueue_.add(data);
		}
	}

}
