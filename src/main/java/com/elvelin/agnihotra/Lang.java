/*
 * Maps between the app's language indexes, locale codes and display labels, and applies the chosen
 * language and text size to a Context. Indexes 0 to 23 address CODES, ENDONYMS, SUBTITLES and
 * SHORT_CODES in parallel, so all four arrays and the int constants must keep the same order and
 * COUNT. Out-of-range values, FOLLOW_SYSTEM included, fall back to English in the label getters
 * and localeOf, while effective resolves them from the OS locale through systemLocale and
 * fromSystem. apply combines effective and localeOf to build a configuration context.
 */
package com.elvelin.agnihotra;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Application-supported languages. English is the fallback for every other
 * system locale.
 */
public final class Lang {
    private Lang() {}

    public static final int FOLLOW_SYSTEM = -1;

    /**
     * Indonesian is stored as "in"; fromSystem accepts both "id" and "in" for ID.
     */
    private static final String[] CODES = {
        "de", "en", "es", "fr", "pt", "it", "hi", "ru", "zh", "ja",
        "ko", "ar", "nl", "pl", "tr", "in", "uk", "vi", "mr", "bn",
        "ta", "te", "gu", "kn"
    };

    public static final int DE = 0, EN = 1, ES = 2, FR = 3, PT = 4, IT = 5, HI = 6,
            RU = 7, ZH = 8, JA = 9, KO = 10, AR = 11, NL = 12, PL = 13, TR = 14,
            ID = 15, UK = 16, VI = 17, MR = 18, BN = 19, TA = 20, TE = 21,
            GU = 22, KN = 23;
    public static final int COUNT = 24;

    /**
     * Returns a copy, so callers cannot reorder the table the indexes rely on.
     */
    public static String[] codes() { return CODES.clone(); }

    /** Language names in their own script (endonyms). */
    public static final String[] ENDONYMS = {
        "Deutsch", "English", "Español", "Français", "Português", "Italiano",
        "हिन्दी", "Русский", "中文 (简体)", "日本語", "한국어", "العربية",
        "Nederlands", "Polski", "Türkçe", "Bahasa Indonesia", "Українська",
        "Tiếng Việt", "मराठी", "বাংলা", "தமிழ்", "తెలుగు", "ગુજરાતી", "ಕನ್ನಡ"
    };

    public static final String[] SUBTITLES = {
        "German", "English", "Spanish", "French", "Portuguese", "Italian", "Hindi",
        "Russian", "Chinese (Simplified)", "Japanese", "Korean", "Arabic", "Dutch",
        "Polish", "Turkish", "Indonesian", "Ukrainian", "Vietnamese", "Marathi",
        "Bengali", "Tamil", "Telugu", "Gujarati", "Kannada"
    };

    public static final String[] SHORT_CODES = {
        "DE", "EN", "ES", "FR", "PT", "IT", "HI", "RU", "ZH", "JA",
        "KO", "AR", "NL", "PL", "TR", "ID", "UK", "VI", "MR", "BN",
        "TA", "TE", "GU", "KN"
    };

    /**
     * endonym(-1) gives "English": FOLLOW_SYSTEM and any other bad index read the EN slot.
     */
    public static String endonym(int lang) { return ENDONYMS[lang < 0 || lang >= COUNT ? EN : lang]; }
    public static String subtitle(int lang) { return SUBTITLES[lang < 0 || lang >= COUNT ? EN : lang]; }
    public static String shortCode(int lang) { return SHORT_CODES[lang < 0 || lang >= COUNT ? EN : lang]; }

    /** The OS locale, read from the real system configuration (not our override). */
    public static Locale systemLocale() {
        // Resources.getSystem() carries the device configuration, not the one apply builds for app
        // contexts; on any failure the fallback is Locale.getDefault, which after apply reflects
        // the app's chosen locale rather than the OS one.
        try {
            Configuration sys = Resources.getSystem().getConfiguration();
            if (Build.VERSION.SDK_INT >= 24) {
                if (!sys.getLocales().isEmpty()) {
                    Locale l = sys.getLocales().get(0);
                    if (l != null) return l;
                }
            } else if (sys.locale != null) {
                return sys.locale;
            }
        } catch (Throwable ignored) {}
        Locale d = Locale.getDefault();
        return d != null ? d : Locale.ENGLISH;
    }

