/*
 * Draws one day's sun path from a SunArc as a half-ellipse standing on a horizon line. setArc
 * supplies the samples and the sunrise and sunset texts, setNow supplies the current Julian date
 * and altitude, and both call invalidate so onDraw repaints. onDraw paints the sky (twilight glow
 * and stars picked from nowAlt), the ground band, the arc split into a solid lit path and a dashed
 * night path, the sunrise and sunset dots with labels, and the current sun disc last. Every arc
 * position comes from arcPoint. Each drawing step sets the style, color and effect it needs on the
 * shared paint and textPaint.
 */
package com.elvelin.agnihotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Custom view: a sky block, the sun path over it (height from altitude), a "now"
 * sun disc with its altitude, and sunrise/sunset markers.
 */
public class SunArcView extends View {

    /**
     * ARC_LIT and ARC_NIGHT share one RGB and differ only in the alpha byte.
     */
    private static final int ARC_LIT = 0xE4FFC857;
    private static final int ARC_NIGHT = 0x60FFC857; // dashed arc for nighttime
    private static final int HORIZON = 0x60FFFFFF;
    private static final int GROUND = 0x3E060412; // darkened below the horizon
    private static final int SUNRISE_DOT = 0xFFFFC857;
    private static final int SUNSET_DOT = 0xFFFF7A59;
    private static final int SUN_LABEL = 0xFFFFECBE;
    /**
     * Only the RGB bits of GLOW and STAR are used; drawSun and drawSky put in their own alpha for
     * each layer or star.
     */
    private static final int GLOW = 0xFFFFB250;
    private static final int STAR = 0xFFFAF0FF;

    private float density;
    /**
     * Pixel insets, set in init as dp times density: the arc runs from insetL to width minus
     * insetR, and the horizon sits insetBottom above the bottom edge.
     */
    private float insetL, insetR, insetTop, insetBottom;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path litPath = new Path();
    private final Path nightPath = new Path();

    private SunArc arc;
    private String riseText = "";
    private String setText = "";
    /**
     * NaN until setNow is called: drawSky then uses a fixed glow and no stars, and no sun disc is
     * drawn.
     */
    private double nowAlt = Double.NaN;
    private double nowJd = Double.NaN;
    private boolean showNow = false;

    public SunArcView(Context c) {
        super(c);
        init(c);
    }

    public SunArcView(Context c, AttributeSet a) {
        super(c, a);
        init(c);
    }

