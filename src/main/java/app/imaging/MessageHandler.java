/*
 * Android Handler base that turns the manager's coded messages into typed callbacks: 8001 device
 * change, 8005 text, 8006 frame data, 8002 connection state and 8003 power, with arg1 above 0 read
 * as true.
 */
package app.imaging;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Handler群发
 *
 */

public abstract class MessageHandler extends Handler
{
    /**
     * 驱动程序内容的变化--信息
     *
     */

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        // Other codes are ignored; obj must be of the type each case casts it to, or the cast
        // throws.
        switch (msg.what)
        {
            case 8001://device
                onDeviceChanged((ProbeSettings) msg.obj);
                break;
            case 8005://text
                onTextReceived((String) msg.obj);
                break;
            case 8006://data
                onData((ScanFrame) msg.obj);
                break;
            case 8002://connect state
                boolean connected = false;
                if (msg.arg1 > 0)
                {
                    connected = true;
                }
                Log.e("boradcast:::::DEbug", "handleMessage: connect_stat_num = " + msg.arg1);
                onConnectStat(connected);
                break;
            case 8003://power
                boolean isOn = false;
                if (msg.arg1 > 0)
                    isOn = true;
                onPowerChanged(isOn);
                break;
        }
    }

    public abstract void onDeviceChanged(ProbeSettings deviceInfo);

    public abstract void onTextReceived(String text);

    public abstract void onData(ScanFrame frame);

    public abstract void onPowerChanged(boolean on);

    public abstract void onConnectStat(boolean connected);
}
