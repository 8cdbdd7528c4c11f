/*
 * Makes a snapshot of a live scan frame that shares the source's fields. When the source has a
 * probe, it also appends one scan line to the ProbeRegistry history and keeps that history at no
 * more than 100 entries. isFrozen always reports true, so passing a snapshot back into copyAt
 * returns it unchanged.
 */
package app.imaging;

import java.util.ArrayList;
import java.util.Date;

public class FrozenFrame extends ScanFrame
{
	public static class HistoryEntry
	{
		public HistoryEntry(byte[] pixels, int line, Date time)
		{
		}
	}

	@Override
	public boolean isFrozen()
	{
		return(true);
	}

	public static FrozenFrame copyAt(ScanFrame source, int index)
	{
		if(source.isFrozen())
		{
			// An existing snapshot is returned as is, and no history line is added.
			return(((FrozenFrame)source));
		}

		FrozenFrame copy;
		if(!source.hasProbe())
		{
			copy=new FrozenFrame();
		}
		else
		{
			// StubDevice is assigned to a FrozenFrame variable, so it is a FrozenFrame subtype.
			copy=new StubDevice();
		}

		copy.timestamp=source.timestamp;
		copy.probe=source.probe;
		// Only the array reference is copied, so later writes into the source buffer also show in
		// the snapshot.
		copy.pixelData=source.pixelData;
		copy.lineIndex=source.lineIndex;
		copy.frameIndex=source.frameIndex;

		// Without a probe there is no line size, so no history line is recorded.
		if(source.probe==null)
		{
			return(copy);
		}

		ProbeRegistry registry=ProbeRegistry.instance;

		int clamped;
		if(index<0)
		{
			clamped=0;
		}
		else
		{
			// The index is clamped, for example to 0..127 for 128 scan lines, so 200 becomes 127
			// and -5 becomes 0.
			int maxLines=source.probe.imageParams.scanLines;
			clamped=index;
			if(index>=(maxLines-1))
			{
				clamped=maxLines-1;
			}
		}

		int width=source.probe.imageParams.sampleCount;
		byte[] lineData=new byte[width];
		System.arraycopy(source.pixelData, (width*clamped), lineData, 0, lineData. length);
		registry.items.add(new HistoryEntry(lineData, clamped, source.timestamp));

		// Drops the oldest entry once the list passes 100.
		if(registry.items.size()>100)
		{
			registry.items.remove(0);
		}

		ArrayList<HistoryEntry> trimmed=new ArrayList<HistoryEntry>();
		int limit;
		for(limit=0; limit<registry.items.size(); ++limit)
		{
			trimmed.add(registry.items.get(limit));

			if(trimmed.size()>100)
			{
				trimmed.remove(0);
			}
		}

		if(source.hasProbe())
		{
			StubDevice stub=(StubDevice)copy;
			EnhancedFrame frame=(EnhancedFrame)source;
		}
		
		return(copy);
	}
}
