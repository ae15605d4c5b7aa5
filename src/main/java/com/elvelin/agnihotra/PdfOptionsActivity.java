/*
 * Collects an export date range and output options, then hands them back to the caller as an
 * ExportSpec plus a format string. onCreate wires the widgets, seeds every option from Settings,
 * and calls applyQuick so the date fields start filled. The quick-range tabs, the date picker and
 * typed edits all end up in the two EditTexts, and one watcher on those fields keeps the day count
 * and the selected tab in step. The shared flags quick and programmatic decide whether a text
 * change counts as a custom edit. submit checks the fields again, packs the checkboxes into the
 * spec and finishes with RESULT_OK.
 */
package com.elvelin.agnihotra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 导出选项页：上半是日期范围，下半是计算指标开关与排版样式。
 * 确认后经 Intent 回传 ExportSpec 与导出格式；取消时回传 RESULT_CANCELED。
 */
public class PdfOptionsActivity extends Activity {

    /** 启动入参：想预设到的公历年。1900–2150 之外表示无 */
    public static final String EXTRA_INIT_YEAR = "init_year";

    /**
     * These values double as indices into the tabs array built in onCreate, so their order must
     * match that array: week, month, year, full month, full year, custom.
     */
    private static final int QUICK_WEEK = 0;
    private static final int QUICK_MONTH = 1;
    private static final int QUICK_YEAR = 2;
    private static final int QUICK_FULL_MONTH = 3;
    private static final int QUICK_FULL_YEAR = 4;
    private static final int QUICK_CUSTOM = 5;

    /**
     * Which quick range is active; applyQuick reads it to fill the dates and refreshTabs reads it
     * to highlight one tab.
     */
    private int quick = QUICK_MONTH;
    /**
     * Year passed in through EXTRA_INIT_YEAR, or 0 when absent or out of range; only the
     * QUICK_YEAR branch of applyQuick uses it.
     */
    private int initYear = 0;
    private boolean programmatic = false; // 程序改 EditText 时不触发"切自定义"

    private EditText editFrom, editTo;
    private Button btnPickFrom, btnPickTo;
    private TextView tabWeek, tabMonth, tabYear, tabFullMonth, tabFullYear, tabCustom, textRangeDays, textStatus;

    private Spinner spinnerExportStyle;
    private View toggleExportFields;
    private TextView textFieldsIndicator;
    private LinearLayout fieldsArea;
    private CheckBox checkExportMidday, checkExportDayLength, checkExportMoon,
            checkExportSunDetails, checkExportEquinox, checkExportSolstice, checkExportAgni,
            checkExportZoneEast, checkExportZoneWest, checkExportZoneAsia, checkExportZoneUtc,
            checkExportUtc;
    /**
     * Tracks whether fieldsArea is currently shown; each tap on the toggle flips it.
     */
    private boolean fieldsExpanded = false;

