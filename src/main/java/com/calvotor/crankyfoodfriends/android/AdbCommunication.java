/*
 * Sends length-prefixed byte frames through a NetworkServerSocket on the given port; this class
 * also starts and stops that server.
 */
package com.calvotor.crankyfoodfriends.android;

import java.nio.ByteBuffer;

public class AdbCommunication {
	private int port_;
	private NetworkServerSocket server_ = null;
	
	public AdbCommunication(int port){
		port_ = port;
		server_ = new NetworkServerSocket(port_);
	}
	
		
	public void sendEvent(byte[] data) {
		// ByteBuffer writes big-endian, so 10 data bytes give a 14-byte frame that opens with the
		// int 10.
		ByteBuffer buffer = ByteBuffer.allocate(data.length + 4);
		buffer.putInt(data.length);
		buffer.put(data);
		server_.sendData(buffer.array());
	}
	
	public void startServer() {
		server_.startServer();
	}
	
	public void stopServer() {
		server_.stopServer();
	}
	
	public class AdbEvent {
		private int eventId_;
		private byte[] data_;
		
		public AdbEvent(int eventId, byte[] data) {
			eventId_ = eventId;
			data_ = data;
		}
		
		public byte[] getData() {
			return data_;
		}
		
		public int getEventId() {
			return eventId_;
		}
		
		/**
		 * Writes an 8-byte header of size and event ID, then the payload; the size excludes its
		 * own 4 bytes, so 6 data bytes give 14 bytes with size 10, and null data gives size 4.
		 */
		public byte[] toSendBinary() {
			int byteSize = 8;
			
			if(data_ != null) {
				byteSize += data_.length;
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(byteSize);
			
			//Event size
			buffer.putInt(byteSize - 4);
			buffer.putInt(eventId_);
			
			if(data_ != null) {
				buffer.put(data_);
			}
		
			return buffer.array();
		}
	}
}
