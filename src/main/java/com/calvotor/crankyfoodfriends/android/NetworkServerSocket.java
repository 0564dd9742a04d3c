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
	/** Set by stopServer under listSync_, so the worker can tell that it came too early or mid-accept. */
	private boolean stopping_ = false;
	private List<NetworkSocket.OnReadEventListener> listeners_ = Collections.synchronizedList(new LinkedList<NetworkSocket.OnReadEventListener>());

	public NetworkServerSocket(int port) {
		port_ = port;
	}

	private void callReadEvent(int socketId, byte[] data, int length) {
		// A copy, so a listener added or removed meanwhile doesn't break the loop.
		for (NetworkSocket.OnReadEventListener listener : new ArrayList<NetworkSocket.OnReadEventListener>(listeners_)) {
			listener.onReadEvent(socketId, data, length);
		}
	}

	final void worker() {
		try {
			AndroidLog.Debug("start server [" + port_ + "]");
			ServerSocket server = new ServerSocket(port_);
			synchronized (listSync_) {
				server_ = server;
				// stopServer ran before the socket existed: close it, so accept() ends at once.
				if (stopping_) {
					server.close();
				}
			}
			while (true) {
				Socket s = server_.accept();
				synchronized (listSync_) {
					// Accepted while stopServer runs: it has already taken the list to close.
					if (stopping_) {
						s.close();
						continue;
					}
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
		boolean removed;
		synchronized (listSync_) {
			removed = sockets_.remove(socket);
		}
		// Closed outside the lock: close() waits for the socket's threads, which take it in removeSocket.
		if (removed) {
			socket.close();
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
				stopping_ = false;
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
				stopping_ = true;
				sockets = new ArrayList<NetworkSocket>(sockets_);
				sockets_.clear();
			}
			// closing a socket removes it from sockets_, so iterate over a copy
			for (NetworkSocket socket : sockets) {
				socket.close();
			}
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
