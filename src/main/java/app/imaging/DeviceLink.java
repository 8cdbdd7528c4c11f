package app.imaging;

import android.util.Log;

/**
 * 设备连接信息
 *
 */
public class DeviceLink extends DriverLink
{
    public SocketClient socketA = null;
    // bit 1: socketA, bit 2: controlLink, bit 4: dataLink connected
    public int connectedSockets = 0;

    public DeviceLink(ScanSession listener)
    {
        super(listener);
    }

    @Override
    public void connect()
    {
        Log.d("TTT:::::DEbug", "connect...");
        super.connect();
        if (socketA == null)
        {
            socketA = new SocketClient(this);
            // The tag tells this socket apart from the other two in the callbacks.
            socketA.tag = 1;
        }
        if (!socketA.isConnected())//是否连接
            socketA.connect(host, 80, 990);
    }

    @Override
    public void disconnect()
    {
        if (controlLink != null)
        {
            controlLink.disconnect();
            controlLink = null;
        }
        if (dataLink != null)
        {
            dataLink.disconnect();
            dataLink = null;
        }
        if (socketA != null)
        {
            socketA.disconnect();
            socketA = null;
        }

    }

    @Override
    public void onSocketConnected(SocketClient socketClient)
    {
        // Sockets are told apart by their tag, so all three must keep distinct values.
        // Each socket sets its own bit, so a repeated report leaves the mask as it is.
        if (socketClient.tag == socketA.tag)
        {
            connectedSockets |= 1;
        }
        else if (socketClient.tag == controlLink.tag)
        {
            connectedSockets |= 2;
        }
        else if (socketClient.tag == dataLink.tag)
        {
            connectedSockets |= 4;
        }


        boolean wasConnected = connected;
        // 7 means all three sockets are up. Only then are the control and data timeouts set to 0.
        if (connectedSockets == 7)
        {
            connected = true;
            controlLink.setSocketTimeout(0);
            dataLink.setSocketTimeout(0);
        }

        // Only a change in connection is passed to the listener.
        if (wasConnected != connected)
        {
            listener.onConnectionChanged(connected);
        }
    }

    @Override
    public void onSocketData(SocketClient socketClient, byte[] data, int size)
    {
        // The data is trimmed to the size bytes received. If size is 0 or less, nothing is
        // delivered, but the timeout is still reset.
        byte[] chopped = data;
        if (size <= 0)
        {
            chopped = null;
        }
        else if (data.length > size)
        {
            chopped = new byte[size];
            System.arraycopy(data, 0, chopped, 0, size);
        }
        // The control link carries the image stream to onImageData. Any other socket's bytes go to
        // onStatusData as status.
        if (socketClient.tag == controlLink.tag)
        {
            if (chopped != null && listener != null)
            {
                listener.onImageData(chopped);
            }
            socketClient.setSocketTimeout(0);
        }
        else
        {
            if (chopped != null && listener != null)
            {
                listener.onStatusData(chopped);
            }
            socketClient.setSocketTimeout(0);
        }
    }

    @Override
    public void onSocketDisconnected(SocketClient socketClient)
    {
        Log.d("TTT:::::DEbug", "onSocketDisconnected: " + socketClient.tag);
        boolean wasConnected = connected;
        // Each disconnect clears its socket's bit, so the link counts as connected again only when
        // all three bits are back.
        if (socketA != null && socketClient.tag != socketA.tag)
        {
            if (controlLink == null || socketClient.tag == controlLink.tag)
            {
                connectedSockets = (connectedSockets & 0xFD);
            }
            else if (dataLink == null || socketClient.tag == dataLink.tag)
            {
                connectedSockets = (connectedSockets & 0xFB);
            }
        }
        else
        {
            connectedSockets = (connectedSockets & 0xFE);
        }

        // Any missing socket marks the link disconnected.
        if (connectedSockets < 7)
        {
            connected = false;
        }
        if (wasConnected != connected)
        {
            listener.onConnectionChanged(connected);
        }
    }

    // The channel goes out once in the 5C C5 flag frame that AudioDevice.nextPacket puts before
    // the next control frame.
    public void setChannel(int channel)
    {
        ((AudioDevice) listener).pendingChannel = channel;
    }

    // Queues a 4-byte control frame on the data link, as pollCycle does, when connected.
    public void sendFrame(byte[] frame)
    {
        if (connected)
        {
            dataLink.write(frame, 1000);
        }
    }

    @Override
    public void pollCycle()
    {
        super.pollCycle();
        // While disconnected, a reconnect is tried every 10th poll cycle.
        pollCount++;
        boolean isConnected;
        synchronized (this)
        {
            isConnected = connected;
        }
        if (!isConnected && pollCount % 10 == 0)
        {
            connect();
        }
    }
}
