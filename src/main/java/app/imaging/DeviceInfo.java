/*
 * Adds only constructors to ProbeSettings; one passes an SSID up.
 */
package app.imaging;

/**
 *
 * 各种设备提的信息
 */
public class DeviceInfo extends ProbeSettings
{
    public DeviceInfo(){}
    public DeviceInfo(String ssid)
    {
        super(ssid);
    }
}
