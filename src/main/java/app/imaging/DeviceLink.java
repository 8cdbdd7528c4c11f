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
    public int heartbeatCount = 0;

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
            // The state value tells this socket apart from the other two in the callbacks.
            socketA.state = 1;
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
        // Sockets are told apart by their state value, so all three must keep distinct values.
        // Each socket sets its own bit, so a repeated report leaves the count as it is.
        if (socketClient.state == socketA.state)
        {
            heartbeatCount |= 1;
        }
        else if (socketClient.state == controlLink.state)
        {
            heartbeatCount |= 2;
        }
        else if (socketClient.state == dataLink.state)
        {
            heartbeatCount |= 4;
        }


        boolean a = connected;
        // 7 means all three sockets are up. Only then are the control and data timeouts set to 0.
        if (heartbeatCount == 7)
        {
            connected = true;
            controlLink.setSocketTimeout(0);
            dataLink.setSocketTimeout(0);
        }

        // Only a change in connection is passed to the listener.
        if (a != connected)
        {
            listener.sendFrameMessage(connected);
        }
    }

    @Override
    public void onSocketData(SocketClient socketClient, byte[] b, int s)
    {
        // The data is trimmed to the s bytes received. If s is 0 or less, nothing is delivered,
        // but the timeout is still reset.
        byte[] sa = b;
        if (s <= 0)
        {
            sa = null;
        }
        else if (b.length > s)
        {
            sa = new byte[s];
            System.arraycopy(b, 0, sa, 0, s);
        }
        // The control link carries the image stream to writeLine. Any other socket's bytes go to
        // setLineData as status.
        if (socketClient.state == controlLink.state)
        {
            if (sa != null && listener != null)
            {
                listener.writeLine(sa);
            }
            socketClient.setSocketTimeout(0);
        }
        else
        {
            if (sa != null && listener != null)
            {
                listener.setLineData(sa);
            }
            socketClient.setSocketTimeout(0);
        }
    }

    @Override
    public void onSocketDisconnected(SocketClient socketClient)
    {
        Log.d("TTT:::::DEbug", "onSocketDisconnected: " + socketClient.state);
        boolean a = connected;
        // Each disconnect clears its socket's bit, so the link counts as connected again only when
        // all three bits are back.
        if (socketA != null && socketClient.state != socketA.state)
        {
            if (controlLink == null || socketClient.state == controlLink.state)
            {
                heartbeatCount = (heartbeatCount & 0xFD);
            }
            else if (dataLink == null || socketClient.state == dataLink.state)
            {
                heartbeatCount = (heartbeatCount & 0xFB);
            }
        }
        else
        {
            heartbeatCount = (heartbeatCount & 0xFE);
        }

        // Any missing socket marks the link disconnected.
        if (heartbeatCount < 7)
        {
            connected = false;
        }
        if (a != connected)
        {
            listener.sendFrameMessage(connected);
        }
    }

    // The channel goes out once in the 5C C5 flag frame that AudioDevice.getLine puts before the
    // next control frame.
    public void setFrame(int index)
    {
        ((AudioDevice) listener).pendingFlags = index;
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
        boolean b;
        synchronized (this)
        {
            b = connected;
        }
        if (!b && pollCount % 10 == 0)
        {
            connect();
        }
    }
}
