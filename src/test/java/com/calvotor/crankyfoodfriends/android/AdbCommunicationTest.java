/*
 * Exercises AdbCommunication over a real loopback socket. Data a client writes reaches read
 * listeners on the NetworkServerSocket held in its server_ field. sendEvent writes a frame with a
 * 4-byte big-endian length ahead of the payload. Closing a socket ends the client's stream, and
 * stopping the server, even right after starting it, leaves the port refusing connections. within
 * runs each call that could block on a fresh thread and fails if it has not returned within ten
 * seconds, so a deadlock shows up as a failure instead of a hung test.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdbCommunicationTest {
    @Test
    public void eventsGoOutFramedAndReadsReachListeners() throws Exception {
        int port;
        // Binding to port 0 picks a free port, which is closed again at once so AdbCommunication
        // can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        AdbCommunication adb = new AdbCommunication(port);
        NetworkServerSocket server = ReflectionHelpers.getField(adb, "server_");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        server.addReadEventListener((id, data, length) -> heard.add(id + ":" + new String(data, 0, length)));
        adb.startServer();

        Socket client = null;
        // The server socket is opened by a worker thread, so connecting is retried until it is
        // accepted or ten seconds pass; only ConnectException is retried.
        for (long end = System.currentTimeMillis() + 10000; client == null; Thread.yield()) {
            try {
                client = new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        client.setSoTimeout(10000);
        client.getOutputStream().write("hi".getBytes());
        // The listener joins socket id and text, so "1:hi" shows that the first accepted socket
        // has id 1.
        assertEquals("1:hi", heard.poll(10, TimeUnit.SECONDS));

        byte[] event = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        adb.sendEvent(event);
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] frame = new byte[14];
        in.readFully(frame);
        // The frame is 14 bytes: the length 10 as a big-endian int, {0,0,0,10}, then the ten
        // payload bytes unchanged.
        assertArrayEquals(new byte[] {0, 0, 0, 10}, Arrays.copyOf(frame, 4));
        assertArrayEquals(event, Arrays.copyOfRange(frame, 4, 14));

        // The socket's own threads take the server's list lock as closeSocket waits for them.
        List<NetworkSocket> sockets = ReflectionHelpers.getField(server, "sockets_");
        NetworkSocket socket = sockets.get(0);
        within(() -> server.closeSocket(socket));
        // -1 is end of stream, meaning the server side of the connection was closed.
        assertEquals(-1, in.read());

        adb.stopServer();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        // Stopped before the worker has opened its server socket.
        within(() -> { adb.startServer(); adb.stopServer(); });
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));

        ByteBuffer binary = ByteBuffer.wrap(adb.new AdbEvent(7, new byte[6]).toSendBinary());
        // Six data bytes plus two ints give 14 bytes; the leading length is 10, counting the type
        // int 7 and the data but not itself.
        assertEquals(14, binary.capacity());
        assertEquals(10, binary.getInt());
        assertEquals(7, binary.getInt());
    }

    private static void within(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join(10000);
        assertFalse("still running after 10 s", thread.isAlive());
    }
}
