/*
 * Lets the user edit the app's settings on five tab pages and writes them to storage only when
 * Save or the export button is pressed. onCreate takes draft from
 * Settings.copy(Settings.get(this)), binds every control, loads draft into the controls with fill
 * and then attaches the listeners. While the screen is open, most edits live only in the controls.
 * Map picks, location lookups and sound browsing are the exceptions: they write straight into
 * draft, and their results arrive through onActivityResult and onRequestPermissionsResult.
 * saveAndFinish validates the fields, copies them into draft, normalizes and saves it, reschedules
 * reminders and returns a result that may ask the caller to open the export.
 */
package com.elvelin.agnihotra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Preferences screen with tabs for location, output, reminders, standby and
 * general settings. Edits a copy of the settings and saves it on confirm.
 */
public class OptionsActivity extends Activity {

    /**
     * Result extra that is set to true only when the export button saved. A plain save returns
     * RESULT_OK with no extras, so the caller has to check for this extra rather than rely on the
     * result code.
     */
    public static final String EXTRA_OPEN_EXPORT = "open_export";

    /**
     * Request codes for the two result callbacks. onActivityResult handles the three sound codes
     * in one branch, and only the first two of them also move a spinner.
     */
    private static final int REQ_SOUND_AT = 10;
    private static final int REQ_SOUND_BEFORE = 11;
    private static final int REQ_SOUND_SETTINGS = 12;
    private static final int REQ_MAP = 13;
    private static final int REQ_LOCATION = 14;

    private int soundAt;                 // library position, or 1000 for the custom file
    /**
     * Uses the same encoding as soundAt. Both fields reach draft only in saveAndFinish, so a
     * browse or spinner change is lost on Cancel.
     */
    private int soundBefore;
    private boolean pendingFind = false; // find requested before the permission was granted

    /**
     * Page containers; for indices 0 to 4, showPage makes exactly one of them visible.
     */
    private View pageLocation;
    private View pageOutput;
    private View pageGeneral;
    private View pageReminder;
    private TextView tabLocation;
    private TextView tabOutput;
    private TextView tabGeneral;
    /**
     * One status line shared by location lookups, save validation, map resolving and sound
     * selection. Each writer overwrites the previous message.
     */
    private TextView textStatus;

    private TextView tabReminder;
    private View pageStandby;

    private TextView tabStandby;

    // Location page
    private EditText editPlaceName;
    private EditText editLat;
    private EditText editLon;
    private EditText editHeight;
    private EditText editOffset;
    private Spinner spinnerDst;
    private CheckBox checkAutoTz;
    private View btnFindNow;
    private View btnPickMap;
    private boolean nameTyped = false;   // the user typed the place name themselves?
    /**
     * Last coordinates picked on the map; both stay NaN until the map picker returns.
     * saveAndFinish compares them with the entered coordinates to tell a map pick from a
     * hand-typed change.
     */
    private double mapLat = Double.NaN;
    private double mapLon = Double.NaN;

    // Output page (lines + PDF style)
    private RadioGroup radioPdfStyle;
    private RadioButton radioStyleParchment;
    private RadioButton radioStyleAtlas;
    private RadioButton radioStylePrint;
    private CheckBox checkOutMidday;
    private CheckBox checkOutDayLength;
    private CheckBox checkOutMoon;
    private CheckBox checkOutSunDetails;
    private CheckBox checkOutEquinox;
    private CheckBox checkOutSolstice;
    private CheckBox checkOutAgni;
    private CheckBox checkOutUtc;
    private CheckBox checkOutZoneEast;
    private CheckBox checkOutZoneWest;
    private CheckBox checkOutZoneAsia;
    private CheckBox checkOutZoneUtc;
    private TextView sampleOutMidday;
    private TextView sampleOutDayLength;
    private TextView sampleOutMoon;
    private TextView sampleOutSunDetails;
    private TextView sampleOutEquinox;
    private TextView sampleOutSolstice;
    private TextView sampleOutAgni;
    private TextView sampleOutUtc;
    private Button btnOpenExport;

    // Reminder page
    private CheckBox checkAlarmOn;
    private CheckBox checkShowPopup;
    private CheckBox checkPrepAm;
    private CheckBox checkPrepPm;
    private CheckBox checkLightAm;
    private CheckBox checkLightPm;
    private CheckBox checkAtAm;
    private CheckBox checkAtPm;
    private EditText editPrepAm;
    private EditText editPrepPm;
    private EditText editLightAm;
    private EditText editLightPm;
    private EditText editAtAm;
    private EditText editAtPm;
    /**
     * Both spinners show the same sound library list. A spinner position equals the stored code
     * only for library sounds, because libraryPosition sends every other code to entry 0.
     */
    private Spinner spinnerSoundAt;
    private Spinner spinnerSoundBefore;
    private EditText editVolume;
    private Button btnSoundAtBrowse;
    private Button btnSoundAtPreview;

    private Button btnSoundBeforeBrowse;
    private Button btnSoundBeforePreview;

    private Button btnSoundSettings;
    /**
     * Shows the custom file name; showCustomWav refreshes it whenever a sound result may have
     * changed draft.custom_wav.
     */
    private TextView textCustomWav;

    // General page
    private CheckBox checkAutoLocate;
    private CheckBox checkAutostart;

    // Standby page
    private CheckBox checkStandbyOn;
    private CheckBox checkStandbyAlwaysOn;
    private CheckBox checkStandbyPrep;
    private CheckBox checkStandbyLight;
    private CheckBox checkStandbyAt;
    private EditText editStandbyWakeBefore;
    private EditText editStandbyStayAfter;
    private Spinner spinnerStandbyBg;
    /**
     * fill clamps the stored brightness to 0..100 before setting it, and updateBrightnessLabel
     * labels 0 as system brightness.
     */
    private SeekBar seekStandbyBrightness;
    private TextView textStandbyBrightnessVal;
    private CheckBox checkStandbyPixelShift;
    private Button btnStandbyPreview;
    private CheckBox checkStartMinimized;
    private CheckBox checkCloseToTray;
    private CheckBox checkAllowIp;
    private Spinner spinnerLanguage;

    private RadioGroup radioTextSize;
    private RadioButton radioTextSystem;
    private RadioButton radioTextNormal;
    private RadioButton radioTextLarge;
    private RadioButton radioTextXLarge;
    private RadioButton radioTextHuge;

    private TextView textSizePreview; // live preview of the chosen text size

