/*
 * Drives the deck list and the deck editor under Robolectric. Each test calls Host.launch and
 * builds decks with the deck and card helpers. It then reads the list through Host.rows, often
 * after Host.back, where each row is text split by | marks. Gestures on rows and menu items start
 * EditDeck, which the tests build by hand from the captured intent. Dialogs are answered through
 * type, pick and clickDialog, and outcomes are read back with Deck.findDeck and
 * FlashCard.findCard.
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
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The deck list, new deck, edit deck, lock and delete, driven from the list. */
@RunWith(RobolectricTestRunner.class)
public class DeckListTest {
	/** A user deck made through the app's own classes, with the cards given. */
	static Deck deck(String name, boolean locked, int cards) {
		// Every helper deck gets the icon D; it is saved before any card is made from it, and
		// saved again once all the cards exist.
		Deck d = new Deck().setName(name).setIcon("D").setLock(locked);
		d.update(false);
		// Card fronts read ****Card <name><i>, so card 2 of Full is found later as CardFull2, with
		// the spaces dropped.
		for (int i = 0; i < cards; i++) card(d, "****Card " + name + i + "\nfront", "back");
		d.update(false);
		return d;
	}

	/** A card titled from its text, as the editor and the importer title it. */
	static FlashCard card(Deck d, String front, String back) {
		FlashCard card = new FlashCard(d).setFront(front).setBack(back);
		wikiformatter.checkTitle(card, front);
		card.update(false);
		return card;
	}

