/*
 * Lists every supported language plus a follow-the-system row, marks the saved choice and stores a
 * new one. attachBaseContext applies the saved language and text size first, so the screen itself
 * renders in them; onCreate reads the saved index into selectedLang, which the adapter compares
 * with each row. Row 0 stands for Lang.FOLLOW_SYSTEM and row i for language i-1, in both the click
 * handler and the adapter.
 */
package com.elvelin.agnihotra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The language picker as its own activity. Displays names in their own
 * language (endonyms) with the short code and an English subtitle; a
 * selection is saved and the activity finishes with RESULT_OK.
 */
public class LanguagePickerActivity extends Activity {
    /**
     * Saved index, -1 for follow-system; compared with each row to mark the current choice.
     */
    private int selectedLang;

    @Override
    protected void attachBaseContext(Context newBase) {
        Settings s = Settings.get(newBase);
        super.attachBaseContext(Lang.apply(newBase, s.lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_picker);
        Layout.applyInsets(findViewById(R.id.langPickerRoot), 12);

        selectedLang = Settings.get(this).lang;

        findViewById(R.id.btnCloseLang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without a pick leaves the result at the default RESULT_CANCELED.
                finish();
            }
        });

        ListView list = findViewById(R.id.listLanguages);
        list.setAdapter(new LanguageAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 becomes FOLLOW_SYSTEM (-1); row 5 becomes language 4, PT.
                int lang = position == 0 ? Lang.FOLLOW_SYSTEM : position - 1;
                Settings st = Settings.copy(Settings.get(LanguagePickerActivity.this));
                st.lang = lang;
                Settings.normalize(st);
                Settings.save(LanguagePickerActivity.this, st);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private final class LanguageAdapter extends BaseAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(LanguagePickerActivity.this);
        private final String autoLabel = getString(R.string.follow_system);
        /**
         * Built once with the OS language resolved at adapter creation, e.g. the Hindi endonym on
         * a Hindi device.
         */
        private final String autoSubtitle = getString(R.string.lang_auto_resolved, Lang.endonym(Lang.fromSystem()));

        /**
         * One extra row ahead of the COUNT languages.
         */
        @Override public int getCount() { return Lang.COUNT + 1; }
        @Override public Object getItem(int position) { return position == 0 ? Lang.FOLLOW_SYSTEM : position - 1; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows keep old texts, colors and visibility, so every branch below sets all
            // of them.
            if (view == null) {
                view = inflater.inflate(R.layout.language_row, parent, false);
            }
            View card = view.findViewById(R.id.langRowCard);
            TextView code = view.findViewById(R.id.langCodeBadge);
            TextView name = view.findViewById(R.id.langEndonym);
            TextView sub = view.findViewById(R.id.langSubtitle);
            TextView check = view.findViewById(R.id.langCheck);

            int lang = position == 0 ? Lang.FOLLOW_SYSTEM : position - 1;
            if (lang == Lang.FOLLOW_SYSTEM) {
                code.setText("AUTO");
                name.setText(autoLabel);
                sub.setText(autoSubtitle);
            } else {
                code.setText(Lang.shortCode(lang));
                name.setText(Lang.endonym(lang));
                sub.setText(Lang.subtitle(lang));
            }
            // Matches row 0 when the saved value is FOLLOW_SYSTEM, since both are -1.
            boolean selected = lang == selectedLang;
            card.setBackgroundResource(selected ? R.drawable.card_selected : R.drawable.card);
            code.setTextColor(getResources().getColor(selected ? R.color.accent : R.color.text));
            check.setVisibility(selected ? View.VISIBLE : View.GONE);
            return view;
        }
    }

}
