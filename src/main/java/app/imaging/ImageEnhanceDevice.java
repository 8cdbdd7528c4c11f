/*
 * Adds image enhancement to the protocol device: a gain table and an enhancement status block,
 * each sent to the device as a 16-byte packet whose bytes sum to 0 mod 256. Every setter updates
 * the block, marks it pending, and saves the value in the probe's DeviceSettings and in
 * preferences under the preset key plus a suffix. nextPacket appends the gain packet on polls
 * divisible by 10 and the status packet on polls divisible by 4, after the base class's packets.
 * On connection all saved settings are replayed. Incoming frames can pass through a RenderScript
 * enhancement pass before reaching the handler.
 */
package app.imaging;

import android.content.SharedPreferences;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Type;
import android.util.Log;

import app.text.TextHelper;

// Device with image enhancement parameters (harmonic, dynamic range, focus, gains).
public class ImageEnhanceDevice extends ProtocolDevice {

    /**
     * Payload of the gain packet: the two flags go into bytes 2 and 3, the eight gains into bytes
     * 4 to 11 (low byte of each), and the two extra bytes into bytes 12 and 13.
     */
    public static class GainTable {
        public byte flagA, flagB;
        public int[] vGains;
        public byte[] extra;

        /**
         * Fixed sizes of eight gains and two extra bytes match the indices nextPacket reads.
         */
        public GainTable() {
            flagB = flagA = 0;
            vGains = new int[8];
            extra = new byte[2];
        }
    }

    /**
     * Fields of the status packet in byte order from byte 2 to 13. dynamicRange is an int but only
     * its low byte is sent. The checksum field goes out as-is in byte 13, while the packet's own
     * checksum is computed into byte 15.
     */
    public static class EnhanceStatus {
        public byte header0, header1;
        public byte flagC;
        public byte level;
        public int dynamicRange;
        public byte gain;
        public byte dynRange;
        public byte smooth;
        public byte mode;
        public byte focusPos;
        public byte noise;
        public byte checksum;
    }

    /**
     * Cleared by nextPacket when the matching packet is built, so several changes between polls go
     * out together as one packet.
     */
    public boolean paramsPending, gainsPending;
    public EnhanceStatus status = new EnhanceStatus();
    public GainTable gains = new GainTable();

    /**
     * Copied to each frame and to the render engine; 0 skips enhancement in onImageData.
     */
    public int enhanceLevel;

    @Override
    public void onConnectionChanged(boolean linkConnected) {
        super.onConnectionChanged(linkConnected);
        if (linkConnected) {
            DeviceSettings settings = (DeviceSettings) probe;

            // Each saved value is replayed through its setter, which fills the status block, marks
            // it pending and saves the same value again.
            boolean prevHarmonic = settings.harmonic;
            int prevDynamicRange = settings.dynamicRange;
            int prevFocusPos = settings.focusPos;
            int prevEnhanceLevel = settings.enhanceLevel;

            setHarmonic(prevHarmonic);
            setDynamicRange(prevDynamicRange);
            setFocusPos(prevFocusPos);
            setEnhanceLevel(prevEnhanceLevel);
            // The dynamic range goes out through status.dynamicRange, so dynRange stays zero.
            status.dynRange = 0;

            // Set explicitly because setEnhanceLevel does not set it, so the status packet still
            // goes out on the next poll divisible by 4.
            paramsPending = true;

            // Replays the eight saved gains; each setVGain marks the gain packet pending, so it
            // goes out on the next poll divisible by 10.
            for (int i = 0; i < 8; ++i) {
                int prevVGain;
                if (i >= 0 && i < 8)
                    prevVGain = settings.vGains[i];
                else
                    prevVGain = 0x80;
                setVGain(prevVGain, i);
            }
        }
    }

    public boolean isHarmonic() {
        // Only mode 1 reads as harmonic; any other mode value counts as off.
        return status.mode == 1;
    }

