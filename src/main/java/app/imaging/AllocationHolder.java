package app.imaging;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

/**
 * Holds one w x h allocation of RGBA pixels, the rendered image; the kernel reads it through
 * getAllocation.
 */
public class AllocationHolder extends Script.FieldBase
{
	/**
	 * Builds a holder whose element and allocation both come from the given RenderScript context.
	 */
	public static AllocationHolder create(RenderScript script, int w, int h)
	{
		AllocationHolder holder=new AllocationHolder();
		holder.mElement=Element.RGBA_8888(script);
		// Type.createXY makes a 2D type, w by h, with one 4-byte RGBA element per pixel.
		holder.mAllocation=Allocation.createTyped(script, Type.createXY(script, holder.mElement, w, h));
		return(holder);
	}
}