    /** 导出区间的天数上限 */
    private static final int MAX_EXPORT_DAYS = 4000;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language chosen in Settings before any resources load,
        // so strings fetched later in this activity follow that setting.
        super.attachBaseContext(Lang.apply(base, Settings.get(base).lang));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_options);
        Layout.applyInsets(findViewById(R.id.pdfRoot), 12);

        Intent in = getIntent();
        initYear = in.getIntExtra(EXTRA_INIT_YEAR, 0);
        // A year inside 1900–2150 opens the Year tab on that whole year; anything else falls back
        // to the Month tab, and initYear is zeroed so a later Year tap means the current year. For
        // example, extra 2030 gives QUICK_YEAR with 2030-01-01 to 2030-12-31, while extra 1800
        // gives QUICK_MONTH and initYear 0.
        quick = (initYear >= 1900 && initYear <= 2150) ? QUICK_YEAR : QUICK_MONTH;
        if (initYear < 1900 || initYear > 2150) initYear = 0;

        tabWeek = findViewById(R.id.tabWeek);
        tabMonth = findViewById(R.id.tabMonth);
        tabYear = findViewById(R.id.tabYear);
        tabFullMonth = findViewById(R.id.tabFullMonth);
        tabFullYear = findViewById(R.id.tabFullYear);
        tabCustom = findViewById(R.id.tabCustom);
        editFrom = findViewById(R.id.editFrom);
        editTo = findViewById(R.id.editTo);
        btnPickFrom = findViewById(R.id.btnPickFrom);
        btnPickTo = findViewById(R.id.btnPickTo);
        textRangeDays = findViewById(R.id.textRangeDays);
        spinnerExportStyle = findViewById(R.id.spinnerExportStyle);
        toggleExportFields = findViewById(R.id.toggleExportFields);
        textFieldsIndicator = findViewById(R.id.textFieldsIndicator);
        fieldsArea = findViewById(R.id.fieldsArea);
        checkExportMidday = findViewById(R.id.checkExportMidday);
        checkExportDayLength = findViewById(R.id.checkExportDayLength);
        checkExportMoon = findViewById(R.id.checkExportMoon);
        checkExportSunDetails = findViewById(R.id.checkExportSunDetails);
        checkExportEquinox = findViewById(R.id.checkExportEquinox);
        checkExportSolstice = findViewById(R.id.checkExportSolstice);
        checkExportAgni = findViewById(R.id.checkExportAgni);
        checkExportUtc = findViewById(R.id.checkExportUtc);
        checkExportZoneEast = findViewById(R.id.checkExportZoneEast);
        checkExportZoneWest = findViewById(R.id.checkExportZoneWest);
        checkExportZoneAsia = findViewById(R.id.checkExportZoneAsia);
        checkExportZoneUtc = findViewById(R.id.checkExportZoneUtc);
        textStatus = findViewById(R.id.textPdfStatus);

        // 默认值以 Settings 为准
        Settings prefs = Settings.get(this);

        // 排版样式
        spinnerExportStyle.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item,
                new String[]{
                        getString(R.string.pdf_style_parchment),
                        getString(R.string.pdf_style_atlas),
                        getString(R.string.pdf_style_print),
                }));
        // Clamped to 0–2 because the adapter holds exactly three styles; an out-of-range stored
        // value selects the first one.
        int styleIdx = prefs.pdf_style;
        if (styleIdx < 0 || styleIdx > 2) styleIdx = 0;
        spinnerExportStyle.setSelection(styleIdx);

        // 勾选态一律从 Settings 同步
        checkExportMidday.setChecked(prefs.output_midday);
        checkExportDayLength.setChecked(prefs.output_day_length);
        checkExportMoon.setChecked(prefs.output_moon);
        checkExportSunDetails.setChecked(prefs.output_sun_details);
        checkExportEquinox.setChecked(prefs.output_equinox);
        checkExportSolstice.setChecked(prefs.output_solstice);
        checkExportAgni.setChecked(prefs.output_agni);
        checkExportUtc.setChecked(prefs.output_utc);
        // 区域显示掩码拆成 4 枚复选框
        checkExportZoneEast.setChecked((prefs.output_zones & 1) != 0);
        checkExportZoneWest.setChecked((prefs.output_zones & 2) != 0);
        checkExportZoneAsia.setChecked((prefs.output_zones & 4) != 0);
        checkExportZoneUtc.setChecked((prefs.output_zones & 8) != 0);

        // 快捷 Tab
        TextView[] tabs = new TextView[]{tabWeek, tabMonth, tabYear, tabFullMonth, tabFullYear, tabCustom};
        for (int i = 0; i < tabs.length; i++) {
            // Copies the loop index into a final local so each anonymous listener captures its own
            // tab number.
            final int pick = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    quick = pick;
                    // Custom keeps whatever dates are already typed; every other tab overwrites
                    // both fields.
                    if (quick != QUICK_CUSTOM) applyQuick();
                    refreshTabs();
                    clearStatus();
                }
            });
        }
        btnPickFrom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickDate(editFrom); }
        });
        btnPickTo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickDate(editTo); }
        });

        // 点击展开/折叠下半字段区
        toggleExportFields.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The triangle indicator follows this flag, pointing up while the fields are open
                // and down while they are folded.
                fieldsExpanded = !fieldsExpanded;
                fieldsArea.setVisibility(fieldsExpanded ? View.VISIBLE : View.GONE);
                textFieldsIndicator.setText(fieldsExpanded ? "\u25B2" : "\u25BC");
            }
        });

        // 手输日期即自定义
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Runs before the programmatic check so the day count also refreshes when
                // applyQuick fills the fields.
                updateRangeDays();
                if (programmatic) return;
                // Only user edits reach this point; switching to custom once is enough, so later
                // keystrokes skip refreshTabs.
                if (quick != QUICK_CUSTOM) { quick = QUICK_CUSTOM; refreshTabs(); }
                clearStatus();
            }
        };
        editFrom.addTextChangedListener(watcher);
        editTo.addTextChangedListener(watcher);

        findViewById(R.id.btnExportCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
        findViewById(R.id.btnExportCsv).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit("csv"); }
        });
        findViewById(R.id.btnExportPdf).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit("pdf"); }
        });

        // Fills the fields for the starting tab; the watcher is already attached, but programmatic
        // stops it from switching to custom.
        applyQuick();
        refreshTabs();
        updateRangeDays();
    }

    /** 把快捷 Tab 对应的日期区间写进 EditText */
    private void applyQuick() {
        // Custom has no preset range, so the fields are left as typed.
        if (quick == QUICK_CUSTOM) return;
        long todayJdn = todayJdn();
        int[] t = Dates.ymdFromJdn(todayJdn);
        int fy = t[0], fm = t[1], fd = t[2];
        // Default range, used unchanged by QUICK_MONTH: today through the last day of this month,
        // e.g. 2024-02-10 gives 2024-02-10 to 2024-02-29.
        int ty = fy, tm = fm, td = daysInMonth(fy, fm);

        if (quick == QUICK_WEEK) {
            // 本周：未来 7 天（含今天）
            long endJdn = todayJdn + 6;
            // Working in JDN lets the span cross month and year ends, e.g. 2024-12-28 gives
            // 2024-12-28 to 2025-01-03.
            int[] e = Dates.ymdFromJdn(endJdn);
            ty = e[0]; tm = e[1]; td = e[2];
        } else if (quick == QUICK_YEAR) {
            // With no requested year, or with the current one, the range starts today rather than
            // on January 1.
            if (initYear == 0 || initYear == t[0]) {
                // 今年：从今天到年底
                tm = 12; td = 31;
            } else {
                // A different requested year covers that whole calendar year, e.g. initYear 2030
                // gives 2030-01-01 to 2030-12-31.
                fy = initYear; fm = 1; fd = 1; ty = initYear; tm = 12; td = 31;
            }
        } else if (quick == QUICK_FULL_MONTH) {
            // 下个月整月
            fm = t[1] + 1;
            // December rolls over to January of the next year, e.g. today 2024-12-05 gives
            // 2025-01-01 to 2025-01-31.
            if (fm > 12) { fy++; fm = 1; }
            fd = 1; ty = fy; tm = fm; td = daysInMonth(fy, fm);
        } else if (quick == QUICK_FULL_YEAR) {
            // 明年整年
            int y = Math.min(2150, t[0] + 1);
            // The year is capped at 2150 so parseDate still accepts the result; during 2150 this
            // tab shows 2150 itself.
            fy = y; fm = 1; fd = 1; ty = y; tm = 12; td = 31;
        }

        // Set around both setText calls so the watcher does not treat them as a manual edit and
        // flip the tab to custom. The watcher still recounts after each call, and between the two
        // calls editTo holds its old value, so the count briefly reflects the new start with the
        // old end.
        programmatic = true;
        editFrom.setText(formatDate(fy, fm, fd));
        editTo.setText(formatDate(ty, tm, td));
        programmatic = false;
        updateRangeDays();
    }

    /**
     * Exactly one tab ends up highlighted, because quick equals exactly one of the constants.
     */
    private void refreshTabs() {
        setTab(tabWeek, quick == QUICK_WEEK);
        setTab(tabMonth, quick == QUICK_MONTH);
        setTab(tabYear, quick == QUICK_YEAR);
        setTab(tabFullMonth, quick == QUICK_FULL_MONTH);
        setTab(tabFullYear, quick == QUICK_FULL_YEAR);
        setTab(tabCustom, quick == QUICK_CUSTOM);
    }

    private void setTab(TextView tab, boolean selected) {
        // Selected tabs get the accent background with on-accent text; the others take the
        // unselected look.
        tab.setBackgroundResource(selected ? R.drawable.tab_sel : R.drawable.tab_unsel);
        tab.setTextColor(getResources().getColor(selected ? R.color.on_accent : R.color.text2));
    }

    /** 启动系统日期选择器，结果写回 target */
    private void pickDate(final EditText target) {
        // Opens the dialog on the date already in the field, or on today when the field does not
        // parse.
        int[] ymd = parseDate(target.getText().toString().trim());
        if (ymd == null) ymd = Dates.ymdFromJdn(todayJdn());
        DatePickerDialog dlg = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker view, int y, int m, int d) {
                        // The picker's month is zero-based, hence the -1 when opening and the +1
                        // here. The year is clamped into 1900–2150 so the written text passes
                        // parseDate.
                        int cy = Math.max(1900, Math.min(2150, y));
                        target.setText(formatDate(cy, m + 1, d));
                        quick = QUICK_CUSTOM;
                        refreshTabs();
                        clearStatus();
                    }
                }, ymd[0], ymd[1] - 1, ymd[2]);
        dlg.show();
    }

    /** 同步显示选中区间天数；非法时给出明确提示 */
    private void updateRangeDays() {
        // Both fields must parse; any failure shows the invalid-date message in amber and skips
        // counting.
        int[] f = parseDate(editFrom.getText().toString().trim());
        int[] t = parseDate(editTo.getText().toString().trim());
        if (f == null || t == null) {
            textRangeDays.setText(R.string.pdf_invalid_date);
            textRangeDays.setTextColor(getResources().getColor(R.color.amber));
            return;
        }
        // The count comes from ExportSpec, so the label agrees with the check in submit; an end
        // before the start gives days ≤ 0 and the invalid-range message.
        long days = ExportSpec.countDays(f[0], f[1], f[2], t[0], t[1], t[2]);
        if (days <= 0) {
            textRangeDays.setText(R.string.pdf_invalid_range);
            textRangeDays.setTextColor(getResources().getColor(R.color.amber));
        } else if (days > MAX_EXPORT_DAYS) {
            // A span over MAX_EXPORT_DAYS is only flagged here; submit is where it is refused.
            textRangeDays.setText(R.string.export_days_too_many);
            textRangeDays.setTextColor(getResources().getColor(R.color.amber));
        } else {
            textRangeDays.setText(String.format(getString(R.string.export_days_count), days));
            textRangeDays.setTextColor(getResources().getColor(R.color.text2));
        }
    }

    /** 校验 → 回传 ExportSpec 与导出格式 */
    private void submit(String format) {
        // Repeats the three checks of updateRangeDays because the export buttons stay clickable
        // whatever the label shows; each failure writes to the status line and returns without
        // setting a result.
        int[] f = parseDate(editFrom.getText().toString().trim());
        int[] t = parseDate(editTo.getText().toString().trim());
        if (f == null || t == null) {
            showStatus(getString(R.string.pdf_invalid_date));
            return;
        }
        long days = ExportSpec.countDays(f[0], f[1], f[2], t[0], t[1], t[2]);
        if (days <= 0) {
            showStatus(getString(R.string.pdf_invalid_range));
            return;
        }
        if (days > MAX_EXPORT_DAYS) {
            showStatus(getString(R.string.export_days_too_many));
            return;
        }

        // 4 枚区域勾选 → 区域位掩码
        int zoneMask = 0;
        // Same bit layout as the mask split in onCreate.
        if (checkExportZoneEast.isChecked()) zoneMask |= 1;
        if (checkExportZoneWest.isChecked()) zoneMask |= 2;
        if (checkExportZoneAsia.isChecked()) zoneMask |= 4;
        if (checkExportZoneUtc.isChecked()) zoneMask |= 8;

        // The spinner position is passed straight through as the style index 0–2.
        int styleIdx = spinnerExportStyle.getSelectedItemPosition();
        ExportSpec spec = new ExportSpec(f[0], f[1], f[2], t[0], t[1], t[2], styleIdx,
                checkExportMidday.isChecked(),
                checkExportDayLength.isChecked(),
                checkExportMoon.isChecked(),
                checkExportSunDetails.isChecked(),
                checkExportEquinox.isChecked(),
                checkExportSolstice.isChecked(),
                checkExportAgni.isChecked(),
                zoneMask,
                checkExportUtc.isChecked());

        Intent out = new Intent();
        // The caller receives the spec fields plus EXTRA_FORMAT, which is "csv" or "pdf" depending
        // on the button, under RESULT_OK.
        ExportSpec.writeToIntent(spec, out);
        out.putExtra(EXTRA_FORMAT, format);
        setResult(RESULT_OK, out);
        finish();
    }

    /** 回传的导出格式："pdf" 或 "csv" */
    public static final String EXTRA_FORMAT = "export_format";

    private void showStatus(String msg) { textStatus.setText(msg); }

    /**
     * Called on tab taps, picker results and typed edits, so an earlier validation message does
     * not linger after the input changes.
     */
    private void clearStatus() { textStatus.setText(""); }

    /** 当前"今天"的本地日 JDN，用 Settings 的本地时区判定 */
    private long todayJdn() {
        Settings prefs = Settings.get(this);
        double jdNow = nowJd();
        // nowJd is in UTC; the Settings offset and DST rule shift it to local time before the day
        // is taken.
        double offh = SunCore.utcOffsetSeconds(prefs.utc_offset, prefs.dst_rule, jdNow) / 3600.0;
        double localJd = jdNow + offh / 24.0;
        // Julian days begin at noon, so adding 0.5 moves the boundary to local midnight; e.g.
        // local JD 2460000.6, just after midnight, becomes floor(2460001.1) = 2460001.
        return (long) Math.floor(localJd + 0.5);
    }

    private static double nowJd() {
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Fractional hour of the current UTC time, including milliseconds; Calendar.MONTH is
        // zero-based, hence the +1 below.
        double hours = u.get(Calendar.HOUR_OF_DAY) + u.get(Calendar.MINUTE) / 60.0
                + u.get(Calendar.SECOND) / 3600.0
                + u.get(Calendar.MILLISECOND) / 3600000.0;
        return SunCore.jdFromCivil(u.get(Calendar.YEAR), u.get(Calendar.MONTH) + 1,
                u.get(Calendar.DAY_OF_MONTH), hours);
    }

    private static String formatDate(int y, int m, int d) {
        // Locale.US keeps the digits ASCII, so the text always parses back through parseDate.
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    /** 解析严格 "YYYY-MM-DD"；非法 / 越界返回 null */
    private static int[] parseDate(String s) {
        // The length, dash positions and digit-only checks come first, so the arithmetic below
        // only ever sees digits; "2024-2-05" already fails on length.
        if (s == null || s.length() != 10 || s.charAt(4) != '-' || s.charAt(7) != '-') return null;
        for (int i = 0; i < 10; i++) {
            if (i == 4 || i == 7) continue;
            char c = s.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        int y = (s.charAt(0) - '0') * 1000 + (s.charAt(1) - '0') * 100
                + (s.charAt(2) - '0') * 10 + (s.charAt(3) - '0');
        int m = (s.charAt(5) - '0') * 10 + (s.charAt(6) - '0');
        int d = (s.charAt(8) - '0') * 10 + (s.charAt(9) - '0');
        // Years 1900–2150 match the clamps in pickDate and applyQuick.
        if (y < 1900 || y > 2150 || m < 1 || m > 12) return null;
        // The day is checked against the real month length, e.g. "2023-02-29" fails because
        // February 2023 has 28 days.
        if (d < 1 || d > daysInMonth(y, m)) return null;
        return new int[]{y, m, d};
    }

    static int daysInMonth(int y, int m) {
        switch (m) {
            case 4: case 6: case 9: case 11: return 30;
            // Gregorian leap rule: 1900 and 2100 give 28, while 2000 and 2024 give 29.
            case 2: return ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) ? 29 : 28;
            default: return 31;
        }
    }
}