    public void setHarmonic(boolean v) {
        if (v)
            status.mode = 1;
        else
            status.mode = 0;
        paramsPending = true;

        DeviceSettings settings = (DeviceSettings) probe;
        settings.harmonic = v;

        // The key is the preset key followed by _ENH_HARMONIC; for example, preset key P1 gives
        // P1_ENH_HARMONIC. apply writes the preference asynchronously.
        PrefsStore storage = PrefsStore.getInstance(null);
        String key = TextHelper.appendAll(new StringBuilder(), settings.presetKey, "_ENH_HARMONIC").toString();
        boolean value = settings.harmonic;
        SharedPreferences.Editor editor = storage.prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public int getFocusPos() {
        // Masked to 0..255, so a stored byte of -56 reads back as 200.
        return status.focusPos & 0xff;
    }

    public void setFocusPos(int v) {
        // Only the low byte reaches the packet, so 300 is sent as 44, while settings and
        // preferences keep the full 300.
        status.focusPos = (byte) (v & 0xff);
        paramsPending = true;
        DeviceSettings settings = (DeviceSettings) probe;
        settings.focusPos = v;
        PrefsStore storage = PrefsStore.getInstance(null);
        String key = TextHelper.appendAll(new StringBuilder(), settings.presetKey, "_ENH_FOCUS_POS").toString();
        storage.putInt(key, settings.focusPos);
    }

    /**
     * Values outside 0..4 change nothing: not the field, settings or preferences. No pending flag
     * is set, because the level is not part of any packet.
     */
    public void setEnhanceLevel(int v) {
        if (v >= 0 && v <= 4)
            enhanceLevel = v;

        DeviceSettings settings = (DeviceSettings) probe;
        if (v < 0 || v > 4)
            return;

        settings.enhanceLevel = v;
        PrefsStore.getInstance(null)
                .putInt(settings.presetKey + "_ENH_ENHANCE_LEVEL", settings.enhanceLevel);
    }

    public void setDynamicRange(int v) {
        // The full int is kept and saved, but nextPacket sends only its low byte, in byte 6.
        status.dynamicRange = v;
        paramsPending = true;

        DeviceSettings settings = (DeviceSettings) probe;
        settings.dynamicRange = v;

        PrefsStore storage = PrefsStore.getInstance(null);
        String key = TextHelper.appendAll(new StringBuilder(), settings.presetKey, "_ENH_DYNAMIC_RANGE").toString();
        storage.putInt(key, settings.dynamicRange);

        Log.d("TTT", "set DR: " + settings.dynamicRange);
    }

    public int getGain(int idx) {
        // Out-of-range indices return 0 instead of throwing.
        if (idx >= 0 && idx < 8)
            return gains.vGains[idx];
        return 0;
    }

    /**
     * An index outside 0..7 changes and saves nothing. A valid index marks the gain packet pending
     * and is saved under the preset key plus _ENH_VGAIN_ and the index, for example _ENH_VGAIN_3.
     */
    public void setVGain(int v, int idx) {
        if (idx >= 0 && idx < 8) {
            gains.vGains[idx] = v;
            gainsPending = true;
        }

        DeviceSettings settings = (DeviceSettings) probe;

        if (idx < 0 || idx >= 8)
            return;

        settings.vGains[idx] = v;
        PrefsStore.getInstance(null)
                .putInt(settings.presetKey + "_ENH_VGAIN_" + idx, settings.vGains[idx]);
    }

    @Override
    public byte[] nextPacket(int pollCount) {
        // Order of the result: base packets (channel command and status), then the gain packet,
        // then the enhancement status packet. A packet that is not due is passed to concat as
        // null.
        byte[] result = super.nextPacket(pollCount);

        byte[] sEnhance = null;
        // Example: a gain change made before poll 23 is sent at poll 30, while a status change
        // made at the same time goes out at poll 24.
        if (pollCount % 10 == 0 && gainsPending) {
            gainsPending = false;
            byte[] buf = new byte[16];
            buf[0] = 0x5E;
            buf[1] = (byte) 0xE5;
            buf[2] = gains.flagA;
            buf[3] = gains.flagB;
            buf[4] = (byte) (gains.vGains[0] & 0xff);
            buf[5] = (byte) (gains.vGains[1] & 0xff);
            buf[6] = (byte) (gains.vGains[2] & 0xff);
            buf[7] = (byte) (gains.vGains[3] & 0xff);
            buf[8] = (byte) (gains.vGains[4] & 0xff);
            buf[9] = (byte) (gains.vGains[5] & 0xff);
            buf[10] = (byte) (gains.vGains[6] & 0xff);
            buf[11] = (byte) (gains.vGains[7] & 0xff);
            buf[12] = (byte) (gains.extra[0] & 0xff);
            buf[13] = (byte) (gains.extra[1] & 0xff);
            buf[14] = 0;
            buf[15] = 0;
            int sum = 0;
            // Byte 15 is still 0 here, so the sum covers only the packet's content.
            for (int i = 0; i <= 15; i++) {
                sum += (buf[i] & 0xFF);
            }
            // As in the status packet below: byte 15 makes all 16 bytes add up to 0 mod 256.
            buf[15] = (byte) ((0 - (sum & 0xFF)) & 0xFF);
            sEnhance = buf;
        }
        result = concat(result, sEnhance);

        byte[] sStatusEnhance = null;
        if (pollCount % 4 == 0 && paramsPending) {
            paramsPending = false;
            byte[] buf = new byte[16];
            buf[0] = 0x5F;
            buf[1] = (byte) 0xF5;
            buf[2] = status.header0;
            buf[3] = status.header1;
            buf[4] = status.flagC;
            buf[5] = status.level;
            // Low byte of the dynamic range; status keeps the full int.
            buf[6] = (byte) (status.dynamicRange & 0xff);
            buf[7] = status.gain;
            buf[8] = status.dynRange;
            buf[9] = status.smooth;
            buf[10] = status.mode;
            buf[11] = status.focusPos;
            buf[12] = status.noise;
            buf[13] = status.checksum;
            buf[14] = 0;
            buf[15] = 0;

            int sum = 0;
            for (int i = 0; i <= 15; i++) {
                sum += (buf[i] & 0xFF);
            }
            // Example: if bytes 0 to 14 sum to 0x2C3, the low byte is 0xC3 and byte 15 becomes
            // 0x3D, making the total 0x300, a multiple of 256.
            int checkSum = sum & 0xFF;

            byte checksum = (byte) ((0 - checkSum) & 0xFF);

            buf[15] = checksum;

            sStatusEnhance = buf;
        }
        result = concat(result, sStatusEnhance);

        return result;
    }

    @Override
    public void onImageData(byte[] data) {
        // Same power and countdown gate as the base class.
        if (powered && (countdown <= 0 || powerRequest)) {
            if (source.feed(data) >= 2) {
                EnhancedFrame frame = new EnhancedFrame();
                frame.timestamp = source.lastTime;
                frame.probe = probe;
                frame.lineIndex = reportedZoom;
                frame.frameIndex = reportedGain;
                // The frame records the enhancement settings in effect when it was built.
                frame.dynamicRange = status.dynamicRange;
                frame.harmonic = isHarmonic();
                frame.focusPos = getFocusPos();
                frame.enhanceLevel = enhanceLevel;

                byte[] pixelData = source.takeData();

                RenderEngine renderEngine = RenderEngine.getInstance();
                int enhanceLevel = frame.enhanceLevel;
                renderEngine.enhanceLevel = enhanceLevel;
                ProbeSettings.ImageParams imageParams = probe.imageParams;
                // Width is the scan line count and height the sample count. The allocations below
                // take height as X and width as Y.
                int width = imageParams.scanLines;
                int height = imageParams.sampleCount;
                // Level 0 passes the parsed pixels through unchanged.
                if (enhanceLevel == 0) {
                    Log.d("ENH", "No Image Enhance");
                } else {
                    Log.d("ENH", "Image Enhance Start...");
                    // Allocations are rebuilt only when the frame size changes.
                    if (renderEngine.sourceAlloc == null
                            || renderEngine.imageWidth != width
                            || renderEngine.imageHeight != height) {
                        renderEngine.imageWidth = width;
                        renderEngine.imageHeight = height;
                        // One output byte per pixel; for example, 128 lines by 512 samples gives
                        // 65536 bytes.
                        renderEngine.outputBytes = new byte[height * width];
                        // These two 2048-entry buffers have a fixed size that does not follow the
                        // frame size.
                        renderEngine.outputAlloc = Allocation.createTyped(RenderEngine.renderScript,
                                Type.createX(RenderEngine.renderScript,
                                        Element.I32(RenderEngine.renderScript), 2048));

                        renderEngine.positionField = PositionField.create(RenderEngine.renderScript, 2048);

                        Type renderFrameType = Type.createXY(RenderEngine.renderScript,
                                Element.U8(RenderEngine.renderScript),
                                renderEngine.imageHeight,
                                renderEngine.imageWidth);
                        renderEngine.sourceAlloc = Allocation.createTyped(
                                RenderEngine.renderScript, renderFrameType);
                        renderEngine.accumulatorAlloc = Allocation.createTyped(RenderEngine.renderScript, renderFrameType);

                        // Half-size types use integer division, so an odd dimension rounds down:
                        // 511 samples give 255.
                        Type downScaleType = Type.createXY(RenderEngine.renderScript,
                                Element.U8(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2,
                                renderEngine.imageWidth / 2);
                        renderEngine.inputAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.workAlloc1 = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        Type workType = Type.createXY(RenderEngine.renderScript,
                                Element.U16(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2,
                                renderEngine.imageWidth / 2);
                        renderEngine.workAlloc2 = Allocation.createTyped(RenderEngine.renderScript, workType);
                        renderEngine.workAlloc3 = Allocation.createTyped(RenderEngine.renderScript,
                                Type.createXY(RenderEngine.renderScript,
                                        Element.F32(RenderEngine.renderScript),
                                        renderEngine.imageHeight / 2,
                                        renderEngine.imageWidth / 2));
                        renderEngine.workAlloc4 = Allocation.createTyped(RenderEngine.renderScript, renderEngine.inputAlloc.getType());

                        renderEngine.maskAlloc = Allocation.createTyped(RenderEngine.renderScript, renderEngine.workAlloc4.getType());

                        renderEngine.gainAlloc = Allocation.createTyped(RenderEngine.renderScript,
                                Type.createXY(RenderEngine.renderScript,
                                        Element.I32(RenderEngine.renderScript),
                                        renderEngine.imageHeight / 2,
                                        renderEngine.imageWidth / 2));
                        Log.d("ENH", "mTempData.stride=" + renderEngine.gainAlloc.getStride());

                        renderEngine.lutAlloc = Allocation.createTyped(RenderEngine.renderScript, renderEngine.workAlloc4.getType());

                        renderEngine.curveAlloc = Allocation.createTyped(RenderEngine.renderScript, renderEngine.lutAlloc.getType());

                        renderEngine.bufferAlloc1 = Allocation.createTyped(RenderEngine.renderScript, renderEngine.curveAlloc.getType());
                        renderEngine.bufferAlloc2 = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.bufferAlloc3 = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.bufferAlloc4 = Allocation.createTyped(RenderEngine.renderScript, workType);
                        renderEngine.shiftAlloc = Allocation.createTyped(RenderEngine.renderScript, workType);
                        renderEngine.phaseAlloc = Allocation.createTyped(RenderEngine.renderScript, workType);
                        renderEngine.envelopeAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.filterAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.gainMapAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.depthAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.speckleAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);
                        renderEngine.rowAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);

                        // Half size plus 2 in each dimension; for example, 512 samples and 128
                        // lines give 258 by 66.
                        Type matrixType = Type.createXY(RenderEngine.renderScript,
                                Element.U8(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2 + 2,
                                renderEngine.imageWidth / 2 + 2);
                        renderEngine.colAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.strideAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        Log.d("ENH-size", "Stribe: " + renderEngine.strideAlloc.getStride());

                        renderEngine.maskAllocB = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.thresholdAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.compressAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.dampAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.edgeAlloc = Allocation.createTyped(RenderEngine.renderScript, downScaleType);

                        matrixType = Type.createXY(RenderEngine.renderScript,
                                Element.I16(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2,
                                renderEngine.imageWidth / 2);
                        renderEngine.smoothAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.mixAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);

                        matrixType = Type.createXY(RenderEngine.renderScript,
                                Element.I16(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2 + 2,
                                renderEngine.imageWidth / 2 + 2);
                        renderEngine.strideAllocB = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.kernelAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.kernelAllocB = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.blurAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        renderEngine.ampAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);

                        workType = Type.createXY(RenderEngine.renderScript,
                                Element.I32(RenderEngine.renderScript),
                                renderEngine.imageHeight / 2,
                                renderEngine.imageWidth / 2);
                        renderEngine.offsetAlloc = Allocation.createTyped(RenderEngine.renderScript, workType);

                        workType = Type.createXY(RenderEngine.renderScript,
                                Element.I32(RenderEngine.renderScript),
                                renderEngine.imageHeight,
                                renderEngine.imageWidth);
                        matrixType = Type.createXY(RenderEngine.renderScript,
                                Element.U8(RenderEngine.renderScript),
                                renderEngine.imageHeight,
                                renderEngine.imageWidth);
                        renderEngine.outAlloc = Allocation.createTyped(RenderEngine.renderScript, workType);
                        renderEngine.clipAlloc = Allocation.createTyped(RenderEngine.renderScript, matrixType);
                        Log.d("AAA", "mFeaSharpExp: " + renderEngine.outAlloc.getStride());
                        Log.d("AAA", "mFeaSmthExp: " + renderEngine.clipAlloc.getStride());
                        Log.d("AAA", "m_nExpanStride_short: " + renderEngine.strideAllocB.getStride());
                        Log.d("AAA", "mpOrientMatrix_short: " + renderEngine.kernelAlloc.getStride());
                    }

                    // Copies the whole frame into the source allocation. pixelData must hold at
                    // least height times width bytes in this layout.
                    renderEngine.sourceAlloc.copy2DRangeFrom(0, 0, renderEngine.imageHeight, renderEngine.imageWidth,
                            pixelData);

                    if (renderEngine.sourceAlloc != null) {
                        // Binds the source frame at slot 15 of the kernel script before the task
                        // runs.
                        RenderEngine.kernelScript.bindAllocation(renderEngine.sourceAlloc, 15);
                    } else {
                        RenderEngine.kernelScript.bindAllocation(null, 15);
                    }

                    // A new task is made for each frame and given the engine's current size.
                    RenderEngine.RenderTask task = renderEngine.new RenderTask();
                    task.lineWidth = renderEngine.imageWidth;
                    task.lineHeight = renderEngine.imageHeight;
                    try {
                        // Run the enhancement and wait for it to finish.
                        task.execute(renderEngine.enhanceLevel);
                        task.get();
                        Log.d("ENH", "Image Enhance Yet.");
                    } catch (Exception e) {
                        Log.d("ENH", "Image Enhance Exception.");
                    }

                    // Copied so the frame gets its own array instead of the engine's buffer, which
                    // is reused until the frame size changes.
                    pixelData = new byte[renderEngine.outputBytes.length];
                    System.arraycopy(renderEngine.outputBytes, 0, pixelData, 0, renderEngine.outputBytes.length);
                }

                frame.pixelData = pixelData;

                // When frameCount is 1, a FrozenFrame copy at lineIndex is sent instead of the
                // live frame, as in the base class.
                if (frameCount == 1) {
                    FrozenFrame frozen = FrozenFrame.copyAt(frame, lineIndex);
                    if (handler != null) {
                        handler.notifyData(frozen);
                    }
                } else {
                    if (handler != null) {
                        handler.notifyData(frame);
                    }
                }
            }
        }
    }
}
