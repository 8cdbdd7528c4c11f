/*
 * Follows the Wi-Fi network the device is joined to and relays driver events to registered Android
 * handlers. getInstance creates the shared manager on the first call with a context and sets up
 * RenderScript for the imaging statics. Once setMonitoring(true) starts the SsidMonitor thread,
 * each SSID change is matched against deviceTypes to pick a ProbeSettings, possibly filtered by
 * excludedModes. The previous driver is then paused, and the new device's session is created with
 * this manager as its handler. That session calls notifyData and notifyPowerChanged, which, like
 * the device-change message, go out through broadcast to every handler in handlers.
 */
package app.imaging;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 设备硬件
 *
 *
 * 设备引擎
 *
 */
public class DeviceManager
{
    /**
     * Set only by getInstance; building a manager with the public constructor neither sets this
     * nor prepares the RenderScript statics.
     */
    public static DeviceManager instance = null;
    public Context context = null;
    /**
     * Handlers that broadcast sends to; addHandler keeps each instance at most once.
     */
    public ArrayList<Handler> handlers;

    public DeviceManager(Context context)
    {
        this.context = context;
        handlers = new ArrayList<Handler>();
    }

    /**
     * Returns the existing manager whenever there is one and ignores the context passed; before
     * that, a null context returns null and creates nothing.
     */
    public static DeviceManager getInstance(Context context)
    {
        synchronized (DeviceManager.class)
        {
            synchronized (DeviceManager.class)
            {
                if (instance == null && context != null)
                {
                    instance = new DeviceManager(context);
                    // One RenderScript context is created and shared by ColorMapper and
                    // RenderEngine through their static fields, so it is set up only together with
                    // the first manager.
                    RenderScript rs = RenderScript.create(context);
                    ImageKernel kernel = new ImageKernel(rs);
                    ColorMapper.renderScript = rs;
                    ColorMapper.kernel = kernel;
                    RenderKernel renderKernel = new RenderKernel(rs);
                    RenderEngine.renderScript = rs;
                    RenderEngine.kernelScript = renderKernel;
                    // Called for its side effect of preparing the shared preference store; the
                    // result is not kept.
                    PrefsStore.getInstance(context);
                }
                return instance;
            }
        }
    }

    /**
     * Starts a monitor thread only if none is held; stopping clears the reference, so a later call
     * starts a fresh thread.
     */
    public void setMonitoring(boolean v)
    {
        if (v)
        {
            if (mon == null)
            {
                mon = new SsidMonitor();
                mon.start();
            }
        }
        else
        {
            if (mon != null)
            {
                // The thread checks running only at the top of its loop, so after this it may
                // finish its current sleep and one more SSID pass, possibly switching devices.
                mon.running = false;
                mon = null;
            }
        }
    }

    public SsidMonitor mon;

    // polls the Wi-Fi SSID once a second and switches the current device when it changes
    public class SsidMonitor extends Thread
    {
        /**
         * Written from other threads and read in the loop; volatile, so the loop sees the change.
         */
        public volatile boolean running = true;
        public String lastSsid = "";

