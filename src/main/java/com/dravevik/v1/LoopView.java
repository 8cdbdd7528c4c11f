/*
 * Draws a list of strings as a vertical wheel, bending each visible row onto a half cylinder, and
 * lets the user drag, fling or tap it. Touch moves change scrollOffset, and onDraw turns that
 * offset into a middle index and a per-row angle, marking the row inside the middle band as
 * selected. On release a LoopScrollTask runs every 10 ms on a single background thread with
 * flingDistance. Rows ending in a space plus channel draw red and their neighbours draw in
 * highlightColor; setItems must come before setChannel, which reads the list size.
 */
package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.measure.loin.LoopFlingListener;
import app.measure.loin.LoopHandler;
import app.measure.loin.LoopScrollTask;
import app.measure.loin.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoopView extends View {

    /**
     * CLICK keeps the flingDistance worked out in onTouchEvent; FLING and DAGGLE make startScroll
     * replace it with a snap to the nearest row boundary.
     */
    public enum ScrollMode {
        CLICK, FLING, DAGGLE;
    }

    public int maxTextWidth; // Maximum width of the text
    public int maxTextHeight; // Maximum text height.

    // Text size and color properties of the text
    public int textSize;
    public int normalColor;
    public int selectedColor;
    public int dividerColor;

    // Content for display
    public List<String> items;
    /**
     * -1 means not yet chosen; computeSizes then picks the middle item for a cyclic wheel or item
     * 0 otherwise.
     */
    public int initPosition;
    /**
     * Set in onDraw from the row drawn fully inside the middle band, so it reflects the last draw,
     * not the current offset.
     */
    public int selectedItem;
    public int highlightColor;

    public Paint normalPaint;
    public Paint selectedPaint;
    public Paint dividerPaint;

    public int leftPadding = 0;
    public int rightPadding = 0;

    public int measuredWidth;
    public int measuredHeight;

    public int selectedTop;
    public int selectedBottom;

    public int radius;

    public long lastDownTime = 0; // Record the time of press

    /**
     * 1-based channel whose row is drawn red; setChannel also fills highlightedChannels with its
     * neighbours.
     */
    public int channel = 1;
    public List<Integer> highlightedChannels = new ArrayList<>();



    /**
     * Height of one item as a multiple of the text height.
     */
    public float itemSpacing;

    /**
     * Number of visible items.
     */
    public int visibleCount;

    /**
     * Whether the items wrap around.
     */
    public boolean cyclic;
    public Handler handler;
    public Marker listener;
    public GestureDetector gestureDetector;

    // Index of the item in the middle
    public int currentIndex;
    public int itemOffset;

    /**
     * Circumference of the wheel.
     */
    public int circumference;
    /**
     * Pixel distance handed to the next LoopScrollTask; onTouchEvent sets it for a tap and
     * startScroll rewrites it for a fling or drag.
     */
    public int flingDistance = 0;
    public Context context;

    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> scrollTask;
    public float lastTouchY;

    /**
     * The view leaves with its screen, and its scheduler thread ends with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        scheduler.shutdownNow();
        super.onDetachedFromWindow();
    }


    public LoopView(Context context) {
        super(context);
        init(context);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // Total scroll offset in pixels
    public int scrollOffset;

    /**
     * cancel(true) may interrupt a task mid-run; clearing the reference means a later call skips
     * the cancel.
     */
    public void cancelScroll() {
        if (scrollTask != null && !scrollTask.isCancelled()) {
            scrollTask.cancel(true);
            scrollTask = null;
        }
    }

    /**
     * Shared by all three constructors; textSize starts at 0 and ends as 16 scaled by display
     * density through setTextSize.
     */
    public final void init(Context context) {
        this.context = context;
        handler = new LoopHandler(this);
        gestureDetector = new GestureDetector(context, new LoopFlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);

        itemSpacing = 2.0f;
        cyclic = true;
        visibleCount = 9;

        // Init color properties
        textSize = 0;
        normalColor = 0xFFafafaf;
        selectedColor = 0xFF313131;
        dividerColor = 0xFFc5c5c5;
        highlightColor = 0xFFFFA500;

        scrollOffset = 0;
        initPosition = -1;
        // init normalPaint
        normalPaint = new Paint();
        normalPaint.setColor(normalColor);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.MONOSPACE);
        normalPaint.setTextSize(textSize);

        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setTextScaleX(1.05F);
        selectedPaint.setTypeface(Typeface.MONOSPACE);
        selectedPaint.setTextSize(textSize);

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setAntiAlias(true);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setTextSize(16);
    }

    /**
     * Derives the layout from the widest item and the text height. With maxTextHeight 20,
     * itemSpacing 2 and 9 visible rows: circumference = 20 * 2 * 8 = 320, height = 640 / π ≈ 203,
     * radius = 320 / π ≈ 101, and the middle band runs from (203 - 40) / 2 = 81 to (203 + 40) / 2
     * = 121.
     */
    public final void computeSizes() {
        if (items == null)
            return;

        //Calculate the maximum width of the text
        Rect rect = new Rect();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            selectedPaint.getTextBounds(item, 0, item.length(), rect);
            int textWidth = rect.width();
            if (textWidth > maxTextWidth)
                maxTextWidth = textWidth;

            // Height comes from a fixed two-character sample rather than the item, so every row
            // gets the same height.
            selectedPaint.getTextBounds("星期", 0, 2, rect); //Get the maximum height of the text
            int textHeight = rect.height();
            if (textHeight > maxTextHeight)
                maxTextHeight = textHeight;
        }
        // circumference is the arc of the half circle the visible rows cover, so radius is C / π
        // and the view height 2C / π is the diameter.
        circumference = (int) (maxTextHeight * itemSpacing * (visibleCount - 1));
        int viewHeight = (int) (circumference * 2 / Math.PI);
        radius = (int) (circumference / Math.PI);

        // Right padding grows to at least 5% of the widest text plus one pixel: width 100 gives 6.
        int paddingAlloc = (int) (maxTextWidth * (0.05)) + 1;
        if (rightPadding <= paddingAlloc) {
            rightPadding = paddingAlloc;
        }

        measuredHeight = viewHeight;
        measuredWidth = maxTextWidth + leftPadding + rightPadding;
        selectedTop = (int) ((measuredHeight - maxTextHeight * itemSpacing) / 2.0F);
        selectedBottom = (int) ((measuredHeight + maxTextHeight * itemSpacing) / 2.0F);

        // For 13 items a cyclic wheel starts on (13 + 1) / 2 = 7; a value already set through
        // setInitPosition is kept.
        if (initPosition == -1) {
            if (cyclic) {
                initPosition = (items.size() + 1) / 2;
            } else {
                initPosition = 0;
            }
        }

        currentIndex = initPosition;
    }

    public void startScroll(ScrollMode mode) {
        cancelScroll();

        // The remainder past a row boundary is folded into 0..itemHeight, then turned into the
        // shortest move to a boundary. With rows of 40: offset 95 leaves 15, giving -15; offset
        // -95 leaves 25, more than half, giving +15.
        if (mode == ScrollMode.FLING || mode == ScrollMode.DAGGLE) {
            float itemHeight = maxTextHeight * itemSpacing;
            flingDistance = (int) (((scrollOffset % itemHeight) + itemHeight) % itemHeight);
            if (flingDistance > itemHeight / 2)
                flingDistance = (int) (itemHeight - flingDistance);
            else
                flingDistance = -flingDistance;
        }

        // Starts at once, with 10 ms between the end of one run and the start of the next; the
        // cancel above leaves only this task live.
        scrollTask = scheduler.scheduleWithFixedDelay(
            new LoopScrollTask(this, flingDistance), 0, 10, TimeUnit.MILLISECONDS);
    }

    public final void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
    }

    /**
     * Size is in density-independent units: 18 at density 2.0 gives 36 px. Non-positive sizes are
     * ignored, and layout sizes change only at the next computeSizes.
     */
    public final void setTextSize(float size) {
        if (size > 0.0F) {
            textSize = (int) (context.getResources().getDisplayMetrics().density * size);
            normalPaint.setTextSize(textSize);
            selectedPaint.setTextSize(textSize);
        }
    }

    @Override
    public int getPaddingLeft() {
        return leftPadding;
    }

    @Override
    public int getPaddingRight() {
        return rightPadding;
    }

    public final int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (items == null)
            return;
        String[] drawingStrings = new String[visibleCount];
        // Integer division truncates toward zero: offset 95 with row 40 gives 2 whole rows, and
        // rowOffset below gets the remaining 15.
        itemOffset = (int) (scrollOffset / (maxTextHeight * itemSpacing));

        // Only itemOffset is wrapped by the list size. For 13 items starting at 7, an offset of 8
        // gives 15, which the cyclic branch wraps to 2; a non-cyclic wheel clamps to the ends
        // instead.
        currentIndex = initPosition + itemOffset % items.size();
        if (cyclic) {
            if (currentIndex < 0)
                currentIndex += items.size();
            if (currentIndex > items.size() - 1)
                currentIndex -= items.size();
        } else {
            if (currentIndex < 0)
                currentIndex = 0;
            if (currentIndex > items.size() - 1)
                currentIndex = items.size() - 1;
        }

        // Pixels into the current row; negative when scrollOffset is negative, since % keeps the
        // dividend's sign.
        int rowOffset = (int) (scrollOffset % (maxTextHeight * itemSpacing));

        // Redraw the contents of the item
        for (int i = 0; i < visibleCount; i++) {
            // Row i shows the item visibleCount / 2 - i places before the middle one: with 9 rows,
            // row 0 is four before and row 4 is the middle. A non-cyclic wheel fills rows past
            // either end with empty strings.
            int itemIndex = currentIndex - (visibleCount / 2 - i);
            if (cyclic) {
                if (itemIndex < 0)
                    itemIndex += items.size();
                if (itemIndex > items.size() - 1)
                    itemIndex -= items.size();
                drawingStrings[i] = items.get(itemIndex);
            } else {
                if (itemIndex < 0)
                    drawingStrings[i] = "";
                else if (itemIndex > items.size() - 1)
                    drawingStrings[i] = "";
                else
                    drawingStrings[i] = items.get(itemIndex);
            }
        }

        // Draw cut-off line on top and bottom
        int xStart = leftPadding;
        canvas.drawLine(0.0F, selectedTop, measuredWidth, selectedTop, dividerPaint);
        canvas.drawLine(0.0F, selectedBottom, measuredWidth, selectedBottom, dividerPaint);

        // Draw each item
        for (int i = 0; i < visibleCount; i++) {
            canvas.save();
            // With rowOffset 0 and eight row gaps spanning the half circle, row 0 maps to 0 rad
            // (angle 90) and row 8 to π (angle -90), both skipped below, while row 4 at π/2 sits
            // at the centre.
            double radian = ((maxTextHeight * itemSpacing * i) - rowOffset) * Math.PI
                    / circumference;
            float angle = (float) (90 - (radian / Math.PI) * 180);
            Log.d("EEE", "! " + i + " : " + drawingStrings[i] + " ; " + drawingStrings[i].endsWith(" 1") + " ; "
                + channel + " ; " + drawingStrings[i].endsWith(" " + channel));
            if (angle >= 90F || angle <= -90F) {
                canvas.restore();
            } else {
                // Projects the row onto the cylinder: with radius 101 and maxTextHeight 20, row 4
                // at π/2 gives 101 - 0 - 10 = 91 as its top edge, and the scale by sin shrinks
                // rows toward the edges.
                int translateY = (int) (radius - Math.cos(radian) * radius - (Math.sin(radian) * maxTextHeight) / 2D);
                canvas.translate(0, translateY);
                canvas.scale(1F, (float) Math.sin(radian));
                // The row's text box spans translateY to translateY + maxTextHeight; the cases
                // below are: crossing the upper divider, crossing the lower divider, wholly inside
                // the band, or outside it.
                if (translateY <= selectedTop && (maxTextHeight + translateY) >= selectedTop) {
                    // The item crossing the upper divider is drawn in two colors
                    canvas.save();
                    // Clips are in row coordinates, so selectedTop - translateY is where the
                    // divider falls within this row; above it the normal paint draws, below it the
                    // selected paint.
                    canvas.clipRect(0, 0, measuredWidth, selectedTop - translateY);

                    // The leading space keeps channel 1 from matching "CHANNEL 11"; highlight
                    // colours are set after red, so they win when both match.
                    if (drawingStrings[i].endsWith(" " + channel)) {
                        normalPaint.setColor(Color.RED);
                    } else {
                        normalPaint.setColor(normalColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            normalPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, normalPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, selectedTop - translateY, measuredWidth, (int) (maxTextHeight * itemSpacing));

                    if (drawingStrings[i].endsWith(" " + channel)) {
                        selectedPaint.setColor(Color.RED);
                    } else {
                        selectedPaint.setColor(selectedColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            selectedPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, selectedPaint);
                    canvas.restore();
                } else if (translateY <= selectedBottom && maxTextHeight + translateY >= selectedBottom) {
                    // The item crossing the lower divider is drawn in two colors
                    canvas.save();
                    // Reverse of the upper case: above the lower divider the selected paint draws,
                    // below it the normal paint.
                    canvas.clipRect(0, 0, measuredWidth, selectedBottom - translateY);
                    if (drawingStrings[i].endsWith(" " + channel)) {
                        selectedPaint.setColor(Color.RED);
                    } else {
                        selectedPaint.setColor(selectedColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            selectedPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, selectedPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, selectedBottom - translateY, measuredWidth, (int) (maxTextHeight * itemSpacing));
                    // 滚轮中除中间item外的其他item颜色
                    if (drawingStrings[i].endsWith(" " + channel)) {
                        normalPaint.setColor(Color.RED);
                    } else {
                        normalPaint.setColor(normalColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            normalPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, normalPaint);
                    canvas.restore();
                } else if (translateY >= selectedTop && maxTextHeight + translateY <= selectedBottom) {
                    canvas.clipRect(0, 0, measuredWidth, (int) (itemSpacing * maxTextHeight));
                    if (drawingStrings[i].endsWith(" " + channel)) {
                        selectedPaint.setColor(Color.RED);
                    } else {
                        selectedPaint.setColor(selectedColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            selectedPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, selectedPaint);

                    // indexOf returns the first match, so duplicate strings report the first
                    // index.
                    selectedItem = items.indexOf(drawingStrings[i]);
                } else {
                    canvas.clipRect(0, 0, measuredWidth, (int) (itemSpacing * maxTextHeight));
                    if (drawingStrings[i].endsWith(" " + channel)) {
                        normalPaint.setColor(Color.RED);
                    } else {
                        normalPaint.setColor(normalColor);
                    }
                    for (int highlightedChannel : highlightedChannels) {
                        if (drawingStrings[i].endsWith(" " + highlightedChannel)) {
                            normalPaint.setColor(highlightColor);
                        }
                    }

                    canvas.drawText(drawingStrings[i], xStart, maxTextHeight, normalPaint);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Size comes only from computeSizes; the parent's measure specs are not consulted.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        computeSizes();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; its result decides below whether a release was
        // already handled as a fling.
        boolean eventConsumed = gestureDetector.onTouchEvent(event);
        float itemHeight = maxTextHeight * itemSpacing;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastDownTime = System.currentTimeMillis(); // 记录时间
            cancelScroll();
            lastTouchY = event.getRawY();
            break;

        case MotionEvent.ACTION_MOVE:
            // A finger moving up gives a positive dy, raising scrollOffset so later items move
            // toward the middle.
            float dy = lastTouchY - event.getRawY();
            lastTouchY = event.getRawY();
            scrollOffset += dy;

            if (!cyclic) {
                // Keeps the middle index on the list: with initPosition 0, 13 items and rows of
                // 40, the offset stays within 0 to 480.
                float top = -initPosition * itemHeight;
                float bottom = (items.size() - 1 - initPosition) * itemHeight;

                // Inside the range the offset stays; past an end it stops at that end.
                if (scrollOffset < top) {
                    scrollOffset = (int) top;
                } else if (scrollOffset > bottom) {
                    scrollOffset = (int) bottom;
                }
            }
            break;

        default:
            if (!eventConsumed) {
                // Start the animation (if any):
                float y = event.getY();
                // Turns the touch height into arc length from the wheel top. With radius 101 and
                // rows of 40, a tap at y 101 gives arc 101 * π / 2 ≈ 159 and circlePosition (159 +
                // 20) / 40 = 4, the middle row, so flingDistance only removes the leftover offset.
                double arcLength = Math.acos((radius - y) / radius) * radius;
                int circlePosition = (int) ((arcLength + itemHeight / 2) / itemHeight);
                float extraOffset = (scrollOffset % itemHeight + itemHeight) % itemHeight;
                flingDistance = (int) ((circlePosition - visibleCount / 2) * itemHeight - extraOffset);
                // 点击
                if ((System.currentTimeMillis() - lastDownTime) <= 120) {
                    // A press of up to 120 ms counts as a tap and moves by flingDistance; a longer
                    // hold is a drag and snaps to the nearest row.
                    startScroll(ScrollMode.CLICK);
                } else {
                    startScroll(ScrollMode.DAGGLE);
                }
            }
            break;
        }

        invalidate();
        return true;
    }

    /**
     * Reads items.size(), so items must be set first. With 13 items: channel 1 highlights 2,
     * channel 13 highlights 12, and channel 5 highlights 4 and 6.
     */
    public void setChannel(int channel) {
        this.channel = channel;
        if (channel == 1) {
            highlightedChannels.clear();
            highlightedChannels.add(channel + 1);
        } else if(channel == items.size()) {
            highlightedChannels.clear();
            highlightedChannels.add(channel - 1);
        } else {
            highlightedChannels.clear();
            highlightedChannels.add(channel - 1);
            highlightedChannels.add(channel + 1);
        }
    }

    public final void setListener(Marker onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }

    /**
     * Recomputes sizes at once, which also chooses an initPosition still at -1.
     */
    public final void setItems(List<String> items) {
        this.items = items;
        computeSizes();
        invalidate();
    }
}
