/*
 * Keeps a control socket (port 5002) and a data socket (port 5003) to the probe at host and passes
 * their traffic to a ScanSession listener. The socket callbacks track the combined connection
 * state and tell the listener each time it flips. Each pollCycle either sends a four-byte zero
 * packet on the control socket plus whatever the listener's nextPacket returns on the data socket,
 * or, while down, periodically retries connect.
 */
package app.imaging;

import android.util.Log;

public class DriverLink {

    // The probe's address; the system property "probe.host" points a run at another machine.
    public static String host = System.getProperty("probe.host", "192.168.1.1");

    public ScanSession listener;
    public int pollCount = 0;
    public PollThread pollThread = null;

    public boolean connected = false;

    public SocketClient controlLink;
    public SocketClient dataLink;

    public DriverLink(ScanSession listener) {
        this.listener = listener;
    }

    /**
     * Creates only the missing clients and reconnects only those not yet connected, so pollCycle
     * can call it again and again while one socket is still up.
     */
    public void connect() {
        if (controlLink == null) {
            controlLink = new SocketClient(this);
            controlLink.tag = 2;
        }
        if (!controlLink.isConnected()) {
            controlLink.connect(host, 5002, 990);
        }

        if (dataLink == null) {
            dataLink = new SocketClient(this);
            dataLink.tag = 3;
        }
        if (!dataLink.isConnected()) {
            dataLink.connect(host, 5003, 990);
        }
    }

    /**
     * Both clients are dropped, so the next connect builds fresh ones.
     */
    public void disconnect() {
        if (controlLink != null) {
            controlLink.disconnect();
            controlLink = null;
        }

        if (dataLink != null) {
            dataLink.disconnect();
            dataLink = null;
        }
    }

    // The link only counts as connected once both sockets are up.
    public void onSocketConnected(SocketClient client) {
        Log.d("USDriverCore:::::DEbug","onSocketConnected:                onSocketConnected  ");
        // The old state is kept so the listener hears only of a real change, not of every socket
        // that connects.
        boolean wasConnected = connected;

        if (dataLink.isConnected() && controlLink.isConnected())
            connected = true;

        if (connected) {
            controlLink.setSocketTimeout(0);
            dataLink.setSocketTimeout(5000);
        }

        if (wasConnected != connected)
            listener.onConnectionChanged(connected);
    }

    public void onSocketData(SocketClient client, byte[] data, int size) {
        // A non-positive size leaves no payload. A buffer longer than size is trimmed to the
        // received bytes; for example, size 6 in a 1024-byte buffer gives a 6-byte array.
        if (size <= 0) {
            data = null;
        } else if (data.length > size) {
            byte[] chopped = new byte[size];
            System.arraycopy(data, 0, chopped, 0, size);
            data = chopped;
        }

        // Sockets are told apart by their tag: 2 for control, 3 for data.
        if (client.tag == controlLink.tag) {
            if (data != null && listener != null)
                listener.onImageData(data);
            client.setSocketTimeout(0);
        } else {
            if (data != null && listener != null)
                listener.onStatusData(data);
            client.setSocketTimeout(5000);
        }
    }

    public void onSocketDisconnected(SocketClient client) {
        Log.d("USDriverCore:::::DEbug","onSocketDisconnected:            connecting");

        // The link is down until both sockets are up again, so polling reconnects.
        if (connected) {
            connected = false;
            listener.onConnectionChanged(false);
        }
    }

    public void pollCycle() {
        pollCount++;
        boolean connect;
        // connected is read once under the link's lock, so the branch below acts on one consistent
        // value.
        synchronized (this) {
            connect = connected;
        }
        if (connect) {
            controlLink.write(new byte[4], 1000);

            if (listener != null) {
                byte[] data = listener.nextPacket(pollCount);
                if (data != null) {
                    dataLink.write(data, 1000);
                }
            }
        } else {
            // With the 100 ms sleep between cycles, a reconnect is tried about once a second.
            if (pollCount % 10 == 0) {
                connect();
            }
        }
    }

    // Runs a poll cycle every 100 ms until stopped.
    public class PollThread extends Thread {
        public boolean running = true;

        public void run() {
            while (running) {
                pollCycle();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
