package app.imaging;

// Communicates with the target device over the socket link.
public class ProtocolDevice extends ScanSession {

    public DriverLink link;
    public int pendingStep;
    public int brightness;
    public int pendingAcks;
    public boolean harmonic;
    public boolean harmonicAck;
    public int dynamicRange;
    public int enhanceLevel;
    public int exposure;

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
        return harmonic;
    }

    @Override
    public void start2() {
        // Exposure steps down by one, with a floor of 30. resume steps it up to a ceiling of 105.
        if (exposure > 30)
            exposure--;
        probe.setGain(exposure);
    }

    @Override
    public void stop() {
        // The enhancement level is set one below the level the device last reported.
        // setEnhanceLevel clamps the result to 0..3.
        setEnhanceLevel(dynamicRange - 1);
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
    public void resume() {
        if (exposure < 105)
            exposure++;
        probe.setGain(exposure);
    }

    @Override
    public void reset() {
        setEnhanceLevel(dynamicRange + 1);
    }

    // Called when the link's connection state changes
    @Override
    public void sendFrameMessage(boolean start) {
        super.sendFrameMessage(start);
        if (start) { // sync up the states

            int qtGain = probe.gain;
            int qtDepth = probe.zoomLevel;
            // Exposure is clamped to 30..105, the range the status packet scales from.
            if (qtGain > 105)
                qtGain = 105;
            else if (qtGain < 30)
                qtGain = 30;
            exposure = qtGain;
            probe.setGain(qtGain);
            setEnhanceLevel(qtDepth);
            // Eight status packets are sent before the device's harmonic flag is trusted again.
            pendingAcks = 8;
        }
    }

    // Called by the link on each poll to get the bytes to send
    @Override
    public synchronized byte[] getLine(int lineNumber) {
        byte[] buff = null;

        int step = pendingStep;

        if (step > 0) {
            buff = new byte[4];
            buff[0] = 0x5C;
            buff[1] = (byte) 0xC5;
            buff[2] = (byte) step;
            buff[3] = (byte) step;
            pendingStep = 0;
        }

        return concat(buff, buildStatusPacket(lineNumber));
    }

    // Called by the link with image data received on the control socket
    @Override
    public void writeLine(byte[] data) {
        // Frames are ignored while the link is not running, and also while acks are pending,
        // unless harmonic was already acknowledged.
        if (harmonic && (pendingAcks <= 0 || harmonicAck)) {
            if (source.feed(data) >= 2) {
                ScanFrame frame = new ScanFrame();
                frame.timestamp = source.lastTime;
                frame.probe = probe;
                frame.pixelData = source.takeData();
                frame.lineIndex = dynamicRange;
                frame.frameIndex = brightness;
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
    public void setLineData(byte[] data) {
        if (data.length >= 4) {
            if (data[0] == 0x5A && data[1] == (byte) 0xA5) {
                boolean prevHarmonic = harmonic;
                boolean harmonic = (data[2] & 0x80) != 0;
                this.harmonic = harmonic;
                dynamicRange = data[2] & 3;
                // Maps 0..127 onto 30..105 and rounds. For example, 127 gives 105 and 64 gives 68.
                brightness = (int) (((float) (data[3] & 0x7f) / 127.0) * 75.0 + 30.0 + 0.5);

                // The handler is notified only when the running flag actually changes.
                if (prevHarmonic != harmonic && handler != null) {
                    handler.notifyConnectState(harmonic);
                }
            }
        }
    }

    @Override
    public synchronized void setFrame(int id) {
        if (probe == null)
            return;
        // Only steps 1 to 13 are accepted; any other value leaves no command pending.
        if (id > 0 && id <= 13) {
            pendingStep = id;
        }
    }

    @Override
    public void release() {
        // Asks for the opposite of the running state, echoed in bit 0x80 during the countdown.
        harmonicAck = !harmonic;
        pendingAcks = 8;
    }

    // Status packet: byte 2 holds the flags and enhance level, byte 3 the scaled exposure.
    public byte[] buildStatusPacket(int lineNumber) {
        // Until pendingAcks reaches 0, bit 0x20 stays clear and the reported harmonic flag is not
        // copied. After that each packet sets 0x20 and takes the current flag.
        byte[] data = {0x5A, (byte) 0xA5, 0, 0};
        int acks = pendingAcks;
        if (acks > 0) {
            pendingAcks = acks - 1;
        } else {
            harmonicAck = harmonic;
            data[2] |= 0x20;
        }

        if (harmonicAck) {
            data[2] |= 0x80;
        }

        data[2] |= enhanceLevel & 3;

        // Inverse of the mapping in setLineData. For example, an exposure of 105 gives 127 and 30
        // gives 0; the result is masked to 7 bits.
        data[3] |= (byte) ((int) (((float) exposure - 30.0) / 75.0 * 127.0 + 0.5) & 0x7f);

        return data;
    }

    public void setEnhanceLevel(int level) {
        // The level is clamped to 0..3 because only the low 2 bits of byte 2 carry it.
        if (level < 0)
            level = 0;
        else if (level > 3)
            level = 3;
        enhanceLevel = level;
        probe.setZoom(level);
    }
}
