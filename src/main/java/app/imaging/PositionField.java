/*
 * Describes a RenderScript element made of two signed 16-bit fields named x and y. create builds
 * that element through the constructor and then allocates count cells of it.
 */
package app.imaging;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import java.lang.ref.WeakReference;

public class PositionField extends Script.FieldBase
{
	static
	{
		new WeakReference<RenderScript>(null);
	}

	public static PositionField create(RenderScript script, int count)
	{
		PositionField field=new PositionField(script);
		// Usage 1 is Allocation.USAGE_SCRIPT; mElement must already be set by the constructor.
		field.mAllocation=Allocation.createSized(script, field.mElement, count, 1);
		return(field);
	}

	public PositionField(RenderScript script)
	{
		Element.Builder builder=new Element.Builder(script);
		builder.add(Element.I16(script), "x");
		builder.add(Element.I16(script), "y");
		this.mElement= builder.create();
	}
}
