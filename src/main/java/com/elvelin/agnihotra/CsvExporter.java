/*
 * Writes a day-by-day CSV table for a date range to the caller's stream. write checks the
 * arguments and the day count, emits a UTF-8 BOM, picks the column separator from the locale's
 * decimal separator, then writes five metadata lines, a header row from buildHeaders and one row
 * per day from buildRow. buildHeaders and buildRow test the same ExportSpec flags in the same
 * order, so each cell lands under its own header. Every row goes through writeCsvRow and
 * csvEscape; the stream is flushed but never closed.
 */
package com.elvelin.agnihotra;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Генератор CSV (UTF-8 с BOM).
 *
 * <p>Строит таблицу дней периода с локализованными заголовками. Каждый
 * временной столбец приведён к выбранному в ExportSpec (местное/UTC) поясу.
 *
 * <p>Разделитель колонок зависит от десятичного разделителя локали
 * (см. {@link Fmt#decimalSep(Context)}):
 *   <ul>
 *     <li>десятичная запятая → ';'</li>
 *     <li>иначе → ','</li>
 *   </ul>
 */
public final class CsvExporter {

    private CsvExporter() {}

    public static void write(Context ctx, Settings s, ExportSpec spec,
                             OutputStream out) throws IOException {
        // Null arguments are rejected before any byte is written, so a bad call leaves the stream
        // untouched.
        if (ctx == null || s == null || spec == null || out == null) {
            throw new IllegalArgumentException("CsvExporter.write: null argument");
        }
        // Контекст для строк — в языке s.lang.
        final Context lc = Lang.apply(ctx, s.lang);

        long jdStart = Dates.jdn(spec.fromYear, spec.fromMonth, spec.fromDay);
        long jdEnd   = Dates.jdn(spec.toYear,   spec.toMonth,   spec.toDay);
        // The range is inclusive: 1 to 31 January gives 31 - 0 + 1 = 31 days. A reversed range
        // gives zero or less and fails before the BOM is written.
        long days = jdEnd - jdStart + 1;
        if (days < 1 || days > ExportSpec.MAX_EXPORT_DAYS) {
            throw new IOException("Invalid export day count: " + days);
        }

        // BOM UTF-8.
        out.write(0xEF); out.write(0xBB); out.write(0xBF);

        // Разделитель колонок — по десятичному разделителю локали:
        // если Fmt.decimalSep = ',', CSV-разделителем делаем ';', иначе ','.
        final char sep = (Fmt.decimalSep(lc) == ',') ? ';' : ',';
        // The BOM bytes have already gone to the raw stream, so they come before all text the
        // writer produces.
        OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        BufferedWriter bw = new BufferedWriter(osw, 16 * 1024);

        // Шаг 1: шапка с метаданными.
        String[] meta = heading(lc, s, spec, days);
        // These indices follow the fixed order of the array built in heading.
        String title = meta[0], period = meta[1], zone = meta[2], lat = meta[3], lon = meta[4];

        bw.write(lc.getString(R.string.csv_title, title)); bw.write('\n');
        bw.write("# " + lc.getString(R.string.pdf_period_label) + ": " + period); bw.write('\n');
        bw.write(lc.getString(R.string.csv_zone, zone)); bw.write('\n');
        bw.write(lc.getString(R.string.csv_lat, lat)); bw.write('\n');
        bw.write(lc.getString(R.string.csv_lon, lon)); bw.write('\n');

        // Шаг 2: заголовок таблицы.
        List<String> headers = buildHeaders(lc, spec);
        // The header row is escaped like data rows, so a localized header containing the separator
        // gets quoted.
        writeCsvRow(bw, headers, sep);

        // Шаг 3: данные — по дню.
        for (long jd = jdStart; jd <= jdEnd; jd++) {
            // jd runs inclusively from jdStart to jdEnd, which gives exactly the validated number
            // of data rows.
            writeCsvRow(bw, buildRow(lc, s, spec, jd), sep);
        }

        // Without this flush, up to 16 KB of buffered text would never reach out, because the
        // writer is not closed here.
        bw.flush();
        out.flush();
    }

    /** The export's heading: title with the place, period with the day count, zone, latitude, longitude. */
    static String[] heading(Context lc, Settings s, ExportSpec spec, long days) {
        String place = ExportSpec.placeLabel(lc, s);
        String title = lc.getString(R.string.app_title)
                + (place.isEmpty() ? "" : " - " + place);
        String period = ExportSpec.ymdIso(spec.fromYear, spec.fromMonth, spec.fromDay)
                + " - "
                + ExportSpec.ymdIso(spec.toYear, spec.toMonth, spec.toDay)
                + " (" + lc.getString(R.string.export_days_count, (int) days) + ")";
        String zone = ExportSpec.timezoneSummary(lc, s, spec.useUtc);
        // Latitude is shown as a rounded whole degree plus a hemisphere word: -33.87 gives "34° "
        // plus the south string. Exactly 0 counts as north, and the same rule applies to longitude
        // and east.
        String lat = Math.round(Math.abs(s.lat)) + "° "
                + lc.getString(s.lat >= 0 ? R.string.north : R.string.south);
        String lon = Math.round(Math.abs(s.lon)) + "° "
                + lc.getString(s.lon >= 0 ? R.string.east  : R.string.west);
        return new String[]{title, period, zone, lat, lon};
    }

    /** One day of the export: the cells under the headers of {@link #buildHeaders}. */
    static List<String> buildRow(Context lc, Settings s, ExportSpec spec, long jd) {
        List<String> row = new ArrayList<>(24);
        int[] ymd = Dates.ymdFromJdn(jd);
        int year = ymd[0], month = ymd[1], day = ymd[2];

        double[] d = null;
        // Any Throwable from the calculation becomes null, so a failing day yields placeholder
        // cells instead of stopping the export. ok also requires at least 26 values, which covers
        // every index read below (up to 21).
        try {
            d = SunCore.displayDay(
                    year, month, day,
                    s.lat, s.lon, s.height_m,
                    s.utc_offset, s.dst_rule,
                    s.at_am.offset_sec, s.at_pm.offset_sec);
        } catch (Throwable t) {
            d = null;
        }
        boolean ok = (d != null && d.length >= 26);

        // Дата: строка ISO YYYY-MM-DD.
        row.add(ExportSpec.ymdIso(year, month, day));
        // День недели — локализованный.
        row.add(Fmt.weekdayByJdn(lc, jd, false));

        // Восход/Закат/Полдень.
        row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[0], spec.useUtc)) : "--:--:--");
        row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[1], spec.useUtc)) : "--:--:--");
        if (spec.showMidday) {
            row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[2], spec.useUtc)) : "--:--:--");
        }
        if (spec.showDayLength) {
            // Length is computed only when both times are numbers and sunset comes after sunrise:
            // 21600 s and 64800 s give 43200 / 3600 = 12.00, printed with the locale's decimal
            // separator.
            if (ok && !Double.isNaN(d[0]) && !Double.isNaN(d[1]) && d[1] > d[0]) {
                double lenH = (d[1] - d[0]) / 3600.0;
                row.add(Fmt.num(lc, lenH, 2));
            } else row.add("--");
        }

        // Луна.
        if (spec.showMoon) {
            // The phase value is truncated to an int; -1 is passed on when no value is available.
            int moonPhase = (ok && !Double.isNaN(d[13])) ? (int) d[13] : -1;
            row.add(ExportSpec.phaseEmoji(moonPhase));
            row.add(ExportSpec.phaseName(lc, moonPhase));
            // The fraction is shown as a whole percent: 0.734 × 100 rounds to "73%".
            row.add(ok && !Double.isNaN(d[11]) ? Math.round(d[11] * 100) + "%" : "--");
            row.add(ok && !Double.isNaN(d[12]) ? Fmt.num(lc, d[12], 1) : "--");
            row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[8], spec.useUtc)) : "--:--:--");
            row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[9], spec.useUtc)) : "--:--:--");
        }

        // Детали Солнца.
        if (spec.showSunDetails) {
            row.add(ok && !Double.isNaN(d[3]) ? Fmt.num(lc, d[3], 1) + "°" : "--");
            row.add(ok && !Double.isNaN(d[4]) ? Math.round(d[4]) + "°" : "--");
            row.add(ok && !Double.isNaN(d[5]) ? Math.round(d[5]) + "°" : "--");
        }

        // Сезоны.
        if (spec.showEquinox) {
            row.add(String.valueOf(Seasons.daysUntilEquinox(year, month, day)));
        }
        if (spec.showSolstice) {
            row.add(String.valueOf(Seasons.daysUntilSolstice(year, month, day)));
        }

        // Агнихотра.
        if (spec.showAgni) {
            row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[6], spec.useUtc)) : "--:--:--");
            row.add(ok ? ExportSpec.hms(ExportSpec.resolveTime(s, year, month, day, d[7], spec.useUtc)) : "--:--:--");
        }

        // Доп. зоны.
        for (int zi = 0; zi < 4; zi++) {
            // Bit zi of zonesMask switches on an extra zone. Mask 5 (binary 101) selects zones 0
            // and 2, and each adds two cells, d[14+zi] and d[18+zi]. These cells bypass
            // resolveTime, so useUtc does not apply to them.
            if ((spec.zonesMask & (1 << zi)) == 0) continue;
            row.add(ok ? ExportSpec.hms(d[14 + zi]) : "--:--:--");
            row.add(ok ? ExportSpec.hms(d[18 + zi]) : "--:--:--");
        }

        return row;
    }

    // ===== Построение заголовков =====
    static List<String> buildHeaders(Context lc, ExportSpec spec) {
        // Columns must be added in the same order and under the same conditions as in buildRow, or
        // cells shift under the wrong headers.
        List<String> h = new ArrayList<>(24);
        // The UTC marker is appended only to the time columns that buildRow converts with
        // resolveTime.
        String utcSuffix = spec.useUtc ? (" (" + lc.getString(R.string.pdf_zone_utc) + ")") : "";
        h.add(lc.getString(R.string.date));
        h.add(lc.getString(R.string.csv_col_weekday));
        h.add(lc.getString(R.string.sunrise) + utcSuffix);
        h.add(lc.getString(R.string.sunset) + utcSuffix);
        if (spec.showMidday)    h.add(lc.getString(R.string.midday) + utcSuffix);
        if (spec.showDayLength) h.add(lc.getString(R.string.day_length) + " (" + lc.getString(R.string.unit_hour_short) + ")");
        if (spec.showMoon) {
            h.add(lc.getString(R.string.pdf_section_moon));
            h.add(lc.getString(R.string.pdf_col_phase));
            h.add(lc.getString(R.string.pdf_col_illum));
            h.add(lc.getString(R.string.pdf_col_age) + " (" + lc.getString(R.string.day_word) + ")");
            h.add(lc.getString(R.string.pdf_col_moonrise) + utcSuffix);
            h.add(lc.getString(R.string.pdf_col_moonset) + utcSuffix);
        }
        if (spec.showSunDetails) {
            h.add(lc.getString(R.string.pdf_col_max_alt));
            h.add(lc.getString(R.string.pdf_col_rise_azimuth));
            h.add(lc.getString(R.string.pdf_col_set_azimuth));
        }
        if (spec.showEquinox)  h.add(lc.getString(R.string.pdf_col_equinox) + " (" + lc.getString(R.string.day_word) + ")");
        if (spec.showSolstice) h.add(lc.getString(R.string.pdf_col_solstice) + " (" + lc.getString(R.string.day_word) + ")");
        if (spec.showAgni) {
            h.add(lc.getString(R.string.pdf_col_agni_rise) + utcSuffix);
            h.add(lc.getString(R.string.pdf_col_agni_set) + utcSuffix);
        }
        // This is the same mask loop as in buildRow; ZONE_RES is indexed by the bit number, which
        // gives one name for both cells of a zone.
        for (int zi = 0; zi < 4; zi++) {
            if ((spec.zonesMask & (1 << zi)) == 0) continue;
            String zname = lc.getString(ExportSpec.ZONE_RES[zi]);
            h.add(zname + " " + lc.getString(R.string.sunrise));
            h.add(zname + " " + lc.getString(R.string.sunset));
        }
        return h;
    }

    // ===== RFC-4180 строки =====
    private static void writeCsvRow(BufferedWriter bw, List<String> row, char sep) throws IOException {
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) bw.write(sep);
            bw.write(csvEscape(row.get(i), sep));
        }
        bw.write('\n');
    }

    /**
     * A null cell becomes an empty field. Quoting happens only when the value contains the
     * separator, a double quote, CR or LF. With ';' as separator, "12,5" stays unquoted, while a"b
     * becomes "a""b".
     */
    private static String csvEscape(String s, char sep) {
        if (s == null) return "";
        boolean needQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == sep || c == '"' || c == '\n' || c == '\r') {
                needQuote = true;
                break;
            }
        }
        if (!needQuote) return s;
        // The extra 4 characters cover the two enclosing quotes and a couple of doubled quotes;
        // the builder grows if more are needed.
        StringBuilder sb = new StringBuilder(s.length() + 4);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append('"');
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }
}