    private void init(Context c) {
        density = getResources().getDisplayMetrics().density;
        insetL = 22 * density;
        insetR = 22 * density;
        insetTop = 14 * density;
        insetBottom = 20 * density;
        textPaint.setTextSize(12 * density);
        textPaint.setColor(SUN_LABEL);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /** arc == null draws nothing */
    public void setArc(SunArc arc, String riseText, String setText) {
        this.arc = arc;
        // Null texts become empty, so drawLabel skips them.
        this.riseText = riseText == null ? "" : riseText;
        this.setText = setText == null ? "" : setText;
        invalidate();
    }

    /** the "now" sun disc; drawn only within the arc's time span and above the horizon */
    public void setNow(double nowJd, double nowAlt, boolean show) {
        // nowJd is compared with arc.t0 and arc.t1, so it must be on the same Julian-date scale.
        this.nowJd = nowJd;
        this.nowAlt = nowAlt;
        this.showNow = show;
        invalidate();
    }

    private float leftEdge() { return insetL; }
    private float rightEdge() { return getWidth() - insetR; }
    private float yTop() { return insetTop; }
    private float yHorizon() { return getHeight() - insetBottom; }
    private float yBottom() { return getHeight(); }

    /** arc point for psi 0..pi, clamped to the view */
    private float[] arcPoint(float p, boolean aboveHorizon) {
        // psi 0 maps to the left edge, pi/2 to the centre and pi to the right edge.
        float cx = (leftEdge() + rightEdge()) / 2f;
        float rx = (rightEdge() - leftEdge()) / 2f;
        float x = cx - rx * (float) Math.cos(p);
        x = Math.max(leftEdge() - 14, Math.min(rightEdge() + 14, x));
        // With height 200px at density 1, yTop is 14 and yHorizon is 180. At psi pi/2 with hf 0.8
        // this gives h = 166 * 0.8 = 132.8 and y = 47.2. abs(sin) keeps h positive for psi outside
        // 0..pi.
        float h = (yHorizon() - yTop()) * Math.abs((float) Math.sin(p)) * arc.hf;
        // Points below the horizon are mirrored downward at 62% of their height.
        float y = aboveHorizon ? yHorizon() - h : yHorizon() + (h * 0.62f);
        y = Math.max(yTop() - 2, Math.min(yBottom(), y));
        return new float[] {x, y};
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        // Also keeps arcPoint from dereferencing a null arc.
        if (arc == null || getWidth() <= 0 || getHeight() <= 0) return;

        // Drawing order sets the layering: sky, ground, horizon, arc, markers, and the sun disc on
        // top.
        drawSky(cv);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GROUND);
        cv.drawRect(0, yHorizon(), getWidth(), getHeight(), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(HORIZON);
        // The horizon line reaches 30dp past the arc ends on each side.
        cv.drawLine(leftEdge() - 30 * density, yHorizon(), rightEdge() + 30 * density,
                yHorizon(), paint);

        buildPaths();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ARC_LIT);
        paint.setStrokeWidth(2.6f * density);
        paint.setPathEffect(null);
        cv.drawPath(litPath, paint);
        paint.setColor(ARC_NIGHT);
        paint.setStrokeWidth(1.6f * density);
        // The dash scales with stroke width: at 1.6dp this gives 4.8dp dashes and 6.4dp gaps.
        paint.setPathEffect(new DashPathEffect(new float[] {paint.getStrokeWidth() * 3f,
                paint.getStrokeWidth() * 4f}, 0f));
        cv.drawPath(nightPath, paint);
        // Cleared so later fills and strokes are not dashed.
        paint.setPathEffect(null);

        int rise = arc.riseIndex();
        int set = arc.setIndex();
        // Markers need at least two samples above the horizon; both dots use the upper half of the
        // arc.
        if (rise >= 0 && set > rise) {
            float[] s = arcPoint(arc.psi[rise], true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(SUNRISE_DOT);
            cv.drawCircle(s[0], s[1], 3.5f * density, paint);
            // Left-aligned in a 70dp box that starts 4dp left of the dot, so the text reads inside
            // the view from the sunrise dot on, above the horizon.
            drawLabel(cv, riseText, s[0] - 4 * density, yHorizon() - 20 * density, 70 * density, false, SUNRISE_DOT);
            s = arcPoint(arc.psi[set], true);
            paint.setColor(SUNSET_DOT);
            cv.drawCircle(s[0], s[1], 3.5f * density, paint);
            // The 70dp box starts 66dp left of the dot and is right-aligned, so the text ends 4dp
            // right of the dot, just below the horizon line.
            drawLabel(cv,  setText, s[0] - 66 * density, yHorizon() + 5 * density, 70 * density, true, SUNSET_DOT);
        }

        // The t1 > t0 check also keeps nowFraction from dividing by zero or going negative.
        if (showNow && !Double.isNaN(nowAlt) && nowAlt >= 0.0 && arc.t1 > arc.t0) {
            double f = nowFraction();
            if (f >= 0.0 && f <= 1.0) {
                // The disc sits on the drawn arc at the interpolated psi, not at a height taken
                // from nowAlt.
                float[] s = arcPoint(arc.psiAt(f), true);
                drawSun(cv, s[0], s[1], 9f * density);
                textPaint.setTextSize(11f * density);
                textPaint.setColor(SUN_LABEL);
                String altText = altitudeText(nowAlt);
                float txtWidth = textPaint.measureText(altText);
                // If the label would come within 2dp of the right edge, it is drawn right-aligned,
                // ending 10dp left of the disc centre.
                if (s[0] + 14f * density + txtWidth > getWidth() - 2f * density) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    cv.drawText(altText, s[0] - 10f * density, s[1] + 4f * density, textPaint);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    cv.drawText(altText, s[0] + 14f * density, s[1] + 4f * density, textPaint);
                }
                // Puts back the size set in init.
                textPaint.setTextSize(12f * density);
            }
        }
    }

    private double nowFraction() {
        // With t0 100.0, t1 101.0 and nowJd 100.25 this gives 0.25, which psiAt maps to sample
        // position 0.25 * (n - 1).
        return (nowJd - arc.t0) / (arc.t1 - arc.t0);
    }

    private void buildPaths() {
        litPath.reset();
        nightPath.reset();
        int n = arc.size();
        float[] prev = null;
        for (int i = 0; i < n; i++) {
            float[] pt = arcPoint(arc.psi[i], arc.above[i]);
            // each segment goes to the path of its end point's state
            if (prev != null) {
                // For above states false, false, true, true, false: nightPath gets p0 to p1,
                // litPath gets p1 to p2 to p3, and nightPath restarts at p3 and goes to p4.
                Path path = arc.above[i] ? litPath : nightPath;
                // A path starts, and after the other path's segments starts again, at the point
                // before its segment. Other segments only lineTo, continuing from that point.
                if (path.isEmpty() || arc.above[i] != arc.above[i - 1]) path.moveTo(prev[0], prev[1]);
                path.lineTo(pt[0], pt[1]);
            }
            prev = pt;
        }
    }

