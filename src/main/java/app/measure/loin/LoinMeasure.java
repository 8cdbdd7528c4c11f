/*
 * Holds one loin measurement and detects its layers from a scan frame. The frame constructor picks
 * a calibration scale from the probe type and calls computeLoinMeasure. That method averages the
 * two middle scan lines, smooths them with a five-point moving average and lists alternating
 * maxima and minima. It then takes the strongest maximum 5–25 mm past layerOne as layer two, and
 * the strongest 20–60 mm past that as layer three. Only the layer values and the visibility flag
 * are copied from the detected result into the new object.
 */
package app.measure.loin;

import app.imaging.ColorMapper;
import app.imaging.ProbeSettings;
import app.imaging.ScanFrame;
import app.text.TextHelper;
import com.dravevik.v1.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoinMeasure implements Serializable {
    public float layerOne;//背膜
    public float layerTwo;//第二层
    public float layerThree;//第三层
    public String loinArea = "--";
    /**
     * Set only by the frame constructor; the no-argument constructor leaves it at 0.
     */
    public float cal ;
    public RecordedPath customPath;
    public boolean loinViewVisible = false;
    public int layerType = -1;
    public boolean notReset = false; // true不重置layer
    public int measureType;

    /**
     * layerOne 2 also serves as the millimetre offset from which computeLoinMeasure starts its
     * first window.
     */
    public LoinMeasure() {
        this.layerOne = 2;
        this.layerTwo = 100;
        this.layerThree = 200;
    }

    public LoinMeasure(ScanFrame frame, int measureType) {
        int probeType = MainActivity.probeTypeFromSsid(frame.probe.presetSpec);
        cal = probeType == 12 ? ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale() : ColorMapper.forKey("GENERAL_VIEW_DSCOR").getScale();
        LoinMeasure detected;
        // Types 3, 4 and 5 pass through unchanged, and any other type is sent as 6.
        if (measureType == 4)
            detected = computeLoinMeasure(frame,4 );
        else if (measureType == 3)
            detected = computeLoinMeasure(frame, 3);
        else if(measureType == 5){
            detected = computeLoinMeasure(frame, 5);
        }else{
            detected = computeLoinMeasure(frame, 6);
        }

        // The outline starts as a new empty RecordedPath rather than one taken from the detected
        // result.
        this.customPath = new RecordedPath();
        this.layerOne = detected.layerOne;
        this.layerTwo = detected.layerTwo;
        this.layerThree = detected.layerThree;
        this.loinViewVisible = detected.loinViewVisible;
    }
    /**
     * One turning point of the smoothed signal: raising true marks a maximum and false a minimum,
     * with its sample index and value.
     */
    public class LayerPoint implements Serializable {
        public boolean raising;
        public int index;
        public float value;
    }

    public LoinMeasure computeLoinMeasure(ScanFrame frame,  int measureType) {
        LoinMeasure mLoinData = new LoinMeasure();
        int twoLoinOp;
        ProbeSettings probe = frame.probe;
        int scanLines = probe.imageParams.scanLines;
        int sampleCount = probe.imageParams.sampleCount;
        int probeType = MainActivity.probeTypeFromSsid(probe.presetSpec);
        // With probe type 14 the frame's lineIndex decides and measureType is ignored: 0 gives
        // layer two only, anything else both layers. For other probes, 4 requests both and 3 layer
        // two only. Every other type returns the defaults, with layers two and three at -100 and
        // loinViewVisible false.
        if (probeType == 14) {
            twoLoinOp = frame.lineIndex == 0 ? 0 : 1;
        } else {

            if (measureType == 4)
                twoLoinOp = 1;
            else if (measureType == 3)
                twoLoinOp = 0;
            else if(measureType==5){
                mLoinData.layerOne = 2;
                mLoinData.layerTwo = -100;
                mLoinData.layerThree = -100;
                return mLoinData;
            }else {
                mLoinData.layerOne = 2;
                mLoinData.layerTwo = -100;
                mLoinData.layerThree = -100;
                return mLoinData;
            }
        }
        int j, k;
        int[] signalArray = new int[sampleCount];
        float[] signalAverage = new float[sampleCount];
        float[] signalFilter = new float[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            // Each sample adds the bytes, masked to 0–255, of rows scanLines/2−1 and scanLines/2
            // in the row-major pixel array; e.g. scanLines 128 and sampleCount 512 read offsets
            // 63×512+i and 64×512+i.
            signalArray[i] = (frame.pixelData[(scanLines/2-1)*sampleCount+i] & 0xff) + (frame.pixelData[(scanLines/2)*sampleCount+i] & 0xff);//两行求和
            signalAverage[i] = (float) signalArray[i] / 2.0f; //求平均值
            signalFilter[i] = signalAverage[i];
        }
        // five-point moving average
        for (int l = 2; l < sampleCount - 2; l++) {
            // Neighbours are read from signalAverage, not signalFilter, so smoothed values never
            // feed back; e.g. averages 10, 20, 30, 40, 50 give 150/5 = 30 at the centre. The first
            // two and last two samples keep the plain average.
            signalFilter[l] += signalAverage[l - 2];
            signalFilter[l] += signalAverage[l - 1];
            signalFilter[l] += signalAverage[l + 1];
            signalFilter[l] += signalAverage[l + 2];
            signalFilter[l] = signalFilter[l] / 5.0f;
        }
        List<LayerPoint> extrema = new ArrayList<>();
        int count = 0;
        // 找极值
        LayerPoint smallStruct = new LayerPoint();
        smallStruct.value = signalFilter[0];
        smallStruct.index = 0;
        if (signalFilter[0] > signalFilter[1])
            smallStruct.raising = true;
        else
            smallStruct.raising = false;
        extrema.add(smallStruct);
        count++;
        LayerPoint currentStruct = new LayerPoint();
        currentStruct.raising = !smallStruct.raising;
        currentStruct.index = 1;
        currentStruct.value = signalFilter[1];
        // Equal values are skipped, so a plateau keeps its first index. While a maximum is
        // tracked, a rise moves it and a fall stores it and starts tracking a minimum; minima work
        // the same way in reverse, so stored points alternate. The point still tracked at the end
        // is never stored. E.g. 5, 3, 4, 6, 2 stores a max at 0, a min at 1 and a max at 3.
        for (int l = 2; l < sampleCount; l++) {
            if (signalFilter[l] != currentStruct.value) {
                if (signalFilter[l] < currentStruct.value) {
                    if (currentStruct.raising) {
                        extrema.add(currentStruct);
                        count++;
                        LayerPoint nextStruct = new LayerPoint();
                        nextStruct.raising = !currentStruct.raising;
                        nextStruct.index = l;
                        nextStruct.value = signalFilter[l];
                        currentStruct = nextStruct;
                    } else {
                        currentStruct.value = signalFilter[l];
                        currentStruct.index = l;
                    }
                } else {
                    if (currentStruct.raising) {
                        currentStruct.value = signalFilter[l];
                        currentStruct.index = l;
                    } else {

                        extrema.add(currentStruct);
                        count++;
                        LayerPoint nextStruct = new LayerPoint();
                        nextStruct.raising = !currentStruct.raising;
                        nextStruct.index = l;
                        nextStruct.value = signalFilter[l];
                        currentStruct = nextStruct;
                    }
                }
            }
        }
        // For lineIndex 2 the window limit becomes a fixed 395 instead of the sample count.
        if (frame.lineIndex == 2)
            sampleCount = 405 - 10;
        float layerOneMm = mLoinData.layerOne;
        //寻找极大值点 begin 按极值点定位
        // 求背膜
        float scale = probeType == 12 ? ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale() : ColorMapper.forKey("GENERAL_VIEW_DSCOR").getScale();
        // Millimetres divided by scale give a sample index; e.g. scale 0.2 turns layerOne 2 into
        // index 10, the 5 mm start into 35 and the 25 mm end into 135.
        float layerOneIndex = layerOneMm / //实际值/cal = 数组下标值
                scale;
        int windowStart = (int) layerOneIndex;

        int windowEnd = (int) ((layerOneMm + 25.0) / //实际值/cal = 数组下标值
                scale);
        int windowStartAt5mm = (int) ((layerOneMm + 5.0) / //实际值/cal = 数组下标值
                scale);
        // The start falls back to layerOne's own index when the 5 mm point lies beyond the
        // samples. The end is clamped to sampleCount and never falls below the start.
        if (windowStartAt5mm < sampleCount)
            windowStart = windowStartAt5mm;
        if (windowEnd >= sampleCount)
            windowEnd = sampleCount;
        if (windowEnd < windowStart)
            windowEnd = windowStart;
        int bestPeak = -1;
        float maxLoinValue = 0;//缓存极大值 local max
        // Scans from the deepest turning point toward the start, skipping index 0, and keeps the
        // strongest maximum in the window, stopping at the first that passes scanLines.
        for (j = count - 1; j > 0; j--) {
            if (extrema.get(j).raising) {//是极大值
                if (extrema.get(j).index > windowStart && extrema.get(j).index < windowEnd) {//是背膜区间
                    if (extrema.get(j).value > maxLoinValue) {
                        maxLoinValue = extrema.get(j).value;
                        bestPeak = j;
                    }
                    if (maxLoinValue > scanLines) {
                        break;//超过临界值 退出
                    }
                }
            }
        }
        // Without a peak in the window the window midpoint is used, e.g. (35 + 135) / 2 = 85.
        int layerTwoIndex = bestPeak > 0 ? extrema.get(bestPeak).index : (windowStart + windowEnd) / 2;//得到极大值点 &没有合适值设为中点
        if (layerTwoIndex > sampleCount) layerTwoIndex = sampleCount;
        //寻找极大值点 按极值点定位
        {
            // Only the millimetre offsets are divided by scale before the index is added; e.g.
            // index 85 with scale 0.2 gives a window of 185 to 385.
            windowStart = (int) ((layerTwoIndex + 20.0 / //实际值/cal = 数组下标值
                    scale));
            windowEnd = (int) ((layerTwoIndex + 60.0 / //实际值/cal = 数组下标值
                    scale));
            if (windowEnd >= sampleCount) windowEnd = sampleCount - 1;
            if (windowStart >= sampleCount) windowStart = sampleCount - 1;
            if (windowStart > windowEnd) windowEnd = windowStart;
            bestPeak = -1;
            maxLoinValue = 0;//缓存极大值 local max
            k = 0;
            // This pass runs forward over all points without stopping early; a peak found at index
            // 0 is treated as no peak by the check below.
            for (j = k; j < count; j++) {
                if (extrema.get(j).raising) {//是极大值
                    if (extrema.get(j).index > windowStart && extrema.get(j).index < windowEnd) {//是腰膜区间
                        if (extrema.get(j).value > maxLoinValue) {
                            maxLoinValue = extrema.get(j).value;
                            bestPeak = j;
                        }
                    }
                }
            }
            int loinDepth = bestPeak > 0 ? extrema.get(bestPeak).index : (int) ((windowStart + windowEnd) / 2.0);
            // The depth is capped at 470 when above 480, pushed to one past layer two when
            // shallower, and capped again in case that push went past 480.
            if (loinDepth > 480)
                loinDepth = 470;
            if (loinDepth < layerTwoIndex)
                loinDepth = layerTwoIndex + 1;
            if (loinDepth > 480)
                loinDepth = 470;
            mLoinData.layerTwo = layerTwoIndex;
            // Layer three is kept only when both layers were requested; otherwise it is -100.
            if (twoLoinOp == 1) {
                mLoinData.layerThree = loinDepth;
            } else {
                mLoinData.layerThree = -100;
            }
        }
        // layerOne is stored as a sample index, unlike the millimetre value it started from. The
        // result is marked visible only on this full path.
        mLoinData.layerOne = layerOneIndex;
        mLoinData.loinViewVisible = true;// 标记开启
        return mLoinData;

    }

    @Override
    public String toString() {
        return TextHelper.newBuilder("LoinMeasure{")
                .append("layerOne=").append(layerOne)
                .append(", layerTwo=").append(layerTwo)
                .append(", layerThree=").append(layerThree)
                .append(", loinArea=").append('\'').append(loinArea).append('\'')
                .append(", cal=").append(cal)
                .append(", customPath=").append(customPath)
                .append(", loinViewVisible=").append(loinViewVisible)
                .append(", layerType=").append(layerType)
                .append(", notReset=").append(notReset)
                .append(", measureType=").append(measureType)
                .append('}').toString();
    }
}
