package com.elvelin.agnihotra;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Main screen: a hero card with the next sunrise / sunset and its countdown,
 * a sun-arc widget, a strip of today's sun facts, the location strip, two tabs
 * (the next sunrises and sunsets, and a whole year as a table) and the export.
 *
 * Everything is calculated by the native core through SunCore.
 */
public class MainActivity extends Activity {

    // tabs
    private static final int VIEW_NEXT = 0;   // next sunrises and sunsets
    private static final int VIEW_YEAR = 1;   // whole year

    // hero card
    private TextView heroLabel, heroTime, heroCountdown;
    private TextView heroReminderLabel;
    private Switch   heroReminder;     // reminder on/off switch
    private View     heroReminderRow;  // row with reminder label + switch
    private TextView valueRise, valueSet, valueTransit, valueLength;
    private TextView locName, locDetails, textStatus;
    private TextView tabNext, tabYear;
    private ListView listContent;
    private SunArcView arcView;
    private Button btnLanguage, btnStandby, btnOptions, btnExport, btnCsv, btnPdf;
    private Button btnYearPrev, btnYearNext;
    private TextView textYear;
    private LinearLayout heroMoonRow;
    private MoonView heroMoon;
    private TextView heroMoonPhase;

    // tick
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {   // each second – clock + countdown
        public void run() { updateHero(); ui.postDelayed(this, 1000); }
    };

    // content lists
    private final List<String[]> eventRows = new ArrayList<String[]>(); // date, label, time
    private final List<YearRow> yearRows = new ArrayList<YearRow>();    // whole year
    private View yearHeadView = null;   // header of the year columns

    // settings / state
    private Settings set;
    private int view = VIEW_NEXT;
    private int yearView;                   // which year the 'year' tab shows
    private String[] today = null;          // today's day times (hero)
    private long todayJdn = Long.MIN_VALUE; // the local day that `today` and `arc` belong to
    private SunArc arc = null;
    private double nextEventJd = Double.NaN;
    private boolean yearRunning = false;
    private int yearRun = 0;                // counts the year computations; the latest publishes
    private int appliedLang = Integer.MIN_VALUE;
    private int appliedTextSize = Integer.MIN_VALUE;
    private boolean askedForNotification = false;   // asked once per activity instance
    private boolean pendingLocate = false;          // locate once the permission is granted
    private BroadcastReceiver placeReceiver = null; // newly resolved place

    // pending export (options → choose the file → write)
    private ExportSpec pendingExportSpec = null;
    private String pendingExportFormat = null;   // "csv" or "pdf"

    @Override
    protected void attachBaseContext(Context base) {
        // The language is applied before any resource is loaded, so every `getString` in this
        // activity uses the chosen language.
        super.attachBaseContext(Lang.apply(base, Settings.get(base).lang));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
        Layout.applyInsets(findViewById(R.id.mainRoot), 8);

        // clip the hero card to its rounded outline
        findViewById(R.id.heroCard).setClipToOutline(true);

        heroLabel = findViewById(R.id.heroLabel);
        heroTime  = findViewById(R.id.heroTime);
        heroCountdown = findViewById(R.id.heroCountdown);
        heroReminderLabel = findViewById(R.id.heroReminderLabel);
        heroReminder = findViewById(R.id.heroReminder);
        heroReminderRow = findViewById(R.id.heroReminderRow);
        valueRise    = findViewById(R.id.valueRise);
        valueSet     = findViewById(R.id.valueSet);
        valueTransit = findViewById(R.id.valueTransit);
        valueLength  = findViewById(R.id.valueLength);
        locName      = findViewById(R.id.locName);
        locDetails   = findViewById(R.id.locDetails);
        textStatus   = findViewById(R.id.textStatus);
        tabNext      = findViewById(R.id.tabNext);
        tabYear      = findViewById(R.id.tabYear);
        listContent  = findViewById(R.id.listContent);
        arcView      = findViewById(R.id.arcView);
        btnLanguage  = findViewById(R.id.btnLanguage);
        btnStandby   = findViewById(R.id.btnStandby);
        btnOptions   = findViewById(R.id.btnOptions);
        btnExport    = findViewById(R.id.btnExport);
        btnCsv       = findViewById(R.id.btnCsv);
        btnPdf       = findViewById(R.id.btnPdf);
        btnYearPrev  = findViewById(R.id.btnYearPrev);
        btnYearNext  = findViewById(R.id.btnYearNext);
        textYear     = findViewById(R.id.textYear);
        heroMoonRow  = findViewById(R.id.heroMoonRow);
        heroMoon     = findViewById(R.id.heroMoon);
        heroMoonPhase= findViewById(R.id.heroMoonPhase);

        set = Settings.get(this);
        // Remembered here so `onResume` can tell whether the language or text size changed while
        // another screen was open.
        appliedLang = set.lang;
        appliedTextSize = set.text_size;
        yearView = currentYear();

        // large font (in-app text size step or the system font scale):
        final float fontScale = getResources().getConfiguration().fontScale;
        //  – a flatter sun arc + a one-line hero time
        if (set.text_size >= Settings.TEXT_SIZE_XLARGE || fontScale >= 1.45f) {
            ViewGroup.LayoutParams lp = arcView.getLayoutParams();
            if (lp != null) {
                lp.height = dp((set.text_size >= Settings.TEXT_SIZE_HUGE || fontScale >= 1.75f) ? 86 : 100);
                arcView.setLayoutParams(lp);
            }
            heroTime.setMaxLines(1);
            heroTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    (set.text_size >= Settings.TEXT_SIZE_HUGE || fontScale >= 1.75f) ? 40f : 38f);
        }
        //  – the fact strip values stay on one line with a capped size
        if (fontScale > 1.2f) {
            // Example: at scale 1.3 this gives 19.5, capped at 18.
            float factPx = 15f * fontScale;
            for (TextView tv : new TextView[] { valueRise, valueSet, valueTransit }) {
                tv.setMaxLines(1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(factPx, 18f));
            }
            valueLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(15f*fontScale, 17.5f));

