package com.elvelin.agnihotra;

import android.content.Context;

/**
 * Die Eingebauten Gong-Sounds. Acht Klangfamilien, sechs Anschlagsarten, vier Melodien —
 * zusammen 52 feste Klänge. Die Klänge stehen unter den Ressourcen {@code raw/}.
 */
public final class SoundLibrary {

    private SoundLibrary() { }

    /** Anschlagsarten: hoch, mittel, tief, Durakkord, Mollakkord, Wirbel; dazu die Melodie. */
    public static final int VAR_HIGH = 0, VAR_MID = 1, VAR_LOW = 2, VAR_MAJOR = 3,
            VAR_MINOR = 4, VAR_ROLL = 5, VAR_MELODY = 6;
    /** Acht Klangfamilien · sechs Anschlagsarten · vier Melodien. */
    public static final int CATEGORY_COUNT = 8;
    public static final int VARIATION_COUNT = 6;
    public static final int MELODY_COUNT = 4;
    /** 48 Anschläge + 4 Melodien = 52 Klänge. */
    public static final int COUNT = CATEGORY_COUNT * VARIATION_COUNT + MELODY_COUNT;

    /**
     * The order must match the family order inside each block of RES_IDS, because categoryOf's
     * result indexes this array directly.
     */
    private static final int[] CATEGORY_KEYS = {
            R.string.snd_bell, R.string.snd_bowl, R.string.snd_chime, R.string.snd_gong,
            R.string.snd_carillon, R.string.snd_ding, R.string.snd_wind_chime, R.string.snd_tibetan };

    /**
     * The order must match the VAR_ constants, because variationOf's result indexes this array.
     */
    private static final int[] VARIATION_KEYS = {
            R.string.snd_var_high, R.string.snd_var_mid, R.string.snd_var_low,
            R.string.snd_var_major, R.string.snd_var_minor, R.string.snd_var_roll };

    private static final int[] MELODY_KEYS = {
            R.string.snd_mel_morning, R.string.snd_mel_sunrise,
            R.string.snd_mel_fire, R.string.snd_mel_evening };

    /** Je Anschlagsart die acht Klangfamilien in fester Reihenfolge, danach die 4 Melodien. */
    private static final int[] RES_IDS = {
            R.raw.bell, R.raw.bowl, R.raw.chime, R.raw.gong,
            R.raw.carillon, R.raw.ding, R.raw.windchime, R.raw.tibetan,
            R.raw.bell_hi, R.raw.bowl_hi, R.raw.chime_hi, R.raw.gong_hi,
            R.raw.carillon_hi, R.raw.ding_hi, R.raw.windchime_hi, R.raw.tibetan_hi,
            R.raw.bell_lo, R.raw.bowl_lo, R.raw.chime_lo, R.raw.gong_lo,
            R.raw.carillon_lo, R.raw.ding_lo, R.raw.windchime_lo, R.raw.tibetan_lo,
            R.raw.bell_tri, R.raw.bowl_tri, R.raw.chime_tri, R.raw.gong_tri,
            R.raw.carillon_tri, R.raw.ding_tri, R.raw.windchime_tri, R.raw.tibetan_tri,
            R.raw.bell_tri_min, R.raw.bowl_tri_min, R.raw.chime_tri_min, R.raw.gong_tri_min,
            R.raw.carillon_tri_min, R.raw.ding_tri_min, R.raw.windchime_tri_min, R.raw.tibetan_tri_min,
            R.raw.bell_tri_roll, R.raw.bowl_tri_roll, R.raw.chime_tri_roll, R.raw.gong_tri_roll,
            R.raw.carillon_tri_roll, R.raw.ding_tri_roll, R.raw.windchime_tri_roll, R.raw.tibetan_tri_roll,
            R.raw.morgenruf, R.raw.sonnenaufgang, R.raw.feuersegen, R.raw.abendfrieden
    };

