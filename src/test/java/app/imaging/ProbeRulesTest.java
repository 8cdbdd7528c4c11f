/*
 * Robolectric unit tests that feed hand-built bytes into FrameParser, the AudioDevice,
 * ProtocolDevice and ImageEnhanceDevice sessions, FrozenFrame, DeviceManager and DeviceLink, and
 * compare what comes out with exact values. packet and blocks build the input and the expected
 * frame data side by side, so each test reads as which blocks arrive and which come out. Sessions
 * are paused before use. setUp rebuilds the PrefsStore singleton on the test application, so
 * settings stored in one test are not read in another.
 */
package app.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the probe sessions rest on: frame assembly from 525-byte packets, status parsing, and
 * the gain and depth clamps of the control frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeRulesTest {

    @Before
    public void setUp() {
        // The probe.host system property overrides DriverLink's host, which otherwise is
        // 127.0.0.1.
        DriverLink.host = System.getProperty("probe.host", "127.0.0.1");
        PrefsStore.instance = null;
        PrefsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * One 525-byte packet: a fixed eight-byte header, the frame id in byte 8, the block index in
     * byte 9, then 512 bytes of fill (bytes 10 to 521); bytes 522 to 524 stay zero.
     */
    private static byte[] packet(int id, int block, int fill) {
        byte[] p = new byte[525];
        System.arraycopy(new byte[]{0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0}, 0, p, 0, 8);
        p[8] = (byte) id;
        p[9] = (byte) block;
        Arrays.fill(p, 10, 522, (byte) fill);
        return p;
    }

    /**
     * The frame data expected from those packets, 512 bytes per block in the given order;
     * blocks(1, 2) is 512 bytes of 1 followed by 512 bytes of 2.
     */
    private static byte[] blocks(int... fills) {
        byte[] data = new byte[fills.length * 512];
        for (int i = 0; i < fills.length; i++) Arrays.fill(data, i * 512, i * 512 + 512, (byte) fills[i]);
        return data;
    }

    /** Feeds the packets in 300-byte chunks (then empty ones) and returns the first whole frame. */
    private static byte[] firstFrame(FrameParser parser, byte[]... packets) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(7); // a stray byte before the first header
        for (byte[] p : packets) stream.write(p, 0, p.length);
        byte[] all = stream.toByteArray();
        // With three packets the stream is 1576 bytes, so six chunks carry data and the next ten
        // are empty; if none of the sixteen calls reports a frame, null is returned and the assert
        // fails.
        for (int pos = 0; pos < all.length + 3000; pos += 300) {
            byte[] chunk = Arrays.copyOfRange(all, Math.min(pos, all.length), Math.min(pos + 300, all.length));
            // A feed result of 2 or more is read as a whole frame being ready for takeData.
            if (parser.feed(chunk) >= 2) return parser.takeData();
        }
        return null;
    }

    @Test
    public void frameParserAssemblesFramesAcrossPackets() {
        // a frame is whole when the next frame id starts; swap reverses the block order
        FrameParser parser = new FrameParser(2, 0);
        // The packet of frame 6 only closes frame 5; frame 6 itself never completes, so its fill
        // of 3 is expected nowhere.
        assertArrayEquals(blocks(1, 2), firstFrame(parser, packet(5, 0, 1), packet(5, 1, 2), packet(6, 0, 3)));
        parser.swap = true;
        // takeData is called again with no new input and returns the same frame, now with block 1
        // first.
        assertArrayEquals(blocks(2, 1), parser.takeData());

        // a missing block drops its frame; the next whole one comes out
        assertArrayEquals(blocks(4, 5, 6), firstFrame(new FrameParser(3, 0),
                packet(1, 0, 9), packet(1, 2, 9), packet(2, 0, 4), packet(2, 1, 5), packet(2, 2, 6), packet(3, 0, 0)));
    }

    @Test
    public void statusFramesGivePowerDepthAndGain() {
        AudioDevice audio = new AudioDevice();
        audio.pause();
        // As asserted here, the high bit of byte 2 gives power (0x82 on, 0x01 off), its low bits
        // the zoom, and byte 3 the gain: on this session 127 gives 105 and 63 gives 67.
        audio.onStatusData(new byte[]{0x5A, (byte) 0xA5, (byte) 0x82, 127});
        assertTrue(audio.powered);
        assertEquals(2, audio.reportedZoom);
        assertEquals(105, audio.reportedGain);
        audio.onStatusData(new byte[]{0x5A, (byte) 0xA5, 0x01, 63});
        assertFalse(audio.powered);
        assertEquals(1, audio.reportedZoom);
        assertEquals(67, audio.reportedGain);

        ProtocolDevice device = new ProtocolDevice();
        device.pause();
        device.onStatusData(new byte[]{0x5A, (byte) 0xA5, (byte) 0x83, 0});
        assertTrue(device.powered);
        assertEquals(3, device.reportedZoom);
        assertEquals(30, device.reportedGain);
        // A packet with another header leaves powered as it was.
        device.onStatusData(new byte[]{0x5C, (byte) 0xC5, 0, 0});
        assertTrue(device.powered);
    }

    @Test
    public void gainAndDepthAreClampedInTheControlFrames() {
        AudioDevice audio = new AudioDevice();
        audio.pause();
        audio.probe = new WmpProbe("SV-1 2A-0001");
        audio.gain = 31;
        audio.decreaseGain();
        audio.decreaseGain();
        audio.setZoom(-1);
        // Gain 31 taken two steps down and 104 two steps up reach the floor and the ceiling, so
        // byte 3 reads 0 and 127; byte 2 carries 0x20 plus the zoom, -1 giving 0 and 2 giving 2.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x20, 0}, audio.nextPacket(1));
        audio.gain = 104;
        audio.increaseGain();
        audio.increaseGain();
        audio.setZoom(2);
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x22, 127}, audio.nextPacket(2));
        audio.reportedZoom = 3;
        audio.zoomIn();
        assertEquals(3, audio.zoom);

        ProtocolDevice device = new ProtocolDevice();
        device.pause();
        device.probe = new WupProbe("SU-1 2A-0001");
        device.gain = 31;
        device.decreaseGain();
        device.decreaseGain();
        device.setZoom(-1);
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x20, 0}, device.nextPacket(1));
        device.gain = 104;
        device.increaseGain();
        device.increaseGain();
        device.setZoom(7);
        // ProtocolDevice caps the zoom at 3: setZoom(7) is sent as 0x23.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 0x23, 127}, device.nextPacket(2));
    }

    @Test
    public void enhanceGainPacketAddsUpToZero() {
        ImageEnhanceDevice device = new ImageEnhanceDevice();
        device.pause();
        device.probe = new WspHarmonicProbe("SS-1S 2A-0001");
        device.setVGain(40, 2);
        byte[] line = device.nextPacket(10);
        int start = 0;
        while ((line[start] & 0xFF) != 0x5E || (line[start + 1] & 0xFF) != 0xE5) start++;
        int sum = 0;
        for (int i = start; i < start + 16; i++) sum += line[i] & 0xFF;
        assertEquals(40, line[start + 6]);
        // Byte 6 carries the gain value, and the 16 bytes add up to a multiple of 256.
        assertEquals(0, sum & 0xFF);
    }

    @Test
    public void freezingAFrameWithoutAProbeGivesACopy() {
        ScanFrame frame = new ScanFrame();
        assertTrue(FrozenFrame.copyAt(frame, 5).isFrozen());
    }

    /** Two handlers both hear a broadcast; a write before connecting is dropped; a socket reported twice still completes the link. */
    @Test
    public void broadcastsAndLinkReports() {
        DeviceManager manager = new DeviceManager(RuntimeEnvironment.getApplication());
        List<Integer> heard = new ArrayList<>();
        manager.addHandler(new Handler(Looper.getMainLooper(), m -> heard.add(m.arg1)));
        manager.addHandler(new Handler(Looper.getMainLooper(), m -> heard.add(m.arg1)));
        manager.notifyPowerChanged(true);
        // Handler messages wait on the paused main looper until it is idled; without this heard
        // would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 1), heard);

        AudioDevice audio = new AudioDevice();
        audio.pause();
        audio.probe = new WmpProbe("SV-1 2A-0001");
        DeviceLink link = audio.link;
        link.socketA = new SocketClient(link);
        link.socketA.tag = 1;
        link.controlLink = new SocketClient(link);
        link.controlLink.tag = 2;
        link.dataLink = new SocketClient(link);
        link.dataLink.tag = 3;
        link.dataLink.write(new byte[4], 1000);
        // The second report for dataLink is the duplicate; the link still ends up connected once
        // socketA and controlLink have reported too.
        link.onSocketConnected(link.dataLink);
        link.onSocketConnected(link.dataLink);
        link.onSocketConnected(link.socketA);
        link.onSocketConnected(link.controlLink);
        assertTrue(link.connected);
    }
}
