/*
 * Forms the abstract core of a scan session, which holds the probe, a frame parser, a device
 * manager and the session state. Subclasses supply packet building, the image and status callbacks
 * and the gain, zoom, channel, pause and freeze controls. The base class adds a null-tolerant byte
 * concatenation, line selection clamped to the probe's scan lines and a broadcast of connection
 * changes through the handler.
 */
package app.imaging;

import android.os.Message;

import java.io.Serializable;

public abstract class ScanSession implements Serializable
{
	public ProbeSettings probe;
	public FrameParser source;

	/**
	 * Treats null as empty and returns null when the combined length is 0; otherwise it returns a
	 * new array holding a then b, for example 3 bytes plus null gives a 3-byte copy.
	 */
	public static byte[] concat(byte[] a, byte[] b)
	{
		int length=0;
		int total1;
		if(a!=null)
		{
			total1=a.length;
		}
		else
		{
			total1=0;
		}
		length=0+total1;

		if(b!=null)
		{
			length+=b.length;
		}

		if(length<=0)
		{
			return(null);
		}

		byte[] result=new byte[length];

		int position1=0;

		if(a!=null)
		{
			System.arraycopy(a, 0, result, position1, a.length);
			position1+=a.length;
		}

		if(b!=null)
		{
			System.arraycopy(b, 0, result, position1, b.length);
		}

		return(result);
	}

	public DeviceManager handler;

	public SessionState state;

	/**
	 * set the current line, clamped to the probe's scan line range
	 */
	public void setLine(int index)
	{
		if(index<0)
		{
			this.lineIndex=0;
		}
		else
		{
			// A non-negative index needs a non-null probe; with 128 scan lines, 128 becomes 127,
			// and a negative index becomes 0 without reading the probe.
			int lines=this.probe.imageParams.scanLines;
			if(index>=lines)
			{
				this.lineIndex=lines-1;
			}
			else
			{
				this.lineIndex=index;
			}
		}
	}

	public abstract byte[] nextPacket(int pollCount);

	public abstract void onImageData(byte[] data);

	public abstract void onStatusData(byte[] data);

	/**
	 * Sends message 8002 carrying the current device; arg1 is 1 when the link is connected and 0
	 * otherwise. Does nothing when there is no handler.
	 */
	public void onConnectionChanged(boolean linkConnected)
	{
		if(this.handler!=null)
		{
			Message message=new Message();
			if(linkConnected)
			{
				message.arg1=1;
			}

			message.what=8002;
			message.obj=this.handler.currentDevice;
			this.handler.broadcast(message);
		}
	}

	public abstract void setChannel(int channel);

	public abstract void decreaseGain();

	public abstract void zoomOut();

	public abstract void pause();

	public abstract void increaseGain();

	public abstract void zoomIn();

	public abstract boolean isRunning();

	public abstract void toggleFreeze();
	/**
	 * In this class, only setLine changes lineIndex after it is initialised.
	 */
	public int lineIndex=0;
	public int frameCount=0;
}