    /**
     * Working settings object. A successful location lookup replaces it whole, map picks and sound
     * results write single fields into it, and every other field reaches it only in saveAndFinish.
     * Settings.get(this) remains the saved baseline that saveAndFinish compares against.
     */
    private Settings draft;

    /**
     * Wraps the base context with the stored language before any resource is loaded. The screen
     * therefore uses the saved language, not the one currently chosen on the General page.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.apply(base, Settings.get(base).lang));
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.options);
        // Apply the system insets to the root layout.
        Layout.applyInsets(findViewById(R.id.optionsRoot), 8);
        // draft starts from the stored settings. Cancel finishes without calling Settings.save, so
        // the stored settings change only in saveAndFinish.
        draft = Settings.copy(Settings.get(this));

        tabLocation = findViewById(R.id.tabLocation);
        tabOutput = findViewById(R.id.tabOutput);
        tabReminder = findViewById(R.id.tabReminder);
        tabStandby = findViewById(R.id.tabStandby);
        tabGeneral = findViewById(R.id.tabGeneral);
        pageLocation = findViewById(R.id.pageLocation);
        pageOutput = findViewById(R.id.pageOutput);
        pageReminder = findViewById(R.id.pageReminder);
        pageStandby = findViewById(R.id.pageStandby);
        pageGeneral = findViewById(R.id.pageGeneral);
        textStatus = findViewById(R.id.textStatus);

        radioPdfStyle = findViewById(R.id.radioPdfStyle);
        radioStyleParchment = findViewById(R.id.radioStyleParchment);
        radioStyleAtlas = findViewById(R.id.radioStyleAtlas);
        radioStylePrint = findViewById(R.id.radioStylePrint);
        checkOutMidday = findViewById(R.id.checkOutMidday);
        checkOutDayLength = findViewById(R.id.checkOutDayLength);
        checkOutMoon = findViewById(R.id.checkOutMoon);
        checkOutSunDetails = findViewById(R.id.checkOutSunDetails);
        checkOutEquinox = findViewById(R.id.checkOutEquinox);
        checkOutSolstice = findViewById(R.id.checkOutSolstice);
        checkOutAgni = findViewById(R.id.checkOutAgni);
        checkOutUtc = findViewById(R.id.checkOutUtc);
        sampleOutMidday = findViewById(R.id.sampleOutMidday);
        sampleOutDayLength = findViewById(R.id.sampleOutDayLength);
        sampleOutMoon = findViewById(R.id.sampleOutMoon);
        sampleOutSunDetails = findViewById(R.id.sampleOutSunDetails);
        sampleOutEquinox = findViewById(R.id.sampleOutEquinox);
        sampleOutSolstice = findViewById(R.id.sampleOutSolstice);
        sampleOutAgni = findViewById(R.id.sampleOutAgni);
        sampleOutUtc = findViewById(R.id.sampleOutUtc);
        checkOutZoneEast = findViewById(R.id.checkOutZoneEast);
        checkOutZoneWest = findViewById(R.id.checkOutZoneWest);
        checkOutZoneAsia = findViewById(R.id.checkOutZoneAsia);
        checkOutZoneUtc = findViewById(R.id.checkOutZoneUtc);
        btnOpenExport = findViewById(R.id.btnOpenExport);

        editPlaceName = findViewById(R.id.editPlaceName);
        editLat = findViewById(R.id.editLat);
        editLon = findViewById(R.id.editLon);
        editHeight = findViewById(R.id.editHeight);
        editOffset = findViewById(R.id.editOffset);
        spinnerDst = findViewById(R.id.spinnerDst);
        checkAutoTz = findViewById(R.id.checkAutoTz);

        checkAlarmOn = findViewById(R.id.checkAlarmOn);
        checkShowPopup = findViewById(R.id.checkShowPopup);
        checkPrepAm = findViewById(R.id.checkPrepAm);
        checkPrepPm = findViewById(R.id.checkPrepPm);
        checkLightAm = findViewById(R.id.checkLightAm);
        checkLightPm = findViewById(R.id.checkLightPm);
        checkAtAm = findViewById(R.id.checkAtAm);
        checkAtPm = findViewById(R.id.checkAtPm);
        editPrepAm = findViewById(R.id.editPrepAm);
        editPrepPm = findViewById(R.id.editPrepPm);
        editLightAm = findViewById(R.id.editLightAm);
        editLightPm = findViewById(R.id.editLightPm);
        editAtAm = findViewById(R.id.editAtAm);
        editAtPm = findViewById(R.id.editAtPm);
        spinnerSoundAt = findViewById(R.id.spinnerSoundAt);
        spinnerSoundBefore = findViewById(R.id.spinnerSoundBefore);
        editVolume = findViewById(R.id.editVolume);

        checkAutoLocate = findViewById(R.id.checkAutoLocate);
        checkAutostart = findViewById(R.id.checkAutostart);
        checkStartMinimized = findViewById(R.id.checkStartMinimized);
        checkCloseToTray = findViewById(R.id.checkCloseToTray);
        checkAllowIp = findViewById(R.id.checkAllowIp);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        radioTextSize = findViewById(R.id.radioTextSize);
        radioTextSystem = findViewById(R.id.radioTextSystem);
        radioTextNormal = findViewById(R.id.radioTextNormal);
        radioTextLarge = findViewById(R.id.radioTextLarge);
        radioTextXLarge = findViewById(R.id.radioTextXLarge);
        radioTextHuge = findViewById(R.id.radioTextHuge);
        textSizePreview = findViewById(R.id.textSizePreview);

        checkStandbyOn = findViewById(R.id.checkStandbyOn);
        checkStandbyAlwaysOn = findViewById(R.id.checkStandbyAlwaysOn);
        checkStandbyPrep = findViewById(R.id.checkStandbyPrep);
        checkStandbyLight = findViewById(R.id.checkStandbyLight);
        checkStandbyAt = findViewById(R.id.checkStandbyAt);
        editStandbyWakeBefore = findViewById(R.id.editStandbyWakeBefore);
        editStandbyStayAfter = findViewById(R.id.editStandbyStayAfter);
        spinnerStandbyBg = findViewById(R.id.spinnerStandbyBg);
        seekStandbyBrightness = findViewById(R.id.seekStandbyBrightness);
        textStandbyBrightnessVal = findViewById(R.id.textStandbyBrightnessVal);
        checkStandbyPixelShift = findViewById(R.id.checkStandbyPixelShift);
        btnStandbyPreview = findViewById(R.id.btnStandbyPreview);

        btnSoundAtBrowse = findViewById(R.id.btnSoundAtBrowse);
        btnSoundAtPreview = findViewById(R.id.btnSoundAtPreview);
        btnSoundBeforeBrowse = findViewById(R.id.btnSoundBeforeBrowse);
        btnSoundBeforePreview = findViewById(R.id.btnSoundBeforePreview);
        btnSoundSettings = findViewById(R.id.btnSoundSettings);
        textCustomWav = findViewById(R.id.textCustomWav);
        btnFindNow = findViewById(R.id.btnFindNow);
        btnPickMap = findViewById(R.id.btnPickMap);

        // fill runs before any listener is attached, so its setChecked and setText calls neither
        // mark the place name as typed nor trigger the sample or text size listeners. Spinners can
        // still report a selection after layout, and the sound spinner handlers below are written
        // to tolerate that.
        fill();
        // The location tab opens first; showing page 1 would also refresh the output samples.
        showPage(0);

        tabLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(0); }
        });
        tabOutput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(1); }
        });
        tabReminder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(2); }
        });
        tabStandby.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(3); }
        });
        tabGeneral.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(4); }
        });
        // One shared listener, so toggling any of the eight output lines rebuilds all samples. The
        // zone boxes and style radios have no listener here; their state is read at the next
        // refresh.
        CompoundButton.OnCheckedChangeListener outputToggleListener =
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        refreshOutputSamples();
                    }
                };
        checkOutMidday.setOnCheckedChangeListener(outputToggleListener);
        checkOutDayLength.setOnCheckedChangeListener(outputToggleListener);
        checkOutMoon.setOnCheckedChangeListener(outputToggleListener);
        checkOutSunDetails.setOnCheckedChangeListener(outputToggleListener);
        checkOutEquinox.setOnCheckedChangeListener(outputToggleListener);
        checkOutSolstice.setOnCheckedChangeListener(outputToggleListener);
        checkOutAgni.setOnCheckedChangeListener(outputToggleListener);
        checkOutUtc.setOnCheckedChangeListener(outputToggleListener);
        // Saves and asks the caller to open the export.
        btnOpenExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveAndFinish(true); }
        });
        // Uses a click listener, so setChecked from code does not re-sync the controls; that is
        // why fill calls syncStandbyControls itself.
        checkStandbyAlwaysOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { syncStandbyControls(); }
        });
        // Only the label follows the bar while it is dragged; the value reaches draft at save.
        seekStandbyBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateBrightnessLabel(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        btnStandbyPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openStandbyPreview(); }
        });
        // Like the always-on box, this reacts only to clicks, so fill calls syncTimezone
        // explicitly after setChecked.
        checkAutoTz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { syncTimezone(); }
        });
        editPlaceName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Any change to the name field counts as typed, including a setText from code.
            // findPlace and resolvePlace clear the flag again after they write a found name.
            public void afterTextChanged(Editable s) { nameTyped = true; }
        });

        // Finishes without saving; draft is left behind together with any fields written by map
        // picks, lookups or sound browsing.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Save without opening the export.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveAndFinish(false); }
        });

        // Worked case: soundAt is 1000 and the layout reports position 0. Because 0 equals
        // libraryPosition(1000), soundAt stays 1000. A user pick of entry 0 also keeps the custom
        // sound, while any other entry replaces soundAt with that position.
        spinnerSoundAt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner shows a custom sound (1000) as entry 0; that report keeps it.
                if (position != libraryPosition(soundAt)) soundAt = position;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spinnerSoundBefore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner shows a custom sound (1000) as entry 0; that report keeps it.
                if (position != libraryPosition(soundBefore)) soundBefore = position;
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Passes the pending code and custom path; the choice comes back through onActivityResult
        // under REQ_SOUND_AT.
        btnSoundAtBrowse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(SoundBrowserActivity.intent(OptionsActivity.this,
                        soundAt, draft.custom_wav), REQ_SOUND_AT);
            }
        });
        // Plays the pending selection rather than the saved one, at the volume typed so far.
        btnSoundAtPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { preview(soundAt); }
        });
        btnSoundBeforeBrowse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(SoundBrowserActivity.intent(OptionsActivity.this,
                        soundBefore, draft.custom_wav), REQ_SOUND_BEFORE);
            }
        });
        btnSoundBeforePreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { preview(soundBefore); }
        });
        // Opens the browser on the custom code. In onActivityResult this request updates only
        // draft.custom_wav and its label, never a spinner.
        btnSoundSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(SoundBrowserActivity.intent(OptionsActivity.this,
                        Settings.SND_CUSTOM, draft.custom_wav), REQ_SOUND_SETTINGS);
            }
        });
        btnFindNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { findPlace(); }
        });
        // The picker starts from draft's coordinates, which are the saved ones unless a lookup or
        // an earlier pick changed them; text typed in the fields is ignored.
        btnPickMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(MapPickerActivity.intent(OptionsActivity.this,
                        draft.lat, draft.lon), REQ_MAP);
            }
        });
        findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(OptionsActivity.this, AboutActivity.class));
            }
        });
        // Only updates the preview; saveAndFinish reads the checked id from the group again.
        radioTextSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateTextSizePreview(textSizeModeFromId(checkedId));
            }
        });
    }

    /** Plays the given sound at the entered volume, falling back to the default sound. */
    private void preview(int code) {
        // The typed volume wins only if it parses to 0..100. For example, "150" or "abc" fall back
        // to draft.volume, and 42.9 is cut to 42 by the int cast.
        double[] result = new double[1];
        int volume = draft.volume;
        if (Fmt.parseNum(editVolume.getText().toString(), result)
                && result[0] >= 0.0 && result[0] <= 100.0) volume = (int) result[0];
        // If the chosen sound can't be played, code 0 with an empty path is tried once; the second
        // call's result is ignored.
        if (!SoundPlayer.play(this, code, draft.custom_wav, volume)) {
            SoundPlayer.play(this, 0, "", volume);
        }
    }

