package app.imaging;

import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

/**
 * Stand-in for the host's RenderScript: Robolectric's gives struct elements (Element.Builder,
 * which PositionField uses) no id. Registered for every run in robolectric.properties.
 */
@Implements(RenderScript.class)
public class ShadowRenderScriptWithStructs extends ShadowRenderScript {
    /**
     * Fixed id 1, where RenderScript would create the element natively.
     */
    @Implementation
    protected long rsnElementCreate2(long context, long[] elements, String[] names, int[] arraySizes) {
        return 1;
    }
}
