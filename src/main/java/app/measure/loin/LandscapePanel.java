/*
 * Shows one recorded ultrasound frame and lets the user measure loin muscle layers or trace a
 * closed contour whose area is estimated. bind picks a ColorMapper from the layout and probe, and
 * sizes its render target once. It then builds or reuses a cached RenderProcessor keyed by preset
 * and line index, renders the frame's raw bytes into a bitmap, optionally mirrors it, and places a
 * green marker, a colour bar and text labels. initViews must run before bind and bindLoinInfo,
 * because it inflates root and assigns every view, the colour dialog and the root touch handler.
 * bindLoinInfo installs a touch listener that edits the given LoinMeasure in place, while the
 * static sharedPath and sharedPoints carry the last traced contour from one measure to the next.
 */
package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptC;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.text.TextHelper;
import app.imaging.AllocationHolder;
import app.imaging.ColorMapper;
import app.imaging.DeviceManager;
import app.imaging.ImageKernel;
import app.imaging.ProbeSettings;
import app.imaging.RenderProcessor;
import app.imaging.ScanFrame;
import app.imaging.ScanSession;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;
import com.dravevik.v1.USImageView;
import com.dravevik.v1.USLoinView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

// 腰大肌肌层测量面板的单例实现
public class LandscapePanel extends ViewerBase {
    // 腰大肌肌层测量面板的单例实现

    public static LandscapePanel instance = null;

    /**
     * Mask colour passed to imageView; 0 means no mask and shows the ban icon on colorSelector
     * instead of a colour swatch.
     */
    public int selectedColor = 0;
    /**
     * Colour dialog and its picker, sliders and buttons; all are created together in initViews and
     * looked up inside the dialog's own layout.
     */
    public QMUIDialog colorDialog;
    public ColorPickerView colorPickerView;
    public AlphaSlideBar alphaBar;
    public BrightnessSlideBar brightnessBar;

    public Button cancelButton;
    public Button okButton;
    public ImageButton colorSelector;
    public ImageView selectedColorView;
    /**
     * Colour picked in the dialog but not yet confirmed; the OK button copies it into
     * selectedColor. As an Android colour int, -1 is 0xFFFFFFFF, opaque white.
     */
    public int pendingColor = -1;

    /**
     * Replaced on every bind according to layout and probe; it holds the render size, the scale
     * factor and the processor cache used for this frame.
     */
    public ColorMapper viewSettings;
    public TextView timeLabel;
    public TextView gainLabel;
    public TextView zoomLabel;

    //腰大肌
    public USLoinView loinView;
    /**
     * Static, so shared by every measure: after an unlocked contour drag ends, they hold a copy of
     * that contour, which a later double tap merges into the measure.
     */
    public static RecordedPath sharedPath = new RecordedPath();
    public static ArrayList<RecordedPath.PathPoint> sharedPoints = new ArrayList<>();

    /**
     * Receives 8193 and 8194 messages from flings and from swipes on a locked loin view; it is
     * assigned outside this class, and the fling path tolerates null.
     */
    public Handler handler;

    /**
     * Down position of the current touch, used for the 100 px move and swipe thresholds and as the
     * point a traced contour is closed back to.
     */
    public float downX = 0; // 触摸点的X坐标

    public float downY = 0; // 触摸点的Y坐标
    /**
     * Set once a drag leaves the down point by more than 100 px on either axis; only a single-tap
     * down clears it.
     */
    public boolean moved = false; // 是否移动过

    /**
     * Set by the unlocking double tap so the following release neither closes the contour to its
     * start nor recomputes the area.
     */
    public boolean gestureCancelled = false; // 当多指重置时，结束长按事件的处理

    /**
     * Time of the last ACTION_UP; a down less than 200 ms later counts as a double tap.
     */
    public long lastTouchTime = 0L; // 上次触摸时间用于判断双击

    public GestureDetector gestureDetector;

    /**
     * When true, bind flips the rendered image horizontally and moves the green marker to the last
     * scan line.
     */
    public boolean mirrored;

    /**
     * Both expressions discard their results, so every field keeps its declared default until
     * initViews and bind fill them.
     */
    public LandscapePanel() {
        Color.parseColor("#191970");
        new ArrayList<>();
    }

    /**
     * Lazily creates the single panel on first call; the method lock and the inner class lock both
     * guard the null check, so only one instance is built.
     */
    public static synchronized LandscapePanel getInstance() {
        // 获取腰大肌肌层测量面板的单例实例

        if (instance == null) {
            synchronized (LandscapePanel.class) {
                if (instance == null) {
                    instance = new LandscapePanel();
                }
            }
        }
        return instance;
    }

