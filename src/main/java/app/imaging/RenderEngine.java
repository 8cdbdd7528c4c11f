/*
 * Holds a process-wide engine whose many RenderScript allocations feed one shared compiled kernel.
 * A RenderTask, run on an AsyncTask worker, reads the engine's allocations through its outer
 * instance. It writes the line dimensions into kernel globals, picks threshold values from its
 * level argument, binds every allocation to a numbered kernel slot and then runs a fixed sequence
 * of invokes and passes. The task ends by copying the accumulator into outputBytes and appending
 * that array to the static frameCache. kernelScript and all bound allocations must be prepared
 * before a task executes.
 */
package app.imaging;

import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.List;

public class RenderEngine
{
	/**
	 * Each run appends the engine's outputBytes reference, not a copy, so entries hold the same
	 * array unless outputBytes is replaced between runs; nothing here removes entries.
	 */
	public static List<byte[]> frameCache=new ArrayList<byte[]>();
	/**
	 * Set lazily by getInstance and shared by all callers.
	 */
	public static RenderEngine instance=null;

	/**
	 * save compiled kernel for reuse
	 */
	public static RenderKernel kernelScript;

	/**
	 * Holding the class lock across the null check and the assignment means concurrent first calls
	 * create only one engine.
	 */
	public static RenderEngine getInstance()
	{
		synchronized(RenderEngine.class)
		{
			synchronized(RenderEngine.class)
			{
				if(RenderEngine.instance==null)
				{
					RenderEngine.instance=new RenderEngine();
					// A new engine starts with enhanceLevel at zero before any caller can see it.
					RenderEngine.instance.enhanceLevel=0;
				}

				assert(RenderEngine.instance!=null);
				return(RenderEngine.instance);
			}
		}
	}

	/**
	 * A non-static inner class, so each task binds the allocations of the engine that created it;
	 * lineWidth and lineHeight must be set before execute.
	 */
	public class RenderTask extends AsyncTask<Integer, Object, Object>
	{
		public int lineWidth, lineHeight;