	static int rowOf(Activity list, String name) {
		List<String> rows = Host.rows(list);
		// Matching with | marks on both sides keeps one name from matching inside another, such as
		// Lock inside Locked; -1 means there is no such row.
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains("| " + name + " |")) return i;
		return -1;
	}

	static String row(Activity list, String name) {
		int i = rowOf(list, name);
		// Null when the deck has no row, for example when it is hidden.
		return i < 0 ? null : Host.rows(list).get(i);
	}

	static void clickDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Each press is followed by Host.idle(50) before the caller checks what the button did.
		Host.idle(50);
	}

	/** Types text into the latest text box dialog and presses its OK button. */
	static void type(String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editfield)).setText(text);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** Picks name in the latest selector dialog and presses its OK button. */
	static void pick(String name) {
		Spinner spinner = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner);
		// There is no break: if a name shows twice, the last match is chosen; if it is missing,
		// the selection stays as it was and OK is still pressed.
		for (int i = 0; i < spinner.getCount(); i++) if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void firstRunListsFixedAndImportedDecksAndCountsAllCards() {
		ActivityController<? extends Activity> c = Host.launch();
		List<String> rows = Host.rows(c.get());
		// A fresh install lists only three rows, the add row, Help and All; the Templates deck
		// exists but is hidden.
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).contains("---  Add New Deck  ---"));
		assertTrue(rows.get(1).contains("Help & Documentation | Click Here For Instructions"));
		assertTrue(rows.get(2).contains("All FlashCard Decks | You have stored 0 cards in total"));
		// The help deck is filled on first run with at least 5 cards, and style sheets are written
		// to the style folder.
		assertTrue(Deck.findDeck(DeckDbHelper.DECK_HELP).count() >= 5);
		assertTrue(Deck.findDeck("Templates").isHidden());
		assertTrue(new java.io.File(styles.FStylePath + "/DarkModern.css").length() > 0);

		deck("Capitals", false, 3);
		Activity list = Host.back(c);
		assertTrue(row(list, "Capitals").contains("This deck contains 3 cards"));
		assertTrue(row(list, "All FlashCard Decks").contains("You have stored 3 cards in total"));
	}

	@Test
	public void tapOnAddRowCreatesDeckSavedOnUp() {
		ActivityController<? extends Activity> c = Host.launch();
		// Row 0 is the add row, and tapping it starts EditDeck.
		Host.tapRow(c.get(), 0);
		Intent edit = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(EditDeck.class.getName(), edit.getComponent().getClassName());
		EditDeck ed = Robolectric.buildActivity(EditDeck.class, edit).setup().get();
		Spinner style = ed.findViewById(R.id.style);
		Spinner template = ed.findViewById(R.id.template);
		// Five styles and two templates are offered; template index 1 is Question, as the check
		// below confirms.
		assertEquals(5, style.getCount());
		assertEquals(2, template.getCount());
		((EditText) ed.findViewById(R.id.deckname)).setText("French");
		((EditText) ed.findViewById(R.id.comment)).setText("Words and phrases");
		((EditText) ed.findViewById(R.id.icon)).setText("\u2708");
		int modern = styles.styleList().indexOf("Modern");
		style.setSelection(modern);
		template.setSelection(1);
		for (int box : new int[] {R.id.locked, R.id.hidden, R.id.virtual, R.id.temporary, R.id.lessMarkup})
			((CheckBox) ed.findViewById(box)).setChecked(true);
		Host.idle(50);
		// The up button saves the deck with every field set above.
		shadowOf(ed).clickMenuItem(android.R.id.home);

		Deck d = Deck.findDeck("French");
		assertEquals("Words and phrases", d.comment());
		assertEquals("\u2708", d.icon());
		assertEquals("Modern", d.style());
		assertEquals("Question", d.template());
		assertTrue(d.isLocked() && d.isHidden() && d.isVirtual() && d.isTemporary() && d.isLessMarkup());

		// A hidden deck has no row, so it is unhidden before the list is checked; a row reads icon
		// | name | comment.
		d.setHidden(false).update(false);
		assertTrue(row(Host.back(c), "French").contains("\u2708 | French | Words and phrases"));
	}

	@Test
	public void backSavesOnlyADeckThatHasAName() {
		Host.launch();
		EditDeck ed = Robolectric.buildActivity(EditDeck.class,
			new Intent().putExtra("deckid", "1")).setup().get();
		ed.onBackPressed();
		// Back with no name typed saves nothing, so no deck has an empty name; back does save a
		// typed name, and a change to an existing deck.
		assertNull(Deck.findDeck(""));
		ed = Robolectric.buildActivity(EditDeck.class, new Intent().putExtra("deckid", "1")).setup().get();
		((EditText) ed.findViewById(R.id.deckname)).setText("Typed only");
		((EditText) ed.findViewById(R.id.comment)).setText("typed comment");
		ed.onBackPressed();
		assertEquals("typed comment", Deck.findDeck("Typed only").comment());

		Deck d = deck("Named", false, 0);
		ed = Robolectric.buildActivity(EditDeck.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		((EditText) ed.findViewById(R.id.comment)).setText("changed on back");
		ed.onBackPressed();
		assertEquals("changed on back", Deck.findDeck("Named").comment());
	}

	@Test
	public void longPressEditsDeckWithItsValues() {
		ActivityController<? extends Activity> c = Host.launch();
		Deck d = deck("Spanish", true, 2);
		d.setStyle("Terminal").setTemplate("Question").setComment("old");
		d.update(false);
		Activity list = Host.back(c);
		Host.longPressRow(list, rowOf(list, "Spanish"));
		Intent edit = shadowOf(list).getNextStartedActivity();
		EditDeck ed = Robolectric.buildActivity(EditDeck.class, edit).setup().get();
		Host.idle(50);
		assertEquals("Spanish", ((EditText) ed.findViewById(R.id.deckname)).getText().toString());
		assertEquals("Terminal", ((Spinner) ed.findViewById(R.id.style)).getSelectedItem());
		// Index 1 of the template spinner is the Question template set above.
		assertEquals(1, ((Spinner) ed.findViewById(R.id.template)).getSelectedItemPosition());
		assertTrue(((CheckBox) ed.findViewById(R.id.locked)).isChecked());
		assertFalse(((CheckBox) ed.findViewById(R.id.hidden)).isChecked());

		((EditText) ed.findViewById(R.id.comment)).setText("new comment");
		// Leaving for help saves the edit first, as the changed comment shows.
		shadowOf(ed).clickMenuItem(R.id.action_help);
		assertEquals("new comment", Deck.findDeck("Spanish").comment());
		assertTrue(row(Host.back(c), "Spanish").contains("new comment"));
	}

	@Test
	public void swipeRightFlipsTheLock() {
		ActivityController<? extends Activity> c = Host.launch();
		deck("German", false, 0);
		Activity list = Host.back(c);
		assertTrue(row(list, "German").contains(DeckDbHelper.unlockIcon));
		// A right swipe of 300 flips the lock, and the row's icon switches between unlockIcon and
		// lockIcon.
		Host.swipeRow(list, rowOf(list, "German"), 300);
		assertTrue(Deck.findDeck("German").isLocked());
		assertTrue(row(list, "German").contains(DeckDbHelper.lockIcon));
		Host.swipeRow(list, rowOf(list, "German"), 300);
		assertFalse(Deck.findDeck("German").isLocked());
	}

	@Test
	public void swipeLeftDeletesEmptyDeckAtOnceAndAsksForOthers() {
		ActivityController<? extends Activity> c = Host.launch();
		deck("Empty", false, 0);
		deck("Full", false, 2);
		deck("Locked", true, 1);
		Activity list = Host.back(c);
		// The dialogs shown so far are counted, so an unchanged count proves that no new dialog
		// appeared.
		int dialogs = ShadowAlertDialog.getShownDialogs().size();

		// An empty unlocked deck is deleted without any question.
		Host.swipeRow(list, rowOf(list, "Empty"), -300);
		assertNull(Deck.findDeck("Empty"));
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

		Host.swipeRow(list, rowOf(list, "Full"), -300);
		assertEquals("Deck Not Empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// OK deletes the deck and its cards, while the cards of other decks stay.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(Deck.findDeck("Full"));
		assertNull(FlashCard.findCard("CardFull0"));
		assertNotNull(FlashCard.findCard("CardLocked0"));

		Host.swipeRow(list, rowOf(list, "Locked"), -300);
		// A locked deck with cards asks twice, first about the lock and then about the cards;
		// Neutral on the second question keeps the deck.
		assertEquals("Delete Locked Deck", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Deck Not Empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertNotNull(Deck.findDeck("Locked"));
	}

	@Test
	public void swipeLeftLeavesTheHelpAndAllDecks() {
		ActivityController<? extends Activity> c = Host.launch();
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		// Row 1 is Help; a left swipe on it or on All opens no dialog and removes neither deck.
		Host.swipeRow(c.get(), 1, -300);
		Host.swipeRow(c.get(), rowOf(c.get(), "All FlashCard Decks"), -300);
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
		assertNotNull(Deck.findDeck(DeckDbHelper.DECK_HELP));
		assertNotNull(Deck.findDeck(DeckDbHelper.DECK_ALL));
	}
}
