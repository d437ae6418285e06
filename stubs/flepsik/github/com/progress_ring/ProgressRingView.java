/*
 * Stand-in for the progress-ring library's view, which no registry here serves: a grey ring with
 * the done part drawn over it, clockwise from the top.
 */
package flepsik.github.com.progress_ring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressRingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public ProgressRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    /**
     * @param progress the done part, from 0 to 1
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        paint.setColor(Color.rgb(0, 121, 107));
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * progress, false, paint);
    }
}
