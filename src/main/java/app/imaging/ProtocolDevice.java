package app.imaging;

// Communicates with the target device over the socket link.
public class ProtocolDevice extends ScanSession {

    public DriverLink link;
    public int pendingChannel;
    public int reportedGain;
    public int countdown;
    public boolean powered;
    public boolean powerRequest;
    public int reportedZoom;
    public int zoom;
    public int gain;

    public ProtocolDevice() {
        // Starts a poll thread unless one is already running, so the device begins polling and
        // connecting as soon as it is built.
        link = new DriverLink(this);
        DriverLink.PollThread pollThread = link.pollThread;
        if (pollThread == null || !pollThread.running) {
            pollThread = link.new PollThread();
            link.pollThread = pollThread;
            pollThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return powered;
    }

    @Override
    public void decreaseGain() {
        // Gain steps down by one, with a floor of 30. increaseGain steps it up to a ceiling of 105.
        if (gain > 30)
            gain--;
        probe.setGain(gain);
    }

    @Override
    public void zoomOut() {
        // The zoom is set one below the zoom the device last reported.
        // setZoom clamps the result to 0..3.
        setZoom(reportedZoom - 1);
    }

    @Override
    public void pause() {
        DriverLink l = link;
        DriverLink.PollThread t = l.pollThread;
        if (t != null)
            t.running = false;
        l.pollThread = null;
        l.disconnect();
    }

    @Override
    public void increaseGain() {
        if (gain < 105)
            gain++;
        probe.setGain(gain);
    }

    @Override
    public void zoomIn() {
        setZoom(reportedZoom + 1);
    }

    // Called when the link's connection state changes
    @Override
    public void onConnectionChanged(boolean linkConnected) {
        super.onConnectionChanged(linkConnected);
        if (linkConnected) { // sync up the states

            int storedGain = probe.gain;
            int storedZoom = probe.zoomLevel;
            // The gain is clamped to 30..105, the range the status packet scales from.
            if (storedGain > 105)
                storedGain = 105;
            else if (storedGain < 30)
                storedGain = 30;
            gain = storedGain;
            probe.setGain(storedGain);
            setZoom(storedZoom);
            // Eight status packets are sent before the device's power flag is trusted again.
            countdown = 8;
        }
    }

    // Called by the link on each poll to get the bytes to send
    @Override
    public synchronized byte[] nextPacket(int pollCount) {
        byte[] buff = null;

        int step = pendingChannel;

        if (step > 0) {
            buff = new byte[4];
            buff[0] = 0x5C;
            buff[1] = (byte) 0xC5;
            buff[2] = (byte) step;
            buff[3] = (byte) step;
            pendingChannel = 0;
        }

        return concat(buff, buildStatusPacket(pollCount));
    }

    // Called by the link with image data received on the control socket
    @Override
    public void onImageData(byte[] data) {
        // Frames are ignored while the probe is not powered, and also while the countdown runs,
        // unless power was already requested.
        if (powered && (countdown <= 0 || powerRequest)) {
            if (source.feed(data) >= 2) {
                ScanFrame frame = new ScanFrame();
                frame.timestamp = source.lastTime;
                frame.probe = probe;
                frame.pixelData = source.takeData();
                frame.lineIndex = reportedZoom;
                frame.frameIndex = reportedGain;
                if (frameCount == 1) {
                    frame = FrozenFrame.copyAt(frame, lineIndex);
                }

                if (handler != null) {
                    handler.notifyData(frame);
                }
            }
        }
    }

    // Called by the link with state data received on the data socket
    @Override
    public void onStatusData(byte[] data) {
        if (data.length >= 4) {
            if (data[0] == 0x5A && data[1] == (byte) 0xA5) {
                boolean wasPowered = powered;
                boolean nowPowered = (data[2] & 0x80) != 0;
                this.powered = nowPowered;
                reportedZoom = data[2] & 3;
                // Maps 0..127 onto 30..105 and rounds. For example, 127 gives 105 and 64 gives 68.
                reportedGain = (int) (((float) (data[3] & 0x7f) / 127.0) * 75.0 + 30.0 + 0.5);

                // The handler is notified only when the running flag actually changes.
                if (wasPowered != nowPowered && handler != null) {
                    handler.notifyPowerChanged(nowPowered);
                }
            }
        }
    }

    @Override
    public synchronized void setChannel(int channel) {
        if (probe == null)
            return;
        // Only channels 1 to 13 are accepted; any other value leaves no command pending.
        if (channel > 0 && channel <= 13) {
            pendingChannel = channel;
        }
    }

    @Override
    public void toggleFreeze() {
        // Asks for the opposite of the running state, echoed in bit 0x80 during the countdown.
        powerRequest = !powered;
        countdown = 8;
    }

    // Status packet: byte 2 holds the flags and zoom, byte 3 the scaled gain.
    public byte[] buildStatusPacket(int pollCount) {
        // Until countdown reaches 0, bit 0x20 stays clear and the reported power flag is not
        // copied. After that each packet sets 0x20 and takes the current flag.
        byte[] data = {0x5A, (byte) 0xA5, 0, 0};
        int acks = countdown;
        if (acks > 0) {
            countdown = acks - 1;
        } else {
            powerRequest = powered;
            data[2] |= 0x20;
        }

        if (powerRequest) {
            data[2] |= 0x80;
        }

        data[2] |= zoom & 3;

        // Inverse of the mapping in onStatusData. For example, a gain of 105 gives 127 and 30
        // gives 0; the result is masked to 7 bits.
        data[3] |= (byte) ((int) (((float) gain - 30.0) / 75.0 * 127.0 + 0.5) & 0x7f);

        return data;
    }

    public void setZoom(int level) {
        // The level is clamped to 0..3 because only the low 2 bits of byte 2 carry it.
        if (level < 0)
            level = 0;
        else if (level > 3)
            level = 3;
        zoom = level;
        probe.setZoom(level);
    }
}