    /**
     * Twelve discs are drawn from radius 3.4r down to 0.28r. Opacity rises toward the centre: at t
     * = 1 alpha is 0, and at t = 1/12 it is 0.55 * (11/12)^2 * 2 / 12 ≈ 0.077, which is alpha 19.
     * The overlaps add up near the centre.
     */
    private void drawSun(Canvas cv, float cx, float cy, float r) {
        // layered translucent discs approximate a soft glow around the sun
        paint.setStyle(Paint.Style.FILL);
        final int layers = 12;
        for (int i = layers; i >= 1; i--) {
            float t = i / (float) layers;
            float opacity = 0.55f * (1f - t) * (1f - t) * 2f / layers;
            int alpha = (int) (255 * Math.min(1.0, opacity));
            paint.setColor((alpha << 24) | (GLOW & 0x00FFFFFF));
            float rr = r * 3.4f * t;
            cv.drawOval(cx - rr, cy - rr, cx + rr, cy + rr, paint);
        }
        // The core disc runs from a pale centre to an orange rim. The shader is cleared afterwards
        // so later fills use plain colors.
        paint.setShader(new RadialGradient(cx, cy, r,
                new int[] {0xFFFFFCE2, 0xFFFFBE48}, new float[] {0f, 1f},
                Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
    }

    private void drawSky(Canvas cv) {
        double twilight;
        double darkness;
        // twilight scales the horizon glow and darkness scales the star alpha.
        if (Double.isNaN(nowAlt)) {
            darkness = 0.0;
            twilight = 0.45;
        } else if (nowAlt > 0.0) {
            darkness = 0.0;
            // The glow fades from 0.64 at the horizon toward 0.34 as the sun rises; at 8° it is
            // 0.34 + 0.30/e ≈ 0.45.
            twilight = 0.34 + 0.30 * Math.exp(-nowAlt / 8.0);
        } else if (nowAlt > -18.0) {
            // distance is 0 at -3°, so the glow peaks at 1.0 there. darkness runs from 0 at the
            // horizon to 1 at -18°; at -9° it is 0.5^1.5 ≈ 0.354.
            double distance = (3.0 + nowAlt) / 9.0;
            twilight = 0.34 + 0.66 * Math.exp(-(distance * distance));
            darkness = Math.pow(Math.min(1.0, -nowAlt / 18.0), 1.5);
        } else {
            twilight = 0.0;
            darkness = 1.0;
        }

        // There are 22 nested ellipses centred 18dp above the bottom, with half-widths up to 0.52
        // of the view width and half-heights up to 46dp. The smallest are drawn last, so the glow
        // is strongest in the middle.
        if (twilight > 0.001) {
            float cx = getWidth() / 2f;
            float cy = getHeight() - 18f * density;
            float rx = getWidth() * 0.52f;
            float ry = 46f * density;
            paint.setStyle(Paint.Style.FILL);
            final int layers = 22;
            for (int i = layers; i >= 1; i--) {
                float t = i / (float) layers;
                double opacity = (float) (0.55f * twilight * (1f - t) * (1f - t) * 2.0 / layers);
                int alpha = (int) (255 * Math.min(1.0, opacity));
                paint.setColor((alpha << 24) | 0x00FF9646);
                cv.drawOval(cx - rx * t, cy - ry * t, cx + rx * t, cy + ry * t, paint);
            }
        }

        if (darkness <= 0.02) return;
        paint.setStyle(Paint.Style.FILL);
        // fixed-seed linear congruential generator keeps the stars in place between frames
        long seed = 20261125L;
        for (int i = 0; i < 54; i++) {
            // Long overflow wraps. Bits 8 to 31 give a 24-bit value, which is divided by 2^24 to
            // give 0 to just under 1.
            seed = seed * 1664525L + 1013904223L;
            float rx = (float) ((seed >> 8 & 0xFFFFFFL) / 16777216.0);
            seed = seed * 1664525L + 1013904223L;
            double ry = (seed >> 8 & 0xFFFFFFL) / 16777216.0;
            // Stars fall between 6% and 96% of the width and between 5% and 71% of the height,
            // with radii from 0.7 to 2.0dp.
            float x = getWidth() * (0.9f * rx + 0.06f);
            float y = getHeight() * ((float) ry * 0.66f + 0.05f);
            float radius = (rx * 1.3f + 0.7f) * density;
            double alpha = 0.25 + ry * 0.55;
            // Alpha is at most 255 * 1.0 * 0.80 = 204, so it fits in the top byte.
            paint.setColor((((int) (255 * darkness * alpha)) << 24) | (STAR & 0x00FFFFFF));
            cv.drawCircle(x, y, radius, paint);
        }
    }

    private void drawLabel(Canvas cv, String text, float x, float y, float width,
            boolean alignRight, int color) {
        if (text == null || text.isEmpty()) return;
        textPaint.setTextSize(12 * density);
        textPaint.setColor(color);
        textPaint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // A right-aligned label is anchored at the box's right edge. The baseline is 14dp below y.
        cv.drawText(text, x + (alignRight ? width : 0), y + 14 * density, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private String altitudeText(double altitude) {
        // Locale.US keeps a dot as the decimal separator. The sign is added by hand around the
        // absolute value: -3.14 gives "(-3.1°)".
        String degrees = String.format(Locale.US, "%.1f", Math.abs(altitude));
        return (altitude >= 0 ? "(+" : "(-") + degrees + "°)";
    }
}
