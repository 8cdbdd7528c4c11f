/*
 * Holds image geometry, RenderScript allocations and bitmaps for two background tasks. RenderTask
 * passes the scales and offsets to the kernel and then executes it on allocations from buffers.
 * CopyTask converts a buffer allocation into outputAlloc and copies the result into outputBitmap.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

public class RenderProcessor {

    /**
     * The second offset pair, passed to the kernel after offsetX and offsetY.
     */
    public static class Offset {
        public double x;
        public double y;
    }

    public Bitmap inputBitmap;
    public double scaleX;
    public double scaleY;
    public double scaleZ;
    public int width;
    public int height;
    public Allocation inputAlloc;
    public Allocation tempAlloc;
    public Bitmap outputBitmap;
    public double offsetX;
    public double offsetY;
    public AllocationHolder buffers;
    public Allocation outputAlloc;
    public RenderTask renderTask;
    public RenderScript renderScript;
    public int frameIndex;
    public int lineCount;
    public int sampleCount;
    public Offset offset;
    public ImageKernel kernel;

    /**
     * 主计算任务
     */
    public class RenderTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        public Integer doInBackground(Integer... params) {
            // The double fields are narrowed to float for the kernel. On every run, render is
            // called before execute.
            kernel.render(width, height, (float)scaleX, (float)scaleY, (float)offsetX, (float)offsetY, (float) offset.x, (float) offset.y);
            kernel.execute(buffers.getAllocation(), buffers.getAllocation());
            return 0;
        }
    }

    /**
     * kernel, buffers, the allocations and the bitmaps stay null here. They must be assigned
     * before either task runs.
     */
    public RenderProcessor() {
        renderTask = null;
        Math.cos(0.0);
        Math.tan(0.0);

        scaleX = 0;
        scaleY = 0;
        scaleZ = 0;

        width = 0;
        height = 0;

        frameIndex = 0;
        lineCount = 0;
        sampleCount = 0;

        offset = new Offset();
    }

    public class CopyTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        public Integer doInBackground(Integer... params) {
            kernel.convert(buffers.getAllocation(), outputAlloc);
            // This copy must follow convert, and outputBitmap must match outputAlloc in size and
            // format.
            outputAlloc.copyTo(outputBitmap);
            return 0;
        }
    }
}