		@Override
		public Object doInBackground(Integer... params)
		{
			// Each of the four global writes takes the kernel lock on its own; the preset setters,
			// bindings and passes below run without it.
			synchronized(RenderEngine.kernelScript)
			{
				RenderEngine.kernelScript.setVar(13, this.lineWidth);
			}

			synchronized(RenderEngine.kernelScript)
			{
				RenderEngine.kernelScript.setVar(14, this.lineHeight);
			}

			synchronized(RenderEngine.kernelScript)
			{
				// Integer halves, for example width 513 gives 256.
				RenderEngine.kernelScript.setVar(17, (this.lineWidth/2));
			}

			synchronized(RenderEngine.kernelScript)
			{
				RenderEngine.kernelScript.setVar(18, (this.lineHeight/2));
			}

			// The first argument is the level; executing with no arguments throws
			// ArrayIndexOutOfBoundsException here, after the four globals have already been
			// written.
			int level=params[0];

			// kernel parameters per preset level
			if(level==2)
			{
				// In every preset, each high value equals its low plus 10; the first pair rises by
				// 10 per level, for example 25/35, then 35/45, then 45/55.
				RenderEngine.kernelScript.setFirstLow(25);
				RenderEngine.kernelScript.setFirstHigh(35);

				RenderEngine.kernelScript.setSecondLow(20);
				RenderEngine.kernelScript.setSecondHigh(30);
				RenderEngine.kernelScript.setBaseLevel(20);
			}
			else if(level==3)
			{
				RenderEngine.kernelScript.setFirstLow(35);
				RenderEngine.kernelScript.setFirstHigh(45);

				RenderEngine.kernelScript.setSecondLow(30);
				RenderEngine.kernelScript.setSecondHigh(40);
				RenderEngine.kernelScript.setBaseLevel(20);
			}
			else if(level==4)
			{
				RenderEngine.kernelScript.setFirstLow(45);
				RenderEngine.kernelScript.setFirstHigh(55);

				RenderEngine.kernelScript.setSecondLow(35);
				RenderEngine.kernelScript.setSecondHigh(45);
				RenderEngine.kernelScript.setBaseLevel(20);
			}
			else
			{
				// Any level other than 2, 3 or 4, including 0, 1 and negatives, falls back to the
				// lowest preset; base level is 20 in every branch.
				RenderEngine.kernelScript.setFirstLow(20);
				RenderEngine.kernelScript.setFirstHigh(30);

				RenderEngine.kernelScript.setSecondLow(15);
				RenderEngine.kernelScript.setSecondHigh(25);
				RenderEngine.kernelScript.setBaseLevel(20);
			}

			// positionField is the only source checked for null; its allocation is fetched only
			// when the field exists.
			RenderEngine.kernelScript.bindAllocation((RenderEngine.this.positionField==null) ? null : RenderEngine.this.positionField.getAllocation(), 24);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.outputAlloc, 25);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.inputAlloc, 19);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.workAlloc1, 20);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.workAlloc3, 22);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.workAlloc2, 21);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.workAlloc4, 23);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.maskAlloc, 26);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.gainAlloc, 27);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.lutAlloc, 31);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.curveAlloc, 32);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.bufferAlloc1, 33);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.bufferAlloc2, 35);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.bufferAlloc3, 36);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.bufferAlloc4, 37);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.shiftAlloc, 38);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.phaseAlloc, 39);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.envelopeAlloc, 40);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.filterAlloc, 41);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.gainMapAlloc, 42);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.depthAlloc, 43);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.speckleAlloc, 44);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.rowAlloc, 45);

			// The stride is read before strideAlloc is bound, and strideAlloc must be non-null
			// here.
			RenderEngine.kernelScript.setStride((int)RenderEngine.this.strideAlloc.getStride());

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.colAlloc, 48);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.strideAlloc, 49);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.maskAllocB, 50);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.thresholdAlloc, 51);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.compressAlloc, 52);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.dampAlloc, 53);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.edgeAlloc, 54);

			// The same rule applies to strideAllocB, which is bound only later, in slot 58.
			RenderEngine.kernelScript.setStrideB((int)RenderEngine.this.strideAllocB.getStride());

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.smoothAlloc, 56);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.mixAlloc, 57);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.strideAllocB, 58);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.kernelAlloc, 59);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.kernelAllocB, 60);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.blurAlloc, 61);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.ampAlloc, 62);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.offsetAlloc, 63);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.clipAlloc, 64);

			RenderEngine.kernelScript.bindAllocation(RenderEngine.this.outAlloc, 65);

			// run the processing passes in order
			RenderEngine.kernelScript.invokeFrameStart();

			RenderEngine.kernelScript.invokeInputStage();

			// Input and output are the same allocation, so this pass updates inputAlloc in place
			// before the later passes read it.
			RenderEngine.kernelScript.runInputPass(RenderEngine.this.inputAlloc, RenderEngine.this.inputAlloc);

			RenderEngine.kernelScript.runInputToWork1(RenderEngine.this.inputAlloc, RenderEngine.this.workAlloc1);

			RenderEngine.kernelScript.runWork1ToWork2(RenderEngine.this.workAlloc1, RenderEngine.this.workAlloc2);

			RenderEngine.kernelScript.invokeWork2Stage();

			RenderEngine.kernelScript.invokeWork4Stage();

			RenderEngine.kernelScript.runWork2ToWork4(RenderEngine.this.workAlloc2, RenderEngine.this.workAlloc4);

			RenderEngine.kernelScript.invokeWork4Finish();

			RenderEngine.kernelScript.invokeMidStage();

			RenderEngine.kernelScript.invokeLateStage();

			RenderEngine.kernelScript.invokeBufferPrep();

			RenderEngine.kernelScript.invokeBuffer1Setup();
			// The step invoke and the pass alternate 15 times; the count is fixed and depends on
			// neither level nor size.
			for(int i=0; i<15; i++)
			{
				RenderEngine.kernelScript.invokeBuffer1Step();

				RenderEngine.kernelScript.runBuffer1Pass(RenderEngine.this.bufferAlloc1, RenderEngine.this.bufferAlloc1);
			}

			RenderEngine.kernelScript.invokeBuffer2Setup();
			// Twelve rounds, each reading bufferAlloc3 into bufferAlloc2; only after the loop is
			// bufferAlloc2 passed on to bufferAlloc4.
			for(int i=0; i<12; i++)
			{
				RenderEngine.kernelScript.invokeBuffer2Step();

				RenderEngine.kernelScript.runBuffer3ToBuffer2(RenderEngine.this.bufferAlloc3, RenderEngine.this.bufferAlloc2);
			}

			RenderEngine.kernelScript.runBuffer2ToBuffer4(RenderEngine.this.bufferAlloc2, RenderEngine.this.bufferAlloc4);

			RenderEngine.kernelScript.runInputToEnvelope(RenderEngine.this.inputAlloc, RenderEngine.this.envelopeAlloc);

			RenderEngine.kernelScript.runEnvelopeToFilter(RenderEngine.this.envelopeAlloc, RenderEngine.this.filterAlloc);

			RenderEngine.kernelScript.invokeFilterFinish();

			RenderEngine.kernelScript.invokeDepthSetup();

			// The same depth pass runs twice, with invokeDepthRepeat between the two runs.
			RenderEngine.kernelScript.runBuffer3ToDepth(RenderEngine.this.bufferAlloc3, RenderEngine.this.depthAlloc);

			RenderEngine.kernelScript.invokeDepthRepeat();

			RenderEngine.kernelScript.runBuffer3ToDepth(RenderEngine.this.bufferAlloc3, RenderEngine.this.depthAlloc);

			RenderEngine.kernelScript.invokeSpeckleSetup();
			// Ten speckle rounds; the damp and blur loops below run five rounds each.
			for(int i=0; i<10; i++)
			{
				RenderEngine.kernelScript.invokeSpeckleStep();

				RenderEngine.kernelScript.runBuffer3ToSpeckle(RenderEngine.this.bufferAlloc3, RenderEngine.this.speckleAlloc);
			}

			RenderEngine.kernelScript.invokeSpeckleFinish();

			RenderEngine.kernelScript.invokeStrideSetup();

			RenderEngine.kernelScript.runStridePass(RenderEngine.this.strideAlloc, RenderEngine.this.strideAlloc);

			RenderEngine.kernelScript.runStrideToMaskB(RenderEngine.this.strideAlloc, RenderEngine.this.maskAllocB);

			RenderEngine.kernelScript.runStrideToThreshold(RenderEngine.this.strideAlloc, RenderEngine.this.thresholdAlloc);

			RenderEngine.kernelScript.invokeDampSetup();
			for(int i=0; i<5; i++)
			{
				RenderEngine.kernelScript.invokeDampStep();

				RenderEngine.kernelScript.runCompressToDamp(RenderEngine.this.compressAlloc, RenderEngine.this.dampAlloc);
			}

			RenderEngine.kernelScript.runEdgePass(RenderEngine.this.edgeAlloc, RenderEngine.this.edgeAlloc);

			RenderEngine.kernelScript.runEdgeToSmooth(RenderEngine.this.edgeAlloc, RenderEngine.this.smoothAlloc);

			RenderEngine.kernelScript.runStrideBPass(RenderEngine.this.strideAllocB, RenderEngine.this.strideAllocB);

			RenderEngine.kernelScript.runStrideToKernel(RenderEngine.this.strideAlloc, RenderEngine.this.kernelAlloc);

			RenderEngine.kernelScript.runStrideToKernelB(RenderEngine.this.strideAlloc, RenderEngine.this.kernelAllocB);

			RenderEngine.kernelScript.invokeBlurSetup();
			for(int i=0; i<5; i++)
			{
				RenderEngine.kernelScript.invokeBlurStep();

				RenderEngine.kernelScript.runAmpToBlur(RenderEngine.this.ampAlloc, RenderEngine.this.blurAlloc);
			}

			RenderEngine.kernelScript.runMixPass(RenderEngine.this.mixAlloc, RenderEngine.this.mixAlloc);

			RenderEngine.kernelScript.runEdgeToOffset(RenderEngine.this.edgeAlloc, RenderEngine.this.offsetAlloc);

			RenderEngine.kernelScript.runClipPass(RenderEngine.this.clipAlloc, RenderEngine.this.clipAlloc);

			RenderEngine.kernelScript.runOutPass(RenderEngine.this.outAlloc, RenderEngine.this.outAlloc);

			RenderEngine.kernelScript.invokeOutputSetup();

			// The last pass fills accumulatorAlloc, which is the only allocation read back to
			// Java.
			RenderEngine.kernelScript.runSourceToAccumulator(RenderEngine.this.sourceAlloc, RenderEngine.this.accumulatorAlloc);

			// Copies a region from the origin that is lineHeight cells along x and lineWidth along
			// y, for example 128 by 512 is 65536 cells; outputBytes must hold at least that many
			// bytes.
			RenderEngine.this.accumulatorAlloc.copy2DRangeTo(0, 0, this.lineHeight, this.lineWidth, RenderEngine.this.outputBytes);
			RenderEngine.frameCache.add(RenderEngine.this.outputBytes);
			return(0);
		}

		RenderTask()
		{
		}
	}


	public int imageWidth, imageHeight;

	public Allocation sourceAlloc;

	public Allocation accumulatorAlloc;

	public Allocation inputAlloc;

	public Allocation workAlloc1;

	public Allocation workAlloc2;

	public Allocation workAlloc3;

	public Allocation workAlloc4;

	public Allocation maskAlloc;

	public Allocation gainAlloc;

	public Allocation lutAlloc;

	public Allocation curveAlloc;

	public Allocation bufferAlloc1;

	public Allocation bufferAlloc2;

	public Allocation bufferAlloc3;

	public Allocation bufferAlloc4;

	public Allocation shiftAlloc;

	public Allocation phaseAlloc;

	public Allocation envelopeAlloc;

	public Allocation filterAlloc;

	public Allocation gainMapAlloc;

	public Allocation depthAlloc;

	public Allocation speckleAlloc;

	public Allocation rowAlloc;

	public Allocation colAlloc;

	public Allocation strideAlloc;

	public Allocation maskAllocB;

	public Allocation thresholdAlloc;

	public Allocation compressAlloc;

	public Allocation dampAlloc;

	public Allocation edgeAlloc;

	public Allocation smoothAlloc;

	public Allocation mixAlloc;

	public Allocation strideAllocB;

	public Allocation kernelAlloc;

	public Allocation kernelAllocB;

	public Allocation blurAlloc;

	public Allocation ampAlloc;

	public Allocation offsetAlloc;

	public Allocation clipAlloc;

	public Allocation outAlloc;

	/**
	 * Optional, and bound as null when absent.
	 */
	public PositionField positionField;

	public Allocation outputAlloc;

	public static RenderScript renderScript=null;

	/**
	 * The single destination array reused by every run, and the object that frameCache stores.
	 */
	public byte[] outputBytes;

	public int enhanceLevel;

}
