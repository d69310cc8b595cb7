// Stand-in for the VU-meter library's view: draws a few solid bars that bob up and down while
// playing, hold their heights when paused, and drop flat when stopped.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VuMeterView extends View {

    private static final int BLOCKS = 3;
    private static final long FRAME_MS = 100;
    // Bar heights as fractions of the view's height; each bar walks this table at its own offset.
    private static final float[] LEVELS = {0.3f, 0.6f, 0.9f, 0.7f, 0.4f, 0.8f, 0.5f, 1f};

    private static final int STOPPED = 0;
    private static final int MOVING = 1;
    private static final int HELD = 2;

    private final Paint paint = new Paint();
    private int state = STOPPED;
    private int frame;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        paint.setStyle(Paint.Style.FILL);
    }

    /** The bars start (or keep) moving. */
    public void a() {
        if (state != MOVING) {
            state = MOVING;
            invalidate();
        }
    }

    /** The bars hold their current heights. */
    public void b(boolean withAnimation) {
        state = HELD;
        invalidate();
    }

    /** The bars stop and drop flat. */
    public void a(boolean withAnimation) {
        state = STOPPED;
        invalidate();
    }

    public int getBlockNumber() {
        return BLOCKS;
    }

    // wrap_content gives a small square (24dp) rather than all the room offered.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int width = getWidth() - left - getPaddingRight();
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int blocks = getBlockNumber();
        float gap = width / (blocks * 4f);
        float barWidth = (width - gap * (blocks - 1)) / blocks;
        for (int i = 0; i < blocks; i++) {
            float level = state == STOPPED ? 0f : LEVELS[(frame + i * 3) % LEVELS.length];
            float x = left + i * (barWidth + gap);
            canvas.drawRect(x, bottom - height * level, x + barWidth, bottom, paint);
        }
        if (state == MOVING) {
            frame++;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
