/*
 * Tests searching from the deck list menu, from the viewer menu and through Android's search
 * intent, plus the expiry of temporary decks. decks builds Spanish and English with "casa" on one
 * front and one back, and a hidden deck that must never match. Each search creates a temporary
 * deck whose id comes back in the viewer intent's deckid extra. The assertions show that such a
 * deck keeps the query as its comment and the searched deck's id, or DECK_ALL, as the value count
 * returns. searchFromList clicks the list's search item, types the text into the dialog and
 * returns the intent the list starts.
 */
package com.prilevio.android.flashcards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search from the deck list, the viewer and Android's search intent; temporary decks expire. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** Two visible decks, one hidden, with "casa" on a front, a back and in the hidden deck. */
	static Deck[] decks() {
		Deck spanish = DeckListTest.deck("Spanish", false, 0);
		DeckListTest.card(spanish, "****La Casa\nla casa\n", "the house\n");
		DeckListTest.card(spanish, "****El Perro\nel perro\n", "the dog\n");
		Deck english = DeckListTest.deck("English", false, 0);
		DeckListTest.card(english, "****House\nhouse\n", "casa\n");
		// The hidden flag is stored with update(false) before the card goes in.
		Deck hidden = DeckListTest.deck("Hidden", false, 0).setHidden(true);
		hidden.update(false);
		DeckListTest.card(hidden, "****Secret Casa\ncasa\n", "x\n");
		// Only the two visible decks are returned; the hidden one stays unseen by the tests.
		return new Deck[] {spanish, english};
	}

	/** Searches for text from the deck list's menu; gives the viewer's intent that it starts. */
	static Intent searchFromList(Activity list, String text) {
		shadowOf(list).clickMenuItem(R.id.action_search);
		DeckListTest.type(text);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void listMenuSearchesAllVisibleDecksInATemporaryDeck() {
		ActivityController<? extends Activity> c = Host.launch();
		decks();
		Intent show = searchFromList(c.get(), "casa");
		// The deckid extra is a String, parsed to a long to look up the search deck.
		Deck search = Deck.findDeck(Long.parseLong(show.getStringExtra("deckid")));
		assertEquals("Search All FlashCard Decks", search.name());
		assertEquals("casa", search.comment());
		assertEquals(DeckDbHelper.DECK_ALL, search.count());
		// A search deck's type is the sum of the temporary and virtual type values.
		assertEquals(DeckDbHelper.TYPE_TEMP + DeckDbHelper.TYPE_VIRTUAL, search.type());
		ShowCard sc = CardJobsTest.viewer(show);
		// "casa" matches La Casa in Spanish and House in English but not the hidden deck, so the
		// viewer shows card 1 of 2.
		assertTrue(CardJobsTest.subtitle(sc).endsWith("(1/2)"));

		// A search with no match shows the No Cards Found! toast, and the viewer finishes without
		// starting another activity.
		ActivityController<ShowCard> none = Robolectric.buildActivity(ShowCard.class, searchFromList(c.get(), "nowhere")).setup();
		Host.idle(10);
		assertEquals("No Cards Found!", ShadowToast.getTextOfLatestToast());
		assertTrue(none.get().isFinishing());
		assertNull(shadowOf(none.get()).getNextStartedActivity());
	}

	@Test
	public void aCardFoundInAllDecksIsEditedAndSavedUnderItsOwnId() {
		ActivityController<? extends Activity> c = Host.launch();
		decks();
		ShowCard sc = CardJobsTest.viewer(searchFromList(c.get(), "casa"));
		// Cards come in deck order, so the first card shown is Spanish's La Casa.
		assertTrue(CardJobsTest.subtitle(sc).startsWith(" La Casa"));
		// A double tap on the card opens the editor, and a double tap in the editor saves.
		CardJobsTest.doubleTap(sc.myWebView);
		EditCard ec = Robolectric.buildActivity(EditCard.class, shadowOf(sc).getNextStartedActivity()).setup().get();
		assertEquals("****La Casa\nla casa\n", CardJobsTest.editText(ec).getText().toString());
		CardJobsTest.editText(ec).setText("****La Casa\nla casa grande\n");
		CardJobsTest.doubleTap(CardJobsTest.editText(ec));
		// The edit is saved to the card's own record, found here by its name LaCasa rather than
		// through the search deck.
		assertEquals("****La Casa\nla casa grande\n", FlashCard.findCard("LaCasa").front());
	}

	@Test
	public void viewerMenuSearchesThisDeckFromTheClipboard() {
		Host.launch();
		Deck spanish = decks()[0];
		ShowCard sc = CardJobsTest.viewer(spanish);
		ClipboardManager clipboard = (ClipboardManager) sc.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard's text fills the search field.
		clipboard.setPrimaryClip(ClipData.newPlainText("", "the"));
		shadowOf(sc).clickMenuItem(R.id.action_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("the", ((TextView) dialog.findViewById(R.id.editfield)).getText().toString());
		// After the dialog takes the clipboard text, the clipboard holds an empty clip.
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).coerceToText(sc).toString());
		DeckListTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent show = shadowOf(sc).getNextStartedActivity();
		Deck search = Deck.findDeck(Long.parseLong(show.getStringExtra("deckid")));
		assertEquals("Search Spanish", search.name());
		assertEquals(spanish._id(), search.count());
		// "the" matches the backs of both Spanish cards, so the viewer shows card 1 of 2.
		assertTrue(CardJobsTest.subtitle(CardJobsTest.viewer(show)).endsWith("(1/2)"));
	}

	@Test
	public void searchIntentAtStartAndWhileOpenSearchesTheGivenDeck() {
		ActivityController<? extends Activity> c = Host.launch();
		Deck english = decks()[1];
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "casa");
		// The manifest routes ACTION_SEARCH within this package to DeckView.
		assertEquals(DeckView.class.getName(), c.get().getPackageManager()
			.resolveActivity(new Intent(search).setPackage(c.get().getPackageName()), 0).activityInfo.name);
		// A new DeckView started by a search intent with no APP_DATA searches all decks.
		DeckView started = Robolectric.buildActivity(DeckView.class, search).setup().get();
		Intent show = shadowOf(started).getNextStartedActivity();
		Deck all = Deck.findDeck(Long.parseLong(show.getStringExtra("deckid")));
		assertEquals("Search All FlashCard Decks", all.name());

		Bundle appData = new Bundle();
		// The APP_DATA bundle's "deck" long limits the search to that deck when it reaches the
		// running list through newIntent.
		appData.putLong("deck", english._id());
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "casa")
			.putExtra(SearchManager.APP_DATA, appData));
		show = shadowOf(c.get()).getNextStartedActivity();
		Deck one = Deck.findDeck(Long.parseLong(show.getStringExtra("deckid")));
		assertEquals("Search English", one.name());
		// English has one matching card, House, so the subtitle ends (1/1).
		assertTrue(CardJobsTest.subtitle(CardJobsTest.viewer(show)).endsWith("House   (1/1)"));
	}

	@Test
	public void searchMatchesFrontOrBackInOneDeckOrAllVisibleDataDecks() {
		ActivityController<? extends Activity> c = Host.launch();
		Deck[] d = decks();
		DeckDbHelper db = new DeckDbHelper(c.get(), (DeckDbHelper.DeckShare) c.get());
		assertEquals(1, db.findAllCardsForDeck(Deck.findDeck(db.createSearchDeck(d[0]._id(), "casa"))).getCount());
		// "the dog" is found on the back of El Perro, so one match.
		assertEquals(1, db.findAllCardsForDeck(Deck.findDeck(db.createSearchDeck(d[0]._id(), "the dog"))).getCount());
		assertEquals(0, db.findAllCardsForDeck(Deck.findDeck(db.createSearchDeck(d[1]._id(), "dog"))).getCount());
		assertEquals(2, db.findAllCardsForDeck(Deck.findDeck(db.createSearchDeck(DeckDbHelper.DECK_ALL, "casa"))).getCount());
		// "Question" names a template, and no match shows that searching all decks skips the
		// templates deck.
		assertEquals(0, db.findAllCardsForDeck(Deck.findDeck(db.createSearchDeck(DeckDbHelper.DECK_ALL, "Question"))).getCount());
	}

	@Test
	public void temporaryDecksShowFadedAndExpireAfterRepeatedClosesOfTheList() {
		ActivityController<? extends Activity> c = Host.launch();
		DeckDbHelper db = new DeckDbHelper(c.get(), (DeckDbHelper.DeckShare) c.get());
		long id = db.createSearchDeck(DeckDbHelper.DECK_ALL, "casa");
		Activity list = Host.back(c);
		TextView name = Host.row(list, DeckListTest.rowOf(list, "Search All FlashCard Decks")).findViewById(R.id.deckname);
		// A temporary deck's name is drawn at half opacity.
		assertEquals(0.5f, name.getAlpha(), 0);
		for (int i = 0; i < 6; i++) Robolectric.buildActivity(DeckView.class).setup().destroy();
		Deck search = Deck.findDeck(id);
		// After six closes the deck is updated; it then survives MAX_DEATH + 1 further closes of
		// the list and is removed by the next one.
		search.update(false);
		for (int i = 0; i < DeckDbHelper.MAX_DEATH + 1; i++) Robolectric.buildActivity(DeckView.class).setup().destroy();
		assertNotNull(Deck.findDeck(id));
		Robolectric.buildActivity(DeckView.class).setup().destroy();
		assertNull(Deck.findDeck(id));
		// The expired search deck no longer appears in the list.
		assertFalse(Host.rows(Host.back(c)).toString().contains("Search All"));
	}
}
