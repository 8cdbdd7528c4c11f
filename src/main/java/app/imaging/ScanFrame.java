package app.imaging;

import java.io.Serializable;
import java.util.Date;

/**
 * One captured frame; pixelData is laid out as rows of the probe's sampleCount bytes.
 */
public class ScanFrame implements Serializable
{
	public Date timestamp;
	public byte[] pixelData;
	public ProbeSettings probe;
	public int lineIndex;
	public int frameIndex;

	/**
	 * check if frozen frame
	 * 
	 * @return - true if frozen snapshot
	 */
	public boolean isFrozen()
	{
		// Live frames are never frozen; FrozenFrame overrides this to return true.
		return(false);
	}

	/**
	 * check if the attached probe reports enhanced frames
	 * 
	 * @return - true if a probe is set and it reports enhanced frames
	 */
	public boolean hasProbe()
	{
		ProbeSettings probe=this.probe;
		return(probe!=null && probe.isSupported());
	}
}
