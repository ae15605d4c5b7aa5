/*
 * Holds every user setting as a public mutable field and persists them in one private
 * SharedPreferences file. get builds the object through load on first use and then hands the same
 * cached instance to every caller. load reads each key with the field's initial value as its
 * default and then runs normalize. save makes the given object the cached one and writes every key
 * back. copy gives an independent instance for editing, and nothing changes the cached settings
 * until that copy is passed to save. Booleans are stored as ints 0/1, and doubles are stored as
 * floats.
 */
package com.elvelin.agnihotra;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted user settings (location, reminders, sound, UI), backed by
 *  SharedPreferences. {@link #get} loads them once and caches the result. */
public final class Settings {
  /**
   * SharedPreferences file name used by both load and save; if it changes, load finds no keys and
   * every field falls back to its initial value.
   */
  private static final String PREFS = "AgnihotraZeitenV2";

  // --- location ---
  public double lat = 48.7749, lon = 9.1749, height_m = 0;
  /**
   * Stored under key "name"; lat and lon are stored as floats, so a round trip keeps only float
   * precision, which near 48 degrees is a step of about 4e-6 degrees.
   */
  public String name = "";
  /**
   * Holds one of the SRC_* constants declared below; load and save pass it through without
   * validation.
   */
  public int source = 0;            // SRC_*
  /**
   * Stored as a float under key "radius"; normalize does not range-check it.
   */
  public double loc_radius_m = 0;   // location radius in metres
  // --- time zone ---
  public double utc_offset = 1.0;   // hours
  /**
   * Holds one of the ST_DST_* constants, where ST_DST_NONE is -1; normalize does not check it.
   */
  public int dst_rule = 0;          // ST_DST_*
  // --- general options ---
  public boolean auto_tz = true;
  /**
   * Every boolean in this class is persisted as an int, and load treats any nonzero stored value
   * as true.
   */
  public boolean auto_locate = true;
  public boolean autostart = false;
  public boolean start_minimized = false;
  public boolean close_to_tray = true;

  // --- reminder groups: one lead time per reminder (sunrise / sunset) ---
  public LeadReminder prep_am = new LeadReminder(false, 10);
  /**
   * Default lead times are repeated as literals in load and normalize (10 for prep, 3 for light),
   * so a change here must be made there too.
   */
  public LeadReminder prep_pm = new LeadReminder(false, 10);
  public LeadReminder light_am = new LeadReminder(false, 3);
  public LeadReminder light_pm = new LeadReminder(false, 3);

  /**
   * One reminder toggle plus its lead time in minutes; normalize resets lead_min to the reminder's
   * default when it falls outside 0..180.
   */
  public static final class LeadReminder {
    public boolean on;
    public int lead_min;
    public LeadReminder(boolean on, int lead_min) { this.on = on; this.lead_min = lead_min; }
  }

  /** Reminder at the AM/PM time itself, shifted by its own offset in seconds. */
  public static final class TimeReminder {
    /**
     * offset_sec is kept within -3600..3600 seconds, one hour either way; normalize resets any
     * value outside that range to 0.
     */
    public boolean on;
    public int offset_sec;
    public TimeReminder(boolean on, int offset_sec) { this.on = on; this.offset_sec = offset_sec; }
  }
  /**
   * Persisted like the other booleans as an int 0/1 under key "alarm_on".
   */
  public boolean alarm_on = true;           // master toggle for the reminders
  public boolean show_popup = true;
  public TimeReminder at_am = new TimeReminder(false, 0);   // at the morning time
  public TimeReminder at_pm = new TimeReminder(false, 0);   // at the evening time
  /**
   * A sound id; the value SND_CUSTOM selects the file named in custom_wav.
   */
  public int sound_at = 0;                  // sound when the agnihotra time arrives
  /**
   * Same id scheme as sound_at; neither value is validated by normalize.
   */
  public int sound_before = 1;              // sound on the prep/light lead reminders
  public String custom_wav = "";
  /**
   * normalize resets any value outside 0..100 to 80 rather than clamping it, so 120 becomes 80,
   * not 100.
   */
  public int volume = 80;                   // 0 … 100

  // --- display (Zeitenseite): sichtbare Zusatzzeilen ---
  public boolean display_sun = false;    // Sonne
  public boolean display_moon = false;   // Mond
  public boolean display_agni = false;
  /**
   * Masked with 0x0F on load, save and normalize, so a stored 0x13 is read back as 0x03.
   */
  public int display_zones = 0;          // Zonen-Bitfeld (4 Bit, 0=aus)

  // --- standby ---
  public boolean standby_on = false;        // master: "Standby aktivieren"
  public boolean standby_always_on = false;
  public boolean standby_wake_prep = true;  // Wecker: Vorbereitung
  public boolean standby_wake_light = true; //         Opferlicht
  public boolean standby_wake_at = true;    //         genaue Uhrzeit
  /**
   * normalize accepts 0..60 here and in standby_stay_after_min, and resets any other value to 5.
   */
  public int standby_wake_before_min = 5;   // so viele Minuten vor dem Ereignis wecken
  public int standby_stay_after_min = 5;    // so viele Minuten nach dem Ereignis an
  /**
   * normalize keeps only STANDBY_BG_BLACK or STANDBY_BG_INDIGO; any other number becomes
   * STANDBY_BG_BLACK.
   */
  public int standby_bg = 0;                // STANDBY_BG_*
  /**
   * An out-of-range brightness is reset to 0, not to the nearest bound.
   */
  public int standby_brightness = 0;        // 0 … 100
  public boolean standby_pixel_shift = true;
  /**
   * Values outside 0..2 are reset to 0 by normalize.
   */
  public int standby_layout = 0;            // 0 … 2

  // --- view and printing ---
  public int view_year = 0;              // year shown on screen and in the PDF
  /**
   * Restricted by normalize to PDF_STYLE_PARCHMENT..PDF_STYLE_PRINT, so 0..2.
   */
  public int pdf_style = 0;              // PDF_STYLE_*
  public boolean output_midday = true;   // Mittag in PDF table
  public boolean output_day_length = true; // Tageslänge in PDF
  public boolean output_moon = true;     // Mond in PDF
  public boolean output_sun_details = false;
  public boolean output_equinox = false; // Frühlings-/Herbst-Tagundnacht
  public boolean output_solstice = false; // Sommer-/Winter-Sonnenwende
  public boolean output_agni = false;
  public int output_zones = 0;           // Zonen-Bitfeld (4 Bit, 0=aus)
  public boolean output_utc = false;     // UTC-Spalte

  // --- language / accessibility ---
  public int lang = -1;      // -1 = auto (system), sonst die gewählte Sprache
  /**
   * Values outside TEXT_SIZE_SYSTEM..TEXT_SIZE_HUGE are reset to TEXT_SIZE_SYSTEM by normalize.
   */
  public int text_size = 0;  // TEXT_SIZE_*

  // --- allowed data sources: whether the location may be looked up by IP ---
  public boolean allow_ip = true;

  // --- sound / instruments ---
  public static final int SND_CUSTOM = 1000;  // the custom WAV from custom_wav

  // --- standby styles ---
  public static final int STANDBY_BG_BLACK = 0;
  public static final int STANDBY_BG_INDIGO = 1;

  // --- text size ---
  public static final int TEXT_SIZE_SYSTEM = 0;   // no scaling
  public static final int TEXT_SIZE_NORMAL = 1;   // 100 %
  public static final int TEXT_SIZE_LARGE = 2;    // 125 %
  public static final int TEXT_SIZE_XLARGE = 3;   // 150 %
  public static final int TEXT_SIZE_HUGE = 4;     // 180 %

  /** multiplier for a TEXT_SIZE_* value (0 = leave the system scale alone) */
  public static float fontScaleOf(int textSize) {
    // Maps a size to its factor; for example TEXT_SIZE_LARGE (2) gives 1.25f. TEXT_SIZE_SYSTEM and
    // any unknown value give 0f, which callers must read as the signal to leave the system scale
    // alone, not as a factor to multiply by.
    switch (textSize) {
      case TEXT_SIZE_NORMAL: return 1.0f;
      case TEXT_SIZE_LARGE: return 1.25f;
      case TEXT_SIZE_XLARGE: return 1.5f;
      case TEXT_SIZE_HUGE: return 1.8f;
      default: return 0f;
    }
  }

  // --- PDF styles ---
  public static final int PDF_STYLE_PARCHMENT = 0;
  public static final int PDF_STYLE_ATLAS = 1;
  public static final int PDF_STYLE_PRINT = 2;

  /**
   * Values stored in the source field.
   */
  public static final int SRC_DEFAULT = 0, SRC_WINDOWS = 1, SRC_IP = 2, SRC_MAP = 3, SRC_MANUAL = 4;
  // DST rules: regional rules, plus "none"
  public static final int ST_DST_EU = 0, ST_DST_US = 1, ST_DST_AU = 2, ST_DST_NZ = 3, ST_DST_NONE = -1;

  /**
   * The single shared instance; callers of get all hold this object, so unsaved mutations to it
   * are seen by everyone.
   */
  private static Settings cached;

  /**
   * Synchronized so two first callers cannot both run load; the Context is only used on the call
   * that finds cached null.
   */
  public static synchronized Settings get(Context c) {
    if (cached == null) cached = load(c);
    return cached;
  }

  /** deep-enough copy for editing without saving */
  public static Settings copy(Settings o) {
    // Each field is copied by hand, so a new field must be added here as well as in load and save,
    // or edits to it are lost.
    Settings n = new Settings();
    n.lat = o.lat; n.lon = o.lon; n.height_m = o.height_m; n.name = o.name;
    n.source = o.source; n.loc_radius_m = o.loc_radius_m; n.utc_offset = o.utc_offset;
    n.dst_rule = o.dst_rule; n.auto_tz = o.auto_tz; n.auto_locate = o.auto_locate;
    n.autostart = o.autostart; n.start_minimized = o.start_minimized; n.close_to_tray = o.close_to_tray; n.allow_ip = o.allow_ip; n.lang = o.lang; n.text_size = o.text_size;
    n.alarm_on = o.alarm_on; n.show_popup = o.show_popup;
    // The reminder holders are rebuilt rather than shared, so editing n.prep_am.on cannot change
    // the original object; Strings are shared, which is harmless because they are immutable.
    n.prep_am = new LeadReminder(o.prep_am.on, o.prep_am.lead_min); n.prep_pm = new LeadReminder(o.prep_pm.on, o.prep_pm.lead_min);
    n.light_am = new LeadReminder(o.light_am.on, o.light_am.lead_min); n.light_pm = new LeadReminder(o.light_pm.on, o.light_pm.lead_min);
    n.at_am = new TimeReminder(o.at_am.on, o.at_am.offset_sec); n.at_pm = new TimeReminder(o.at_pm.on, o.at_pm.offset_sec);
    n.sound_at = o.sound_at; n.sound_before = o.sound_before; n.custom_wav = o.custom_wav;
    n.volume = o.volume;
    n.display_sun = o.display_sun; n.display_moon = o.display_moon; n.display_agni = o.display_agni; n.display_zones = o.display_zones;
    n.standby_on = o.standby_on; n.standby_always_on = o.standby_always_on;
    n.standby_wake_prep = o.standby_wake_prep; n.standby_wake_light = o.standby_wake_light; n.standby_wake_at = o.standby_wake_at;
    n.standby_wake_before_min = o.standby_wake_before_min; n.standby_stay_after_min = o.standby_stay_after_min;
    n.standby_bg = o.standby_bg; n.standby_brightness = o.standby_brightness; n.standby_pixel_shift = o.standby_pixel_shift; n.standby_layout = o.standby_layout;
    n.view_year = o.view_year;
    n.pdf_style = o.pdf_style;
    n.output_midday = o.output_midday; n.output_day_length = o.output_day_length;
    n.output_moon = o.output_moon; n.output_sun_details = o.output_sun_details; n.output_equinox = o.output_equinox;
    n.output_solstice = o.output_solstice; n.output_agni = o.output_agni;
    n.output_zones = o.output_zones; n.output_utc = o.output_utc;
    return n;
  }

  /**
   * Each getter receives the initial field value as its default, so on first run or for a missing
   * key the field keeps its declared default.
   */
  private static Settings load(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    Settings s = new Settings();
    // Float storage narrows the double; the value read back is the float-rounded value, not the
    // original double.
    s.lat = p.getFloat("lat", (float) s.lat);
    s.lon = p.getFloat("lon", (float) s.lon);
    s.height_m = p.getFloat("height", (float) s.height_m);
    s.name = p.getString("name", s.name);
    s.source = p.getInt("source", s.source);
    s.loc_radius_m = p.getFloat("radius", (float) s.loc_radius_m);
    s.utc_offset = p.getFloat("offset", (float) s.utc_offset);
    s.dst_rule = p.getInt("dst", s.dst_rule);
    // The default is converted to 0/1 in the same way that save writes it, so an absent key yields
    // the field's own default.
    s.auto_tz = p.getInt("autotz", s.auto_tz ? 1 : 0) != 0;
    s.auto_locate = p.getInt("auto_locate", s.auto_locate ? 1 : 0) != 0;
    s.autostart = p.getInt("autostart", s.autostart ? 1 : 0) != 0;
    s.start_minimized = p.getInt("start_minimized", s.start_minimized ? 1 : 0) != 0;
    s.close_to_tray = p.getInt("close_to_tray", s.close_to_tray ? 1 : 0) != 0;
    s.allow_ip = p.getInt("allow_ip", s.allow_ip ? 1 : 0) != 0;
    s.lang = p.getInt("lang", s.lang);
    s.text_size = p.getInt("text_size", s.text_size);
    s.alarm_on = p.getInt("alarm_on", s.alarm_on ? 1 : 0) != 0;
    s.show_popup = p.getInt("show_popup", s.show_popup ? 1 : 0) != 0;
    // Reminders use helper methods with literal defaults that match the field initializers.
    s.prep_am = lead(p, "prep_on_am", "prep_min_am", false, 10);
    s.prep_pm = lead(p, "prep_on_pm", "prep_min_pm", false, 10);
    s.light_am = lead(p, "light_on_am", "light_min_am", false, 3);
    s.light_pm = lead(p, "light_on_pm", "light_min_pm", false, 3);
    s.at_am = time(p, "at_on_am", "at_sec_am", false, 0);
    s.at_pm = time(p, "at_on_pm", "at_sec_pm", false, 0);
    s.sound_at = p.getInt("sound_at", s.sound_at);
    s.sound_before = p.getInt("sound_before", s.sound_before);
    s.custom_wav = p.getString("custom_wav", s.custom_wav);
    s.volume = p.getInt("volume", s.volume);
    s.display_sun = p.getInt("display_sun", s.display_sun ? 1 : 0) != 0;
    s.display_moon = p.getInt("display_moon", s.display_moon ? 1 : 0) != 0;
    s.display_agni = p.getInt("display_agni", s.display_agni ? 1 : 0) != 0;
    // Masking here means stray high bits in storage never reach the display code.
    s.display_zones = p.getInt("display_zones", s.display_zones) & 0x0F;
    s.standby_on = p.getInt("standby_on", s.standby_on ? 1 : 0) != 0;
    s.standby_always_on = p.getInt("standby_always_on", s.standby_always_on ? 1 : 0) != 0;
    s.standby_wake_prep = p.getInt("standby_wake_prep", s.standby_wake_prep ? 1 : 0) != 0;
    s.standby_wake_light = p.getInt("standby_wake_light", s.standby_wake_light ? 1 : 0) != 0;
    s.standby_wake_at = p.getInt("standby_wake_at", s.standby_wake_at ? 1 : 0) != 0;
    s.standby_wake_before_min = p.getInt("standby_wake_before_min", s.standby_wake_before_min);
    s.standby_stay_after_min = p.getInt("standby_stay_after_min", s.standby_stay_after_min);
    s.standby_bg = p.getInt("standby_bg", s.standby_bg);
    s.standby_brightness = p.getInt("standby_brightness", s.standby_brightness);
    s.standby_pixel_shift = p.getInt("standby_pixel_shift", s.standby_pixel_shift ? 1 : 0) != 0;
    s.standby_layout = p.getInt("standby_layout", s.standby_layout);
    s.view_year = p.getInt("view_year", s.view_year);
    s.pdf_style = p.getInt("pdf_style", s.pdf_style);
    s.output_midday = p.getInt("output_midday", s.output_midday ? 1 : 0) != 0;
    s.output_day_length = p.getInt("output_day_length", s.output_day_length ? 1 : 0) != 0;
    s.output_moon = p.getInt("output_moon", s.output_moon ? 1 : 0) != 0;
    s.output_sun_details = p.getInt("output_sun_details", s.output_sun_details ? 1 : 0) != 0;
    s.output_equinox = p.getInt("output_equinox", s.output_equinox ? 1 : 0) != 0;
    s.output_solstice = p.getInt("output_solstice", s.output_solstice ? 1 : 0) != 0;
    s.output_agni = p.getInt("output_agni", s.output_agni ? 1 : 0) != 0;
    s.output_zones = p.getInt("output_zones", s.output_zones) & 0x0F;
    s.output_utc = p.getInt("output_utc", s.output_utc ? 1 : 0) != 0;
    // Runs after every key is read, so out-of-range stored values are replaced before any caller
    // sees them.
    normalize(s);
    return s;
  }

  /**
   * Reads one on/off int and one minute count under the two given keys; the key names must match
   * those used by putLead.
   */
  private static LeadReminder lead(SharedPreferences p, String on, String min, boolean defOn, int defMin) {
    return new LeadReminder(p.getInt(on, defOn ? 1 : 0) != 0, p.getInt(min, defMin));
  }
  /**
   * Same pattern as lead, with the offset in seconds.
   */
  private static TimeReminder time(SharedPreferences p, String on, String sec, boolean defOn, int defSec) {
    return new TimeReminder(p.getInt(on, defOn ? 1 : 0) != 0, p.getInt(sec, defSec));
  }

  /**
   * Swaps the cache before writing, so get returns s immediately; normalize is not called here, so
   * values are stored as given apart from the zone masks.
   */
  public static synchronized void save(Context ctx, Settings s) {
    // From here on the caller's object is the live shared instance, and later edits to s show up
    // through get without another save.
    cached = s;
    SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    e.putFloat("lat", (float) s.lat);
    e.putFloat("lon", (float) s.lon);
    e.putFloat("height", (float) s.height_m);
    e.putString("name", s.name);
    e.putInt("source", s.source);
    e.putFloat("radius", (float) s.loc_radius_m);
    e.putFloat("offset", (float) s.utc_offset);
    e.putInt("dst", s.dst_rule);
    e.putInt("autotz", s.auto_tz ? 1 : 0);
    e.putInt("auto_locate", s.auto_locate ? 1 : 0);
    e.putInt("autostart", s.autostart ? 1 : 0);
    e.putInt("start_minimized", s.start_minimized ? 1 : 0);
    e.putInt("close_to_tray", s.close_to_tray ? 1 : 0);
    e.putInt("allow_ip", s.allow_ip ? 1 : 0);
    e.putInt("lang", s.lang);
    e.putInt("text_size", s.text_size);
    e.putInt("alarm_on", s.alarm_on ? 1 : 0);
    e.putInt("show_popup", s.show_popup ? 1 : 0);
    putLead(e, "prep_on_am", "prep_min_am", s.prep_am);
    putLead(e, "prep_on_pm", "prep_min_pm", s.prep_pm);
    putLead(e, "light_on_am", "light_min_am", s.light_am);
    putLead(e, "light_on_pm", "light_min_pm", s.light_pm);
    putTime(e, "at_on_am", "at_sec_am", s.at_am);
    putTime(e, "at_on_pm", "at_sec_pm", s.at_pm);
    e.putInt("sound_at", s.sound_at);
    e.putInt("sound_before", s.sound_before);
    e.putString("custom_wav", s.custom_wav);
    e.putInt("volume", s.volume);
    e.putInt("display_sun", s.display_sun ? 1 : 0);
    e.putInt("display_moon", s.display_moon ? 1 : 0);
    e.putInt("display_agni", s.display_agni ? 1 : 0);
    // Same 4-bit mask as in load, keeping storage and memory consistent.
    e.putInt("display_zones", s.display_zones & 0x0F);
    e.putInt("standby_on", s.standby_on ? 1 : 0);
    e.putInt("standby_always_on", s.standby_always_on ? 1 : 0);
    e.putInt("standby_wake_prep", s.standby_wake_prep ? 1 : 0);
    e.putInt("standby_wake_light", s.standby_wake_light ? 1 : 0);
    e.putInt("standby_wake_at", s.standby_wake_at ? 1 : 0);
    e.putInt("standby_wake_before_min", s.standby_wake_before_min);
    e.putInt("standby_stay_after_min", s.standby_stay_after_min);
    e.putInt("standby_bg", s.standby_bg);
    e.putInt("standby_brightness", s.standby_brightness);
    e.putInt("standby_pixel_shift", s.standby_pixel_shift ? 1 : 0);
    e.putInt("standby_layout", s.standby_layout);
    e.putInt("view_year", s.view_year);
    e.putInt("pdf_style", s.pdf_style);
    e.putInt("output_midday", s.output_midday ? 1 : 0);
    e.putInt("output_day_length", s.output_day_length ? 1 : 0);
    e.putInt("output_moon", s.output_moon ? 1 : 0);
    e.putInt("output_sun_details", s.output_sun_details ? 1 : 0);
    e.putInt("output_equinox", s.output_equinox ? 1 : 0);
    e.putInt("output_solstice", s.output_solstice ? 1 : 0);
    e.putInt("output_agni", s.output_agni ? 1 : 0);
    e.putInt("output_zones", s.output_zones & 0x0F);
    e.putInt("output_utc", s.output_utc ? 1 : 0);
    // apply updates the in-memory preferences at once and writes to disk in the background without
    // reporting failure; a process killed before the write finishes can lose the change.
    e.apply();
  }

  /**
   * Mirror of lead: same key pair, same 0/1 encoding.
   */
  private static void putLead(SharedPreferences.Editor e, String on, String min, LeadReminder r) {
    e.putInt(on, r.on ? 1 : 0); e.putInt(min, r.lead_min);
  }
  /**
   * Mirror of time, storing offset_sec under the given seconds key.
   */
  private static void putTime(SharedPreferences.Editor e, String on, String sec, TimeReminder r) {
    e.putInt(on, r.on ? 1 : 0); e.putInt(sec, r.offset_sec);
  }

  /** keep stored values inside valid ranges; out-of-range values fall back
   *  to their defaults. */
  public static void normalize(Settings s) {
    // clamp replaces out-of-range values with a fallback instead of the nearest bound, so a lead
    // of 200 minutes becomes 10, not 180.
    s.prep_am.lead_min = clamp(s.prep_am.lead_min, 0, 180, 10);
    s.prep_pm.lead_min = clamp(s.prep_pm.lead_min, 0, 180, 10);
    s.light_am.lead_min = clamp(s.light_am.lead_min, 0, 180, 3);
    s.light_pm.lead_min = clamp(s.light_pm.lead_min, 0, 180, 3);
    s.at_am.offset_sec = clamp(s.at_am.offset_sec, -3600, 3600, 0);
    s.at_pm.offset_sec = clamp(s.at_pm.offset_sec, -3600, 3600, 0);
    // Written inline but follows the same fallback rule, with bounds 0 and 100 and fallback 80.
    if (s.volume < 0 || s.volume > 100) s.volume = 80;
    // Masking keeps only the low four zone bits.
    s.display_zones &= 0x0F;
    s.standby_wake_before_min = clamp(s.standby_wake_before_min, 0, 60, 5);
    s.standby_stay_after_min = clamp(s.standby_stay_after_min, 0, 60, 5);
    // Only the two known backgrounds survive.
    if (s.standby_bg != STANDBY_BG_BLACK && s.standby_bg != STANDBY_BG_INDIGO) s.standby_bg = STANDBY_BG_BLACK;
    s.standby_brightness = clamp(s.standby_brightness, 0, 100, 0);
    s.standby_layout = clamp(s.standby_layout, 0, 2, 0);
    // Lang.FOLLOW_SYSTEM is accepted as is, and any other value must lie in 0..Lang.COUNT-1,
    // otherwise the language reverts to following the system.
    if (s.lang != Lang.FOLLOW_SYSTEM && (s.lang < 0 || s.lang >= Lang.COUNT)) s.lang = Lang.FOLLOW_SYSTEM;
    if (s.text_size < TEXT_SIZE_SYSTEM || s.text_size > TEXT_SIZE_HUGE) s.text_size = TEXT_SIZE_SYSTEM;
    // Uses the first and last PDF_STYLE_* constants as bounds, so a new style added after
    // PDF_STYLE_PRINT would be reset unless this bound moves.
    s.pdf_style = clamp(s.pdf_style, PDF_STYLE_PARCHMENT, PDF_STYLE_PRINT, PDF_STYLE_PARCHMENT);
    s.output_zones &= 0x0F;
  }

  /**
   * Bounds are inclusive: clamp(180, 0, 180, 10) gives 180, while clamp(181, 0, 180, 10) and
   * clamp(-1, 0, 180, 10) both give 10.
   */
  private static int clamp(int v, int lo, int hi, int fallback) {
    return (v < lo || v > hi) ? fallback : v;
  }
}