    // 计算腰大肌测量区域的面积
    public static String computeAreaText(LandscapePanel output, Path path) {
        // 计算腰大肌测量区域的面积

        if (path != null) {
            // A null path yields null. Otherwise the path is turned into a Region clipped to its
            // own bounds, truncated to whole pixels, so it can answer point-in-area tests.
            double resolution =
                    ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Region region = new Region();
            region.setPath(
                    path,
                    new Region(
                            (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            // Samples a grid every 10 px over the loinView area starting at (0,0) and counts the
            // samples inside the region; any part of the path outside loinView is never counted.
            int contourSize = 0;
            int gridWidth = output.loinView.getWidth() / 10;
            int gridHeight = output.loinView.getHeight() / 10;
            for (int i = 0; i < gridWidth; ++i) {
                for (int j = 0; j < gridHeight; ++j) {
                    if (region.contains(i * 10, j * 10)) {
                        ++contourSize;
                    }
                }
            }
            // Each sample stands for a 10×10 cell of 100 pixels, and the division by 100 cancels
            // that factor, so the area is count × resolution². For example, 200 samples with
            // resolution 0.1 give 200 × 100 × 0.01 / 100 = 2.0, shown as "2.0cm²".
            float area =
                    (float)
                            (contourSize * 100 * resolution * resolution / 100.0);
            // With no sample inside, the result is a bare "0" without the unit, unlike every other
            // non-null result.
            if (contourSize == 0) {
                return "0";
            }
            // One decimal place with at least one integer digit, so 0.25 becomes "0.2" under
            // DecimalFormat's default half-even rounding.
            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
            String formatted = decimalFormat.format(area);
            return TextHelper.newBuilder("").append(formatted).append("cm²").toString();
        }
        return null;
    }

    /**
     * Renders frame into imageView and updates the colour bar and labels; it does nothing until
     * root has been laid out with a positive size.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void bind(ScanFrame frame) {
        // 绑定历史帧数据到影像组件和测量工具上

        if (root.getHeight() <= 0 | root.getWidth() <= 0 || frame == null) {
            return;
        }

        if (ViewerBase.useFullLayout) {
            if (frame.probe != null) {
                int probeType = MainActivity.probeTypeFromSsid(frame.probe.presetSpec);

                // Only probe type 12 uses the loin mapper on the full layout. On the phone layout,
                // phoneOrientation alone selects the mapper, and the loin mapper is never used
                // there.
                if (probeType == 12) {
                    viewSettings = ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN");
                } else {
                    viewSettings = ColorMapper.forKey("GENERAL_VIEW_DSCOR");
                }
            }
        } else if (MainActivity.phoneOrientation == 15) {
            viewSettings = ColorMapper.forKey("GENERAL_VIEW_DSCOR_PHONE_PORTRAIT");
        } else {
            viewSettings = ColorMapper.forKey("GENERAL_VIEW_DSCOR_PHONE_LANDSCAPE");
        }

        // Rendering happens only when needUpdate is true: either the mapper was just sized from
        // root, or an earlier bind had already sized it.
        boolean needUpdate = false;
        ColorMapper colorMapper = viewSettings;
        int viewWidth = root.getWidth();
        int viewHeight = root.getHeight();

        // Render dimensions are computed only once per ColorMapper, while viewWidth/viewHeight
        // are unset. Later binds reuse them even if the root view has since been resized.
        if (colorMapper.viewWidth <= 0 || colorMapper.viewHeight <= 0) {
            if (viewWidth <= 0 || viewHeight <= 0) {
                needUpdate = false;
            } else {
                colorMapper.viewWidth = viewWidth;
                colorMapper.viewHeight = viewHeight;
                // 像素数超过640x480时按比例缩小渲染尺寸
                if (viewWidth * viewHeight <= 307200.0f) {
                    colorMapper.renderWidth = colorMapper.viewWidth;
                    colorMapper.renderHeight = colorMapper.viewHeight;
                    // With no downscaling, renderHeight equals the integer view height, so this
                    // ratio is 1.
                    colorMapper.scaleFactor = colorMapper.viewHeight / colorMapper.renderHeight;
                } else {
                    float sampleAdjust = (float) Math.sqrt((float) viewWidth * viewHeight / 307200.0f);
                    colorMapper.renderHeight = (int) (colorMapper.viewHeight / sampleAdjust + 0.5);
                    colorMapper.renderWidth = (int) (colorMapper.viewWidth / sampleAdjust + 0.5);
                    colorMapper.scaleFactor = (float) colorMapper.viewHeight / colorMapper.renderHeight;
                }
                // Rounds the render width up to an even number, e.g. 639 becomes 640. This runs
                // after both branches, so renderWidth is always even and can differ from the width
                // used to compute scaleFactor.
                colorMapper.renderWidth = ((colorMapper.renderWidth + 1) / 2) * 2;
                // rangeMax is set to 0 here; the chord check done when a processor is built only
                // widens the pixel scale when rangeMax equals 1.
                colorMapper.rangeMax = 0;
                needUpdate = true;
            }
        } else {
            needUpdate = true;
        }
        if (needUpdate) {
            ProbeSettings probe = frame.probe;
            final ColorMatrix colorMatrix;
            colorMatrix = new ColorMatrix();
            float ra = 10f;
            colorMatrix.setScale(ra, ra, ra, ra);
            float sa = 2f;
            colorMatrix.setSaturation(sa);
            // 色相调整
            float rh = 45;
            float gh = 30;
            float bh = 15;
            colorMatrix.setRotate(0, rh);
            colorMatrix.setRotate(1, gh);
            colorMatrix.setRotate(2, bh);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

            // 渲染超声图像
            USImageView targetView = imageView;
            boolean mirror = mirrored;
            int lineIndex = frame.lineIndex;
            // Renderers are cached in the mapper per preset and depth index, e.g. preset "P" at
            // index 2 gives "P_2". A cache hit skips all of the setup below but still copies and
            // renders the frame.
            String cacheKey = probe.presetSpec + "_" + lineIndex;
            RenderProcessor processor = colorMapper.states.get(cacheKey);
            if (processor == null) {
                // 为该探头和深度创建新的渲染器
                processor = new RenderProcessor();
                ImageKernel kernel = ColorMapper.kernel;
                processor.renderScript = ColorMapper.renderScript;
                processor.kernel = kernel;
                ProbeSettings.ImageParams params = probe.imageParams;
                // scaleX is the sector radius and scaleY the full aperture angle; the cos and sin
                // calls below treat the angle as radians.
                processor.scaleX = params.focusDepth;
                processor.scaleY = params.apertureAngle;
                // The rate is divided by the decimation for this line index, so lineIndex must be
                // a valid index into zoomThresholds, gainThresholds and focusDistances.
                processor.scaleZ = params.sampleRate / params.zoomThresholds[lineIndex];
                processor.lineCount = params.scanLines;
                processor.sampleCount = params.sampleCount;
                processor.width = colorMapper.renderWidth;
                processor.height = colorMapper.renderHeight;
                // frameIndex here holds the gain threshold for this depth index; it multiplies
                // offsetY when the total depth is computed.
                processor.frameIndex = params.gainThresholds[lineIndex];
                // The kernel is the mapper's static one and is shared by every processor, so each
                // setVar is made under its lock; slot 0 takes the render width and slot 1 the
                // height.
                synchronized (kernel) {
                    kernel.setVar(0, processor.width);
                }
                ScriptC script = processor.kernel;
                synchronized (script) {
                    script.setVar(1, processor.height);
                }
                // arcDepth is the sagitta of the arc, the extra depth between the centre of the
                // arc and its ends. Adding it to offsetY × frameIndex gives the full depth, and
                // dividing by the render height gives the depth per pixel row in offsetX.
                processor.offsetY = 780000.0 / processor.scaleZ;
                double arcDepth = (1.0 - Math.cos(processor.scaleY / 2.0)) * processor.scaleX;
                processor.offsetX =
                        (processor.offsetY * processor.frameIndex + arcDepth) / processor.height;
                // If the sector's chord at full radius would not fit across the render width at
                // this scale, offsetX grows so that the chord spans exactly the width.
                if (colorMapper.rangeMax == 1) {
                    // 扇形弦长超出宽度时按宽度缩放
                    double chord = Math.sin(params.apertureAngle / 2.0) * params.focusDepth * 2.0;
                    if (chord > processor.offsetX * processor.width) {
                        processor.offsetX = chord / processor.width;
                    }
                }
                RenderProcessor.Offset origin = processor.offset;
                // The sector apex is centred horizontally and placed above the image at y =
                // −R·cos(θ/2)/offsetX, so the arc ends at angle ±θ/2 land on row 0.
                origin.x = (processor.width - 1) / 2.0;
                origin.y = Math.cos(processor.scaleY / 2.0) * -processor.scaleX / processor.offsetX;
                try {
                    if (processor.outputBitmap == null
                            || processor.outputBitmap.getWidth() != processor.width
                            || processor.outputBitmap.getHeight() != processor.height) {
                        processor.outputBitmap =
                                Bitmap.createBitmap(processor.width, processor.height, Bitmap.Config.ARGB_8888);
                        processor.outputAlloc =
                                Allocation.createFromBitmap(processor.renderScript, processor.outputBitmap);
                        processor.inputBitmap =
                                Bitmap.createBitmap(processor.width, processor.height, Bitmap.Config.ARGB_8888);
                        Allocation.createFromBitmap(processor.renderScript, processor.inputBitmap);
                    }
                    // Input holds one unsigned byte per sample per scan line and is bound to
                    // kernel slot 4. The 256-entry U32 table is filled from curveTable and bound
                    // to slot 5.
                    processor.inputAlloc =
                            Allocation.createSized(
                                    processor.renderScript,
                                    Element.U8(processor.renderScript),
                                    processor.lineCount * processor.sampleCount);
                    processor.kernel.bindAllocation(processor.inputAlloc, 4);
                    processor.tempAlloc =
                            Allocation.createSized(processor.renderScript, Element.U32(processor.renderScript), 256);
                    processor.tempAlloc.copy1DRangeFrom(0, 256, params.curveTable);
                    processor.kernel.bindAllocation(processor.tempAlloc, 5);
                    processor.buffers =
                            AllocationHolder.create(processor.renderScript, processor.width, processor.height);
                    // get() blocks the calling thread until the initial render finishes. Any
                    // exception is only printed, and the processor is cached regardless.
                    processor.renderTask = processor.new RenderTask();
                    processor.renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
                    processor.renderTask.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After insertion, a map with more than four entries drops every entry whose key
                // lacks the current preset prefix. Entries for the current preset are never
                // removed, so one preset can keep more than four.
                colorMapper.states.put(cacheKey, processor);
                // 缓存超过4个时只保留当前探头的渲染器
                String keyPrefix = TextHelper.appendAll(new StringBuilder(), probe.presetSpec, "_");
                if (colorMapper.states.size() > 4) {
                    Iterator<Map.Entry<String, RenderProcessor>> iterator =
                            colorMapper.states.entrySet().iterator();
                    while (iterator.hasNext()) {
                        if (!iterator.next().getKey().startsWith(keyPrefix)) {
                            iterator.remove();
                        }
                    }
                }
            }
            // The marker calculation below reads this processor's geometry.
            colorMapper.currentProcessor = processor;
            byte[] rawData = frame.pixelData;
            try {
                // rawData must hold at least lineCount × sampleCount bytes. The copy and render
                // happen on every bind, including cache hits.
                processor.inputAlloc.copy1DRangeFrom(
                        0, processor.lineCount * processor.sampleCount, rawData);
                // Before each CopyTask the input is rebound and the line and sample counts go into
                // slots 2 and 3, under the kernel lock; get() again waits for the render to
                // finish.
                processor.kernel.bindAllocation(processor.inputAlloc, 4);
                ScriptC renderKernel = processor.kernel;
                synchronized (renderKernel) {
                    renderKernel.setVar(2, processor.lineCount);
                }
                synchronized (renderKernel) {
                    renderKernel.setVar(3, processor.sampleCount);
                }
                AsyncTask renderTask = processor.new CopyTask();
                renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
                renderTask.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without mirroring, the view shares this bitmap with the cached processor, so the
            // next render into the same processor changes what the view shows.
            Bitmap rendered = processor.outputBitmap;
            float scaleFactor = colorMapper.scaleFactor;
            if (mirror) {
                // 水平镜像
                Matrix flipMatrix = new Matrix();
                // The matrix scales x by −1. createBitmap moves the result back into positive
                // coordinates, which yields a new horizontally flipped copy on each mirrored bind.
                flipMatrix.setValues(new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f});
                targetView.bitmap =
                        Bitmap.createBitmap(rendered, 0, 0, rendered.getWidth(), rendered.getHeight(), flipMatrix, true);
            } else {
                targetView.bitmap = rendered;
            }
            // The view scales the render-size bitmap up by scaleFactor to fill the view, e.g. 416
            // rows × 1.731 ≈ 720 px.
            targetView.matrix = new Matrix();
            targetView.matrix.setScale(scaleFactor, scaleFactor);
            targetView.invalidate();
            targetView.flipped = mirror;

            // 计算绿色标记点的位置
            double lineOffset = mirror ? probe.imageParams.scanLines - 1 : 0.0f;
            double depthOffset = 0.0f;
            RenderProcessor current = colorMapper.currentProcessor;
            double distance = (depthOffset * current.offsetY + current.scaleX) / current.offsetX;
            double lastLine = current.lineCount - 1;
            // Spreads lines evenly across the sector, centred on 0. Line 0 lands at
            // -scaleY/2. This divides by zero when lineCount is 1.
            double angle = (lineOffset - lastLine / 2.0) * (current.scaleY / lastLine);
            RenderProcessor.Offset center = current.offset;
            ColorMapper.ColorStop greenPoint = new ColorMapper.ColorStop();
            // The position is converted from render pixels to view pixels with the same factor
            // that the view matrix applies to the bitmap.
            greenPoint.x = (float) ((center.x + Math.sin(angle) * distance) * colorMapper.scaleFactor);
            greenPoint.y = (float) ((center.y + Math.cos(angle) * distance) * colorMapper.scaleFactor);
            targetView.setGreenPoint(greenPoint);

            // Passes the mapper's scale to the scale bar.
            applyScale(frame, viewSettings);
            Matrix matrix = new Matrix();
            // The colour bar from buildColorMap is stretched 5× horizontally and about 1.256×
            // vertically before it is shown in copyView.
            matrix.setScale(5f, 1.255555f);
            copyView.setImageBitmap(
                    Bitmap.createBitmap(
                            viewSettings.buildColorMap(probe),
                            0,
                            0,
                            viewSettings.buildColorMap(probe).getWidth(),
                            viewSettings.buildColorMap(probe).getHeight(),
                            matrix,
                            true));
            // The timestamp is formatted with a fixed pattern under Locale.CHINA. The depth label
            // reads focusDistances at the same line index used for the cache key.
            timeLabel.setText(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(frame.timestamp));
            gainLabel.setText(TextHelper.newBuilder("GAIN: ").append(frame.frameIndex).append("dB").toString());
            zoomLabel.setText(TextHelper.newBuilder("Depth: ").append(frame.probe.imageParams.focusDistances[frame.lineIndex]).append("mm").toString());

        }
    }

    /**
     * Turns flings on root into image-review messages or zoom changes on the device session, based
     * on the dominant fling axis.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        // GestureDetector.OnGestureListener
        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY) {
            // Offsets are start minus end, so a positive offsetX is a leftward fling (8193) and a
            // positive offsetY an upward one (zoomIn).
            float offsetX = e1.getX() - e2.getX();
            float offsetY = e1.getY() - e2.getY();
            float absX = Math.abs(offsetX);
            float absY = Math.abs(offsetY);
            // With no session, or with the session in the wrong running state, the fling has no
            // effect.
            ScanSession session =
                    DeviceManager.getInstance(activity).driver;
            // Horizontal flings while the session is stopped post 8193 or 8194 to handler.
            // Vertical flings while it is running zoom it in (upward) or out (downward).
            if (absX > absY) {
                if (session != null && !session.isRunning()) {
                    if (handler != null) {
                        Message msg = new Message();
                        if (offsetX > 0) {
                            msg.what = 8193;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = 8194;
                            handler.sendMessage(msg);
                        }
                    }
                }
            } else {
                if (session != null && session.isRunning()) {
                    if (offsetY > 0) {
                        session.zoomIn();
                    } else {
                        session.zoomOut();
                    }
                }
            }

            // The superclass returns false, so the detector reports the fling as unhandled.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Feeds every event on root to the fling detector and moves focus to root. Returning true
     * makes root consume every touch that reaches it, so activity and root must already be set.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupTouch() {
        gestureDetector = new GestureDetector(activity, new FlingListener());
        root.setOnTouchListener(
                (v, event) -> {
                    gestureDetector.onTouchEvent(event);
                    root.setFocusable(true);
                    root.setFocusableInTouchMode(true);
                    root.requestFocus();
                    return true;
                });
        root.setClickable(true);
        root.setLongClickable(true);

    }

    /**
     * Inflates the full or phone layout into root and binds the image, label and loin views; bind,
     * bindLoinInfo and setSelectedColor all depend on these fields.
     */
    public void initViews(Activity activity) {
        // 初始化UI组件并绑定控件

        this.activity = activity;
        if (ViewerBase.useFullLayout) {
            root = activity.getLayoutInflater().inflate(R.layout.general_viewer, null);
        } else {
            root = activity.getLayoutInflater().inflate(R.layout.general_viewer_phone, null);
        }
        scaleView = root.findViewById(R.id.general_scale);
        imageView = root.findViewById(R.id.general_image);
        // imageView is set to lighting filter type 1.
        imageView.setLightingColorFilterType(1);
        copyView = root.findViewById(R.id.general_grayBars);
        timeLabel = root.findViewById(R.id.general_timelabel);
        gainLabel = root.findViewById(R.id.general_gainlabel);
        zoomLabel = root.findViewById(R.id.general_zoomlabel);
        patientView = root.findViewById(R.id.general_patient_view);
        controlsLayout = root.findViewById(R.id.general_image_information_layout);
        liveLabel = root.findViewById(R.id.general_live_label);
        countLabel = root.findViewById(R.id.general_count_label);
        loinView = root.findViewById(R.id.general_loin);
        int linesize = 7;
        float textSize =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_MM, linesize, activity.getResources().getDisplayMetrics());
        pregnancyLabel = root.findViewById(R.id.general_pregstate_label);

        // 颜色选择器功能
        colorSelector = root.findViewById(R.id.btn_color_selector);
        QMUIDialog.CustomDialogBuilder dialogBuilder =
                new QMUIDialog.CustomDialogBuilder(activity);
        if (ViewerBase.useFullLayout) {
            dialogBuilder.setLayout(R.layout.dialog_color_selector);
        } else {
            dialogBuilder.setLayout(R.layout.dialog_color_selector_phone);
        }
        // The dialog is built before its children are looked up, because they exist only inside
        // the dialog's layout.
        colorDialog = dialogBuilder.create(com.qmuiteam.qmui.R.style.QMUI_Dialog);
        colorPickerView = colorDialog.findViewById(R.id.cpv);
        alphaBar = colorDialog.findViewById(R.id.alphaSlideBar);
        brightnessBar = colorDialog.findViewById(R.id.brightnessSlideBar);
        cancelButton = colorDialog.findViewById(R.id.btn_ban);
        okButton = colorDialog.findViewById(R.id.btn_ok);
        selectedColorView = colorDialog.findViewById(R.id.selected_color);

        cancelButton.setOnClickListener(
                v -> {
                    // Ban clears the mask (colour 0); the picked colour is discarded too.
                    setSelectedColor(0);
                    pendingColor = selectedColor;
                    colorDialog.dismiss();
                });
        // Applies pendingColor exactly as it stands, including its initial -1 if nothing has
        // changed it.
        okButton.setOnClickListener(
                v -> {
                    setSelectedColor(pendingColor);
                    colorDialog.dismiss();
                });

        colorPickerView.attachAlphaSlider(alphaBar);
        colorPickerView.attachBrightnessSlider(brightnessBar);

        // Colour changes from the picker are handed to a ColorChangeListener built with this
        // panel.
        colorPickerView.setColorListener(new ColorChangeListener(this));

        // The dialog is shown first, then the picker and the preview square take the current
        // colour; the cast requires the preview background to be a GradientDrawable.
        colorSelector.setOnClickListener(
                v -> {
                    // 显示颜色选择器
                    colorDialog.show();
                    // 设置默认颜色
                    colorPickerView.setInitialColor(selectedColor);

                    // 设置默认颜色到小方块（selectedColorView）
                    ((GradientDrawable) selectedColorView.getBackground()).setColor(selectedColor);
                });
        // Applies the starting colour 0, which shows the ban icon and no mask; it needs
        // colorSelector and imageView assigned above.
        setSelectedColor(selectedColor);

        setupTouch();
    }

    /**
     * A null measure only hides loinView and leaves any listener from an earlier bind attached.
     * Otherwise a new listener that edits this measure replaces the old one.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindLoinInfo(LoinMeasure measure) {
        // 绑定腰大肌肌层测量线数据到视图

        if (measure == null) {
            loinView.setVisibility(View.INVISIBLE);
        } else {
            if (measure.loinViewVisible) {
                loinView.setVisibility(View.VISIBLE);
                loinView.setLoinInfo(measure);
                loinView.setClickable(true);
            } else {
                loinView.setVisibility(View.INVISIBLE);
            }

            loinView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // getAction() is not masked, so multi-pointer actions match no case
                            // and fall through to return false.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = event.getX();
                                    downY = event.getY();
                                    long touchDelta = System.currentTimeMillis() - lastTouchTime;
                                    // A down within 200 ms of the last release on an unlocked
                                    // measure locks it. For contour mode, the shared contour from
                                    // the last trace is moved into this measure, the shared copies
                                    // are cleared and the area is recomputed.
                                    if (touchDelta < 200 && !measure.notReset) {
                                        if (measure.measureType == 5) { // 判断是否为多点测量

                                            measure.customPath.addPath(sharedPath); // 合并路径
                                            measure.customPath.reset();
                                            measure.customPath.points.addAll(sharedPoints); // 合并点集
                                            sharedPath.reset(); // 重置共享路径
                                            sharedPoints.clear(); // 清空共享点集

                                            Path fillPath = measure.customPath.toPath();
                                            measure.loinArea =
                                                    computeAreaText(LandscapePanel.this, fillPath);
                                        }

                                        // Locked means notReset is true: contour drawing and layer
                                        // dragging stop, and horizontal releases post messages
                                        // instead.
                                        measure.notReset = true;
                                        measure.layerType = -1;
                                        loinView.setLoinInfo(measure);
                                        break;
                                    } else if (touchDelta < 200 && measure.notReset) {
                                        measure.notReset = false;
                                        measure.layerType = -1;
                                        if (measure.measureType == 5) {
                                            measure.customPath.reset();
                                            sharedPath.reset();
                                            sharedPoints.clear();
                                        }
                                        loinView.setLoinInfo(measure);
                                        gestureCancelled = true; // 取消后续的长按事件
                                        break;
                                    } else {
                                        // A single tap on an unlocked contour measure starts a new
                                        // path at the down point. In layer mode, the tap grabs a
                                        // line within 30 px, checked in the order two, three, one.
                                        // With layerOne at 100 and layerTwo at 120, a tap at 110
                                        // grabs layer two even though layer one is just as close.
                                        if (measure.measureType == 5) {
                                            if (!measure.notReset) {
                                                measure.customPath.reset();
                                                measure.customPath.moveTo(downX, downY); // 移动到当前点
                                            }
                                        } else {
                                            if (Math.abs(measure.layerTwo - downY) < 30) {
                                                measure.layerType = 1;
                                            } else if (Math.abs(measure.layerThree - downY) < 30) {
                                                measure.layerType = 2;
                                            } else if (Math.abs(measure.layerOne - downY) < 30) {
                                                measure.layerType = 0;
                                            } else {
                                                measure.layerType = -1;
                                            }
                                        }
                                        // Only single-tap downs reset these two flags; the
                                        // double-tap branches keep their earlier values.
                                        moved = false; // 初始化为未移动
                                        gestureCancelled = false; // 初始化为未取消
                                        break;
                                    }
                                case MotionEvent.ACTION_MOVE:
                                    boolean movedFar = Math.abs(event.getX() - downX) > 100;
                                    movedFar |= Math.abs(event.getY() - downY) > 100;
                                    if (movedFar) {
                                        //如果移动距离大于100像素，认为是移动
                                        moved = true;
                                    }
                                    // In unlocked contour mode every move point extends the path.
                                    if (measure.measureType == 5) {

                                        if (!measure.notReset) {
                                            Log.d("tttt", "onTouch: MOVE");
                                            measure.customPath.lineTo(event.getX(), event.getY()); // 绘制路径
                                        }


                                    } else {
                                        // A horizontal swipe over 100 px with less than 20 px
                                        // vertical drift closes the view and clears its layers.
                                        if (Math.abs(event.getX() - downX) > 100
                                                && !measure.notReset
                                                && Math.abs(event.getY() - downY) < 20) {
                                            // 关闭动作
                                            loinView.setClickable(false);
                                            loinView.setVisibility(View.INVISIBLE);
                                            measure.layerOne = 0;
                                            measure.layerTwo = 0;
                                            measure.layerThree = 0;
                                            measure.customPath = new RecordedPath();
                                            measure.loinViewVisible = false;
                                            measure.layerType = -1;
                                            // The break leaves the switch without calling
                                            // setLoinInfo; the view is already hidden and its
                                            // layers are zeroed.
                                            break;
                                        }

                                        // An unlocked drag moves only the grabbed line, keeping at
                                        // least 20 px between neighbours and 40 px above the
                                        // bottom of root. With layerOne at 100 and layerThree at
                                        // 300, layer two can move only within (120, 280).
                                        if (!measure.notReset && measure.layerType != -1) {
                                            if (measure.layerType == 1) {
                                                if (measure.layerThree > 0) {
                                                    // Constrain: layerTwo must be within layerOne and layerThree
                                                    if (event.getY() < measure.layerThree - 20
                                                            && event.getY() > measure.layerOne + 20) {
                                                        measure.layerTwo = event.getY();
                                                    }
                                                } else {
                                                    // While layerThree is unset (0 or less), layer two
                                                    // is bounded only by layer one and the bottom
                                                    // margin.
                                                    if (event.getY() > measure.layerOne + 20
                                                            && event.getY() < root.getHeight() - 40) {
                                                        measure.layerTwo = event.getY();
                                                    }
                                                }
                                            } else if (measure.layerType == 2) {
                                                // Layer three is checked only against layer two and
                                                // the bottom margin, not against layer one.
                                                if (event.getY() > measure.layerTwo + 20
                                                        && event.getY() < root.getHeight() - 40) {
                                                    measure.layerThree = event.getY();
                                                }
                                            } else if (measure.layerType == 0) {
                                                // Constrain: layerOne must be less than layerTwo
                                                if (event.getY() < measure.layerTwo - 20 && event.getY() > 10) {
                                                    measure.layerOne = event.getY();
                                                }
                                            }
                                        }
                                    }
                                    // Redraws after every move that does not end in the close
                                    // swipe.
                                    loinView.setLoinInfo(measure);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Recorded on every release, whatever the mode, so the next
                                    // down can test for a double tap.
                                    lastTouchTime = System.currentTimeMillis();
                                    // In unlocked contour mode, a drag of more than 100 px that
                                    // was not cancelled is joined back to its start and its area
                                    // is computed. The path is then closed, and the contour is
                                    // copied into the shared static only when the drag moved that
                                    // far.
                                    if (measure.measureType == 5
                                            && !measure.notReset) {
                                        if (!gestureCancelled && moved) {
                                            measure.customPath.lineTo(downX, downY);
                                            measure.loinArea =
                                                    computeAreaText(LandscapePanel.this, measure.customPath.toPath());
                                        }
                                        measure.customPath.close();
                                        loinView.setLoinInfo(measure);

                                        if (moved) {
                                            sharedPath.reset(); // 重置共享路径
                                            sharedPath.addPath(measure.customPath); // 添加当前路径
                                            sharedPoints.clear();
                                            sharedPoints.addAll(measure.customPath.points); // 添加当前点集
                                        }

                                    }
                                    // When locked, a release more than 100 px right of the down
                                    // point posts 8194, and more than 100 px left posts 8193. handler
                                    // must be non-null here.
                                    if (measure.notReset) {
                                        float dxn = event.getX() - downX;
                                        if (dxn > 100) {
                                            Message msg = new Message();
                                            msg.what = 8194;
                                            handler.sendMessage(msg);
                                        } else if (dxn < -100) {
                                            Message msg = new Message();
                                            msg.what = 8193;
                                            handler.sendMessage(msg);
                                        }
                                    }
                            }
                            // Returning false lets loinView's own onTouchEvent run; while loinView
                            // is clickable, that handler consumes the DOWN, so MOVE and UP keep
                            // arriving here.
                            return false;
                        }
                    });
        }
    }

    /**
     * Stores the colour and updates the selector button and the image mask. It requires initViews
     * to have set colorSelector, imageView and activity.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        // A non-zero colour swaps in a fresh shape drawable tinted with it and removes the icon.
        // Zero tints the existing background white, which must already be a GradientDrawable, and
        // shows the ban icon.
        if (selectedColor != 0) {
            colorSelector.setImageDrawable(null);
            colorSelector.setBackground(activity.getResources()
                    .getDrawable(R.drawable.shape_color_selector));
            ((GradientDrawable) colorSelector.getBackground()).setColor(selectedColor);
        } else {
            ((GradientDrawable) colorSelector.getBackground())
                    .setColor(Color.WHITE);
            colorSelector.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_ban2));
        }

        // 设置图层颜色
        imageView.setMaskColor(selectedColor);
    }

    /**
     * Updates the scale bar from the mapper's scale; frame is accepted but not read.
     */
    public void applyScale(ScanFrame frame, ColorMapper viewSettings) {
        float scale = viewSettings.getScale();
        scaleView.setScale(scale);
    }
}
