package app.imaging;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Stand-in for the RenderScript-generated ScriptC class of the image renderer (its .rs source is
 * not in the tree). Only the members the project calls; they do nothing, since RenderScript runs
 * here without a native side.
 */
public class ImageKernel extends ScriptC
{
	public ImageKernel(RenderScript rs)
	{
		super(1L, rs);
	}

	/**
	 * Empty, unlike Script.setVar, which sets a script global.
	 */
	@Override
	public void setVar(int index, int v)
	{
	}

	@Override
	public void bindAllocation(Allocation va, int slot)
	{
	}

	public void render(int width, int height, float a, float b, float c, float d, float originX, float originY)
	{
	}

	public void execute(Allocation in, Allocation out)
	{
	}

	public void convert(Allocation in, Allocation out)
	{
	}
}