    /**
     * Must stay parallel to RES_IDS entry for entry and hold exactly COUNT items, since resIdOf
     * and fileNameOf index both arrays with the same sound id.
     */
    private static final String[] FILE_NAMES = {
            "bell", "bowl", "chime", "gong", "carillon", "ding", "windchime", "tibetan",
            "bell_hi", "bowl_hi", "chime_hi", "gong_hi", "carillon_hi", "ding_hi",
            "windchime_hi", "tibetan_hi",
            "bell_lo", "bowl_lo", "chime_lo", "gong_lo", "carillon_lo", "ding_lo",
            "windchime_lo", "tibetan_lo",
            "bell_tri", "bowl_tri", "chime_tri", "gong_tri", "carillon_tri", "ding_tri",
            "windchime_tri", "tibetan_tri",
            "bell_tri_min", "bowl_tri_min", "chime_tri_min", "gong_tri_min", "carillon_tri_min",
            "ding_tri_min", "windchime_tri_min", "tibetan_tri_min",
            "bell_tri_roll", "bowl_tri_roll", "chime_tri_roll", "gong_tri_roll",
            "carillon_tri_roll", "ding_tri_roll", "windchime_tri_roll", "tibetan_tri_roll",
            "morgenruf", "sonnenaufgang", "feuersegen", "abendfrieden"
    };

    /** Die Ressourcen-ID des Klangs; ein nicht vorhandener Sound liefert {@code -1}. */
    public static int resIdOf(int sound) {
        return isBuiltin(sound) ? RES_IDS[sound] : -1;
    }

    /** Der Dateiname des Klangs ohne Endung; ein nicht vorhandener Sound liefert {@code ""}. */
    public static String fileNameOf(int sound) {
        return isBuiltin(sound) ? FILE_NAMES[sound] : "";
    }

    /** Die Klangfamilie 0‑7, also die Glockenart unabhängig vom Anschlag ({@code -1} bei einer
     * Melodie oder einem eigenen Klang). */
    public static int categoryOf(int sound) {
        if (!isBuiltin(sound)) return -1;
        // Ids 0‑47 are laid out as variation * 8 + family, so 19 gives family 19 % 8 = 3. Ids from
        // 48 on are melodies and have no family.
        return sound >= CATEGORY_COUNT * VARIATION_COUNT ? -1 : sound % CATEGORY_COUNT;
    }

    /** Die Anschlagsart 0‑5, oder {@link #VAR_MELODY} bei einer Melodie
     * (und bei einem eigenen Klang). */
    public static int variationOf(int sound) {
        if (!isBuiltin(sound)) return VAR_MELODY;
        if (sound >= CATEGORY_COUNT * VARIATION_COUNT) return VAR_MELODY;
        // The quotient selects the block: the plain strikes 0‑7 give VAR_MID, the high ones 8‑15
        // VAR_HIGH, 19 / 8 = 2 gives VAR_LOW, and ids 40‑47 give 5, which falls to the default case.
        switch (sound / CATEGORY_COUNT) {
            case 0:  return VAR_MID;
            case 1:  return VAR_HIGH;
            case 2:  return VAR_LOW;
            case 3:  return VAR_MAJOR;
            case 4:  return VAR_MINOR;
            default: return VAR_ROLL;
        }
    }

    /** Der Anzeigename zum Sound: „Familie · Anschlagsart" bei den Anschlägen, der Melodiename bei einer Melodie. */
    public static String name(Context context, int sound) {
        // Any id outside 0‑51, including a negative one, is shown with the custom-sound name.
        if (!isBuiltin(sound)) return context.getString(R.string.snd_custom);
        if (variationOf(sound) == VAR_MELODY) {
            // Melodies start at 48, so sound 50 reads MELODY_KEYS[2].
            return context.getString(MELODY_KEYS[sound - CATEGORY_COUNT * VARIATION_COUNT]);
        }
        return context.getString(CATEGORY_KEYS[categoryOf(sound)]) + " · "
                + context.getString(VARIATION_KEYS[variationOf(sound)]);
    }

    /** Alle Klangnamen in Anzeigereihenfolge. */
    public static String[] names(Context context) {
        String[] all = new String[COUNT];
        // The array position equals the sound id, so a selection index can be passed straight to
        // play().
        for (int i = 0; i < COUNT; i++) all[i] = name(context, i);
        return all;
    }

    /** {@code true}, wenn die Kennung einen Eingebauten Klang meint statt eines eigenen. */
    public static boolean isBuiltin(int sound) {
        // This is the only range check. Every array lookup in this class relies on it to keep its
        // index valid.
        return sound >= 0 && sound < COUNT;
    }
}
