/*
 * Draws a battery gauge on a Canvas: an outline, a fill whose width and colour follow the level, a
 * terminal nub, a bolt while charging, and a text label. setBattery stores the level and the
 * charging flag, then calls invalidate. onDraw rebuilds the whole layout from those two fields and
 * the view size on every pass. It reuses the preallocated Paint, RectF and Path fields rather than
 * allocating new ones while drawing.
 */
package com.elvelin.agnihotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A Canvas-drawn battery icon: outlined body with a rounded percentage fill (green→amber→red),
 * a positive terminal nub, a percent label, and a lightning bolt while charging.
 * Call {@link #setBattery(int, boolean)} to update it.
 */
public class BatteryView extends View {

    private int percent = 100;
    private boolean charging = false;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF bodyRect = new RectF();
    private final RectF nubRect = new RectF();
    private final RectF fillRect = new RectF();
    private final Path boltPath = new Path();

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xffaba3b8);
        framePaint.setStrokeWidth(dp(2.5f));

        nubPaint.setStyle(Paint.Style.FILL);
        nubPaint.setColor(0xffaba3b8);

        fillPaint.setStyle(Paint.Style.FILL);

        boltPaint.setStyle(Paint.Style.FILL);
        boltPaint.setColor(0xffffc857);

        textPaint.setColor(0xfff5f0e8);
        textPaint.setTextSize(sp(26f));
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    /** Update the displayed level (0-100) and charging state, then repaint. */
    public void setBattery(int percent, boolean charging) {
        // Clamps out-of-range input so the fill width computed in onDraw stays inside the body;
        // for example, -5 becomes 0 and 130 becomes 100.
        this.percent = Math.max(0, Math.min(100, percent));
        this.charging = charging;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 240×54 dp request when the spec is unspecified, caps it under an
        // AT_MOST limit, and uses an EXACTLY size as given.
        int desiredW = Math.round(dp(240));
        int desiredH = Math.round(dp(54));
        setMeasuredDimension(resolveSize(desiredW, widthMeasureSpec), resolveSize(desiredH, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        // Layout: body + nub centred together, percent label to their right.
        float bodyW = dp(84);
        float bodyH = dp(36);
        float nubW = dp(5);
        float nubH = dp(16);
        float gap = dp(14);
        // The label is measured below, so the charging suffix widens the group and shifts the
        // battery left to keep everything centred.
        String label = percent + "%" + (charging ? " \u26a1" : "");
        float labelW = textPaint.measureText(label);
        float totalW = bodyW + nubW + gap + labelW;
        // Centres body, nub, gap and label as one group. When the group is wider than the view,
        // the left edge stays at 4 dp rather than going negative, so the label can run past the
        // right edge.
        float bodyLeft = Math.max(dp(4), (w - totalW) * 0.5f);
        float bodyTop = (h - bodyH) * 0.5f;
        float bodyRight = bodyLeft + bodyW;
        float bodyBottom = bodyTop + bodyH;
        bodyRect.set(bodyLeft, bodyTop, bodyRight, bodyBottom);

        float radius = dp(6);

        // Percentage fill, inset so it sits inside the outline.
        float inset = dp(4.5f);
        // Example: an 84 dp body minus two 4.5 dp insets leaves 75 dp of fill at 100 percent, so
        // 40 percent fills 30 dp.
        float maxFillW = Math.max(0f, bodyW - inset * 2f);
        float fillW = maxFillW * (percent / 100f);
        // With 75 dp available, 0 and 1 percent give at most 0.75 dp, so no fill is drawn for
        // them.
        if (fillW > dp(1)) {
            fillPaint.setColor(barColor(percent));
            fillRect.set(bodyLeft + inset, bodyTop + inset, bodyLeft + inset + fillW, bodyBottom - inset);
            canvas.drawRoundRect(fillRect, dp(3), dp(3), fillPaint);
        }

        // Outline drawn on top so its stroke frames the fill.
        canvas.drawRoundRect(bodyRect, radius, radius, framePaint);

        // Positive terminal nub on the right edge.
        float nubTop = (h - nubH) * 0.5f;
        // The nub is centred on the view height, as the body is, so the two line up. It starts 1.5
        // dp past the body's right edge.
        nubRect.set(bodyRight + dp(1.5f), nubTop, bodyRight + dp(1.5f) + nubW, nubTop + nubH);
        canvas.drawRoundRect(nubRect, dp(2), dp(2), nubPaint);

        // Lightning bolt over the body while charging.
        if (charging) {
            float cx = bodyRect.centerX();
            float cy = bodyRect.centerY();
            float bw = dp(8);
            float bh = dp(12);
            // boltPath is reused, so the previous frame's bolt must be cleared first.
            boltPath.reset();
            // The six points trace a closed zigzag 24 dp tall and 13.6 dp wide, centred on the
            // body, so it fits inside the 36 dp body height.
            boltPath.moveTo(cx + bw * 0.15f, cy - bh);
            boltPath.lineTo(cx - bw * 0.85f, cy + bh * 0.10f);
            boltPath.lineTo(cx - bw * 0.05f, cy + bh * 0.10f);
            boltPath.lineTo(cx - bw * 0.25f, cy + bh);
            boltPath.lineTo(cx + bw * 0.85f, cy - bh * 0.10f);
            boltPath.lineTo(cx + bw * 0.05f, cy - bh * 0.10f);
            boltPath.close();
            canvas.drawPath(boltPath, boltPaint);
        }

        // Percent label, vertically centred.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this baseline puts the midpoint between ascent and descent at
        // half the view height.
        float textY = (h - fm.ascent - fm.descent) * 0.5f;
        // The label starts at body right plus nub width plus gap, as in totalW. Because the nub is
        // offset 1.5 dp, the visible space between nub and label is 12.5 dp.
        canvas.drawText(label, bodyRight + nubW + gap, textY, textPaint);
    }

    private static int barColor(int percent) {
        // The thresholds are inclusive: up to 15 gets the first colour, 16 to 30 amber, and 31 and
        // above green.
        if (percent <= 15) {
            return 0xffff7a59;
        }
        if (percent <= 30) {
            return 0xffffba5c;
        }
        // Green.
        return 0xff78c88c;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
