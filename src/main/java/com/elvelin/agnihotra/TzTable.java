/*
 * Maps lowercase two-letter country codes to a fixed hour offset, an integer rule value and a
 * display name, held in one static array that is never modified. Lookups scan that array through
 * byCountry, and the three accessor methods unwrap a single field from its result, turning a miss
 * into null. When a code has no entry, fallbackOffset derives a whole-hour offset from longitude
 * alone. The class holds no other state and cannot be instantiated.
 */
package com.elvelin.agnihotra;

public final class TzTable {

    private TzTable() {}

    /**
     * Immutable row of the table; offset is a double so fractional offsets such as 4.5 and 5.75
     * fit, and rule is kept as the raw integer from the table (values -1 through 3 appear) and is
     * only passed through by ruleOf.
     */
    private static final class Entry {
        final String cc;
        final double offset;
        final int rule;
        final String country;
        Entry(String cc, double offset, int rule, String country) {
            this.cc = cc; this.offset = offset; this.rule = rule; this.country = country;
        }
    }

    /**
     * Searched linearly from the start, so if a code were added twice the later row could never be
     * returned. Every code here is two lowercase letters, which is what byCountry requires for a
     * match.
     */
    private static final Entry[] TABLE = {
        // ── Europe ────────────────────────────────────────────────────────────
        new Entry("ad", 1,  0, "Andorra"),
        new Entry("al", 1,  0, "Albania"),
        new Entry("at", 1,  0, "Austria"),
        new Entry("ba", 1,  0, "Bosnia and Herzegovina"),
        new Entry("be", 1,  0, "Belgium"),
        new Entry("bg", 2,  0, "Bulgaria"),
        new Entry("ch", 1,  0, "Switzerland"),
        new Entry("cy", 2,  0, "Cyprus"),
        new Entry("cz", 1,  0, "Czechia"),
        new Entry("de", 1,  0, "Germany"),
        new Entry("dk", 1,  0, "Denmark"),
        new Entry("ee", 2,  0, "Estonia"),
        new Entry("es", 1,  0, "Spain"),
        new Entry("fi", 2,  0, "Finland"),
        new Entry("fr", 1,  0, "France"),
        new Entry("gb", 0,  0, "United Kingdom"),
        new Entry("gr", 2,  0, "Greece"),
        new Entry("hr", 1,  0, "Croatia"),
        new Entry("hu", 1,  0, "Hungary"),
        new Entry("ie", 0,  0, "Ireland"),
        new Entry("it", 1,  0, "Italy"),
        new Entry("li", 1,  0, "Liechtenstein"),
        new Entry("lt", 2,  0, "Lithuania"),
        new Entry("lu", 1,  0, "Luxembourg"),
        new Entry("lv", 2,  0, "Latvia"),
        new Entry("mc", 1,  0, "Monaco"),
        new Entry("md", 2,  0, "Moldova"),
        new Entry("me", 1,  0, "Montenegro"),
        new Entry("mk", 1,  0, "North Macedonia"),
        new Entry("mt", 1,  0, "Malta"),
        new Entry("nl", 1,  0, "Netherlands"),
        new Entry("no", 1,  0, "Norway"),
        new Entry("pl", 1,  0, "Poland"),
        new Entry("pt", 0,  0, "Portugal"),
        new Entry("ro", 2,  0, "Romania"),
        new Entry("rs", 1,  0, "Serbia"),
        new Entry("se", 1,  0, "Sweden"),
        new Entry("si", 1,  0, "Slovenia"),
        new Entry("sk", 1,  0, "Slovakia"),
        new Entry("sm", 1,  0, "San Marino"),
        new Entry("ua", 2,  0, "Ukraine"),
        new Entry("va", 1,  0, "Vatican City"),
        new Entry("xk", 1,  0, "Kosovo"),
        new Entry("by", 3, -1, "Belarus"),
        new Entry("is", 0, -1, "Iceland"),
        new Entry("ru", 3, -1, "Russia"),
        new Entry("tr", 3, -1, "Turkey"),
        // ── Americas ──────────────────────────────────────────────────────────
        new Entry("ag", -4,-1, "Antigua and Barbuda"),
        new Entry("ar", -3,-1, "Argentina"),
        new Entry("bo", -4,-1, "Bolivia"),
        new Entry("br", -3,-1, "Brazil"),
        new Entry("ca", -5, 1, "Canada"),
        new Entry("cl", -4,-1, "Chile"),
        new Entry("co", -5,-1, "Colombia"),
        new Entry("cr", -6,-1, "Costa Rica"),
        new Entry("cu", -5,-1, "Cuba"),
        new Entry("do", -4,-1, "Dominican Republic"),
        new Entry("ec", -5,-1, "Ecuador"),
        new Entry("gt", -6,-1, "Guatemala"),
        new Entry("hn", -6,-1, "Honduras"),
        new Entry("mx", -6,-1, "Mexico"),
        new Entry("ni", -6,-1, "Nicaragua"),
        new Entry("pa", -5,-1, "Panama"),
        new Entry("pe", -5,-1, "Peru"),
        new Entry("pr", -4,-1, "Puerto Rico"),
        new Entry("py", -4,-1, "Paraguay"),
        new Entry("sv", -6,-1, "El Salvador"),
        new Entry("tt", -4,-1, "Trinidad and Tobago"),
        new Entry("us", -5, 1, "United States"),
        new Entry("uy", -3,-1, "Uruguay"),
        new Entry("ve", -4,-1, "Venezuela"),
        // ── Africa ────────────────────────────────────────────────────────────
        new Entry("cd", 1,  -1, "DR Congo"),
        new Entry("ci", 0,  -1, "C\u00f4te d'Ivoire"),
        new Entry("dz", 1,  -1, "Algeria"),
        new Entry("eg", 2,  -1, "Egypt"),
        new Entry("et", 3,  -1, "Ethiopia"),
        new Entry("gh", 0,  -1, "Ghana"),
        new Entry("ke", 3,  -1, "Kenya"),
        new Entry("ma", 1,  -1, "Morocco"),
        new Entry("ng", 1,  -1, "Nigeria"),
        new Entry("sd", 2,  -1, "Sudan"),
        new Entry("tn", 1,  -1, "Tunisia"),
        new Entry("tz", 3,  -1, "Tanzania"),
        new Entry("ug", 3,  -1, "Uganda"),
        new Entry("za", 2,  -1, "South Africa"),
        new Entry("zm", 2,  -1, "Zambia"),
        new Entry("zw", 2,  -1, "Zimbabwe"),
        // ── Middle East & Asia ────────────────────────────────────────────────
        new Entry("ae", 4,  -1, "United Arab Emirates"),
        new Entry("af", 4.5,-1, "Afghanistan"),
        new Entry("am", 4,  -1, "Armenia"),
        new Entry("az", 4,  -1, "Azerbaijan"),
        new Entry("bd", 6,  -1, "Bangladesh"),
        new Entry("cn", 8,  -1, "China"),
        new Entry("ge", 4,  -1, "Georgia"),
        new Entry("hk", 8,  -1, "Hong Kong"),
        new Entry("id", 7,  -1, "Indonesia"),
        new Entry("il", 2,  -1, "Israel"),
        new Entry("in", 5.5,-1, "India"),
        new Entry("iq", 3,  -1, "Iraq"),
        new Entry("ir", 3.5,-1, "Iran"),
        new Entry("jo", 3,  -1, "Jordan"),
        new Entry("jp", 9,  -1, "Japan"),
        new Entry("kg", 6,  -1, "Kyrgyzstan"),
        new Entry("kh", 7,  -1, "Cambodia"),
        new Entry("kp", 9,  -1, "North Korea"),
        new Entry("kr", 9,  -1, "South Korea"),
        new Entry("kz", 5,  -1, "Kazakhstan"),
        new Entry("lk", 5.5,-1, "Sri Lanka"),
        new Entry("mm", 6.5,-1, "Myanmar"),
        new Entry("mn", 8,  -1, "Mongolia"),
        new Entry("mv", 5,  -1, "Maldives"),
        new Entry("my", 8,  -1, "Malaysia"),
        new Entry("np", 5.75,-1,"Nepal"),
        new Entry("ph", 8,  -1, "Philippines"),
        new Entry("pk", 5,  -1, "Pakistan"),
        new Entry("sa", 3,  -1, "Saudi Arabia"),
        new Entry("sg", 8,  -1, "Singapore"),
        new Entry("sy", 3,  -1, "Syria"),
        new Entry("th", 7,  -1, "Thailand"),
        new Entry("tj", 5,  -1, "Tajikistan"),
        new Entry("tm", 5,  -1, "Turkmenistan"),
        new Entry("tw", 8,  -1, "Taiwan"),
        new Entry("uz", 5,  -1, "Uzbekistan"),
        new Entry("vn", 7,  -1, "Vietnam"),
        new Entry("ye", 3,  -1, "Yemen"),
        // ── Oceania ───────────────────────────────────────────────────────────
        new Entry("au",10,  2,  "Australia"),
        new Entry("fj", 12,-1,  "Fiji"),
        new Entry("nc", 11,-1,  "New Caledonia"),
        new Entry("nz", 12,3,   "New Zealand"),
        new Entry("pg", 10,-1,  "Papua New Guinea"),
    };

