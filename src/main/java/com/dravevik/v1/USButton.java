/*
 * Image button that keeps posting message 4096 to its public handler for as long as it is held
 * down. A touch-down sets the volatile pressed flag, fires a normal click and starts a background
 * thread that checks the flag every 15 ms. That thread sends a message on every tenth tick.
 * Touch-up, or any action other than down or move, clears the flag, which ends the loop. The
 * listener returns true, so it consumes every touch event it receives.
 */
package com.dravevik.v1;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class USButton extends AppCompatImageButton implements View.OnTouchListener {
    /**
     * Written by onTouch on the UI thread and read by the repeat thread, so it is volatile and the
     * loop sees the cleared value.
     */
    public volatile boolean pressed;
    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the view, and messages sent from the repeat thread are handled there.
     */
    public Handler handler;

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pressed = false;
        handler = new Handler();
        setOnTouchListener(this);
    }

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressed = false;
        handler = new Handler();
        setOnTouchListener(this);
    }

    public USButton(Context context) {
        super(context);
        pressed = false;
        handler = new Handler();
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.d("USButton:::::DEbug", "UP");
                pressed = false;
                break;
            case MotionEvent.ACTION_DOWN:
                Log.d("USButton:::::DEbug", "DOWN");
                pressed = true;
                performClick();
                // 누르고 있는 동안 주기적으로 메시지 전송
                new Thread() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (pressed) {
                            try {
                                Thread.sleep(15);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Because i is pre-incremented, the first message goes out at i = 9,
                            // about 135 ms after the press, and then every 10 ticks, about every
                            // 150 ms, plus sleep drift.
                            if (++i % 10 == 9) {
                                Message msg = new Message();
                                msg.what = 4096;
                                handler.sendMessage(msg);
                            }
                        }
                        super.run();
                    }
                }.start();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("USButton:::::DEbug", "MOVE");
                break;
            default:
                // Covers ACTION_CANCEL and any other action, so an interrupted gesture also stops
                // the repeat loop.
                pressed = false;
                break;
        }
        return true;
    }
}
