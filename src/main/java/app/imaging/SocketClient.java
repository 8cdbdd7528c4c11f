package app.imaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client whose connect, write and read work runs on one ConnectThread; events go to the
 * DriverLink listener.
 */
public class SocketClient  {

    public SocketClient(DriverLink link) {
        listener = link;
    }

    // TCP消息相关
    public Socket socket = null;

    // socket读写线程
    public ConnectThread connectThread;
    // socket通讯参数
    public int tag = 0;
    public InputStream input;
    public OutputStream output;
    public String host;
    public int port, timeout;
    public DriverLink listener;

    /**
     * Returns at once; the connection is made on the new thread after a one-second delay.
     */
    public void connect(String host, int port, int timeout) {

        // clean up last socket if any
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }

        this.host = host;
        this.port = port;
        this.timeout = timeout;

        // A ConnectThread still connecting or running keeps the connection: a second one would
        // share its socket and stream fields.
        if (connectThread != null && connectThread.isAlive())
            return;
        // create and launch a new thread for connection
        connectThread = new ConnectThread();
        connectThread.start();

    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
            connectThread = null;
        }
        // Called on every disconnect, including from the thread's own error paths, so the listener
        // may be notified more than once.
        listener.onSocketDisconnected(this);
    }

    public synchronized boolean isConnected() {

        if (socket == null || (socket.isClosed()) || !socket.isConnected())
            return false;
        return true;
    }

    public void setSocketTimeout(int timeout) {
        // Copied to a local so a concurrent disconnect nulling the field cannot change which
        // thread is enabled.
        ConnectThread connectedThread = connectThread;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reading stays off until this is called; until then the loop only writes and sleeps 5
            // ms.
            connectedThread.readEnabled = true;
        }
    }

    // queue data for the connection thread; dropped if the write buffer would overflow or there
    // is no connection thread
    public void write(byte[] data, int length) {
        // Locks the thread object, as the loop's read-and-reset of pendingLength does.
        ConnectThread thread = connectThread;
        if (thread == null)
            return;
        synchronized (thread) {
            // Data that would fill the 8192-byte buffer is dropped silently; the length argument
            // is ignored and data.length used.
            if (data.length + thread.pendingLength < 0x2000) {
                System.arraycopy(data, 0, thread.writeBuffer, thread.pendingLength, data.length);
                thread.pendingLength += data.length;
            }
        }
    }

    public class ConnectThread extends Thread {
        public byte[] writeBuffer = new byte[0x2000];
        public byte[] readBuffer;
        public int pendingLength = 0;
        public boolean readEnabled;

        @Override
        public void run() {
            byte payload[];

            // Holding the listener lock keeps onSocketConnected and stream setup from interleaving
            // with other threads locked on it.
            synchronized (listener) {
                readBuffer = new byte[14000];
                socket = new Socket();
                // attempt to connect to device
                try {
                    InetSocketAddress address = new InetSocketAddress(host, port);
                    // sleep 1 sec
                    Thread.currentThread().sleep(1000);

                    // timeout bounds only the connect; read timeouts come from setSocketTimeout.
                    socket.connect(address, timeout);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        socket.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    socket = null;
                }
                if (socket != null && socket.isConnected()) {
                    // The listener is told before the streams are assigned, so a write from this
                    // callback is only queued.
                    listener.onSocketConnected(SocketClient.this);

                    try {
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // main loop
            do {
                // isConnected is false once the socket is closed, as after a failed write.
                if (isInterrupted() || !isConnected())
                    break;

                // write data whenever possible
                if (output != null) {
                    int length = pendingLength;
                    if (length > 0) {
                        // Under write's lock, so no bytes are queued between the copy and the
                        // reset.
                        synchronized (this) {
                            length = pendingLength;
                            payload = new byte[length];
                            System.arraycopy(writeBuffer, 0, payload, 0, length);
                            pendingLength = 0;
                        }

                        try {
                            if (output != null) {
                                output.write(payload);
                            }
                        } catch (IOException e) {
                            try {
                                // A failed write closes the socket and tells the listener; the
                                // next loop check sees it and exits.
                                socket.close();
                                disconnect();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                disconnect();
                            }
                        }
                    }
                }

                // if reading is enabled, read data from socket
                if (readEnabled) {
                    try {
                        if (input != null) {
                            // Blocks until data arrives or the timeout set with setSoTimeout
                            // expires, which throws and disconnects.
                            int numRead = input.read(readBuffer);
                            if (numRead > 0) {
                                listener.onSocketData(SocketClient.this, readBuffer, numRead);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        disconnect();
                    }
                } else {
                    // idle sleep
                    try {
                        sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            while (true);

            socket = null;
        }

    }
}