        @Override
        public void run()
        {
            while (running)
            {
                try
                {
                    // Sleeping first means the first SSID check comes about a second after start;
                    // an interruption is printed and the pass goes ahead anyway.
                    sleep(1000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                String ssid = "";
                if (context != null)
                {
                    // Android returns a UTF-8 SSID wrapped in double quotes, so the quotes are
                    // removed before the prefix tests below.
                    WifiManager wim = (WifiManager) Objects.requireNonNull(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    ssid = wim.getConnectionInfo().getSSID().replace("\"", "");
                }

                // Device matching runs only when the SSID differs from the one seen on the
                // previous pass, so an unchanged network leaves currentDevice and driver alone.
                if (!lastSsid.equals(ssid))
                {
                    lastSsid = ssid;

                    boolean hasChange = false;
                    ProbeSettings newDevice = null;
                    // A break out of this labelled block also skips the excludedModes check below.
                    // Only matches that do not break are filtered.
                    search:
                    if (deviceTypes != null)
                    {
                        // Entries are tried in list order and newDevice is never reset inside the
                        // loop, so a match stays unless a later entry also matches.
                        for (String deviceType : deviceTypes)
                        {
                            // This SV-1 match does not break, but the SV-1 test further down in
                            // the same pass also matches and breaks, so an SV-1 device is never
                            // checked against excludedModes.
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                            }

                            // No break here, so the loop goes on and the result still passes
                            // through the excludedModes check.
                            if (deviceType.equals("SS-1") && ssid.startsWith("SS-1 "))
                            {
                                newDevice = new WspProbe(ssid);
                            }

                            // Because each prefix ends in a space, an SSID starting with SS-1S
                            // fails the SS-1 test (its fifth character is S, not a space), so only
                            // one of these two builds a probe.
                            if (deviceType.equals("SS-1S") && ssid.startsWith("SS-1S "))
                            {
                                newDevice = new WspHarmonicProbe(ssid);
                            }

                            // ECI and eci have no trailing space and the test is case-sensitive,
                            // so each spelling needs its own entry; both build a WspProbe but,
                            // unlike SS-1, skip the excludedModes check.
                            if (deviceType.equals("ECI") && ssid.startsWith("ECI"))
                            {
                                newDevice = new WspProbe(ssid);
                                break search;
                            }

                            if (deviceType.equals("eci") && ssid.startsWith("eci"))
                            {
                                newDevice = new WspProbe(ssid);
                                break search;
                            }
                            // SV-2 (its session a FlaggedScanner) and the SF sheep probes take the
                            // SU-1 model.
                            if ((deviceType.equals("SU-1") || deviceType.equals("SV-2") || deviceType.startsWith("SF")) && ssid.startsWith(deviceType + " "))
                            {
                                // The prefix is the deviceType plus a space, so with type SF3
                                // listed, an SSID such as SF3 A1 matches while SF30 A1 does not;
                                // any listed type beginning with SF qualifies.
                                newDevice = new WupProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                            if (deviceType.equals("SV-1") && ssid.startsWith("SV-1 "))
                            {
                                newDevice = new WmpProbe(ssid);
                                break search;
                            }
                        }

                        // a device whose mode is listed in excludedModes is dropped
                        if (excludedModes != null && newDevice != null)
                        {
                            boolean b = false;
                            for (String excludedMode : excludedModes)
                            {
                                // The mode is compared by its string form, so an entry of 2
                                // excludes a device whose mode prints as 2.
                                if (excludedMode.equals("" + newDevice.mode))
                                {
                                    b = true;
                                    break;
                                }
                            }
                            if (b)
                            {
                                newDevice = null;
                            }
                        }
                    }
                    // A surviving match always replaces the current device, even one of the same
                    // type; no match clears a current device, and with none current nothing
                    // changes.
                    if (newDevice != null)
                    {
                        currentDevice = newDevice;
                        hasChange = true;
                    }
                    else if (currentDevice != null)
                    {
                        currentDevice = null;
                        hasChange = true;
                    }
                    if (hasChange)
                    {
                        // The old session is paused before the new one is made; for an AudioDevice
                        // this stops its poll thread and disconnects its link.
                        if (driver != null)
                            driver.pause();
                        if (currentDevice != null)
                        {
                            driver = currentDevice.createConfig();
                            // With this manager as handler, the session's notifyData and
                            // notifyPowerChanged calls reach broadcast.
                            driver.handler = DeviceManager.this;
                            Message msg = new Message();
                            msg.what = 8001;// device changed
                            msg.obj = currentDevice;

                            // Handlers get what 8001 with the ProbeSettings as obj, which
                            // MessageHandler hands to onDeviceChanged.
                            broadcast(msg);
                        }
                        else
                        {
                            // Clearing the device sends no message; the old session was already
                            // paused above.
                            driver = null;
                        }
                    }
                }
            }
        }
    }

    public ProbeSettings currentDevice = null;
    public ScanSession driver = null;
    /**
     * Left null, no SSID matches, so any current device is cleared at the next SSID change.
     */
    public String[] deviceTypes = null;
    /**
     * Left null, matched devices are not filtered.
     */
    public String[] excludedModes = null;

    //驱动程序内容的变化

    public void notifyData(ScanFrame d)
    {
        // Called by the session with each completed frame, for example from
        // AudioDevice.onImageData; handlers get it as obj under what 8006.
        Message msg = new Message();
        msg.what = 8006;// new data
        msg.obj = d;
        broadcast(msg);
    }

    public void notifyPowerChanged(boolean isOn)
    {
        Message msg = new Message();
        // arg1 carries the state as 1 for on and 0 for off; MessageHandler reads any arg1 above 0
        // as on.
        msg.what = 8003;// power state
        msg.arg1 = 0;
        if (isOn)
            msg.arg1 = 1;
        broadcast(msg);
    }

    /**
     * Sends a copy of the Message to every handler in the order they were registered; a Message
     * can be queued only once.
     */
    public final void broadcast(Message msg)
    {
        for (int i = 0; i < handlers.size(); i++)
        {
            // Each copy is handled on the looper thread of its own Handler, not on the thread that
            // called broadcast.
            handlers.get(i).sendMessage(Message.obtain(msg));
        }
    }

    public void addHandler(Handler messageHandler)
    {
        // Null is ignored rather than stored, so broadcast never meets a null entry added here.
        if (messageHandler == null)
        {
            return;
        }
        int i = 0;
        while (i < handlers.size())
        {
            // Handlers are compared by identity, so adding the same instance twice keeps one entry
            // and one copy per broadcast.
            if (handlers.get(i) == messageHandler)
            {
                return;
            }
            i++;
        }
        handlers.add(messageHandler);
    }
}
