/*
 * Tests the help menu items, the templates deck, the three settings screens, the show-hidden
 * setting and the theme. helpPage clicks a menu item, checks that the started intent targets the
 * help deck, and renders that intent in a viewer through the CardJobsTest helpers to get its page.
 * settings opens SettingsActivity directly on one fragment through EXTRA_SHOW_FRAGMENT. prefs
 * gives the default shared preferences, so a test changes a setting by editing them and then
 * launching a screen, going back to the list or calling styles.initStrings so the new value is
 * read.
 */
package com.prilevio.android.flashcards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Help cards from every screen's menu, the three settings screens and the theme. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
	static String helpPage(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		Intent help = shadowOf(screen).getNextStartedActivity();
		// The deck id travels as a String extra, so the help deck id is compared as text.
		assertEquals(String.valueOf(DeckDbHelper.DECK_HELP), help.getStringExtra("deckid"));
		return CardJobsTest.page(CardJobsTest.viewer(help));
	}

	static SharedPreferences prefs() {
		// Returns the application's default preferences, the same store the settings screens write
		// to.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void helpItemsOpenTheirHelpCardsWhichLinkToEachOther() {
		Activity list = Host.launch().get();
		assertTrue(helpPage(list, R.id.action_help).contains("<h1>Deck  List</h1>"));
		Deck d = DeckListTest.deck("Any", false, 1);
		assertTrue(helpPage(CardJobsTest.viewer(d), R.id.action_help).contains("<h1>Card  Viewer</h1>"));
		EditDeck ed = Robolectric.buildActivity(EditDeck.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		assertTrue(helpPage(ed, R.id.action_help).contains("<h1>Deck  Editor</h1>"));
		EditCard ec = Robolectric.buildActivity(EditCard.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		// The card editor has its own format help item, whose page shows the image markup.
		String markup = helpPage(ec, R.id.action_fmthelp);
		assertTrue(markup.contains("[img \"img/photo.jpg\" fit:1]"));

		// Opened on deck id "3", which the next assertions expect to show the Documentation page
		// and its links.
		ShowCard documentation = Robolectric.buildActivity(ShowCard.class,
			new Intent().putExtra("deckid", "3")).setup(new Bundle()).get();
		assertTrue(CardJobsTest.page(documentation).contains("<h1>Documentation</h1>"));
		// The page's link calls Prilevio.open; the test calls the bridge object registered under
		// that name directly, as the link would, and expects a viewer on the Card Editor page.
		assertTrue(CardJobsTest.page(documentation).contains("Prilevio.open('Card Editor')"));
		((PrilevioJavaScriptInterface) shadowOf(documentation.myWebView).getJavascriptInterface("Prilevio")).open("Card Editor");
		Intent linked = shadowOf(documentation).getNextStartedActivity();
		assertTrue(CardJobsTest.page(CardJobsTest.viewer(linked)).contains("<h1>Card  Editor</h1>"));
	}

	@Test
	public void templatesDeckOffersNoneAndQuestion() {
		Host.launch();
		FlashCard none = FlashCard.findCard("None");
		// The None template is a card in the templates deck.
		assertEquals(DeckDbHelper.DECK_TEMP, none.deckid());
		Deck d = DeckListTest.deck("Plain", false, 0).setTemplate("None");
		d.update(false);
		EditCard ec = Robolectric.buildActivity(EditCard.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		// A deck whose template is None opens the card editor empty.
		assertEquals("", CardJobsTest.editText(ec).getText().toString());
	}

	static PreferenceFragment settings(Class<?> fragment) {
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class, new Intent()
			.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())).setup().get();
		// The short idle lets the activity attach the requested fragment, which is then the first
		// in the fragment manager.
		Host.idle(10);
		return (PreferenceFragment) sa.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void settingsShowThreeHeadersAndTheirScreens() throws Exception {
		Host.launch();
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		sa.onBuildHeaders(headers);
		assertEquals(3, headers.size());
		// Every header's fragment must pass isValidFragment, while the bare PreferenceFragment
		// class name is rejected.
		for (PreferenceActivity.Header h : headers) assertTrue(sa.isValidFragment(h.fragment));
		assertFalse(sa.isValidFragment("android.preference.PreferenceFragment"));

		PreferenceFragment vis = settings(VisSettingsFragment.class);
		// Default values: theme Device Dark, showhidden off, googleunknowns on and jumpswipe off.
		assertEquals("Device Dark", ((ListPreference) vis.findPreference("theme")).getValue());
		assertFalse(((CheckBoxPreference) vis.findPreference("showhidden")).isChecked());

		PreferenceFragment exp = settings(ExpSettingsFragment.class);
		assertTrue(((CheckBoxPreference) exp.findPreference("googleunknowns")).isChecked());
		assertFalse(((CheckBoxPreference) exp.findPreference("jumpswipe")).isChecked());

		PreferenceFragment paths = settings(PathSettingsFragment.class);
		// Path preferences show their values as summaries: Videos for vidpath and styles.BasePath
		// for basepath.
		assertEquals("Videos", paths.findPreference("vidpath").getSummary());
		assertEquals(styles.BasePath, paths.findPreference("basepath").getSummary());
		prefs().edit().putString("muspath", "Songs").commit();
		assertEquals("Songs", paths.findPreference("muspath").getSummary());
		// initStrings rebuilds the paths from the preferences, so muspath Songs yields a path
		// ending Flashcards/Songs and creates that directory.
		styles.initStrings(prefs());
		assertTrue(styles.FmusPath.endsWith("Flashcards/Songs") && new File(styles.FmusPath).isDirectory());

		assertTrue(new File(styles.FlashCards, "plainfile").createNewFile());
		// The style path now lies under a plain file, so no style directory can exist there, and
		// EditDeck's style spinner is expected to offer only one entry.
		prefs().edit().putString("stylepath", "plainfile/styles").commit();
		styles.initStrings(prefs());
		EditDeck ed = Robolectric.buildActivity(EditDeck.class, new Intent().putExtra("deckid", "1")).setup().get();
		assertEquals(1, ((android.widget.Spinner) ed.findViewById(R.id.style)).getCount());
	}

	@Test
	public void showHiddenListsHiddenDecks() {
		ActivityController<? extends Activity> c = Host.launch();
		// Templates is hidden by default, so rowOf finds no row and gives -1.
		assertEquals(-1, DeckListTest.rowOf(c.get(), "Templates"));
		prefs().edit().putBoolean("showhidden", true).commit();
		// Host.back pauses and resumes the list, which then shows hidden decks.
		assertTrue(DeckListTest.rowOf(Host.back(c), "Templates") > 0);
	}

	@Test
	public void chosenThemeAppliesToEveryScreenButSettings() {
		// The theme is set before launch so the first screen already uses it.
		prefs().edit().putString("theme", "Device Light").commit();
		Activity list = Host.launch().get();
		TextView name = Host.row(list, 1).findViewById(R.id.deckname);
		assertEquals(list.getColor(R.color.lightTextColor), name.getCurrentTextColor());
		assertTrue(isLight(list));
		Deck d = DeckListTest.deck("Any", false, 1);
		assertTrue(isLight(CardJobsTest.viewer(d)));
		assertTrue(isLight(Robolectric.buildActivity(EditDeck.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get()));
		// The settings screen stays dark even with Device Light chosen.
		assertFalse(isLight(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

		((DeckView) list).select(Host.row(list, 1));
		// A selected row takes the light theme's selection color as its background.
		assertEquals(list.getColor(R.color.lightEntrySelected),
			((android.graphics.drawable.ColorDrawable) Host.row(list, 1).getBackground()).getColor());

		prefs().edit().putString("theme", "Device Dark").commit();
		// A viewer opened after the change uses Device Dark.
		assertFalse(isLight(CardJobsTest.viewer(d)));
	}

	static boolean isLight(Activity a) {
		TypedValue v = new TypedValue();
		// True only when the theme resolves isLightTheme and its value is nonzero; an unresolved
		// attribute counts as dark.
		return a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true) && v.data != 0;
	}
}
