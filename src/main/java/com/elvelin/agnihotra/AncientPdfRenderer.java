package com.elvelin.agnihotra;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes the export as a PDF 1.4 file of its own making: A4 pages, the built-in Helvetica fonts
 * with WinAnsiEncoding, the heading of the CSV export and its table, one row a day, with the
 * table's header on every page and "page n of m" at the foot. The cells and headers come from
 * {@link CsvExporter}, so both exports show the same values.
 */
public final class AncientPdfRenderer {

    private AncientPdfRenderer() {}

    private static final float A4_SHORT = 595f, A4_LONG = 842f, MARGIN = 36f;

    /** Page, text, accent band, header fill and rule colours (RGB 0..1) per PDF style. */
    private static final float[][][] STYLES = {
            // parchment: a light cream page, dark brown text
            {{0.98f, 0.95f, 0.86f}, {0.29f, 0.18f, 0.08f}, null, {0.91f, 0.84f, 0.68f}, {0.72f, 0.60f, 0.42f}},
            // atlas: a white page, a coloured heading band and ruled rows
            {{1f, 1f, 1f}, {0.10f, 0.12f, 0.16f}, {0.16f, 0.33f, 0.55f}, {0.85f, 0.90f, 0.96f}, {0.70f, 0.75f, 0.82f}},
            // print: black on white, no fills
            {null, {0f, 0f, 0f}, null, null, {0f, 0f, 0f}}};

    /** The stream is flushed, not closed: the caller owns it. */
    public static void render(Context ctx, Settings s, ExportSpec spec, OutputStream out) throws IOException {
        if (ctx == null || s == null || spec == null || out == null) {
            throw new IllegalArgumentException("AncientPdfRenderer.render: null argument");
        }
        final Context lc = Lang.apply(ctx, s.lang);
        long jdStart = Dates.jdn(spec.fromYear, spec.fromMonth, spec.fromDay);
        long jdEnd = Dates.jdn(spec.toYear, spec.toMonth, spec.toDay);
        long days = jdEnd - jdStart + 1;
        if (days < 1 || days > ExportSpec.MAX_EXPORT_DAYS) {
            throw new IOException("Invalid export day count: " + days);
        }

        String[] meta = CsvExporter.heading(lc, s, spec, days);
        List<String> headers = CsvExporter.buildHeaders(lc, spec);
        List<List<String>> rows = new ArrayList<>((int) days);
        for (long jd = jdStart; jd <= jdEnd; jd++) rows.add(CsvExporter.buildRow(lc, s, spec, jd));
        // The moon's phase emoji has no WinAnsi glyph: its column stays out, and the phase name
        // beside it names the phase.
        if (spec.showMoon) {
            int moon = headers.indexOf(lc.getString(R.string.pdf_section_moon));
            headers.remove(moon);
            for (List<String> r : rows) r.remove(moon);
        }

        float[][] style = STYLES[spec.pdfStyle >= 0 && spec.pdfStyle < STYLES.length ? spec.pdfStyle : 0];
        // Wide tables turn the page to landscape; the font then shrinks until the table fits.
        int cols = headers.size();
        boolean landscape = cols > 8;
        float pageW = landscape ? A4_LONG : A4_SHORT, pageH = landscape ? A4_SHORT : A4_LONG;
        float[] widths = new float[cols];
        for (int c = 0; c < cols; c++) {
            widths[c] = textWidth(headers.get(c), 1f) * 1.1f;   // the header is bold
            for (List<String> r : rows) widths[c] = Math.max(widths[c], textWidth(r.get(c), 1f));
        }
        float unitSum = 0;
        for (float w : widths) unitSum += w;
        float gap = 6f;
        float font = Math.min(9f, (pageW - 2 * MARGIN - gap * cols) / unitSum);
        float rowH = font * 1.45f;

        float headingH = 4 * 16f + 12f;
        float tableTop = pageH - MARGIN;
        float footerY = MARGIN - 14f;
        int firstRows = Math.max(1, (int) ((tableTop - headingH - MARGIN) / rowH) - 1);
        int otherRows = Math.max(1, (int) ((tableTop - MARGIN) / rowH) - 1);
        int pages = rows.size() <= firstRows ? 1 : 1 + (rows.size() - firstRows + otherRows - 1) / otherRows;

        List<byte[]> contents = new ArrayList<>();
        int next = 0;
        for (int p = 0; p < pages; p++) {
            StringBuilder cs = new StringBuilder();
            if (style[0] != null) fillRect(cs, style[0], 0, 0, pageW, pageH);
            float y = tableTop;
            if (p == 0) {
                if (style[2] != null) fillRect(cs, style[2], 0, pageH - MARGIN - 26f, pageW, 40f);
                float[] titleColour = style[2] != null ? new float[]{1f, 1f, 1f} : style[1];
                text(cs, "F2", 16f, titleColour, MARGIN, y - 16f, meta[0]);
                y -= 24f + 12f;
                text(cs, "F1", 10f, style[1], MARGIN, y, lc.getString(R.string.pdf_period_label) + ": " + meta[1]);
                y -= 14f;
                text(cs, "F1", 10f, style[1], MARGIN, y, meta[2]);
                y -= 14f;
                text(cs, "F1", 10f, style[1], MARGIN, y, meta[3] + " · " + meta[4]);
                y = tableTop - headingH;
            }
            y = tableRow(cs, headers, widths, font, gap, y, rowH, pageW, style, true);
            int count = p == 0 ? firstRows : otherRows;
            for (int i = 0; i < count && next < rows.size(); i++, next++) {
                y = tableRow(cs, rows.get(next), widths, font, gap, y, rowH, pageW, style, false);
            }
            String foot = lc.getString(R.string.pdf_footer_page, p + 1, pages);
            text(cs, "F1", 8f, style[1], (pageW - textWidth(foot, 8f)) / 2f, footerY, foot);
            contents.add(winAnsi(cs.toString()));
        }
        writeDocument(out, contents, pageW, pageH);
        out.flush();
    }

