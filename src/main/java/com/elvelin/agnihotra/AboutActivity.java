/*
 * Builds a three-tab information screen entirely in code. onCreate puts a tab row over a
 * ScrollView, builds all three pages up front and stacks them in one column. showPage switches
 * tabs by hiding all but one page and recoloring the tab labels. The page builders share small
 * view factories (page, card, heading, caps, body, space, webLine) that fix sizes in dp and take
 * their colors from resources. Tapping a website line sends a view intent, and the button on the
 * third page puts its contact text on the clipboard and shows a custom toast.
 */
package com.elvelin.agnihotra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** App and certificate information.
 *  Three tabs: the app, the accuracy certificate and the Agnihotra contact.
 *  Pure views, all of it, no WebView. */
public class AboutActivity extends Activity {

	@Override protected void attachBaseContext(Context base) {
		// The base context is wrapped here, before onCreate runs, so every getString and resource
		// lookup in this activity resolves with the language that Lang.apply returns for the saved
		// setting.
		super.attachBaseContext(Lang.apply(base, Settings.get(base).lang));
	}

	/**
	 * These are the page indices passed to showPage, and each tab's click listener supplies one of
	 * them.
	 */
	private static final int TAB_SOFTWARE = 0, TAB_CERTIFICATE = 1, TAB_AGNIHOTRA = 2;

	private TextView tabSoftware, tabCertificate, tabAgnihotra;
	/**
	 * All three pages stay in the same scroll column for the activity's lifetime, and only their
	 * visibility changes.
	 */
	private LinearLayout pageSoftware, pageCertificate, pageAgnihotra;

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(color(R.color.bg));
		Layout.applyInsets(root, 8);

