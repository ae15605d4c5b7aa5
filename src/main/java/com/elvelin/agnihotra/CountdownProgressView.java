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
 * A combined timeline: a canvas-drawn progress bar that fills over the span (by default 12 h)
 * leading up to the yajna time, color-banded across four phases (blue → gold → orange → red), with a
 * bright thumb at the current point and a "0:00" target label.
 */
public class CountdownProgressView extends View {

    // Phase palette (ARGB). The fill is solid, the trailing "upcoming" region is the same hue at a
    // low alpha.
    private static final int COL_BLUE = 0xFF4D82C9;
    private static final int COL_GOLD = 0xFFFFC857;
    private static final int COL_ORANGE = 0xFFFF8A3D;
    private static final int COL_RED = 0xFFFF5247;

    /**
     * NaN means no data yet; onDraw then draws only the empty base track.
     */
    private double remainSec = Double.NaN;   // seconds until 0:00
    private double fullSpanSec = 12 * 3600;  // the big (far) segment span, used before prep window
    private int prepMin = 10;
    private boolean prepOn = false;
    private int lightMin = 3;
    private boolean lightOn = false;
    private String targetLabel = "";          // e.g. "2:50"

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final Path clipPath = new Path();

    public CountdownProgressView(Context context) {
        this(context, null);
    }

    public CountdownProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        basePaint.setColor(0x22FFFFFF);
        basePaint.setStyle(Paint.Style.FILL);

        bandPaint.setStyle(Paint.Style.FILL);

        tickPaint.setColor(0xCCFFF8EC);
        tickPaint.setStrokeWidth(dp(1.5f));
        tickPaint.setStyle(Paint.Style.STROKE);

        haloPaint.setStyle(Paint.Style.FILL);

        thumbPaint.setColor(0xFFFFF8EC);
        thumbPaint.setStyle(Paint.Style.FILL);

        thumbRingPaint.setStyle(Paint.Style.STROKE);
        thumbRingPaint.setStrokeWidth(dp(2.5f));