    /** One table row at y (its top); returns the top of the next row. */
    private static float tableRow(StringBuilder cs, List<String> cells, float[] widths, float font,
                                  float gap, float y, float rowH, float pageW, float[][] style,
                                  boolean header) {
        if (header && style[3] != null) fillRect(cs, style[3], MARGIN, y - rowH, pageW - 2 * MARGIN, rowH);
        float x = MARGIN + gap / 2;
        float base = y - rowH + (rowH - font) / 2f + font * 0.22f;
        for (int c = 0; c < cells.size(); c++) {
            text(cs, header ? "F2" : "F1", font, style[1], x, base, cells.get(c));
            x += widths[c] * font + gap;
        }
        if (header || style[2] != null) {
            cs.append(String.format(Locale.US, "%.3f %.3f %.3f RG 0.4 w %.2f %.2f m %.2f %.2f l S\n",
                    style[4][0], style[4][1], style[4][2], MARGIN, y - rowH, pageW - MARGIN, y - rowH));
        }
        return y - rowH;
    }

    private static void fillRect(StringBuilder cs, float[] rgb, float x, float y, float w, float h) {
        cs.append(String.format(Locale.US, "%.3f %.3f %.3f rg %.2f %.2f %.2f %.2f re f\n",
                rgb[0], rgb[1], rgb[2], x, y, w, h));
    }

    private static void text(StringBuilder cs, String font, float size, float[] rgb, float x, float y, String s) {
        cs.append(String.format(Locale.US, "BT %.3f %.3f %.3f rg /%s %.2f Tf %.2f %.2f Td (",
                rgb[0], rgb[1], rgb[2], font, size, x, y));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')' || c == '\\') cs.append('\\');
            cs.append(c);
        }
        cs.append(") Tj ET\n");
    }

    /** Width of s in points at the given size, from Helvetica's metrics (digits 0.556 em). */
    private static float textWidth(String s, float size) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == ':' || c == '.' || c == ',' || c == 'i' || c == 'l' || c == '°') w += 0.28f;
            else if (Character.isUpperCase(c) || c == 'm' || c == 'w') w += 0.72f;
            else w += 0.556f;
        }
        return w * size;
    }

    /** WinAnsiEncoding's characters at 0x80..0x9F; the rest of the code page is Latin-1. */
    private static final String WIN_ANSI_80 =
            "\u20ac\u0000\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u0000\u017d\u0000"
            + "\u0000\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u0000\u017e\u0178";

    /** The text in WinAnsiEncoding; the minus sign becomes '-', another character outside it '?'. */
    private static byte[] winAnsi(String s) {
        byte[] b = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i) == '\u2212' ? '-' : s.charAt(i);
            int code;
            if (c == '\n' || (c >= 0x20 && c <= 0x7e) || (c >= 0xa0 && c <= 0xff)) code = c;
            else {
                int k = c == 0 ? -1 : WIN_ANSI_80.indexOf(c);
                code = k >= 0 ? 0x80 + k : '?';
            }
            // A surrogate pair (an emoji) is one character outside the code page: one '?'.
            if (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s.charAt(i - 1))) continue;
            b[n++] = (byte) code;
        }
        return java.util.Arrays.copyOf(b, n);
    }

    private static void writeDocument(OutputStream out, List<byte[]> contents, float pageW, float pageH)
            throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int pages = contents.size();
        // 1 catalog, 2 page tree, 3 and 4 fonts, then a page and its content per page.
        ascii(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(5 + 2 * p).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            object(pdf, offsets, String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.0f %.0f] "
                    + "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents %d 0 R >>", pageW, pageH, 6 + 2 * p));
            byte[] c = contents.get(p);
            offsets.add(pdf.size());
            ascii(pdf, (offsets.size()) + " 0 obj\n<< /Length " + c.length + " >>\nstream\n");
            pdf.write(c);
            ascii(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format(Locale.US, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        ascii(pdf, x.toString());
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        ascii(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String s) throws IOException {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) b[i] = (byte) s.charAt(i);
        pdf.write(b);
    }
}