            //  – the header buttons get a capped size and tighter padding
            float headPx = Math.min(12f*fontScale, 15.5f);
            for (Button bt : new Button[] { btnLanguage, btnStandby, btnOptions }) {
                bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, headPx);
                bt.setCompoundDrawablePadding(dp(3));
                bt.setPadding(dp(4), 0, dp(4), 0);
            }
        }

        // content of both tabs
        adapter = new ContentAdapter();
        listContent.setAdapter(adapter);

        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LanguagePickerActivity.class));
            }
        });
        btnStandby.setOnClickListener(new View.OnClickListener() {
            // opened by hand, not by a wake alarm
            @Override public void onClick(View v) {
                Intent si = new Intent(MainActivity.this, StandbyActivity.class);
                si.putExtra(StandbyActivity.EXTRA_FROM_WAKE, false);
                startActivity(si);
            }
        });
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, OptionsActivity.class),
                        REQ_OPTIONS);
            }
        });
        heroReminder.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleReminders(); }
        });

        // a newly resolved place arrives by broadcast
        placeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Settings are reloaded from storage, since the place was saved elsewhere.
                set = Settings.get(MainActivity.this);
                compute();
                updateLocation();
            }
        };
        registerPlaceReceiver();

        tabNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchTo(VIEW_NEXT); }
        });
        tabYear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchTo(VIEW_YEAR); }
        });
        // 'Export' opens the export options dialog; in the year tab it starts at the shown year
        btnExport.setOnClickListener(new View.OnClickListener() {
            // 0 is outside 1900..2150, so the dialog opens without a preset year.
            @Override public void onClick(View v) { openExportDialog(0); }
        });
        btnCsv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openExportDialog(yearView); }
        });
        btnPdf.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openExportDialog(yearView); }
        });
        btnYearPrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { gotoYear(yearView - 1); }
        });
        btnYearNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { gotoYear(yearView + 1); }
        });

        switchTo(VIEW_NEXT);
        compute();
        autoLocate();
    }

    @Override protected void onResume() {
        super.onResume();
        // language / text size may have changed elsewhere → re-create the UI once
        Settings s = Settings.get(this);
        if (s.lang != appliedLang || s.text_size != appliedTextSize) {
            appliedLang = s.lang;
            appliedTextSize = s.text_size;
            // `recreate()` runs `onCreate` again with the new language or size. The return skips
            // starting the tick on an activity about to be replaced.
            recreate();
            return;
        }
        // Removing first keeps a single tick chain even if `onResume` runs without an `onPause`
        // before it.
        ui.removeCallbacks(tick);
        ui.post(tick);
        // reschedule the reminder alarms and, on Android 13+, ask once for the notification permission
        try { ReminderScheduler.reschedule(this); } catch (Throwable ignore) { }
        askForNotificationPermission();
    }

    /** On Android 13+ ask once for the notification permission (POST_NOTIFICATIONS). */
    private void askForNotificationPermission() {
        if (askedForNotification) return;
        if (Build.VERSION.SDK_INT < 33) return;                       // below 13 no permission is needed
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;         // it is already granted
        // Set before the request, so a denial is not asked again on every `onResume` of this
        // instance.
        askedForNotification = true;
        try {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    REQ_NOTIFICATION);
        } catch (Throwable ignore) { }
    }

    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    // ----- helpers -------------------------------------------------------

    /** dp → pixels. */
    private int dp(int v) {
        // The +0.5 rounds to the nearest pixel. Example: 3 dp at density 2.625 gives 7.875 + 0.5,
        // which is 8 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Uppercase in the default locale (headers). */
    private static String upper(String s) {
        // Null gives an empty header instead of an exception.
        return s == null ? "" : s.toUpperCase(Locale.getDefault());
    }

    // ----- adapter --------------------------------------------------------

    /** Content of both tabs: event rows and year rows (two view types). */
    private class ContentAdapter extends BaseAdapter {
        @Override public int getCount() {
            return view == VIEW_YEAR ? yearRows.size() : eventRows.size();
        }
        @Override public Object getItem(int position) {
            return view == VIEW_YEAR ? yearRows.get(position) : eventRows.get(position);
        }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Year rows use type 1 and event rows type 0, so the list never hands an event row to the
         * year branch or the reverse.
         */
        @Override public int getItemViewType(int position) {
            return view == VIEW_YEAR ? 1 : 0;
        }

        @Override public View getView(int position, View reuse, ViewGroup parent) {
            if (view == VIEW_YEAR) {
                final YearRow r = (YearRow) getItem(position);
                final List<YCol> cols = yearColumns();
                final String key = yearColumnsKey();
                View v = reuse;
                // recycled row built for different columns → build anew
                if (v == null || !key.equals(v.getTag())) {
                    LinearLayout row = new LinearLayout(MainActivity.this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setPadding(dp(4), dp(7), dp(4), dp(7));
                    row.setTag(key);
                    for (YCol c : cols) {
                        TextView cell = new TextView(MainActivity.this);
                        cell.setLayoutParams(new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, c.weight));
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                        cell.setMaxLines(1); cell.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(cell);
                    }
                    v = row;
                }
                String[] txt = new String[cols.size()]; int[] col = new int[cols.size()];
                formatYearRow(r, cols, txt, col);
                LinearLayout row = (LinearLayout) v;
                for (int i = 0; i < cols.size(); i++) {
                    TextView cell = (TextView) row.getChildAt(i);
                    cell.setText(txt[i]);
                    cell.setTextColor(getResources().getColor(col[i]));
                }
                return v;
            }
            View v = reuse;
            if (v == null) {
                v = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.row_event, parent, false);
            }
            String[] e = (String[]) getItem(position);
            ((TextView) v.findViewById(R.id.colDate)).setText(e[0]);
            ((TextView) v.findViewById(R.id.colEvent)).setText(e[1]);
            ((TextView) v.findViewById(R.id.colTime)).setText(e[2]);
            return v;
        }
    }

    private ContentAdapter adapter;

    // ----- year columns ----------------------------------------------------

    private static final int[] PHASE_RES = {
            R.string.pdf_phase_new, R.string.pdf_phase_waxing_crescent,
            R.string.pdf_phase_first_quarter, R.string.pdf_phase_waxing_gibbous,
            R.string.pdf_phase_full, R.string.pdf_phase_waning_gibbous,
            R.string.pdf_phase_last_quarter, R.string.pdf_phase_waning_crescent };

    /** One column of the year list. */
    private static final class YCol {
        static final int KIND_DATE = 0, KIND_RISE = 1, KIND_SET = 2, KIND_MID = 3, KIND_LEN = 4;
        static final int KIND_MAXALT = 5, KIND_RISE_AZ = 6, KIND_SET_AZ = 7;
        static final int KIND_PHASE = 8, KIND_ILLUM = 9, KIND_AGE = 10;
        static final int KIND_MOONRISE = 11, KIND_MOONSET = 12;
        static final int KIND_AGNIRISE = 13, KIND_AGNISET = 14;
        static final int KIND_ZONE = 15;
        /**
         * Zone columns read `v[14+z]`, `v[18+z]` and `v[22+z]`, so with z in 0..3 the row array
         * needs at least 26 values.
         */
        final int kind, zone;       // zone = 0..3 = east/west/asia/UTC for the zone column, else -1
        final float weight;
        final String header;
        YCol(int k, int z, float w, String h) { kind = k; zone = z; weight = w; header = h; }
    }

    /** Columns of the year tab according to the display settings. */
    private List<YCol> yearColumns() {
        // Column order here is cell order in both the header and the rows. Weights split the row
        // width in proportion.
        List<YCol> cols = new ArrayList<YCol>(20);
        cols.add(new YCol(YCol.KIND_DATE, -1, 1.05f, upper(getString(R.string.date))));
        cols.add(new YCol(YCol.KIND_RISE, -1, 0.78f, upper(getString(R.string.sunrise))));
        cols.add(new YCol(YCol.KIND_SET,  -1, 0.78f, upper(getString(R.string.sunset))));
        cols.add(new YCol(YCol.KIND_MID,  -1, 0.78f, upper(getString(R.string.midday))));
        cols.add(new YCol(YCol.KIND_LEN,  -1, 0.85f, upper(getString(R.string.day_length))));
        if (set.display_sun) {
            cols.add(new YCol(YCol.KIND_MAXALT,  -1, 0.80f, upper(getString(R.string.pdf_col_max_alt))));
            cols.add(new YCol(YCol.KIND_RISE_AZ, -1, 0.74f, upper(getString(R.string.pdf_col_rise_azimuth))));
            cols.add(new YCol(YCol.KIND_SET_AZ,  -1, 0.74f, upper(getString(R.string.pdf_col_set_azimuth))));
        }
        if (set.display_moon) {
            cols.add(new YCol(YCol.KIND_PHASE,    -1, 1.30f, upper(getString(R.string.pdf_col_phase))));
            cols.add(new YCol(YCol.KIND_ILLUM,    -1, 0.64f, upper(getString(R.string.pdf_col_illum))));
            cols.add(new YCol(YCol.KIND_AGE,      -1, 0.64f, upper(getString(R.string.pdf_col_age))));
            cols.add(new YCol(YCol.KIND_MOONRISE, -1, 0.78f, upper(getString(R.string.pdf_col_moonrise))));
            cols.add(new YCol(YCol.KIND_MOONSET,  -1, 0.78f, upper(getString(R.string.pdf_col_moonset))));
        }
        if (set.display_agni) {
            cols.add(new YCol(YCol.KIND_AGNIRISE, -1, 0.86f, upper(getString(R.string.pdf_col_agni_rise))));
            cols.add(new YCol(YCol.KIND_AGNISET,  -1, 0.86f, upper(getString(R.string.pdf_col_agni_set))));
        }
        final int[] ZONE_RES = { R.string.pdf_zone_east, R.string.pdf_zone_west,
                R.string.pdf_zone_asia, R.string.pdf_zone_utc };
        for (int z = 0; z < 4; z++) {
            // Bit z of `display_zones` enables zone z. Example: 5 (binary 0101) adds the east and
            // asia columns.
            if ((set.display_zones & (1 << z)) != 0)
                cols.add(new YCol(YCol.KIND_ZONE, z, 2.05f, upper(getString(ZONE_RES[z]))));
        }
        return cols;
    }

    /** Identifies the present column set for view recycling (a different set → new row). */
    private String yearColumnsKey() {
        StringBuilder sb = new StringBuilder();
        // Only kind and zone make up the key. Header texts are left out, since a language change
        // recreates the activity.
        for (YCol c : yearColumns()) sb.append(c.kind).append(':').append(c.zone).append(';');
        return sb.toString();
    }

    /** Rebuilds the year header with the present columns, replacing the old one. */
    private void refreshYearHeader() {
        // The old header is removed first, so the list always carries a single year header.
        if (yearHeadView != null) listContent.removeHeaderView(yearHeadView);
        LinearLayout hd = new LinearLayout(this);
        hd.setOrientation(LinearLayout.HORIZONTAL);
        hd.setPadding(dp(4), dp(6), dp(4), dp(6));
        hd.setBackgroundColor(getResources().getColor(R.color.card2));
        for (YCol c : yearColumns()) {
            TextView th = new TextView(this);
            th.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, c.weight));
            th.setText(c.header);
            th.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            th.setTextColor(getResources().getColor(R.color.text3));
            th.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            th.setMaxLines(1); th.setEllipsize(TextUtils.TruncateAt.END);
            hd.addView(th);
        }
        yearHeadView = hd;
        // Passing `false` makes the header row not selectable.
        listContent.addHeaderView(hd, null, false);
    }

    /** The header is visible only in the 'year' tab. */
    private void setYearHeaderVisible(boolean yes) {
        if (yearHeadView != null) yearHeadView.setVisibility(yes ? View.VISIBLE : View.GONE);
    }

    /** Fills the texts and colours of one year row, one cell per column. */
    private void formatYearRow(YearRow r, List<YCol> cols, String[] txt, int[] colors) {
        // The date cell of the row matching today's local day is drawn in the accent colour.
        boolean today = Dates.jdn(r.year, r.month, r.day) == localJdn(nowJd());
        int[] colorOut = new int[1];
        for (int i = 0; i < cols.size(); i++) {
            txt[i] = yearCell(r, cols.get(i), today, colorOut);
            colors[i] = colorOut[0];
        }
    }

    /** One year-row cell. */
    private String yearCell(YearRow r, YCol c, boolean today, int[] colorOut) {
        double[] d = r.v;
        switch (c.kind) {
            case YCol.KIND_DATE:
                colorOut[0] = today ? R.color.accent : R.color.text2;
                // `Locale.US` keeps ASCII digits whatever the device locale. Example: 7.3.2025
                // shows "07.03.2025".
                return String.format(Locale.US, "%02d.%02d.%d", r.day, r.month, r.year);
            case YCol.KIND_RISE:
                colorOut[0] = R.color.gold;
                return d != null ? fmtHms(d[0]) : "--:--:--";
            case YCol.KIND_SET:
                colorOut[0] = R.color.coral;
                return d != null ? fmtHms(d[1]) : "--:--:--";
            case YCol.KIND_MID:
                colorOut[0] = R.color.text2;
                return d != null ? fmtHms(d[2]) : "--:--:--";
            case YCol.KIND_LEN: {
                // Length is set minus rise in seconds. Example: rise 21600 and set 65280 give
                // 43680, shown as "12 h 08 min".
                double len = (d != null && !Double.isNaN(d[0]) && !Double.isNaN(d[1]))
                        ? d[1] - d[0] : Double.NaN;
                colorOut[0] = Double.isNaN(len) ? R.color.text3 : R.color.gold;
                return fmtDuration(len);
            }
            case YCol.KIND_MAXALT: {
                boolean known = d != null && !Double.isNaN(d[3]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return known ? Fmt.num(MainActivity.this, d[3], 1) + "°" : "--";
            }
            case YCol.KIND_RISE_AZ: {
                boolean known = d != null && !Double.isNaN(d[4]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return known ? Math.round(d[4]) + "°" : "--";
            }
            case YCol.KIND_SET_AZ: {
                boolean known = d != null && !Double.isNaN(d[5]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return known ? Math.round(d[5]) + "°" : "--";
            }
            case YCol.KIND_PHASE: {
                int ph = d != null ? (int) d[13] : -1;
                // Only 0..7 can index `PHASE_RES`; other values show dashes.
                boolean known = ph >= 0 && ph <= 7;
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return known ? getString(PHASE_RES[ph]) : "--";
            }
            case YCol.KIND_ILLUM: {
                boolean known = d != null && !Double.isNaN(d[11]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                // Illumination is a fraction: 0.473 shows "47 %".
                return known ? Math.round(d[11] * 100.0) + " %" : "--";
            }
            case YCol.KIND_AGE: {
                boolean known = d != null && !Double.isNaN(d[12]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return known ? Fmt.num(MainActivity.this, d[12], 1) + " d" : "--";
            }
            case YCol.KIND_MOONRISE: {
                boolean known = d != null && !Double.isNaN(d[8]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return d != null ? fmtHms(d[8]) : "--:--:--";
            }
            case YCol.KIND_MOONSET: {
                boolean known = d != null && !Double.isNaN(d[9]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return d != null ? fmtHms(d[9]) : "--:--:--";
            }
            case YCol.KIND_AGNIRISE: {
                boolean known = d != null && !Double.isNaN(d[6]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return d != null ? fmtHms(d[6]) : "--:--:--";
            }
            case YCol.KIND_AGNISET: {
                boolean known = d != null && !Double.isNaN(d[7]);
                colorOut[0] = known ? R.color.text2 : R.color.text3;
                return d != null ? fmtHms(d[7]) : "--:--:--";
            }
            case YCol.KIND_ZONE: {   // triple "rise · set · midday" in the zone
                int z = c.zone;
                double rs = d != null ? d[14 + z] : Double.NaN;
                double ss = d != null ? d[18 + z] : Double.NaN;
                double ms = d != null ? d[22 + z] : Double.NaN;
                // one color for the whole triple
                boolean zoneOk = !Double.isNaN(rs) || !Double.isNaN(ss) || !Double.isNaN(ms);
	    		colorOut[0] = zoneOk ? R.color.text2 : R.color.text3;
                return fmtHhmm(rs) + " · " + fmtHhmm(ss) + " · " + fmtHhmm(ms);
            }
        }
        return "";
    }

    /** "HH:MM" (for table cells without seconds). */
    private static String fmtHhmm(double sec) {
        if (Double.isNaN(sec) || sec < 0) return "--:--";
        // Minutes are truncated, not rounded. Example: 3659 s shows "01:00".
        long s = Math.round(sec >= 86400.0 ? 86399.0 : sec);
        return String.format(Locale.US, "%02d:%02d", s / 3600, (s % 3600) / 60);
    }

    /** A duration as "12 h 08 min". */
    private static String fmtDuration(double sec) {
        if (Double.isNaN(sec) || sec < 0) return "--";
        long s = Math.round(sec);
        // Hours are not wrapped at 24. Example: 43680 s gives "12 h 08 min".
        return String.format(Locale.US, "%d h %02d min", s / 3600, (s % 3600) / 60);
    }

    /** "HH:MM:SS" (from seconds of day). */
    private static String fmtHms(double sec) {
        if (Double.isNaN(sec) || sec < 0) return "--:--:--";
        // NaN and negative values show dashes. Values of 86400 or more are shown as the last
        // second of the day, never as a next-day time.
        long s = Math.round(sec >= 86400.0 ? 86399.0 : sec);
        return String.format(Locale.US, "%02d:%02d:%02d",
                s / 3600, (s % 3600) / 60, s % 60);
    }

    // ----- tabs -------------------------------------------------------------

    private void switchTo(int which) {
        view = which;
        boolean year = which == VIEW_YEAR;
        tabNext.setBackgroundResource(year ? R.drawable.tab_unsel : R.drawable.tab_sel);
        tabYear.setBackgroundResource(year ? R.drawable.tab_sel  : R.drawable.tab_unsel);
        tabNext.setTextColor(getResources().getColor(year ? R.color.text2 : R.color.on_accent));
        tabYear.setTextColor(getResources().getColor(year ? R.color.on_accent : R.color.text2));

        // the export button belongs to the 'next' tab, the PDF/CSV buttons to the 'year' tab
        btnExport.setVisibility(year ? View.GONE : View.VISIBLE);
        btnCsv.setVisibility(year ? View.VISIBLE : View.GONE);
        btnPdf.setVisibility(year ? View.VISIBLE : View.GONE);
        // the year arrows and the caption belong to the 'year' tab
        btnYearPrev.setVisibility(year ? View.VISIBLE : View.GONE);
        btnYearNext.setVisibility(year ? View.VISIBLE : View.GONE);
        textYear.setVisibility(year ? View.VISIBLE : View.GONE);

        // the reminder row is hidden in the 'year' tab
        heroReminderRow.setVisibility(year ? View.GONE : View.VISIBLE);

        textYear.setText(String.valueOf(yearView));
        // The year is computed only when none is loaded or loading. Otherwise the header is
        // rebuilt for the present columns and the list refreshed.
        if (year && yearRows.isEmpty() && !yearRunning) computeYear();
        else {
            if (year) refreshYearHeader();
            adapter.notifyDataSetChanged();
        }
        // Called after the branch above, because both paths may build a new header that starts
        // visible.
        setYearHeaderVisible(year);
    }

    // ----- navigation to another year -------------------------------------

    private void gotoYear(int y) {
        // Same range as the preset year of the export dialog.
        if (y < 1900 || y > 2150) return;
        yearView = y;
        textYear.setText(String.valueOf(yearView));
        computeYear();
    }

    private static int currentYear() {
        // The year by UTC, not by the offset set in the settings.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return c.get(Calendar.YEAR);
    }

    // ----- PDF / CSV export -------------------------------------------------

    /** Request codes of started activities and permission requests. */
    private static final int REQ_OPTIONS       = 1;   // options screen
    private static final int REQ_SAVE_CSV      = 2;   // save the export as .csv
    private static final int REQ_NOTIFICATION  = 3;   // POST_NOTIFICATIONS permission (Android 13+)
    private static final int REQ_LOCATION      = 4;   // ACCESS_FINE_LOCATION permission
    private static final int REQ_PDF_OPTIONS   = 5;   // export options dialog
    private static final int REQ_SAVE_PDF      = 6;   // save the export as .pdf

    /** Opens the export-options dialog, preset to the given year when it is in range. */
    private void openExportDialog(int initYear) {
        Intent it = new Intent(this, PdfOptionsActivity.class);
        if (initYear >= 1900 && initYear <= 2150)
            it.putExtra(PdfOptionsActivity.EXTRA_INIT_YEAR, initYear);
        startActivityForResult(it, REQ_PDF_OPTIONS);
    }

    /** Opens the system "Save as…" dialog for the chosen format. */
    private void askForExportFile(ExportSpec spec, String format) {
        boolean csv = "csv".equals(format);
        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType(csv ? "text/csv" : "application/pdf");
        it.putExtra(Intent.EXTRA_TITLE,
                "Agnihotra-" + spec.periodTag() + (csv ? ".csv" : ".pdf"));
        // Without an app for `ACTION_CREATE_DOCUMENT` this throws, and the failure message
        // replaces the dialog.
        try { startActivityForResult(it, csv ? REQ_SAVE_CSV : REQ_SAVE_PDF); }
        catch (Throwable t) {
            textStatus.setText(csv ? R.string.csv_failed : R.string.pdf_failed);
            pendingExportSpec = null; pendingExportFormat = null;
        }
    }

    /** Julian day of the local noon of the given JDN, including a DST shift. */
    private double noonJd(long jdn) {
        int o1 = SunCore.utcOffsetSeconds(set.utc_offset, set.dst_rule, jdn);
        // `jdn − 0.5` is UTC midnight of that civil day; adding (43200 − offset) s reaches local
        // noon. Example: offset +3600 gives 39600 s after midnight, which is 11:00 UTC.
        double est = (jdn - 0.5) + (43200.0 - o1) / 86400.0;
        int o2 = SunCore.utcOffsetSeconds(set.utc_offset, set.dst_rule, est);
        // The first offset is read at `jdn` (noon UTC). When a DST switch falls between that and
        // the estimate, the offset at the estimate itself is used instead.
        if (o2 != o1) est = (jdn - 0.5) + (43200.0 - o2) / 86400.0;
        return est;
    }

    /** Today's moon phase in the hero card (recomputed once a day). */
    private long heroMoonJdn = Long.MIN_VALUE;
    private void updateHeroMoon() {
        long nowJdn = localJdn(nowJd());
        // `heroMoonJdn` is set before the core call, so a failure hides the row and is not retried
        // until the next local day.
        if (heroMoonJdn == nowJdn) return;      // the day did not change — no recomputation
        heroMoonJdn = nowJdn;
        double[] mp = null;
        // The phase is taken at local noon of today, not at the current moment.
        try { mp = SunCore.moonPhase(noonJd(nowJdn)); } catch (Throwable ignore) { }
        // `mp[3]` indexes `PHASE_RES`, so it must be 0..7. A shorter array or any other index
        // hides the row.
        if (mp == null || mp.length < 4 || (int) mp[3] < 0 || (int) mp[3] > 7) {
            heroMoonRow.setVisibility(View.GONE);   // no data → hide the row
            return;
        }
        heroMoon.setPhase(mp[0]);
        heroMoonPhase.setText(getString(PHASE_RES[(int) mp[3]]));
        heroMoonRow.setVisibility(View.VISIBLE);
    }

    private void onExportOptionsResult(int result, Intent data) {
        // Any earlier pending export is dropped before the new options are read.
        pendingExportSpec = null; pendingExportFormat = null;
        if (result != Activity.RESULT_OK || data == null) return;   // cancelled
        ExportSpec spec = ExportSpec.readFromIntent(data);
        if (spec == null) return;
        String format = data.getStringExtra(PdfOptionsActivity.EXTRA_FORMAT);
        pendingExportSpec = spec;
        // Any format other than "csv", including none, exports a PDF.
        pendingExportFormat = "csv".equals(format) ? "csv" : "pdf";
        askForExportFile(spec, pendingExportFormat);
    }

    /** Writes the export to the chosen file in the background, then shows the file name. */
    private void onExportSaveResult(int result, Intent data, final boolean csv) {
        if (result != Activity.RESULT_OK || data == null) {
            pendingExportSpec = null; pendingExportFormat = null;
            return;
        }
        final Uri uri = data.getData();
        final ExportSpec spec = pendingExportSpec;
        // The pending spec is cleared before writing, so a later save result cannot reuse it.
        pendingExportSpec = null; pendingExportFormat = null;
        if (uri == null || spec == null) return;
        final String fileName = "Agnihotra-" + spec.periodTag()
                + (csv ? ".csv" : ".pdf");
        // A copy for the worker thread, so later changes to `set` do not reach the export being
        // written.
        final Settings exportSet = Settings.copy(set);
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                OutputStream out = getContentResolver().openOutputStream(uri);
                if (out == null) throw new IOException("openOutputStream returned null");
                try {
                    // The stream is flushed here and closed in `finally`, whether writing succeeds
                    // or throws.
                    if (csv) CsvExporter.write(MainActivity.this, exportSet, spec, out);
                    else AncientPdfRenderer.render(MainActivity.this, exportSet, spec, out);
                    out.flush();
                } finally { out.close(); }
            } catch (Throwable t) { err = String.valueOf(t.getMessage() != null
                    ? t.getMessage() : t); }
            final String e = err;
            ui.post(new Runnable() { public void run() {
                if (e != null) textStatus.setText(csv ? R.string.csv_failed : R.string.pdf_failed);
                else textStatus.setText(getString(csv ? R.string.csv_saved : R.string.pdf_saved,
                        fileName));
            } });
        } }).start();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_OPTIONS) {
            // the settings may have changed → recalculate; the options may ask to open the export
            set = Settings.get(this);
            compute();
            // Only an OK result carrying `open_export` opens the export dialog.
            if (res == Activity.RESULT_OK && data != null
                    && data.getBooleanExtra(OptionsActivity.EXTRA_OPEN_EXPORT, false))
                openExportDialog(0);
        } else if (req == REQ_PDF_OPTIONS) {
            onExportOptionsResult(res, data);
        } else if (req == REQ_SAVE_PDF) {
            onExportSaveResult(res, data, false);
        } else if (req == REQ_SAVE_CSV) {
            onExportSaveResult(res, data, true);
        }
    }

    // ----- compute (all through the core) ----------------------------------

    /**
     * Today's times and the sun arc for the hero; the rest through {@link #computeEvents}
     * and (only on the 'year' tab) {@link #computeYear}.
     */
    private void compute() {
        todayJdn = localJdn(nowJd());
        int[] ymd = civilOf(todayJdn);
        int y = ymd[0], mo = ymd[1], d = ymd[2];
        try {
            // Today is the local day derived from the settings' offset and DST rule, not from the
            // device time zone.
            today = SunCore.dayTimes(y, mo, d,
                    set.lat, set.lon, set.utc_offset, set.dst_rule, 0.0,
                    set.height_m);
        } catch (Throwable t) { today = null; }
        try {
            arc = SunArc.fromNative(SunCore.sunArc(y, mo, d, set.lat, set.lon,
                    set.height_m, set.utc_offset, set.dst_rule, 96));
        } catch (Throwable t) { arc = null; }

        computeEvents();
        // A loaded year belongs to the old place: computed anew at once on the 'year' tab, else
        // when that tab is opened next.
        if (view == VIEW_YEAR) computeYear(); else yearRows.clear();
        updateHero();
        updateLocation();
        updateReminder();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows for the 'next' tab = sunrises and sunsets
     * from two minutes ago up to four days ahead.
     */
    private void computeEvents() {
        eventRows.clear();
        nextEventJd = Double.NaN;
        double now = nowJd();
        // Starting two minutes back keeps an event that has just passed in the list while the hero
        // already moves on to the following one.
        double from = now - (1.0 / 86400.0) * 120;           // 2 minutes back (current event)
        double to   = now + 4.0;                              // four days ahead
        try {
            double[] ev = SunCore.sunEvents(set.lat, set.lon, set.height_m, from, to, 64);
            if (ev == null) return;
            // The array is read as pairs (kind, jd), where kind 0 is a sunrise and anything else a
            // sunset. A trailing unpaired value is ignored.
            for (int i = 0; i + 1 < ev.length; i += 2) {
                int kind = (int) ev[i];
                double jd = ev[i + 1];
                long jdn = localJdn(jd);
                double secOfDay = wallSeconds(jd);
                int y = yearOf(jdn), mo = monthOf(jdn), da = dayOf(jdn);
                int wd = Dates.weekdayIndex(y, mo, da);
                String date = Fmt.weekday(this, wd, false) + ", " + Dates.dayMonth(this, mo, da);
                String label = getString(kind == 0 ? R.string.sunrise : R.string.sunset);
                eventRows.add(new String[] { date, label, hms(secOfDay) });
                // The first event later than one second ago becomes the hero's next event. Older
                // events in the window stay in the list only.
                if (Double.isNaN(nextEventJd) && jd > now - (1.0 / 86400.0))
                    nextEventJd = jd;
            }
        } catch (Throwable t) { /* keep the view safe */ }
    }

    /**
     * The whole year for the 'year' tab, one SunCore.displayDay row per day.
     * Runs in the background and publishes the whole year at the end.
     */
    private void computeYear() {
        yearRunning = true;
        final int run = ++yearRun;
        // The shown year is emptied at once. The new rows replace it only after all days are
        // computed, and only on success.
        yearRows.clear();
        refreshYearHeader();
        final int y = yearView;
        // Settings are copied into finals before the worker starts, so it never reads `set`, which
        // other callbacks may replace.
        final double lat = set.lat, lon = set.lon, utc = set.utc_offset;
        final int dst = set.dst_rule;
        final double h = set.height_m, at_am = set.at_am.offset_sec, at_pm = set.at_pm.offset_sec;
        new Thread(new Runnable() { public void run() {
            // 400 leaves room for 366 days.
            ArrayList<YearRow> acc = new ArrayList<YearRow>(400);
            String fail = null;
            try {
                for (int m = 1; m <= 12; m++) {
                    int days = daysInMonth(y, m);
                    for (int d = 1; d <= days; d++) {
                        double[] v = SunCore.displayDay(y, m, d, lat, lon, h, utc, dst,
                                at_am, at_pm);
                        acc.add(new YearRow(y, m, d, v));
                    }
                }
            } catch (Throwable t) { fail = String.valueOf(t.getMessage() != null ? t.getMessage() : t); }
            final String failMsg = fail;
            // Rows are published on the UI thread, since the adapter reads `yearRows` there.
            ui.post(new Runnable() { public void run() {
                yearRunning = false;
                if (failMsg != null) {
                    // on failure show the error instead of a partial year
                    textStatus.setText(failMsg);
                } else if (run == yearRun) {
                    // A year that a later computation replaced is dropped, not appended.
                    yearRows.addAll(acc);
                    adapter.notifyDataSetChanged();
                }
            } });
        } }).start();
    }

    /**
     * Finds the current place through LocationFinder; without the location
     * permission it asks for it first and continues after it is granted.
     */
    private void locate(boolean quietAuto) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Marks that the permission result should continue with locating. Without it,
            // unrelated results are ignored.
            pendingLocate = true;
            try { requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    REQ_LOCATION); } catch (Throwable ignore) { }
            return;
        }
        textStatus.setText(R.string.loc_searching);
        LocationFinder.locate(this, quietAuto, new LocationFinder.Callback() {
            public void onLocated(Settings found, boolean ok, String status) {
                // When `ok` is false only the status changes, and the settings stay as they
                // were.
                if (!ok) {
                    textStatus.setText("denied".equals(status)
                            ? R.string.loc_denied : R.string.loc_offline);
                    return;
                }
                set = found;
                Settings.save(MainActivity.this, set);
                compute();
                updateLocation();
                // reschedule the reminders for the new place
                try { ReminderScheduler.reschedule(MainActivity.this); } catch (Throwable ig) { }
                // Source 2 shows `loc_ip_ok`; every other source shows `source_windows`.
                textStatus.setText(set.source == Settings.SRC_IP
                        ? R.string.loc_ip_ok : R.string.source_windows);
            }
        });
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_LOCATION && pendingLocate) {
            pendingLocate = false;
            // After a grant, locating goes on with `quietAuto` set.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                locate(true);
        }
    }

    /** Automatic relocation on start — only when enabled in the settings and the
     *  location permission is already granted; otherwise nothing happens. */
    private void autoLocate() {
        if (!set.auto_locate) return;
        // Only source 0 is relocated automatically.
        if (set.source != Settings.SRC_DEFAULT) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;   // without permission we stay quiet
        locate(false);
    }

    /** Receives a newly resolved place. */
    private void registerPlaceReceiver() {
        IntentFilter f = new IntentFilter(LocationFinder.ACTION_PLACE_RESOLVED);
        try {   // Android 13+ requires an export flag
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(placeReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(placeReceiver, f);
        } catch (Throwable t) { placeReceiver = null; }
    }

    @Override protected void onDestroy() {
        if (placeReceiver != null) {
            // Unregistered before `super.onDestroy()` while the receiver is still attached to this
            // context.
            try { unregisterReceiver(placeReceiver); } catch (Throwable ignore) { }
            placeReceiver = null;
        }
        super.onDestroy();
    }

    // ----- reminders (the switch on the hero card) ----------------

    /** The switch turns all reminders on or off; the flag is saved and the alarms rescheduled. */
    private void toggleReminders() {
        // By the time the click arrives the switch already shows the new state, so the flag is
        // taken from it.
        set.alarm_on = heroReminder.isChecked();
        Settings.save(this, set);
        try { ReminderScheduler.reschedule(this); } catch (Throwable ignore) { }
        updateReminder();
    }

    /** The status line of the reminders under the hero time. */
    private String reminderLabel() {
        if (!set.alarm_on) return getString(R.string.reminder_off_label);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.on_label));                 // ON
        // each cluster (preparation / light / at ±N s) with the part of the day it applies to
        sb.append(leadCluster(R.string.reminder_prep,  set.prep_am,  set.prep_pm));
        sb.append(leadCluster(R.string.reminder_light, set.light_am, set.light_pm));
        sb.append(atCluster(set.at_am, set.at_pm));
        return sb.toString();
    }

    /** A lead cluster (preparation / light): the lead minutes of the enabled parts of the day. */
    private String leadCluster(int lblRes, Settings.LeadReminder am, Settings.LeadReminder pm) {
        if (!am.on && !pm.on) return "";
        StringBuilder s = new StringBuilder();
        if (am.on && pm.on) {
            // Example: both on with 10 and 15 min gives "10'/15'"; with equal minutes only "10'".
            s.append(am.lead_min).append('\'');
            if (am.lead_min != pm.lead_min) s.append('/').append(pm.lead_min).append('\'');
        } else s.append(am.on ? am.lead_min : pm.lead_min).append('\'');
        return " \u00b7 " + getString(lblRes) + " " + s + dayPartHeader(am.on, pm.on);
    }

    /** The 'at' cluster: the offsets of the enabled parts of the day. */
    private String atCluster(Settings.TimeReminder am, Settings.TimeReminder pm) {
        if (!am.on && !pm.on) return "";
        StringBuilder s = new StringBuilder();
        if (am.on && pm.on) {
            s.append(secText(am.offset_sec));
            // Example: offsets +30 and −15 give "+30 s/-15 s".
            if (am.offset_sec != pm.offset_sec) s.append('/').append(secText(pm.offset_sec));
        } else s.append(secText(am.on ? am.offset_sec : pm.offset_sec));
        return " \u00b7 " + getString(R.string.reminder_at) + " " + s + dayPartHeader(am.on, pm.on);
    }

    /** The part of the day a reminder applies to, shown only when it is not both. */
    private String dayPartHeader(boolean am, boolean pm) {
        if (am && !pm) return " (" + getString(R.string.morn_header) + ")";
        if (pm && !am) return " (" + getString(R.string.eve_header) + ")";
        return "";
    }

    /** Offset in seconds as "±0 s", "+N s" or "-N s". */
    private static String secText(int off) {
        // Zero reads "±0 s". Other values get an explicit sign: 30 gives "+30 s".
        if (off == 0) return "\u00b10 s";
        return (off > 0 ? "+" : "-") + Math.abs(off) + " s";
    }

    /** Updates the reminder line and keeps the switch in sync with the flag. */
    private void updateReminder() {
        heroReminderLabel.setText(reminderLabel());
        // Set only when different, so the label and the switch agree without a redundant update.
        if (heroReminder.isChecked() != set.alarm_on)
            heroReminder.setChecked(set.alarm_on);
    }

    // ----- hero live (tick) -------------------------------------------------

    private void updateHero() {
        // after local midnight, today's facts and the arc are computed anew
        if (localJdn(nowJd()) != todayJdn) { compute(); return; }
        // facts
        if (today != null) {
            valueRise.setText(today[0]);
            valueSet.setText(today[1]);
            valueTransit.setText(today[2]);
            valueLength.setText(durationHm(today[3]));
        }
        // moon phase, once a day
        updateHeroMoon();

        // sun arc of today, current point + sun
        double nowJd = nowJd();
        if (arc != null) {
            double altNow = arc.altAt(fraction(nowJd), null);
            // Takes the first five characters ("HH:MM") of the core's day-time strings, so each
            // must be at least five characters long.
            arcView.setArc(arc, today != null ? today[0].substring(0, 5) : "",
                    today != null ? today[1].substring(0, 5) : "");
            // The sun is drawn as up only while its altitude is known and not below 0°.
            arcView.setNow(nowJd, altNow, !Double.isNaN(altNow) && altNow >= 0);
        }

        // once the next event is more than 2 s past, reload the event list
        if (!Double.isNaN(nextEventJd) && (nextEventJd - nowJd) * 86400.0 < -2) {
            computeEvents();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        if (Double.isNaN(nextEventJd)) {
            heroLabel.setText(R.string.next_agnihotra);
            heroTime.setText(R.string.no_event);
            heroCountdown.setText("");
            return;
        }
        heroTime.setText(hms(wallSeconds(nextEventJd)));
        double remain = (nextEventJd - nowJd) * 86400.0;
        heroCountdown.setText(countdownText(remain));
    }

    private void updateLocation() {
        String name = (set.name != null && !set.name.isEmpty()) ? set.name
                : getString(R.string.source_default);
        locName.setText(name);
        locDetails.setText(Fmt.latLon(this,set.lat, set.lon) + "  ·  " + Fmt.num(this, set.height_m, 0) + " m  ·  "
                + utcOffsetText(set.utc_offset) + "  ·  " + getString(dstNameRes(set.dst_rule)));
    }

    /** The current moment as a Julian day (UTC). */
    private static double nowJd() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        double hours = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0
                + c.get(Calendar.SECOND) / 3600.0 + c.get(Calendar.MILLISECOND) / 3.6e6;
        // Calendar months count from 0, hence the +1. The fractional hours include milliseconds:
        // 12:30:00.500 gives 12.500139.
        return SunCore.jdFromCivil(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), hours);
    }

    /** Position in the day 0..1 according to the sun-arc bounds. */
    private double fraction(double jd) {
        // Returns 0 when there is no arc or its span is empty, so `altAt` is never handed a
        // division by zero.
        if (arc == null || arc.t1 <= arc.t0) return 0;
        return (jd - arc.t0) / (arc.t1 - arc.t0);
    }

    // ----- calendar/time helpers (Julian day → local wall clock) -----------

    /**
     * Local JDN of the given moment (UTC offset including DST).
     * @param jd  Julian date
     */
    private long localJdn(double jd) {
        int offSec = SunCore.utcOffsetSeconds(set.utc_offset, set.dst_rule, jd);
        // Julian days begin at noon, so adding half a day moves the day boundary to local
        // midnight. Example: jd 2451545.0 (noon UTC) with offset 0 gives 2451545.5, whose floor is
        // 2451545. With offset +3600 the fraction only grows by 1/24.
        double local = jd + offSec / 86400.0 + 0.5;        // whole part = local day number
        return (long) Math.floor(local);
    }

    /** Wall clock as the seconds of the local day at the given moment. */
    private double wallSeconds(double jd) {
        int offSec = SunCore.utcOffsetSeconds(set.utc_offset, set.dst_rule, jd);
        double local = jd + offSec / 86400.0 + 0.5;
        // The fraction of the shifted local day, in seconds. Example: jd 2451545.0 with offset 0
        // leaves 0.5, which is 43200 s or 12:00:00.
        return (local - Math.floor(local)) * 86400.0;
    }

    private static int yearOf(long jdn)  { return civilOf(jdn)[0]; }
    private static int monthOf(long jdn) { return civilOf(jdn)[1]; }
    private static int dayOf(long jdn)   { return civilOf(jdn)[2]; }

    /** JDN → (year, month, day) in the Gregorian calendar. */
    private static int[] civilOf(long jdn) {
        // Integer Julian-day-number to Gregorian date conversion. Java's `/` truncates toward
        // zero, so this holds while `a` is not negative, that is for `jdn` ≥ −32044. Worked
        // example: JDN 2451545 gives a = 2483589, b = 67, c = 36465, d = 99, e = 306, m = 10, and
        // from those 1 January 2000.
        long a = jdn + 32044;
        long b = (4 * a + 3) / 146097;
        long c = a - 146097 * b / 4;
        long d = (4 * c + 3) / 1461;
        long e = c - 1461 * d / 4;
        long m = (5 * e + 2) / 153;
        int day = (int) (e - (153 * m + 2) / 5 + 1);
        long m10 = m / 10;
        int year = (int) (100 * b + d - 4800 + m10);
        int month = (int) (3 + m - 12 * m10);
        return new int[] { year, month, day };
    }

    private static String hms(double sec) {
        if (Double.isNaN(sec)) return "--:--:--";
        // Rounds half up to whole seconds, then clamps to 0..86399 so a value rounding to 86400
        // reads 23:59:59, not 24:00:00. Example: 86399.6 rounds to 86400 and shows 23:59:59.
        long s = (long) Math.floor(sec + 0.5);
        if (s < 0) s = 0; if (s >= 86400) s = 86399;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /** From the text "HH:MM:SS" the "H h MM min". */
    private static String durationHm(String hms) {
        // Expects "HH:MM…" with a two-digit hour. Seconds are dropped, not rounded: "12:08:30"
        // gives "12 h 08 min". Dashes or unparsable text give "--".
        if (hms == null || hms.length() < 5 || hms.startsWith("--")) return "--";
        try {
            int h = Integer.parseInt(hms.substring(0, 2));
            int m = Integer.parseInt(hms.substring(3, 5));
            return String.format(Locale.US, "%d h %02d min", h, m);
        } catch (NumberFormatException e) { return "--"; }
    }

    /** The offset from UTC as the "UTC±H" or "UTC±H:MM" text. */
    private static String utcOffsetText(double offHours) {
        // Rounds to whole minutes. Examples: 5.5 gives 330 min, shown as "UTC+5:30"; −8 gives
        // "UTC−8" with a Unicode minus sign.
        long a = Math.round(Math.abs(offHours) * 60.0);    // absolute offset in minutes
        // The tolerance makes −0.0 and tiny negative rounding residues show "+".
        String sign = offHours < -1.0e-9 ? "\u2212" : "+"; // minus sign for negative offsets
        if (a % 60 == 0) return "UTC" + sign + (a / 60);
        return String.format(Locale.US, "UTC%s%d:%02d", sign, a / 60, a % 60);
    }

    /** Countdown text: "now", or the remaining time with days when needed. */
    private String countdownText(double secUntil) {
        if (Double.isNaN(secUntil)) return "";
        // Half a second either side of the event reads "now". Negative values also land here, so
        // "now" stays until the event list reloads 2 s after the event.
        if (secUntil <= 0.5) return getString(R.string.now);
        // Example: 90061 s gives 1 day and "01:01:01".
        long tot = Math.max(1, Math.round(secUntil));
        long d = tot / 86400, rem = tot % 86400;
        long h = rem / 3600, m = (rem % 3600) / 60, s = rem % 60;
        String hm = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        String when = d > 0 ? (d + getString(R.string.day_word) + " " + hm) : hm;
        return getString(R.string.countdown_in_hms, when);
    }

    private static int daysInMonth(int y, int m) {
        switch (m) {
            case 4: case 6: case 9: case 11: return 30;
            // Gregorian leap rule: 2000 has 29 days in February, 1900 has 28.
            case 2: return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 ? 29 : 28;
            default: return 31;
        }
    }

    /** Name resource of the DST rule (anything unknown reads as the EU rule). */
    private static int dstNameRes(int r) {
    	switch (r) {
    		case Settings.ST_DST_NONE: return R.string.dst_none;
    		case Settings.ST_DST_US: return R.string.dst_us;
    		case Settings.ST_DST_AU: return R.string.dst_au;
    		case Settings.ST_DST_NZ: return R.string.dst_nz;
    		default: return R.string.dst_eu;
    	}
    }

    // ----- inner types ------------------------------------------------------

    /** One day of the year with its values from SunCore.displayDay.
     *  Indices: 0 rise, 1 set, 2 midday, 3 max altitude, 4/5 rise/set azimuth,
     *  6/7 agnihotra rise/set, 8/9 moonrise/moonset, 11 illumination,
     *  12 moon age, 13 phase, 14+z / 18+z / 22+z rise/set/midday in zone z (0..3). */
    private static final class YearRow {
        final int year, month, day;
        final double[] v;
        YearRow(int y, int m, int d, double[] vals) {
            year = y; month = m; day = d; v = vals;
        }
    }
}
