package com.elvelin.agnihotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The moon's disc, lit for the phase given by {@link #setPhase(double)}: 0 new, 0.25 first
 * quarter (lit on the right), 0.5 full, 0.75 last quarter (lit on the left).
 */
public class MoonView extends View {

    private double phase = 0.5;

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path litPath = new Path();

    public MoonView(Context context) {
        this(context, null);
    }

    public MoonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setColor(getResources().getColor(R.color.moon_disc));
        litPaint.setStyle(Paint.Style.FILL);
        litPaint.setColor(getResources().getColor(R.color.moon_gold));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(dp(1f));
        outlinePaint.setColor(getResources().getColor(R.color.moon_outline));
    }

    /** Phase 0..1 as SunCore.moonPhase gives it; values outside are wrapped into 0..1. */
    public void setPhase(double phase) {
        this.phase = phase - Math.floor(phase);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = Math.round(dp(24));
        setMeasuredDimension(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f - outlinePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, r, discPaint);

        // The lit limb is the half circle on the sun's side (right while waxing, left while
        // waning); the terminator is a half ellipse whose x-radius is r * cos(2 pi phase).
        boolean waxing = phase < 0.5;
        float side = waxing ? 1f : -1f;
        double a = r * Math.cos(2 * Math.PI * phase);
        litPath.reset();
        final int n = 48;
        for (int i = 0; i <= n; i++) {
            double phi = -Math.PI / 2 + Math.PI * i / n;
            float x = (float) (cx + side * r * Math.cos(phi));
            float y = (float) (cy + r * Math.sin(phi));
            if (i == 0) litPath.moveTo(x, y); else litPath.lineTo(x, y);
        }
        for (int i = n; i >= 0; i--) {
            double phi = -Math.PI / 2 + Math.PI * i / n;
            litPath.lineTo((float) (cx + side * a * Math.cos(phi)), (float) (cy + r * Math.sin(phi)));
        }
        litPath.close();
        canvas.drawPath(litPath, litPaint);
        canvas.drawCircle(cx, cy, r, outlinePaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