    /** Locates the device, asking for the location permission first if needed. */
    private void findPlace() {
        // Without the permission, the request is sent and pendingFind remembers to retry;
        // onRequestPermissionsResult calls findPlace again only after a grant.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            pendingFind = true;
            // Any exception from the request is swallowed, and pendingFind then stays true until
            // some later location permission result arrives.
            try {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQ_LOCATION);
            } catch (Throwable ignored) { }
            return;
        }
        textStatus.setText(R.string.loc_searching);
        // The second argument to locate is passed as true. The callback's Settings object replaces
        // draft entirely, and only the location controls are refilled from it. Other pages keep
        // their unsaved edits, because saveAndFinish reads those controls again.
        LocationFinder.locate(this, true, new LocationFinder.Callback() {
            public void onLocated(Settings s, boolean ok, String status) {
                if (!ok) {
                    // Only the exact status "denied" gets its own message; every other failure is
                    // shown as offline.
                    textStatus.setText("denied".equals(status)
                            ? R.string.loc_denied : R.string.loc_offline);
                    return;
                }
                draft = s;
                editPlaceName.setText(draft.name);
                // The text watcher has just marked the found name as typed.
                nameTyped = false;
                editLat.setText(Fmt.num(OptionsActivity.this, draft.lat, 4));
                editLon.setText(Fmt.num(OptionsActivity.this, draft.lon, 4));
                editHeight.setText(Fmt.num(OptionsActivity.this, draft.height_m, 0));
                editOffset.setText(Fmt.num(OptionsActivity.this, draft.utc_offset, 2));
                spinnerDst.setSelection(dstSelection(draft.dst_rule));
                // An IP-based result gets its own message; every other source shows the same
                // source text.
                textStatus.setText(
                        (draft.source == Settings.SRC_IP) ? R.string.loc_ip_ok
                                            : R.string.source_windows);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // pendingFind is cleared before any retry, so a denial leaves nothing pending, and results
        // for requests this screen did not start are ignored. Only the first grant entry is
        // checked, matching the single permission requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOCATION && pendingFind) {
            pendingFind = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findPlace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a missing intent changes nothing, for sound and map requests
        // alike.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_SOUND_AT || requestCode == REQ_SOUND_BEFORE
                || requestCode == REQ_SOUND_SETTINGS) {
            // A missing selection extra reads as 0, and a missing custom path leaves
            // draft.custom_wav as it was.
            int selected = data.getIntExtra(SoundBrowserActivity.EXTRA_SELECTION, 0);
            String customWav = data.getStringExtra(SoundBrowserActivity.EXTRA_CUSTOM_WAV);
            if (customWav != null) draft.custom_wav = customWav;
            showCustomWav();
            // REQ_SOUND_SETTINGS matches neither branch, so only the custom path and its label
            // change.
            if (requestCode == REQ_SOUND_AT) {
                soundAt = selected;
                // A custom code shows as entry 0. The spinner callback then keeps the code,
                // because the reported 0 equals libraryPosition of that code.
                spinnerSoundAt.setSelection(libraryPosition(soundAt));
                textStatus.setText(soundName(soundAt));
            } else if (requestCode == REQ_SOUND_BEFORE) {
                soundBefore = selected;
                spinnerSoundBefore.setSelection(libraryPosition(soundBefore));
                textStatus.setText(soundName(soundBefore));
            }
            return;
        } else if (requestCode == REQ_MAP) {
            // Missing extras fall back to draft's coordinates. The pick goes into draft and into
            // mapLat/mapLon, so saveAndFinish can tell it apart from typed coordinates.
            double lat = data.getDoubleExtra("lat", draft.lat);
            double lon = data.getDoubleExtra("lon", draft.lon);
            draft.lat = lat;
            draft.lon = lon;
            draft.source = Settings.SRC_MAP;
            mapLat = lat;
            mapLon = lon;
            editLat.setText(Fmt.num(this, lat, 4));
            editLon.setText(Fmt.num(this, lon, 4));
            // Name, height and timezone arrive asynchronously. A save made before they arrive
            // stores whatever the fields hold at that moment.
            resolvePlace(lat, lon);
        }
    }

    /**
     * Map pick: reverse geocode for the place name, elevation for the height,
     * and the country's timezone when automatic timezone is on.
     */
    private void resolvePlace(final double lat, final double lon) {
        textStatus.setText(R.string.loc_searching);
        // Geocoding and elevation lookups run on a plain background thread. Every write to a view
        // or to draft is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geo.Place place = new Geo.Place();
                final boolean named = Geo.reverse(lat, lon, place);
                // A one-element array lets the background call return the height; the posted
                // runnable reads h[0] only after the call has filled it.
                double[] h = new double[1];
                final boolean withElevation = Location.elevation(lat, lon, h);
                // Without a reverse-geocode hit, both name and country are empty strings.
                final String name = named ? LocationFinder.shortName(place.name) : "";
                final String country = named ? place.country : "";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty name leaves both the user's text and nameTyped untouched.
                        if (named && !name.isEmpty()) {
                            draft.name = name;
                            editPlaceName.setText(name);
                            nameTyped = false;
                        }
                        if (withElevation) {
                            draft.height_m = h[0];
                            editHeight.setText(Fmt.num(OptionsActivity.this, h[0], 0));
                        }
                        // This follows the checkbox's current state, since the checkbox writes
                        // draft.auto_tz only on save.
                        if (checkAutoTz.isChecked()) {
                            // The offset and DST rule come from the country and are written into
                            // draft, then mirrored into the disabled fields.
                            LocationFinder.applyCountry(draft, country);
                            editOffset.setText(Fmt.num(OptionsActivity.this, draft.utc_offset, 2));
                            spinnerDst.setSelection(dstSelection(draft.dst_rule));
                        }
                        // Clears the searching message once all three lookups have been applied,
                        // whether or not they succeeded.
                        textStatus.setText("");
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the status label. The custom code gives the file name, or the custom label with a
     * "none" note when no file is set; any other code is looked up in the sound library.
     */
    private String soundName(int code) {
        if (code == Settings.SND_CUSTOM) {
            if (draft.custom_wav == null || draft.custom_wav.isEmpty()) {
                return getString(R.string.snd_custom) + " ("
                        + getString(R.string.custom_wav_none) + ")";
            }
            return fileNameOf(draft.custom_wav);
        }
        return SoundLibrary.name(this, code);
    }

    /**
     * Null and empty paths are treated alike: the description is followed by the "none" text.
     * Otherwise the file name comes first.
     */
    private void showCustomWav() {
        if (draft.custom_wav == null || draft.custom_wav.isEmpty()) {
            textCustomWav.setText(getString(R.string.sound_desc)
                    + " " + getString(R.string.custom_wav_none));
        } else {
            textCustomWav.setText(fileNameOf(draft.custom_wav) + " · "
                    + getString(R.string.sound_desc));
        }
    }

    /**
     * Cuts at the last slash of either kind, so "a/b/c.wav" and "a\b\c.wav" both give "c.wav". A
     * path without a slash comes back whole, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Loads every control from draft. The three calls at the end apply the samples and the enabled
     * states that the listeners would otherwise set, because those listeners are not attached yet.
     */
    private void fill() {
        editPlaceName.setText(draft.name);
        editLat.setText(Fmt.num(this, draft.lat, 4));
        editLon.setText(Fmt.num(this, draft.lon, 4));
        editHeight.setText(Fmt.num(this, draft.height_m, 0));
        editOffset.setText(Fmt.num(this, draft.utc_offset, 2));
        checkAutoTz.setChecked(draft.auto_tz);

        // The entry order (none, EU, US, AU, NZ at 0..4) must match dstRuleOf and dstSelection.
        spinnerDst.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item,
                new String[]{
                        getString(R.string.dst_none), getString(R.string.dst_eu),
                        getString(R.string.dst_us), getString(R.string.dst_au),
                        getString(R.string.dst_nz)
                }));
        spinnerDst.setSelection(dstSelection(draft.dst_rule));

        checkAlarmOn.setChecked(draft.alarm_on);
        checkShowPopup.setChecked(draft.show_popup);
        checkPrepAm.setChecked(draft.prep_am.on);
        checkPrepPm.setChecked(draft.prep_pm.on);
        checkLightAm.setChecked(draft.light_am.on);
        checkLightPm.setChecked(draft.light_pm.on);
        checkAtAm.setChecked(draft.at_am.on);
        checkAtPm.setChecked(draft.at_pm.on);
        // Lead minutes and at-offset seconds are shown as plain integers; saveAndFinish parses
        // them back through lead and at.
        editPrepAm.setText(String.valueOf(draft.prep_am.lead_min));
        editPrepPm.setText(String.valueOf(draft.prep_pm.lead_min));
        editLightAm.setText(String.valueOf(draft.light_am.lead_min));
        editLightPm.setText(String.valueOf(draft.light_pm.lead_min));
        editAtAm.setText(String.valueOf(draft.at_am.offset_sec));
        editAtPm.setText(String.valueOf(draft.at_pm.offset_sec));

        String[] library = SoundLibrary.names(this);
        spinnerSoundAt.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, library));
        spinnerSoundBefore.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, library));
        // The spinner selection is clamped to 0..51, while soundAt and soundBefore below keep the
        // unclamped stored codes.
        spinnerSoundAt.setSelection(Math.max(0, Math.min(51, draft.sound_at)));
        spinnerSoundBefore.setSelection(Math.max(0, Math.min(51, draft.sound_before)));
        soundAt = draft.sound_at;
        soundBefore = draft.sound_before;
        editVolume.setText(String.valueOf(draft.volume));
        showCustomWav();

        checkAutoLocate.setChecked(draft.auto_locate);
        checkAutostart.setChecked(draft.autostart);
        checkStartMinimized.setChecked(draft.start_minimized);
        checkCloseToTray.setChecked(draft.close_to_tray);
        checkAllowIp.setChecked(draft.allow_ip);
        // Language entry 0 means follow the system, and entry n maps to language n-1; see
        // languageOf and languageSelection.
        spinnerLanguage.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item,
                Lang.pickerLabels(this)));
        spinnerLanguage.setSelection(languageSelection(draft.lang));
        // Any text size value not listed checks the system option.
        switch (draft.text_size) {
            case Settings.TEXT_SIZE_NORMAL: radioTextNormal.setChecked(true); break;
            case Settings.TEXT_SIZE_LARGE: radioTextLarge.setChecked(true); break;
            case Settings.TEXT_SIZE_XLARGE: radioTextXLarge.setChecked(true); break;
            case Settings.TEXT_SIZE_HUGE: radioTextHuge.setChecked(true); break;
            default: radioTextSystem.setChecked(true); break;
        }
        updateTextSizePreview(draft.text_size);

        checkStandbyOn.setChecked(draft.standby_on);
        checkStandbyAlwaysOn.setChecked(draft.standby_always_on);
        checkStandbyPrep.setChecked(draft.standby_wake_prep);
        checkStandbyLight.setChecked(draft.standby_wake_light);
        checkStandbyAt.setChecked(draft.standby_wake_at);
        editStandbyWakeBefore.setText(String.valueOf(draft.standby_wake_before_min));
        editStandbyStayAfter.setText(String.valueOf(draft.standby_stay_after_min));
        spinnerStandbyBg.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item,
                new String[]{
                        getString(R.string.standby_bg_black),
                        getString(R.string.standby_bg_indigo)
                }));
        // Only the indigo constant selects entry 1; every other value shows black.
        spinnerStandbyBg.setSelection(draft.standby_bg == Settings.STANDBY_BG_INDIGO ? 1 : 0);
        // Clamped to 0..100. The label is set explicitly because the seek listener isn't attached
        // yet.
        seekStandbyBrightness.setProgress(
                Math.max(0, Math.min(100, draft.standby_brightness)));
        updateBrightnessLabel(seekStandbyBrightness.getProgress());
        checkStandbyPixelShift.setChecked(draft.standby_pixel_shift);

        fillOutput();
        syncTimezone();
        syncStandbyControls();
    }

    private void fillOutput() {
        // Any style other than atlas or print shows parchment.
        if (draft.pdf_style == Settings.PDF_STYLE_ATLAS) {
            radioStyleAtlas.setChecked(true);
        } else if (draft.pdf_style == Settings.PDF_STYLE_PRINT) {
            radioStylePrint.setChecked(true);
        } else {
            radioStyleParchment.setChecked(true);
        }
        checkOutMidday.setChecked(draft.output_midday);
        checkOutDayLength.setChecked(draft.output_day_length);
        checkOutMoon.setChecked(draft.output_moon);
        checkOutSunDetails.setChecked(draft.output_sun_details);
        checkOutEquinox.setChecked(draft.output_equinox);
        checkOutSolstice.setChecked(draft.output_solstice);
        checkOutAgni.setChecked(draft.output_agni);
        checkOutUtc.setChecked(draft.output_utc);
        // output_zones is a bit mask: 1 east, 2 west, 4 asia, 8 UTC. For example, 5 checks east
        // and asia.
        checkOutZoneEast.setChecked((draft.output_zones & 1) != 0);
        checkOutZoneWest.setChecked((draft.output_zones & 2) != 0);
        checkOutZoneAsia.setChecked((draft.output_zones & 4) != 0);
        checkOutZoneUtc.setChecked((draft.output_zones & 8) != 0);
        refreshOutputSamples();
    }

    /** Reads the output page's controls into the given settings. */
    private void readOutputInto(Settings target) {
        // An unknown id, or none checked, saves as parchment, matching the default in fillOutput.
        int pdfStyleId = radioPdfStyle.getCheckedRadioButtonId();
        if (pdfStyleId == R.id.radioStyleAtlas) {
            target.pdf_style = Settings.PDF_STYLE_ATLAS;
        } else if (pdfStyleId == R.id.radioStylePrint) {
            target.pdf_style = Settings.PDF_STYLE_PRINT;
        } else {
            target.pdf_style = Settings.PDF_STYLE_PARCHMENT;
        }
        target.output_midday = checkOutMidday.isChecked();
        target.output_day_length = checkOutDayLength.isChecked();
        target.output_moon = checkOutMoon.isChecked();
        target.output_sun_details = checkOutSunDetails.isChecked();
        target.output_equinox = checkOutEquinox.isChecked();
        target.output_solstice = checkOutSolstice.isChecked();
        target.output_agni = checkOutAgni.isChecked();
        target.output_utc = checkOutUtc.isChecked();
        // The mask is rebuilt from zero, so unchecking every zone stores 0 and any old bits above
        // 8 are dropped.
        int zones = 0;
        if (checkOutZoneEast.isChecked()) zones |= 1;
        if (checkOutZoneWest.isChecked()) zones |= 2;
        if (checkOutZoneAsia.isChecked()) zones |= 4;
        if (checkOutZoneUtc.isChecked()) zones |= 8;
        target.output_zones = zones;
    }

    /** Fills the sample lines with today's values for the current, unsaved inputs. */
    private void refreshOutputSamples() {
        // Overlays valid typed values on a copy of draft. A field that doesn't parse or is out of
        // range keeps draft's value; for example, latitude "95" keeps draft.lat.
        Settings sample = Settings.copy(draft);
        double[] result = new double[1];
        if (Fmt.parseNum(editLat.getText().toString(), result)
                && result[0] >= -90 && result[0] <= 90) sample.lat = result[0];
        if (Fmt.parseNum(editLon.getText().toString(), result)
                && result[0] >= -180 && result[0] <= 180) sample.lon = result[0];
        if (Fmt.parseNum(editHeight.getText().toString(), result)
                && result[0] >= 0 && result[0] < 100000) sample.height_m = result[0];
        // With automatic timezone on, the sample keeps draft's offset and DST rule and ignores the
        // disabled fields.
        if (!checkAutoTz.isChecked()) {
            if (Fmt.parseNum(editOffset.getText().toString(), result)
                    && result[0] >= -12 && result[0] <= 14) sample.utc_offset = result[0];
            sample.dst_rule = dstRuleOf(spinnerDst.getSelectedItemPosition());
        }
        // Only the at reminders feed the samples, and at() turns an unparsable offset into 0.
        sample.at_am = at(checkAtAm, editAtAm, sample.at_am);
        sample.at_pm = at(checkAtPm, editAtPm, sample.at_pm);
        readOutputInto(sample);

        String[] lines = null;
        try {
            lines = ExportSpec.buildTodaySamples(this, sample);
        } catch (Throwable ignored) { }
        if (lines == null || lines.length < 8) return;
        sampleOutMidday.setText(lines[0]);
        sampleOutDayLength.setText(lines[1]);
        sampleOutMoon.setText(lines[2]);
        sampleOutSunDetails.setText(lines[3]);
        sampleOutEquinox.setText(lines[4]);
        sampleOutSolstice.setText(lines[5]);
        sampleOutAgni.setText(lines[6]);
        sampleOutUtc.setText(lines[7]);
    }

    private void syncTimezone() {
        // Auto timezone disables and dims the manual offset and DST controls; their contents stay,
        // but saveAndFinish ignores them.
        boolean auto = checkAutoTz.isChecked();
        editOffset.setEnabled(!auto);
        spinnerDst.setEnabled(!auto);
        editOffset.setAlpha(auto ? 0.4f : 1f);
        spinnerDst.setAlpha(auto ? 0.4f : 1f);
    }

    private void syncStandbyControls() {
        boolean always = checkStandbyAlwaysOn.isChecked();
        editStandbyStayAfter.setEnabled(!always);
        editStandbyStayAfter.setAlpha(always ? 0.4f : 1f);
    }

    private void updateBrightnessLabel(int value) {
        // Zero or below shows as system brightness; for example, 35 shows "35%".
        if (value <= 0) {
            textStandbyBrightnessVal.setText(R.string.standby_brightness_system);
        } else {
            textStandbyBrightnessVal.setText(value + "%");
        }
    }

    /** Opens the standby screen with the unsaved standby settings. */
    private void openStandbyPreview() {
        // Parses stay-after like saveAndFinish does (0..60), but falls back to draft's value
        // rather than 5. Nothing is saved for the preview.
        double[] result = new double[1];
        int stay = draft.standby_stay_after_min;
        if (Fmt.parseNum(editStandbyStayAfter.getText().toString(), result)
                && result[0] >= 0 && result[0] <= 60) stay = (int) result[0];
        Intent preview = new Intent(this, StandbyActivity.class);
        preview.putExtra(StandbyActivity.EXTRA_FROM_WAKE, false);
        // Spinner position 1 is passed as 1 and anything else as 0. Brightness, pixel shift and
        // always-on are passed exactly as shown.
        preview.putExtra(StandbyActivity.EXTRA_PREVIEW_BG,
                spinnerStandbyBg.getSelectedItemPosition() == 1 ? 1 : 0);
        preview.putExtra(StandbyActivity.EXTRA_PREVIEW_BRIGHTNESS,
                seekStandbyBrightness.getProgress());
        preview.putExtra(StandbyActivity.EXTRA_PREVIEW_SHIFT,
                checkStandbyPixelShift.isChecked());
        preview.putExtra(StandbyActivity.EXTRA_PREVIEW_ALWAYS_ON,
                checkStandbyAlwaysOn.isChecked());
        preview.putExtra(StandbyActivity.EXTRA_PREVIEW_STAY_AFTER, stay);
        startActivity(preview);
    }

    private void showPage(int index) {
        // Indices 0..4 follow tab order; any other index hides every page and shows all tabs
        // unselected.
        pageLocation.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        pageOutput.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        pageReminder.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        pageStandby.setVisibility(index == 3 ? View.VISIBLE : View.GONE);
        pageGeneral.setVisibility(index == 4 ? View.VISIBLE : View.GONE);
        // Refreshing when the output page opens picks up location and reminder edits made since
        // the last refresh.
        if (index == 1) {
            refreshOutputSamples();
        }
        int on = getResources().getColor(R.color.on_accent);
        int off = getResources().getColor(R.color.text2);
        tabLocation.setTextColor(index == 0 ? on : off);
        tabOutput.setTextColor(index == 1 ? on : off);
        tabReminder.setTextColor(index == 2 ? on : off);
        tabStandby.setTextColor(index == 3 ? on : off);
        tabGeneral.setTextColor(index == 4 ? on : off);
        tabLocation.setBackgroundResource(index == 0 ? R.drawable.tab_sel : R.drawable.tab_unsel);
        tabOutput.setBackgroundResource(index == 1 ? R.drawable.tab_sel : R.drawable.tab_unsel);
        tabReminder.setBackgroundResource(index == 2 ? R.drawable.tab_sel : R.drawable.tab_unsel);
        tabStandby.setBackgroundResource(index == 3 ? R.drawable.tab_sel : R.drawable.tab_unsel);
        tabGeneral.setBackgroundResource(index == 4 ? R.drawable.tab_sel : R.drawable.tab_unsel);
    }

    /** Validates and saves all pages; optionally asks the caller to open the export. */
    private void saveAndFinish(boolean openExport) {
        // result is one reused slot that every Fmt.parseNum call overwrites, so each check uses it
        // right after its own parse.
        double[] result = new double[1];
        // The stored settings serve as the baseline for detecting changed coordinates.
        Settings before = Settings.get(this);
        // The flag is captured before any of the checks below use it.
        boolean nameBefore = nameTyped;
        // Latitude and longitude are the only fields that block saving: "91" or an empty field
        // shows invalid_place and keeps the screen open. Other fields fall back silently.
        if (!Fmt.parseNum(editLat.getText().toString(), result)
                || result[0] < -90 || result[0] > 90) {
            textStatus.setText(R.string.invalid_place);
            return;
        }
        // draft.lat is written before longitude is checked, so a bad longitude leaves the new
        // latitude in draft while the screen stays open.
        draft.lat = result[0];
        if (!Fmt.parseNum(editLon.getText().toString(), result)
                || result[0] < -180 || result[0] > 180) {
            textStatus.setText(R.string.invalid_place);
            return;
        }
        draft.lon = result[0];

        // Coordinates are compared as four-decimal text; for example, 48.13711 and 48.13714 both
        // give 48.1371 and count as the same place.
        boolean coordinateChanged = !samePlace(draft.lat, draft.lon, before.lat, before.lon);
        // Tells whether the entered coordinates equal the last map pick; mapLat and mapLon stay
        // NaN until a pick is made.
        boolean pickedOnMap = samePlace(draft.lat, draft.lon, mapLat, mapLon);

        draft.name = editPlaceName.getText().toString();
        // A height that doesn't parse, or lies outside 0..99999, keeps draft's previous height.
        if (Fmt.parseNum(editHeight.getText().toString(), result)
                && result[0] >= 0 && result[0] < 100000) draft.height_m = result[0];

        draft.auto_tz = checkAutoTz.isChecked();
        boolean resolveTimezone = false;
        // Manual timezone accepts an offset of -12..14 hours, otherwise the old offset stays. The
        // DST rule always comes from the spinner.
        if (!draft.auto_tz) {
            if (Fmt.parseNum(editOffset.getText().toString(), result)
                    && result[0] >= -12 && result[0] <= 14) {
                draft.utc_offset = result[0];
            }
            draft.dst_rule = dstRuleOf(spinnerDst.getSelectedItemPosition());
        } else if (coordinateChanged && !pickedOnMap) {
            if (!nameBefore) {
                // The place is resolved in the background after saving.
                draft.source = Settings.SRC_MANUAL;
                resolveTimezone = true;
            } else {
                // Typed name: offset guessed from the longitude, no DST rule.
                draft.utc_offset = TzTable.fallbackOffset(draft.lon);
                draft.dst_rule = Settings.ST_DST_NONE;
            }
        }

        draft.alarm_on = checkAlarmOn.isChecked();
        draft.show_popup = checkShowPopup.isChecked();
        // Lead reminders accept 0..180 minutes. An invalid entry resets to 10 for prep and 3 for
        // light, not to the old value.
        draft.prep_am = lead(checkPrepAm, editPrepAm, draft.prep_am, 10);
        draft.prep_pm = lead(checkPrepPm, editPrepPm, draft.prep_pm, 10);
        draft.light_am = lead(checkLightAm, editLightAm, draft.light_am, 3);
        draft.light_pm = lead(checkLightPm, editLightPm, draft.light_pm, 3);
        // At offsets accept -3600..3600 seconds; anything else becomes 0.
        draft.at_am = at(checkAtAm, editAtAm, draft.at_am);
        draft.at_pm = at(checkAtPm, editAtPm, draft.at_pm);
        // Sound codes come from the fields kept up to date by the spinner callbacks and browse
        // results, not from spinner positions, so custom codes survive.
        draft.sound_at = soundAt;
        draft.sound_before = soundBefore;
        // Volume is accepted in 0..100 and truncated; an invalid entry keeps the old volume.
        if (Fmt.parseNum(editVolume.getText().toString(), result)
                && result[0] >= 0 && result[0] <= 100) draft.volume = (int) result[0];

        draft.auto_locate = checkAutoLocate.isChecked();
        draft.autostart = checkAutostart.isChecked();
        draft.start_minimized = checkStartMinimized.isChecked();
        draft.close_to_tray = checkCloseToTray.isChecked();
        draft.allow_ip = checkAllowIp.isChecked();
        // A spinner position of -1, meaning no selection, maps to follow-system.
        draft.lang = languageOf(spinnerLanguage.getSelectedItemPosition());
        draft.text_size = textSizeModeFromId(radioTextSize.getCheckedRadioButtonId());

        draft.standby_on = checkStandbyOn.isChecked();
        draft.standby_always_on = checkStandbyAlwaysOn.isChecked();
        draft.standby_wake_prep = checkStandbyPrep.isChecked();
        draft.standby_wake_light = checkStandbyLight.isChecked();
        draft.standby_wake_at = checkStandbyAt.isChecked();
        // Both standby minute fields accept 0..60 and fall back to 5, including the stay field
        // while always-on disables it.
        if (Fmt.parseNum(editStandbyWakeBefore.getText().toString(), result)
                && result[0] >= 0 && result[0] <= 60) {
            draft.standby_wake_before_min = (int) result[0];
        } else {
            draft.standby_wake_before_min = 5;
        }
        if (Fmt.parseNum(editStandbyStayAfter.getText().toString(), result)
                && result[0] >= 0 && result[0] <= 60) {
            draft.standby_stay_after_min = (int) result[0];
        } else {
            draft.standby_stay_after_min = 5;
        }
        draft.standby_bg = spinnerStandbyBg.getSelectedItemPosition() == 1
                ? Settings.STANDBY_BG_INDIGO : Settings.STANDBY_BG_BLACK;
        // The bar value is saved as is; 0 means system brightness.
        draft.standby_brightness = seekStandbyBrightness.getProgress();
        draft.standby_pixel_shift = checkStandbyPixelShift.isChecked();
        readOutputInto(draft);

        // normalize runs once the draft is fully populated and before it is saved.
        Settings.normalize(draft);
        Settings.save(this, draft);
        // Rescheduling follows the save; any exception is swallowed so the result is still set and
        // the screen closes.
        try { ReminderScheduler.reschedule(this); } catch (Throwable ignored) { }
        // Uses the application context because this activity finishes right after.
        if (resolveTimezone) {
            LocationFinder.resolvePlace(getApplicationContext(), draft.lat, draft.lon,
                    Settings.SRC_MANUAL, true);
        }
        // Only the export path adds EXTRA_OPEN_EXPORT; both paths report RESULT_OK.
        if (openExport) {
            Intent result2 = new Intent();
            result2.putExtra(EXTRA_OPEN_EXPORT, true);
            setResult(RESULT_OK, result2);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private boolean samePlace(double lat, double lon, double otherLat, double otherLon) {
        // Compares the Fmt.num text at four decimals instead of using a tolerance, so the result
        // depends on that formatting.
        return Fmt.num(this, lat, 4).equals(Fmt.num(this, otherLat, 4))
                && Fmt.num(this, lon, 4).equals(Fmt.num(this, otherLon, 4));
    }

    /** Previews the chosen text size; system mode uses the device font scale. */
    private void updateTextSizePreview(int mode) {
        // Does nothing when the layout has no preview view.
        if (textSizePreview == null) return;
        // A scale of 0 or less marks system mode. The device font scale is then used, or 1.0 if it
        // is unavailable; for example, a device scale of 1.3 gives 16 × 1.3 = 20.8dp.
        float scale = Settings.fontScaleOf(mode);
        if (scale <= 0f) {
            scale = 1.0f;
            try {
                float bootScale = Resources.getSystem().getConfiguration().fontScale;
                if (bootScale > 0f) scale = bootScale;
            } catch (Throwable ignored) { }
        }
        textSizePreview.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 16f * scale);
    }

    private static Settings.LeadReminder lead(CheckBox check, EditText field,
                                              Settings.LeadReminder old, int fallbackMin) {
        // Builds a new reminder that takes its on state from the checkbox. old.lead_min only seeds
        // the constructor and is always overwritten below.
        Settings.LeadReminder result = new Settings.LeadReminder(check.isChecked(), old.lead_min);
        double[] v = new double[1];
        // A value inside 0..180 is truncated, so "12.7" gives 12; "200" or "abc" give fallbackMin.
        if (Fmt.parseNum(field.getText().toString(), v) && v[0] >= 0 && v[0] <= 180) {
            result.lead_min = (int) v[0];
        } else {
            result.lead_min = fallbackMin;
        }
        return result;
    }

    private static Settings.TimeReminder at(CheckBox check, EditText field,
                                            Settings.TimeReminder old) {
        // Follows the same pattern as lead, for second offsets: the checkbox sets the on state,
        // and old.offset_sec is always overwritten.
        Settings.TimeReminder result = new Settings.TimeReminder(check.isChecked(), old.offset_sec);
        double[] v = new double[1];
        // Values in -3600..3600 are accepted and truncated toward zero, so "-90.5" gives -90;
        // anything else gives 0.
        if (Fmt.parseNum(field.getText().toString(), v) && v[0] >= -3600 && v[0] <= 3600) {
            result.offset_sec = (int) v[0];
        } else {
            result.offset_sec = 0;
        }
        return result;
    }

    private static int dstRuleOf(int spinnerIndex) {
        // Inverse of dstSelection over indices 0..4. Index 1 and any other index, including -1 for
        // no selection, map to EU.
        switch (spinnerIndex) {
            case 2: return Settings.ST_DST_US;
            case 3: return Settings.ST_DST_AU;
            case 4: return Settings.ST_DST_NZ;
            case 0: return Settings.ST_DST_NONE;
            default: return Settings.ST_DST_EU;
        }
    }

    private static int dstSelection(int rule) {
        // Maps a rule to its spinner index; an unknown rule shows as EU at index 1.
        switch (rule) {
            case Settings.ST_DST_NONE: return 0;
            case Settings.ST_DST_US: return 2;
            case Settings.ST_DST_AU: return 3;
            case Settings.ST_DST_NZ: return 4;
            default: return 1;
        }
    }

    private static int languageOf(int spinnerIndex) {
        // Index 0, or any index outside 1..COUNT, means follow system; for example, index 3 stores
        // language 2.
        return spinnerIndex <= 0 || spinnerIndex > Lang.COUNT ? Lang.FOLLOW_SYSTEM : spinnerIndex - 1;
    }

    private static int languageSelection(int lang) {
        // Reverse mapping: language 2 shows index 3, and negative or too-large values show entry
        // 0.
        return lang < 0 || lang >= Lang.COUNT ? 0 : lang + 1;
    }

    private static int libraryPosition(int stored) {
        // Library codes pass through unchanged; anything outside 0..COUNT-1, such as the custom
        // code, maps to entry 0.
        return stored >= 0 && stored < SoundLibrary.COUNT ? stored : 0;
    }

    private static int textSizeModeFromId(int checkedId) {
        // Any other id, including -1 when nothing is checked, means system size.
        if (checkedId == R.id.radioTextNormal) return Settings.TEXT_SIZE_NORMAL;
        if (checkedId == R.id.radioTextLarge) return Settings.TEXT_SIZE_LARGE;
        if (checkedId == R.id.radioTextXLarge) return Settings.TEXT_SIZE_XLARGE;
        if (checkedId == R.id.radioTextHuge) return Settings.TEXT_SIZE_HUGE;
        return Settings.TEXT_SIZE_SYSTEM;
    }

}