    /**
     * Finds table entry by ISO 3166-1 alpha-2 country code (lowercase).
     * Returns null if not found.
     */
    public static Entry byCountry(String cc) {
        // Rejects null and any string that is not exactly two characters, including the empty
        // string, before scanning; this also keeps equals from being called with null.
        if (cc == null || cc.length() != 2) return null;
        // Comparison is case-sensitive, so "DE" finds nothing while "de" returns the Germany row;
        // callers must lowercase first.
        for (Entry e : TABLE) {
            if (e.cc.equals(cc)) return e;
        }
        // Reached for well-formed codes absent from the table, such as "zz"; callers can then use
        // fallbackOffset.
        return null;
    }

    /**
     * Returns boxed values so a miss can be null; unboxing the result straight into a double
     * without a null check throws NullPointerException for an unknown code. ruleOf and countryOf
     * follow the same pattern.
     */
    public static Double offsetOf(String cc)     { Entry e = byCountry(cc); return e == null ? null : e.offset; }
    public static Integer ruleOf(String cc)       { Entry e = byCountry(cc); return e == null ? null : e.rule; }
    public static String countryOf(String cc)     { Entry e = byCountry(cc); return e == null ? null : e.country; }

    /**
     * Returns timezone offset (hours) derived from longitude, rounded to nearest hour.
     *
     * @param lng longitude in degrees
     * @return timezone offset in hours
     */
    public static double fallbackOffset(double lng) {
        // Divides by 15 degrees per hour and rounds half up by adding 0.5 before floor. For
        // example, -74 gives -4.93 + 0.5 = -4.43, which floors to -5; 82.5 gives 5.5 + 0.5 = 6.
        // Exact halves move toward positive: 7.5 gives 1 and -7.5 gives 0. Longitude is not
        // range-checked, so 180 gives 12, -180 gives -12, and out-of-range input yields larger
        // offsets. The result is always a whole number, so half-hour zones like those in the table
        // cannot come from here.
        return Math.floor(lng / 15.0 + 0.5);
    }
}
