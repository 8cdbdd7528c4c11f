/*
 * Keeps one mapper per key string in a process-wide map, and each mapper builds and caches 1x256
 * grey palette bitmaps keyed by a probe's preset key. Callers get a mapper through forKey and then
 * ask it for a palette; the first request for a key builds the bitmap and later requests return
 * that same object. With no probe, the palette is a plain reversed ramp; with a probe, each level
 * comes from the probe's curve table. getScale turns the current processor's horizontal offset
 * into a scale, with 0.2 as the fallback.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.RenderScript;

import java.util.HashMap;
import java.util.Map;

public class ColorMapper
{
	public static RenderScript renderScript;
	public static ImageKernel kernel;
	/**
	 * Static and shared by all callers; forKey adds entries and nothing in this class removes
	 * them.
	 */
	public static Map<String, ColorMapper> instances=new HashMap<String, ColorMapper>();
	public int viewWidth;
	public int viewHeight;
	public int renderHeight;
	public int rangeMax;
	public int renderWidth;
	public float scaleFactor;
	public RenderProcessor currentProcessor;
	public Map<String, RenderProcessor> states=new HashMap<String, RenderProcessor>();
	/**
	 * One palette per preset key, so probes that share a key also share a bitmap.
	 */
	public Map<String, Bitmap> colorMaps=new HashMap<String, Bitmap>();

	/**
	 * Repeated calls with the same key return the same instance, so per-key state such as
	 * colorMaps persists between callers.
	 */
	public static ColorMapper forKey(String keyString)
	{
		ColorMapper mapper=ColorMapper.instances.get(keyString);

		if(mapper!=null)
		{
			return(mapper);
		}

		mapper=new ColorMapper();
		ColorMapper.instances.put(keyString, mapper);
		return(mapper);
	}

	/**
	 * build a 1x256 grey palette, from the probe's curve table if a probe is given
	 */
	public Bitmap buildColorMap(ProbeSettings probe)
	{
		String colorKey;
		if(probe!=null)
		{
			colorKey=probe.presetKey;
		}
		else
		{
			colorKey="UNKOWN_PROBE";
		}

		Bitmap cached=this.colorMaps.get(colorKey);

		if(cached!=null)
		{
			return(cached);
		}

		int[] paletteArray=new int[256];
		int colorIndex;
		if(probe==null)
		{
			for(colorIndex=0; colorIndex<256; ++colorIndex)
			{
				// Adding Color.BLACK sets alpha to 0xFF; index 255-i reverses the ramp, so entry 0
				// is white and entry 255 is black.
				paletteArray[255-colorIndex]=(colorIndex<<16)+Color.BLACK+(colorIndex<<8)+colorIndex;
			}
		}
		else
		{
			for(colorIndex=0; colorIndex<256; ++colorIndex)
			{
				// Each 16-bit curve entry is scaled to 0..255, for example 32768/256=128, which
				// gives 0xFF808080 at index 255-i; entries must stay below 65536 so each channel
				// fits in one byte.
				int luminance=probe.imageParams.curveTable[colorIndex]/256;

				paletteArray[255-colorIndex]=(luminance<<16)+Color.BLACK+(luminance<<8)+luminance;
			}
		}

		// Width 1 and height 256, so the palette is read down a single column.
		Bitmap paletteBitmap=Bitmap.createBitmap(paletteArray, 1, 256, Bitmap.Config.ARGB_8888);
		this.colorMaps.put(colorKey, paletteBitmap);
		return(paletteBitmap);
	}

	public float getScale()
	{
		RenderProcessor current=this.currentProcessor;

		if(current!=null)
		{
			// Float division, for example offsetX 40 with scaleFactor 200 gives 0.2; a scaleFactor
			// of 0 gives infinity or NaN rather than an exception.
			return((float)current.offsetX/this.scaleFactor);
		}

		return(.2f);
	}

	public static class ColorStop
	{
		public float x=0f;
		public float y=0f;
	}
}