        labelPaint.setTextSize(sp(11f));
        labelPaint.setColor(0xFFABA3B8);
        labelPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
    }

    /**
     * Sets the live state.
     *
     * @param remainSec   seconds remaining until 0:00
     * @param fullSpanSec the beyond-window span (used only outside the approach window)
     * @param prepMin     settings: prep minutes (used if {@code prepOn})
     * @param prepOn      whether the actions prep countdown is enabled
     * @param lightMin    settings: dim-lights minutes (used if {@code lightOn})
     * @param lightOn     whether dim-lights-before is enabled
     * @param targetLabel the 0:00 label, e.g. {@code "2:50"}
     */
    public void setProgressState(double remainSec, double fullSpanSec, int prepMin, boolean prepOn,
                                 int lightMin, boolean lightOn, String targetLabel) {
        this.remainSec = remainSec;
        // A non-positive span falls back to 12 h.
        this.fullSpanSec = fullSpanSec > 0 ? fullSpanSec : 12 * 3600;
        this.prepMin = Math.max(0, prepMin);
        this.prepOn = prepOn;
        this.lightMin = Math.max(0, lightMin);
        this.lightOn = lightOn;
        this.targetLabel = targetLabel == null ? "" : targetLabel;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredW = Math.round(dp(300));
        int desiredH = Math.round(dp(56));
        setMeasuredDimension(resolveSize(desiredW, widthMeasureSpec), resolveSize(desiredH, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        float padX = dp(14);
        // Never narrower than 40 dp, so in a view under 68 dp wide the track runs past the right
        // edge.
        float usableW = Math.max(dp(40), w - padX * 2);
        float trackH = dp(10);
        float trackTop = dp(14);
        float trackBottom = trackTop + trackH;
        float trackRadius = trackH * 0.5f;
        float cy = trackTop + trackRadius;

        trackRect.set(padX, trackTop, padX + usableW, trackBottom);

        // Always draw the rounded base track (defines shape even when no data yet).
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, basePaint);

        if (Double.isNaN(remainSec)) {
            return;
        }

        // Effective actions lead: prep if on, else the 10-min default.
        int prepEff = prepOn ? prepMin : 10;
        int lightEff = lightOn ? lightMin : 3;
        double windowLeadMin = Math.max(prepEff, lightEff);
        // Window is the longer lead plus 5 minutes, at least 15 minutes: prep 10 and light 3 give
        // 900 s, and prep 20 gives 1500 s.
        double windowSpanSec = Math.max(15 * 60, (windowLeadMin + 5) * 60);

        // While inside the approach window the scale zooms to just that window; before it, the real
        // beyond-gap span.
        boolean inWindow = remainSec <= windowSpanSec;
        // On entering the window the scale switches from the long span to the window, so the thumb
        // jumps from near the end back to the start.
        double spanSec = inWindow ? windowSpanSec : Math.max(windowSpanSec, fullSpanSec);
        // Zero or negative remaining time pins the thumb at the end. Example: 300 s left of 900 s
        // gives 0.667.
        float progress = remainSec <= 0 ? 1f : (float) Math.max(0, Math.min(1, 1.0 - remainSec / spanSec));

        // Trigger fractions along the track (0 = far away, 1 = 0:00).
        float tBand = posFrac(prepEff * 60.0, spanSec);
        float lBand = posFrac(lightEff * 60.0, spanSec);
        float oBand = posFrac(60.0, spanSec);
        // Sorting the two triggers keeps the bands ordered whichever trigger comes first.
        // Order: blue → gold → orange → red.
        float b1 = Math.min(tBand, lBand);
        float b2 = Math.max(tBand, lBand);
        // If the one-minute mark falls before the later trigger, the orange band has zero width
        // and is skipped.
        float b3 = Math.max(b2, oBand);
        float[] starts = {0f, b1, b2, b3};
        float[] ends = {b1, b2, b3, 1f};
        int[] colors = {COL_BLUE, COL_GOLD, COL_ORANGE, COL_RED};

        // The square band rects are clipped to the rounded track so the ends stay rounded.
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(trackRect, trackRadius, trackRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        for (int i = 0; i < 4; i++) {
            float s = starts[i];
            float e = ends[i];
            // Zero-width bands, such as equal triggers, draw nothing and would paint the wrong
            // colour if drawn.
            if (e <= s) {
                continue;
            }
            int color = colors[i];
            // Filled (solid) part up to the current progress.
            if (progress > s) {
                float fillEnd = Math.min(progress, e);
                bandPaint.setColor(withAlpha(color, 245));
                canvas.drawRect(padX + s * usableW, trackTop, padX + fillEnd * usableW, trackBottom, bandPaint);
            }
            // "Upcoming" part from the thumb to the band end (a single color, faded).
            if (e > progress) {
                float upStart = Math.max(progress, s);
                bandPaint.setColor(withAlpha(color, 82));
                canvas.drawRect(padX + upStart * usableW, trackTop, padX + e * usableW, trackBottom, bandPaint);
            }
        }

        // Trigger tick lines; outside the window only when they aren't squeezed against the end.
        boolean showActionTicks = inWindow || (1f - b1) * usableW > dp(8);
        if (showActionTicks) {
            drawTick(canvas, padX + tBand * usableW, trackTop, trackBottom);
            drawTick(canvas, padX + lBand * usableW, trackTop, trackBottom);
        }
        // One-minute tick, only when there is room before the end of the track.
        if ((1f - oBand) * usableW > dp(6)) {
            drawTick(canvas, padX + oBand * usableW, trackTop, trackBottom);
        }
        canvas.restore();

        // Thumb: the color of the band we're currently in.
        int thumbColor = COL_BLUE;
        // Scans from the last band back so the furthest band already reached wins; empty bands
        // never supply the colour.
        for (int i = 3; i >= 0; i--) {
            if (progress >= starts[i] && ends[i] > starts[i]) {
                thumbColor = colors[i];
                break;
            }
        }
        // Drawn after restore, so the halo can extend past the clipped track.
        float cx = padX + progress * usableW;
        haloPaint.setColor(withAlpha(thumbColor, 90));
        canvas.drawCircle(cx, cy, dp(11), haloPaint);
        canvas.drawCircle(cx, cy, dp(5.5f), thumbPaint);
        thumbRingPaint.setColor(thumbColor);
        canvas.drawCircle(cx, cy, dp(5.5f), thumbRingPaint);

        // Labels below the track.
        float labelY = trackBottom + dp(18);
        // Outside the window hours are rounded with a floor of 1: 12 h shows "-12h", and 1800 s
        // shows "-1h".
        String farLabel = inWindow
                ? ("-" + Math.round(windowSpanSec / 60.0) + "m")
                : ("-" + Math.max(1, Math.round(spanSec / 3600.0)) + "h");
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setColor(0xFF9C94AC);
        canvas.drawText(farLabel, padX, labelY, labelPaint);
        // The end labels plus an 8 dp margin bound the room left for the trigger labels.
        float leftLabelEnd = padX + labelPaint.measureText(farLabel) + dp(8);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setColor(0xFFF5F0E8);
        String targetText = targetLabel.isEmpty() ? "0:00" : targetLabel;
        canvas.drawText(targetText, padX + usableW, labelY, labelPaint);
        float rightLabelStart = padX + usableW - labelPaint.measureText(targetText) - dp(8);

        if (inWindow) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            String tLabel = "-" + prepEff + "m";
            float tx = padX + tBand * usableW;
            float txHalf = labelPaint.measureText(tLabel) * 0.5f;
            if (tx - txHalf > leftLabelEnd && tx + txHalf < rightLabelStart) {
                labelPaint.setColor(COL_GOLD);
                canvas.drawText(tLabel, tx, labelY, labelPaint);
                // Moving the left bound past the prep label keeps the dim-lights label from
                // overlapping it.
                leftLabelEnd = tx + txHalf + dp(6);
            }
            String lLabel = "-" + lightEff + "m";
            float lx = padX + lBand * usableW;
            float lxHalf = labelPaint.measureText(lLabel) * 0.5f;
            // Only add the dim-lights label when it's a distinct, non-overlapping trigger.
            if (lightEff != prepEff && lx - lxHalf > leftLabelEnd && lx + lxHalf < rightLabelStart) {
                labelPaint.setColor(COL_ORANGE);
                canvas.drawText(lLabel, lx, labelY, labelPaint);
            }
        }
    }

    private void drawTick(Canvas canvas, float x, float top, float bottom) {
        canvas.drawLine(x, top, x, bottom, tickPaint);
    }

    /** Fraction along the track (0..1) for an event at {@code eventFromZeroSec} seconds before 0:00. */
    private static float posFrac(double eventFromZeroSec, double spanSec) {
        // Guards against division by zero; a zero span puts every event at the end.
        if (spanSec <= 0) {
            return 1f;
        }
        return (float) Math.max(0, Math.min(1, 1.0 - eventFromZeroSec / spanSec));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces only the alpha byte; alpha is masked to 0–255.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
