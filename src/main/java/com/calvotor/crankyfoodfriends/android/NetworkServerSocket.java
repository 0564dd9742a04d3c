package com.calvotor.crankyfoodfriends.android;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Accepts connections on a background thread, wraps each in a NetworkSocket with its own id, and
 * passes every socket's reads on to all registered listeners.
 */
public class NetworkServerSocket implements NetworkSocket.OnReadEventListener {
	private int lastSocketId_ = 0;
	private int port_ = 0;
	private ServerSocket server_ = null;
	private Thread thread_ = null;
	private List<NetworkSocket> sockets_ = new LinkedList<NetworkSocket>();
	private Object sync_ = new Object();
	private Object listSync_ = new Object();
	private List<NetworkSocket.OnReadEventListener> listeners_ = Collections.synchronizedList(new LinkedList<NetworkSocket.OnReadEventListener>());

	public NetworkServerSocket(int port) {
		port_ = port;
	}

	private void callReadEvent(int socketId, byte[] data, int length) {
		for (NetworkSocket.OnReadEventListener listener : listeners_) {
			listener.onReadEvent(socketId, data, length);
		}
	}

	final void worker() {
		try {
			AndroidLog.Debug("start server [" + port_ + "]");
			server_ = new ServerSocket(port_);
			while (true) {
				Socket s = server_.accept();
				synchronized (listSync_) {
					// Ids start at 1 and keep counting across stop and restart, so an id is not
					// reused while this object lives.
					lastSocketId_++;
					NetworkSocket socket = new NetworkSocket(lastSocketId_, this, s);
					socket.setReadEventListener(this);
					sockets_.add(socket);
				}
			}
		} catch (SocketException e) {
			AndroidLog.Debug("stop server [" + port_ + "]:" + e.getLocalizedMessage());
		} catch (IOException e) {
			AndroidLog.Exception(e);
		} finally {
			if (server_ != null) {
				try {
					server_.close();
				} catch (IOException e) {
					AndroidLog.Exception(e);
				}
			}
		}
	}

	public void addReadEventListener(NetworkSocket.OnReadEventListener listener) {
		listeners_.add(listener);
	}

	/**
	 * Only a socket still in the list is closed here, so a socket that has already removed itself
	 * is not closed again.
	 */
	public void closeSocket(NetworkSocket socket) {
		synchronized (listSync_) {
			if (sockets_.remove(socket)) {
				socket.close();
			}
		}
	}

	@Override
	public void onReadEvent(int socketId, byte[] data, int length) {
		callReadEvent(socketId, data, length);
	}

	public void removeReadEventListener(NetworkSocket.OnReadEventListener listener) {
		listeners_.remove(listener);
	}

	public void removeSocket(NetworkSocket socket) {
		synchronized (listSync_) {
			sockets_.remove(socket);
		}
	}

	/**
	 * Queues the same array to every connected socket and returns without waiting for the sends.
	 */
	public void sendData(byte[] data) {
		synchronized (listSync_) {
			for (NetworkSocket socket : sockets_) {
				socket.write(data);
			}
		}
	}

	/**
	 * Only one worker runs at a time, and a call while it is running does nothing.
	 */
	public void startServer() {
		synchronized (sync_) {
			if (thread_ == null) {
				thread_ = new Thread(new Runnable() {
					@Override
					public void run() {
						worker();
					}
				});
				thread_.start();
			}
		}
	}

	public void stopServer() {
		synchronized (sync_) {
			List<NetworkSocket> sockets;
			synchronized (listSync_) {
				sockets = new ArrayList<NetworkSocket>(sockets_);
			}
			// closing a socket removes it from sockets_, so iterate over a copy
			for (NetworkSocket socket : sockets) {
				socket.close();
			}
			sockets_.clear();
			if (thread_ != null) {
				try {
					// Closing server_ first unblocks accept(), so the join below can return.
					if (server_ != null) {
						server_.close();
					}
				} catch (Exception e) {
					AndroidLog.Exception(e);
				}
				try {
					thread_.join();
				} catch (Exception e) {
					AndroidLog.Exception(e);
				}
				server_ = null;
				thread_ = null;
			}
		}
	}
}
