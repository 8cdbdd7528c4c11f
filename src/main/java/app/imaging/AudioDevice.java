package app.imaging;

/**
 * Session for one device. It keeps the last control state and drives it through a DeviceLink.
 */
public class AudioDevice extends ScanSession
{
    public boolean connected;
    public int rateStep;
    public int channel;
    public boolean powerOn;
    public int countdown;
    public int volume;
    public int mode;
    public int pendingFlags = 0;
    public DeviceLink link = null;

    /**
     * The link's poll thread starts here, unless the link already has one running.
     */
    public AudioDevice()
    {
        link = new DeviceLink(this);
        if (link.pollThread == null || !link.pollThread.running)
        {
            link.pollThread = link.new PollThread();
            link.pollThread.start();
        }
    }

    // lowers the gain by one step
    @Override
    public void start2()
    {
        // Gain stays within 30..105. Each call lowers it by at most one step, then sends the frame
        // and updates the probe.
        if (volume > 30)
            volume--;
        sendFrame(connected);
        probe.setGain(volume);
    }

    @Override
    public void stop()
    {
        // Steps the mode down by one from the last reported channel. setMode raises negative
        // values to 0.
        int m = channel - 1;
        setMode(m);
    }

    @Override
    public void pause()
    {
        // Stops the poll thread and drops its reference, then closes every socket of the link.
        DriverLink pollThread = link;
        {
            DriverLink.PollThread pollThread1 = pollThread.pollThread;
            if (pollThread1 != null)
                pollThread1.running = false;
            pollThread.pollThread = null;
            pollThread.disconnect();
        }
    }

    @Override
    public void resume()
    {
        if (volume < 105)
            volume++;
        sendFrame(connected);
        probe.setGain(volume);
    }

    @Override
    public void reset()
    {
        setMode(channel + 1);
    }

    @Override
    public boolean isRunning()
    {
        return connected;
    }

    /**
     * 硬件传送设备调试
     *
     */

    @Override
    public void sendFrameMessage(boolean a)
    {
        super.sendFrameMessage(a);
        if (a)
        {

            // On connect, the probe's gain is clamped to 30..105 and its zoom level becomes the
            // mode.
            int vol = probe.gain;
            int mod = probe.zoomLevel;
            if (vol > 105)
                vol = 105;
            else if (vol < 30)
                vol = 30;

            volume = vol;
            sendFrame(connected);
            probe.setGain(volume);

            this.setMode(mod);
            powerOn = false;
            // The power bit is held back for 8 calls to getLine before it follows the connection
            // state.
            countdown = 8;
            sendFrame(false);

        }
    }

    // builds the 4-byte control frame, preceded by a pending flag frame if there is one
    @Override
    public byte[] getLine(int frameParse)
    {
        // The flag frame is 5C C5 with the flags in both byte 2 and byte 3. It is sent once, then
        // cleared.
        byte[] flag = null;
        if (pendingFlags > 0)
        {
            flag = new byte[4];
            flag[0] = 0x5C;
            flag[1] = (byte) 0xC5;
            flag[2] = flag[3] = (byte) pendingFlags;

            pendingFlags = 0;
        }
        byte[] c = new byte[4];
        c[0] = 0x5A;
        c[1] = (byte) 0xA5;
        c[2] = 0;
        c[3] = 0;
        if (countdown > 0)
        {
            countdown--;
        }
        else
        {
            powerOn = connected;
            // 0x20 is set once the countdown has run out. 0x80 is the power bit and the low two
            // bits carry the mode.
            c[2] = (byte) (c[2] | 0x20);
        }
        if (powerOn)
            c[2] = (byte) (c[2] | 0x80);
        c[2] = (byte) (c[2] | mode & 0x03);
        // Maps volume 30..105 to 0..127, rounded. For example 30 gives 0, 105 gives 127, and 67
        // gives 63.
        c[3] = (byte) ((int) ((volume - 30) / 75.0 * 127.0 + 0.5) & 0x7F | c[3]);
        return concat(flag, c);
    }

    // collects image data and passes each complete frame on
    @Override
    public void writeLine(byte[] line)
    {
        // A state of 2 or more means a whole frame has been collected.
        int state = source.feed(line);
        if (state >= 2)
        {
            ScanFrame d = new ScanFrame();
            d.timestamp = source.lastTime;
            d.probe = probe;
            d.pixelData = source.takeData();
            d.lineIndex = channel;
            d.frameIndex = rateStep;
            // With frameCount 1, the frame is replaced by FrozenFrame.copyAt at lineIndex.
            if (frameCount == 1)
                d = FrozenFrame.copyAt(d, lineIndex);
            if (handler != null)
                handler.notifyData(d);
        }
    }

    @Override
    public void setLineData(byte[] data)
    {
        if (data.length >= 4 && data[0] == 0x5A && data[1] == (byte) 0xA5)
        {
            boolean b = connected;
            // Status frames start 5A A5. Bit 0x80 of byte 2 is the connection bit and its low two
            // bits are the channel.
            connected = (data[2] & 0x80) != 0;

            channel = (data[2] & 0x03);
            // Inverse of the scale in getLine: 0 gives 30, 127 gives 105, and 63 gives 67.
            rateStep = (int) ((data[3] & 0x7F) / 127f * 75f + 30f + 0.5f);

            // Only a change in connection is reported.
            if (b != connected && handler != null)
            {
                handler.notifyConnectState(connected);
            }
        }
    }

    @Override
    public void setFrame(int index)
    {
        // Only indexes 1 to 13 are accepted.
        if (index > 0 && index <= 13)
        {
            if (link != null)
            {
                link.setFrame(index);
            }
        }
    }

    @Override
    public void release()
    {
        // Requests the opposite power state to the current connection and restarts the 8-frame
        // countdown.
        if (connected)
            powerOn = false;
        else
            powerOn = true;
        countdown = 8;
        sendFrame(powerOn);
    }

    public final void sendFrame(boolean isroot)
    {
        byte[] c = new byte[4];
        c[0] = 0x5A;
        c[1] = (byte) 0xA5;
        c[2] = 0;
        c[3] = 0;
        if (isroot)
            c[2] = (byte) (c[2] | 0x80);
        c[2] = (byte) (c[2] | mode & 0x03);

        c[3] = (byte) ((int) ((volume - 30) / 75.0 * 127.0 + 0.5) & 0x7F | c[3]);
        if (link != null)
        {
            link.sendFrame(c);
        }
    }

    // clamps the mode, sends it and passes it to the probe
    public void setMode(int m)
    {
        // Negative modes become 0 and modes above 3 become 3.
        if (m < 0)
        {
            m = 0;
        }
        else if (m > 3)
        {
            m = 3;
        }
        mode = m;
        sendFrame(connected);
        probe.setZoom(mode);
    }
}
