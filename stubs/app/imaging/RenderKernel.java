/*
 * Imitates the generated kernel class with empty bodies throughout: each setter, invoke and run
 * method does nothing, so no kernel runs and no output allocation is written.
 */
package app.imaging;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Stand-in for the RenderScript-generated ScriptC class of the image enhancement kernels (their
 * .rs source is not in the tree). Only the members the project calls; they do nothing, since
 * RenderScript runs here without a native side.
 */
public class RenderKernel extends ScriptC
{
	public RenderKernel(RenderScript rs)
	{
		super(1L, rs);
	}

	/**
	 * Ignores both arguments in this stub, unlike Android's Script.setVar, which sets the script
	 * global at that index.
	 */
	@Override
	public void setVar(int index, int v)
	{
	}

	/**
	 * Binds nothing in this stub, unlike Android's Script.bindAllocation, which attaches the
	 * allocation to that slot.
	 */
	@Override
	public void bindAllocation(Allocation va, int slot)
	{
	}

	public void setBaseLevel(int v) {}
	public void setFirstHigh(int v) {}
	public void setFirstLow(int v) {}
	public void setSecondHigh(int v) {}
	public void setSecondLow(int v) {}
	public void setStride(int v) {}
	public void setStrideB(int v) {}
	public void invokeBlurSetup() {}
	public void invokeBlurStep() {}
	public void invokeBuffer1Setup() {}
	public void invokeBuffer1Step() {}
	public void invokeBuffer2Setup() {}
	public void invokeBuffer2Step() {}
	public void invokeBufferPrep() {}
	public void invokeDampSetup() {}
	public void invokeDampStep() {}
	public void invokeDepthRepeat() {}
	public void invokeDepthSetup() {}
	public void invokeFilterFinish() {}
	public void invokeFrameStart() {}
	public void invokeInputStage() {}
	public void invokeLateStage() {}
	public void invokeMidStage() {}
	public void invokeOutputSetup() {}
	public void invokeSpeckleFinish() {}
	public void invokeSpeckleSetup() {}
	public void invokeSpeckleStep() {}
	public void invokeStrideSetup() {}
	public void invokeWork2Stage() {}
	public void invokeWork4Finish() {}
	public void invokeWork4Stage() {}
	public void runAmpToBlur(Allocation in, Allocation out) {}
	public void runBuffer1Pass(Allocation in, Allocation out) {}
	public void runBuffer2ToBuffer4(Allocation in, Allocation out) {}
	public void runBuffer3ToBuffer2(Allocation in, Allocation out) {}
	public void runBuffer3ToDepth(Allocation in, Allocation out) {}
	public void runBuffer3ToSpeckle(Allocation in, Allocation out) {}
	public void runClipPass(Allocation in, Allocation out) {}
	public void runCompressToDamp(Allocation in, Allocation out) {}
	public void runEdgePass(Allocation in, Allocation out) {}
	public void runEdgeToOffset(Allocation in, Allocation out) {}
	public void runEdgeToSmooth(Allocation in, Allocation out) {}
	public void runEnvelopeToFilter(Allocation in, Allocation out) {}
	public void runInputPass(Allocation in, Allocation out) {}
	public void runInputToEnvelope(Allocation in, Allocation out) {}
	public void runInputToWork1(Allocation in, Allocation out) {}
	public void runMixPass(Allocation in, Allocation out) {}
	public void runOutPass(Allocation in, Allocation out) {}
	public void runSourceToAccumulator(Allocation in, Allocation out) {}
	public void runStrideBPass(Allocation in, Allocation out) {}
	public void runStridePass(Allocation in, Allocation out) {}
	public void runStrideToKernel(Allocation in, Allocation out) {}
	public void runStrideToKernelB(Allocation in, Allocation out) {}
	public void runStrideToMaskB(Allocation in, Allocation out) {}
	public void runStrideToThreshold(Allocation in, Allocation out) {}
	public void runWork1ToWork2(Allocation in, Allocation out) {}
	public void runWork2ToWork4(Allocation in, Allocation out) {}
}
