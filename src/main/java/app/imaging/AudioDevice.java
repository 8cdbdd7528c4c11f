package app.imaging;

/**
 * Session for one device. It keeps the last control state and drives it through a DeviceLink.
 */
public class AudioDevice extends ScanSession
{
    public boolean powered;
    public int reportedGain;
    public int reportedZoom;
    public boolean powerRequest;
    public int countdown;
    public int gain;
    public int zoom;
    public int pendingChannel = 0;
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
    public void decreaseGain()
    {
        // Gain stays within 30..105. Each call lowers it by at most one step, then sends the frame
        // and updates the probe.
        if (gain > 30)
            gain--;
        sendFrame(powered);
        probe.setGain(gain);
    }

    @Override
    public void zoomOut()
    {
        // Steps the zoom down by one from the last reported zoom. setZoom raises negative
        // values to 0.
        setZoom(reportedZoom - 1);
    }

    @Override
    public void pause()
    {
        // Stops the poll thread and drops its reference, then closes every socket of the link.
        DriverLink driverLink = link;
        {
            DriverLink.PollThread thread = driverLink.pollThread;
            if (thread != null)
                thread.running = false;
            driverLink.pollThread = null;
            driverLink.disconnect();
        }
    }

    @Override
    public void increaseGain()
    {
        if (gain < 105)
            gain++;
        sendFrame(powered);
        probe.setGain(gain);
    }

    @Override
    public void zoomIn()
    {
        setZoom(reportedZoom + 1);
    }

    @Override
    public boolean isRunning()
    {
        return powered;
    }

    /**
     * 硬件传送设备调试
     *
     */

    @Override
    public void onConnectionChanged(boolean linkConnected)
    {
        super.onConnectionChanged(linkConnected);
        if (linkConnected)
        {

            // On connect, the probe's gain is clamped to 30..105 and its zoom level becomes the
            // zoom.
            int vol = probe.gain;
            int mod = probe.zoomLevel;
            if (vol > 105)
                vol = 105;
            else if (vol < 30)
                vol = 30;

            gain = vol;
            sendFrame(powered);
            probe.setGain(gain);

            this.setZoom(mod);
            powerRequest = false;
            // The power bit is held back for 8 calls to nextPacket before it follows the power
            // state.
            countdown = 8;
            sendFrame(false);

        }
    }

    // builds the 4-byte control frame, preceded by a pending flag frame if there is one
    @Override
    public byte[] nextPacket(int pollCount)
    {
        // The flag frame is 5C C5 with the channel in both byte 2 and byte 3. It is sent once, then
        // cleared.
        byte[] flag = null;
        if (pendingChannel > 0)
        {
            flag = new byte[4];
            flag[0] = 0x5C;
            flag[1] = (byte) 0xC5;
            flag[2] = flag[3] = (byte) pendingChannel;

            pendingChannel = 0;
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
            powerRequest = powered;
            // 0x20 is set once the countdown has run out. 0x80 is the power bit and the low two
            // bits carry the zoom.
            c[2] = (byte) (c[2] | 0x20);
        }
        if (powerRequest)
            c[2] = (byte) (c[2] | 0x80);
        c[2] = (byte) (c[2] | zoom & 0x03);
        // Maps gain 30..105 to 0..127, rounded. For example 30 gives 0, 105 gives 127, and 67
        // gives 63.
        c[3] = (byte) ((int) ((gain - 30) / 75.0 * 127.0 + 0.5) & 0x7F | c[3]);
        return concat(flag, c);
    }

    // collects image data and passes each complete frame on
    @Override
    public void onImageData(byte[] line)
    {
        // A state of 2 or more means a whole frame has been collected.
        int state = source.feed(line);
        if (state >= 2)
        {
            ScanFrame frame = new ScanFrame();
            frame.timestamp = source.lastTime;
            frame.probe = probe;
            frame.pixelData = source.takeData();
            frame.lineIndex = reportedZoom;
            frame.frameIndex = reportedGain;
            // With frameCount 1, the frame is replaced by FrozenFrame.copyAt at lineIndex.
            if (frameCount == 1)
                frame = FrozenFrame.copyAt(frame, lineIndex);
            if (handler != null)
                handler.notifyData(frame);
        }
    }

    @Override
    public void onStatusData(byte[] data)
    {
        if (data.length >= 4 && data[0] == 0x5A && data[1] == (byte) 0xA5)
        {
            boolean wasPowered = powered;
            // Status frames start 5A A5. Bit 0x80 of byte 2 is the power bit and its low two
            // bits are the zoom.
            powered = (data[2] & 0x80) != 0;

            reportedZoom = (data[2] & 0x03);
            // Inverse of the scale in nextPacket: 0 gives 30, 127 gives 105, and 63 gives 67.
            reportedGain = (int) ((data[3] & 0x7F) / 127f * 75f + 30f + 0.5f);

            // Only a change in power is reported.
            if (wasPowered != powered && handler != null)
            {
                handler.notifyPowerChanged(powered);
            }
        }
    }

    @Override
    public void setChannel(int channel)
    {
        // Only channels 1 to 13 are accepted.
        if (channel > 0 && channel <= 13)
        {
            if (link != null)
            {
                link.setChannel(channel);
            }
        }
    }

    @Override
    public void toggleFreeze()
    {
        // Requests the opposite power state to the current one and restarts the 8-frame
        // countdown.
        if (powered)
            powerRequest = false;
        else
            powerRequest = true;
        countdown = 8;
        sendFrame(powerRequest);
    }

    public final void sendFrame(boolean power)
    {
        byte[] c = new byte[4];
        c[0] = 0x5A;
        c[1] = (byte) 0xA5;
        c[2] = 0;
        c[3] = 0;
        if (power)
            c[2] = (byte) (c[2] | 0x80);
        c[2] = (byte) (c[2] | zoom & 0x03);

        c[3] = (byte) ((int) ((gain - 30) / 75.0 * 127.0 + 0.5) & 0x7F | c[3]);
        if (link != null)
        {
            link.sendFrame(c);
        }
    }

    // clamps the zoom, sends it and passes it to the probe
    public void setZoom(int m)
    {
        // Negative values become 0 and values above 3 become 3.
        if (m < 0)
        {
            m = 0;
        }
        else if (m > 3)
        {
            m = 3;
        }
        zoom = m;
        sendFrame(powered);
        probe.setZoom(zoom);
    }
}