    public static Locale localeOf(int lang) {
        if (lang == EN || lang < 0 || lang >= COUNT) return Locale.ENGLISH;
        // Language-only locale: ZH gives new Locale("zh") with no region or script.
        return new Locale(CODES[lang]);
    }

    public static int fromSystem() {
        String code = systemLocale().getLanguage();
        if (code == null) return EN;
        // Folded with Locale.ROOT so matching does not depend on the default locale; any unlisted
        // language, such as "sv", ends as EN.
        code = code.toLowerCase(Locale.ROOT);
        if ("de".equals(code)) return DE;
        if ("en".equals(code)) return EN;
        if ("es".equals(code)) return ES;
        if ("fr".equals(code)) return FR;
        if ("pt".equals(code)) return PT;
        if ("it".equals(code)) return IT;
        if ("hi".equals(code)) return HI;
        if ("ru".equals(code)) return RU;
        if ("zh".equals(code)) return ZH;
        if ("ja".equals(code)) return JA;
        if ("ko".equals(code)) return KO;
        if ("ar".equals(code)) return AR;
        if ("nl".equals(code)) return NL;
        if ("pl".equals(code)) return PL;
        if ("tr".equals(code)) return TR;
        if ("id".equals(code) || "in".equals(code)) return ID;
        if ("uk".equals(code)) return UK;
        if ("vi".equals(code)) return VI;
        if ("mr".equals(code)) return MR;
        if ("bn".equals(code)) return BN;
        if ("ta".equals(code)) return TA;
        if ("te".equals(code)) return TE;
        if ("gu".equals(code)) return GU;
        if ("kn".equals(code)) return KN;
        return EN;
    }

    public static int effective(int lang) {
        // FOLLOW_SYSTEM and every other out-of-range value are resolved against the OS language on
        // each call.
        if (lang < 0 || lang >= COUNT) return fromSystem();
        return lang;
    }

    /**
     * Returns a context configured for the chosen language (or the system's)
     * and the configured text size; also sets the default locale.
     */
    public static Context apply(Context ctx, int lang) {
        lang = effective(lang);
        Locale target = localeOf(lang);
        // Sets the JVM default as well, so later formatting without an explicit locale follows the
        // chosen language.
        Locale.setDefault(target);
        Resources res = ctx.getResources();
        // Copy the configuration so the context's own Resources stay unchanged.
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= 24) config.setLocale(target);
        else config.locale = target;
        // Text size tier 0 follows the system font scale.
        int tier = 0;
        if (ctx != null) {
            try {
                // Any failure reading settings leaves tier 0.
                tier = Settings.get(ctx).text_size;
            } catch (Throwable ignored) {}
        }
        float scale;
        if (tier == 0) {
            scale = 1.0f;
            try {
                scale = Resources.getSystem().getConfiguration().fontScale;
            } catch (Throwable ignored) {}
        } else {
            scale = Settings.fontScaleOf(tier);
        }
        // A non-positive scale falls back to 1.0.
        config.fontScale = scale > 0f ? scale : 1.0f;
        // Only the returned context carries the language and scale; callers such as
        // attachBaseContext must use it in place of ctx.
        return ctx.createConfigurationContext(config);
    }

    /** Labels for the language picker: index 0 follows the system, then the endonyms. */
    public static String[] pickerLabels(Context ctx) {
        // Slot 0 is follow-system and slot i is language i-1, the same mapping the picker uses.
        String[] out = new String[COUNT + 1];
        out[0] = ctx.getString(R.string.follow_system);
        System.arraycopy(ENDONYMS, 0, out, 1, COUNT);
        return out;
    }
}
