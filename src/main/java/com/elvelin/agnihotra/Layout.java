/*
 * Pads a view by the system-bar insets plus a fixed dp margin, recomputing on every inset
 * dispatch.
 */
package com.elvelin.agnihotra;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Window-inset helpers so root containers clear the system bars. */
public final class Layout {
    private Layout() {}

    /** Pads {@code v} by the system-bar insets plus {@code basePaddingDp}. */
    public static void applyInsets(final View v, final int basePaddingDp) {
        // dp to pixels once: 12 dp at density 2.0 gives 24 px.
        final int base = Math.round(basePaddingDp * v.getResources().getDisplayMetrics().density);
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View target, WindowInsets insets) {
                int left, top, right, bottom;
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                    left = bars.left; top = bars.top; right = bars.right; bottom = bars.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                // setPadding replaces the old values, so repeated dispatches do not pile up
                // padding.
                target.setPadding(left + base, top + base, right + base, bottom + base);
                // Returned unconsumed so children still receive the insets.
                return insets;
            }
        });
        // Asks for a fresh dispatch so the listener runs even if insets were already delivered.
        v.requestApplyInsets();
    }
}