		LinearLayout tabRow = new LinearLayout(this);
		tabRow.setOrientation(LinearLayout.HORIZONTAL);
		tabRow.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(tabRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tabSoftware = tab(tabRow, getString(R.string.about_version_heading));
		tabCertificate = tab(tabRow, getString(R.string.cert_title));
		tabAgnihotra = tab(tabRow, getString(R.string.info_about_title));

		ScrollView scroll = new ScrollView(this);
		// A height of 0 with weight 1 lets the ScrollView take all the height left under the tab
		// row.
		root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(content);

		pageSoftware = buildSoftwarePage();
		pageCertificate = buildCertificatePage();
		pageAgnihotra = buildAgnihotraPage();
		content.addView(pageSoftware);
		content.addView(pageCertificate);
		content.addView(pageAgnihotra);

		tabSoftware.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showPage(TAB_SOFTWARE); }
		});
		tabCertificate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showPage(TAB_CERTIFICATE); }
		});
		tabAgnihotra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showPage(TAB_AGNIHOTRA); }
		});

		setContentView(root);
		// The first page must be chosen here because the pages were added with default visibility,
		// which would otherwise show all three stacked.
		showPage(TAB_SOFTWARE);
	}

	/**
	 * Width 0 with weight 1 gives the three tabs equal shares of the row whatever their label
	 * length. Single line, end ellipsis and a min width of 0 make a long label truncate instead of
	 * wrapping or widening its tab.
	 */
	private TextView tab(LinearLayout row, String label) {
		TextView t = new TextView(this);
		t.setText(label);
		t.setTextSize(12);
		t.setPadding(dp(6), dp(8), dp(6), dp(8));
		t.setGravity(Gravity.CENTER);
		t.setSingleLine(true);
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setMinWidth(0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(dp(3), 0, dp(3), 0);
		row.addView(t, lp);
		return t;
	}

	/**
	 * Exactly one page ends up VISIBLE and the other two GONE, so hidden pages take no space in
	 * the scroll column. An index outside 0 to 2 would hide every page and paint every tab
	 * inactive.
	 */
	private void showPage(int page) {
		pageSoftware.setVisibility(page == TAB_SOFTWARE ? View.VISIBLE : View.GONE);
		pageCertificate.setVisibility(page == TAB_CERTIFICATE ? View.VISIBLE : View.GONE);
		pageAgnihotra.setVisibility(page == TAB_AGNIHOTRA ? View.VISIBLE : View.GONE);
		paintTab(tabSoftware, page == TAB_SOFTWARE);
		paintTab(tabCertificate, page == TAB_CERTIFICATE);
		paintTab(tabAgnihotra, page == TAB_AGNIHOTRA);
	}

	/**
	 * The active tab gets the accent background with on_accent text, while inactive tabs take the
	 * screen background with text2.
	 */
	private void paintTab(TextView t, boolean active) {
		t.setTextColor(color(active ? R.color.on_accent : R.color.text2));
		t.setBackgroundColor(color(active ? R.color.accent : R.color.bg));
	}

	// ---------- software ----------

	private LinearLayout buildSoftwarePage() {
		LinearLayout p = page();
		ImageView emblem = new ImageView(this);
		emblem.setImageResource(R.drawable.img_agnihotra_emblem);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(64), dp(64));
		ip.gravity = Gravity.CENTER_HORIZONTAL;
		ip.bottomMargin = dp(10);
		p.addView(emblem, ip);
		p.addView(heading(getString(R.string.app_name)));
		TextView ver = body(getString(R.string.app_name) + "  2.0.0");
		ver.setTextColor(color(R.color.accent));
		p.addView(ver);
		p.addView(space(8));
		p.addView(caps(getString(R.string.about_version_heading)));
		LinearLayout card = card();
		card.addView(body("Erika Muster"));
		card.addView(body("Musterweg 1"));
		card.addView(body("12345 Musterstadt"));
		card.addView(body("Deutschland"));
		card.addView(space(6));
		card.addView(caps(getString(R.string.about_contact_heading)));
		card.addView(space(4));
		card.addView(body("Telefon: 01234 567890"));
		card.addView(body("E-Mail: info@software.example"));
		card.addView(webLine("https://software.example/"));
		p.addView(card);
		return p;
	}

	// ---------- certificate ----------

	private LinearLayout buildCertificatePage() {
		LinearLayout p = page();
		p.addView(heading(getString(R.string.cert_title)));
		TextView lead = new TextView(this);
		// The decimal separator comes from Fmt.decimalSep, so a comma separator makes the lead
		// read "±0,03 s".
		lead.setText("\u00b10" + Fmt.decimalSep(this) + "03 s");
		lead.setTextSize(26);
		lead.setTextColor(color(R.color.gold));
		lead.setGravity(Gravity.CENTER);
		lead.setPadding(0, dp(6), 0, dp(6));
		p.addView(lead);
		p.addView(body(getString(R.string.cert_validated)));
		p.addView(space(10));
		p.addView(caps(getString(R.string.cert_method)));
		p.addView(body("IAU 2006/2000A + VSOP87 + IERS EOP + light time"));
		p.addView(caps(getString(R.string.cert_coverage)));
		p.addView(body("Anywhere on Earth \u2014 no site-specific corrections"));
		p.addView(caps(getString(R.string.cert_timeframe)));
		p.addView(body("IERS EOP: 1973\u20132027 \u00b7 Delta T: 1973\u20132027, continued to 2050"));
		p.addView(caps(getString(R.string.cert_vsop87)));
		p.addView(body("VSOP87 (Bretagnon & Francou truncation) \u00b7 IERS Conventions 2010"));
		p.addView(space(14));
		p.addView(timeline());
		return p;
	}

	/** Two-toned bar with a legend: green until 2027, amber from there to 2050. */
	private View timeline() {
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setBackgroundColor(color(R.color.card2));
		col.setPadding(dp(12), dp(10), dp(12), dp(10));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		// The fixed 10 dp height is set on the bar itself, so col.addView(bar) without params
		// keeps it.
		bar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(10)));
		// Weights 54 and 23 split the bar in the ratio of the two spans named in the legend. Green
		// takes 54/77 of the width, about 70 percent, and amber takes the rest, so changing a span
		// means changing its weight.
		LinearLayout.LayoutParams gpar = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 54);
		LinearLayout.LayoutParams opar = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 23);
		View g = new View(this); g.setBackgroundColor(color(R.color.green));
		bar.addView(g, gpar);
		View o = new View(this); o.setBackgroundColor(color(R.color.amber));
		bar.addView(o, opar);
		col.addView(bar);

		LinearLayout legend = new LinearLayout(this);
		legend.setOrientation(LinearLayout.HORIZONTAL);
		col.addView(legend);
		// The labels are added to the horizontal legend without params, so each takes only its
		// text width and does not line up with the color boundary of the bar.
		legend.addView(legendText(getString(R.string.cert_observed) + " 1973\u20132027",
				R.color.green));
		legend.addView(legendText(getString(R.string.cert_extrapolated) + " \u2192 2050",
				R.color.amber));
		return col;
	}

	private TextView legendText(String text, int colorId) {
		TextView t = new TextView(this);
		t.setText(text);
		t.setTextSize(11);
		t.setTextColor(color(colorId));
		t.setPadding(dp(4), dp(8), dp(4), 0);
		return t;
	}

	// ---------- Agnihotra ----------

	private LinearLayout buildAgnihotraPage() {
		LinearLayout p = page();
		ImageView emblem = new ImageView(this);
		emblem.setImageResource(R.drawable.img_agnihotra_emblem);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(64), dp(64));
		ip.gravity = Gravity.CENTER_HORIZONTAL;
		ip.bottomMargin = dp(10);
		p.addView(emblem, ip);
		p.addView(heading(getString(R.string.info_about_title)));
		LinearLayout card = card();
		card.addView(body("Beispielhof e.V."));
		card.addView(body("Hofweg 2"));
		card.addView(body("54321 Beispieldorf"));
		card.addView(body("Deutschland"));
		card.addView(body("Tel.: +49 (0)1234 567891"));
		card.addView(body("Fax: +49 (0)1234 567892"));
		card.addView(body("E-Mail: info@beispielhof.example"));
		// Here the shown text differs from the target: the line shows the second argument, while a
		// tap opens the first.
		card.addView(webLine("https://www.beispielhof.example", "www.beispielhof.example"));
		p.addView(card);

		// This is a full-width button whose listener copies the same contact lines as the card
		// above. Those lines are typed out a second time in copyToClipboard, so an edit to one
		// must be repeated in the other.
		Button copy = new Button(this);
		copy.setText(getString(R.string.info_copy));
		copy.setAllCaps(false);
		copy.setBackgroundColor(color(R.color.accent));
		copy.setTextColor(color(R.color.on_accent));
		copy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { copyToClipboard(); }
		});
		p.addView(copy, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return p;
	}

	private void copyToClipboard() {
		try {
			// Any failure, including a missing clipboard service or a refused toast, is swallowed
			// by the catch below, and the button then just shows nothing.
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Agnihotra",
					"Beispielhof e.V.\n"
					+ "Hofweg 2\n"
					+ "54321 Beispieldorf\n"
					+ "Deutschland\n"
					+ "Tel.: +49 (0)1234 567891\n"
					+ "Fax: +49 (0)1234 567892\n"
					+ "E-Mail: info@beispielhof.example"));
			TextView t = new TextView(this);
			t.setText(R.string.info_copied);
			t.setBackgroundColor(color(R.color.input));
			t.setTextColor(color(R.color.text));
			t.setPadding(dp(12), dp(8), dp(12), dp(8));
			t.setGravity(Gravity.CENTER);
			// A Toast with a custom view lets the message use the app's input background and text
			// colors.
			Toast toast = new Toast(this);
			toast.setView(t);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		} catch (Throwable ignored) {}
	}

	// ---------- helpers ----------

	private LinearLayout page() {
		// Every page column shares this padding, and the 16 dp at the bottom keeps the last item
		// clear of the scroll end.
		LinearLayout p = new LinearLayout(this);
		p.setOrientation(LinearLayout.VERTICAL);
		p.setPadding(dp(4), dp(8), dp(4), dp(16));
		return p;
	}

	private LinearLayout card() {
		// The card's own layout params are set here so callers can add it with plain addView and
		// still get full width and the 10 dp top margin. The software and contact pages both rely
		// on that.
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundColor(color(R.color.card));
		card.setPadding(dp(14), dp(12), dp(14), dp(12));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(10);
		card.setLayoutParams(lp);
		return card;
	}

	private TextView heading(String t) {
		TextView v = new TextView(this);
		v.setText(t);
		v.setTextSize(18);
		v.setTextColor(color(R.color.text));
		v.setPadding(0, dp(4), 0, dp(6));
		return v;
	}

	private TextView caps(String t) {
		// This starts from body() and overrides only size, color and padding, so later changes to
		// body's other text settings also reach these section labels.
		TextView v = body(t);
		v.setTextSize(11);
		v.setTextColor(color(R.color.text3));
		v.setPadding(0, dp(10), 0, dp(2));
		return v;
	}

	private TextView body(String t) {
		TextView v = new TextView(this);
		v.setText(t);
		v.setTextSize(14);
		v.setTextColor(color(R.color.text2));
		return v;
	}

	/**
	 * The one-argument form shows the URL itself as the link text.
	 */
	private TextView webLine(String url) { return webLine(url, url); }

	/** The website line: shows {@code shown} and opens {@code url} on a tap. */
	private TextView webLine(final String url, String shown) {
		TextView v = new TextView(this);
		// The prefix is "Webseite: " when Lang.effective returns 0 for the saved language and
		// "Website: " otherwise. Its length sets the boundary between the two color spans:
		// "Website: " has 9 characters, so characters 0 to 8 are text2 and the rest accent.
		String prefix = (Lang.effective(Settings.get(this).lang) == Lang.DE)
				? "Webseite: " : "Website: ";
		SpannableString s = new SpannableString(prefix + shown);
		s.setSpan(new ForegroundColorSpan(color(R.color.text2)), 0, prefix.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(color(R.color.accent)), prefix.length(),
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		v.setText(s);
		v.setTextSize(14);
		v.setPadding(0, dp(2), 0, 0);
		// Single line with end ellipsis keeps a long address from wrapping, and the whole line,
		// prefix included, is the tap target.
		v.setSingleLine(true);
		v.setEllipsize(TextUtils.TruncateAt.END);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View x) { openWeb(url); }
		});
		return v;
	}

	private void openWeb(String url) {
		try {
			// When no app can view the URI, the tap is ignored without any message.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException ignored) {}
	}

	private View space(int h) {
		View v = new View(this);
		// The height is given in dp at full width, and these views serve only as vertical gaps in
		// a vertical column.
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(h)));
		return v;
	}

	private int dp(int v) {
		// This rounds to the nearest pixel: at density 2.75, dp(6) is 6 × 2.75 + 0.5 = 17.0,
		// giving 17. Without the 0.5, the cast would truncate downward.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	private int color(int id) { return getResources().getColor(id); }
}
