/*
 * Drives the card editor and viewer under Robolectric. Each test calls Host.launch and makes decks
 * and cards with the DeckListTest helpers. It then opens EditCard or ShowCard from intents that
 * carry deckid, and sometimes cardid, title or preload, and acts through gestures, menu items and
 * dialogs. When one screen starts another, the test builds the next one from the captured intent
 * and, where a result matters, hands it back with receiveResult. Outcomes are read from the
 * database, the viewer's last loaded HTML and the action bar subtitle.
 */
package com.prilevio.android.flashcards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Cards: add, study, edit, link, move, shake and zoom, from the list, the viewer and the editor. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
	/**
	 * Runs the full lifecycle with setup, then Host.idle(50), so callers can read page and
	 * subtitle as soon as this returns.
	 */
	static ShowCard viewer(Intent intent) {
		ShowCard sc = Robolectric.buildActivity(ShowCard.class, intent).setup().get();
		Host.idle(50);
		return sc;
	}

	/**
	 * The id travels as a string: an id of 7 is sent as "7".
	 */
	static ShowCard viewer(Deck deck) {
		return viewer(new Intent().putExtra("deckid", String.valueOf(deck._id())));
	}

	/**
	 * Only the HTML of the latest loadDataWithBaseURL call; the shake test reads getLastLoadData
	 * for its shuffle message.
	 */
	static String page(ShowCard sc) {
		return shadowOf(sc.myWebView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Tests match its end, such as (2/25) for card 2 of 25, or its start, which is the card title
	 * after a leading space.
	 */
	static String subtitle(Activity a) {
		return a.getActionBar().getSubtitle().toString();
	}

	static EditText editText(Activity editor) {
		return editor.findViewById(R.id.editText);
	}

	/** A fast swipe: left, right, up or down by dx or dy pixels. */
	static void fling(android.view.View v, float dx, float dy) {
		// Every fling starts at (300, 500): fling(v, 0, -500) ends at (300, 0), an upward swipe,
		// and fling(v, 500, 0) ends at (800, 500), a right one.
		Host.touch(v, 300, 500, 300 + dx, 500 + dy, 100, 400);
	}

	/**
	 * Two touches on one spot make the double tap that saves in the editor and opens the editor
	 * from the viewer.
	 */
	static void doubleTap(android.view.View v) {
		Host.touch(v, 100, 100, 100, 100, 30, 50);
		Host.touch(v, 100, 100, 100, 100, 30, 400);
	}

	@Test
	public void doubleTapOnRowAddsCardFlipsSidesAndShowsIt() {
		ActivityController<? extends Activity> c = Host.launch();
		DeckListTest.deck("Capitals", false, 0);
		Activity list = Host.back(c);
		Host.doubleTapRow(list, DeckListTest.rowOf(list, "Capitals"));
		EditCard ec = Robolectric.buildActivity(EditCard.class, shadowOf(list).getNextStartedActivity()).setup().get();
		EditText et = editText(ec);
		// The **** line is the title, stored without spaces, so the card is found later as
		// CapitalOfFrance.
		et.setText("****Capital Of France\nWhat is the capital of France?\n");
		// An upward fling turns to the back, which is empty and has a hint starting Edit The Back;
		// a downward fling returns to the front with its text kept.
		fling(et, 0, -500);
		assertEquals("", et.getText().toString());
		assertTrue(et.getHint().toString().startsWith("Edit The Back"));
		et.setText("Paris\n");
		fling(et, 0, 500);
		assertTrue(et.getText().toString().startsWith("****Capital Of France"));
		// The double tap saves the card, finishes the editor and starts the viewer on the new
		// card.
		doubleTap(et);

		Intent shown = shadowOf(ec).getNextStartedActivity();
		assertTrue(ec.isFinishing());
		FlashCard card = FlashCard.findCard("CapitalOfFrance");
		assertEquals("Paris\n", card.back());
		assertEquals(1, Deck.findDeck("Capitals").count());
		ShowCard sc = viewer(shown);
		// The heading keeps two spaces between words, and the new card is 1 of 1.
		assertTrue(page(sc).contains("<h1>Capital  Of  France</h1>"));
		assertTrue(subtitle(sc).endsWith("(1/1)"));
	}

	@Test
	public void swipeRightSavesAndStartsAnotherFromTheTemplate() {
		Host.launch();
		Deck d = DeckListTest.deck("Quiz", false, 0).setTemplate("Question");
		d.update(false);
		EditCard ec = Robolectric.buildActivity(EditCard.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		EditText et = editText(ec);
		// The Question template opens as an empty title line followed by "Question: ".
		assertEquals("\nQuestion: \n", et.getText().toString());
		et.setText("****First One\nQuestion: one?\n");
		// A right fling saves the card and resets the text to the template.
		fling(et, 500, 0);
		assertEquals("\nQuestion: \n", et.getText().toString());
		assertEquals("****First One\nQuestion: one?\n", FlashCard.findCard("FirstOne").front());

		// A preload extra fills the empty title line, ahead of the template.
		ec = Robolectric.buildActivity(EditCard.class, new Intent().putExtra("deckid", String.valueOf(d._id()))
			.putExtra("preload", "****Linked Title")).setup().get();
		assertEquals("****Linked Title\nQuestion: \n", editText(ec).getText().toString());
	}

	@Test
	public void tapOnRowStudiesDeckFlipsAndMoves() {
		ActivityController<? extends Activity> c = Host.launch();
		Deck d = DeckListTest.deck("Big", false, 25).setStyle("Modern");
		d.update(false);
		Activity list = Host.back(c);
		Host.tapRow(list, DeckListTest.rowOf(list, "Big"));
		ShowCard sc = viewer(shadowOf(list).getNextStartedActivity());
		assertTrue(page(sc).contains("Modern.css\">"));
		assertTrue(page(sc).contains("front"));
		assertTrue(subtitle(sc).endsWith("(1/25)"));
		// An upward fling shows the back inside <code>; a left fling moves to card 2 front side
		// up, and a right fling goes back to 1.
		fling(sc.myWebView, 0, -500);
		assertTrue(page(sc).contains("<code>\nback"));
		fling(sc.myWebView, -300, 0);
		assertTrue(subtitle(sc).endsWith("(2/25)"));
		assertFalse(page(sc).contains("<code>"));
		fling(sc.myWebView, 300, 0);
		assertTrue(subtitle(sc).endsWith("(1/25)"));

		// A direct onClick with 3 as its second argument must end in the Cache Cleared toast.
		sc.onClick(sc.myWebView, 3);
		Host.idle(10);
		assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fastSwipesJumpATenthOrToTheEnds() {
		Host.launch();
		Deck d = DeckListTest.deck("Big", false, 120);
		ShowCard sc = viewer(d);
		int fast = OnSwipeTouchListener.maxVelocity;
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -fast);
		// From card 1 of 120, a fast left swipe jumps a tenth, 12 cards, to card 13.
		assertTrue(subtitle(sc).endsWith("(13/120)"));
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_RIGHT, fast);
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_RIGHT, fast);
		assertTrue(subtitle(sc).endsWith("(1/120)"));

		// With jumpswipe on, a fast swipe goes to the end of the deck.
		PreferenceManager.getDefaultSharedPreferences(sc).edit().putBoolean("jumpswipe", true).commit();
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -fast);
		assertTrue(subtitle(sc).endsWith("(120/120)"));
		// A right swipe with a velocity of -1 leaves the last card in place, while +1 moves back
		// one card, to 119.
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_RIGHT, -1);
		assertTrue(subtitle(sc).endsWith("(120/120)"));
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_RIGHT, 1);
		assertTrue(subtitle(sc).endsWith("(119/120)"));

		// jumpswipe is still set, so a fast left swipe on 5 cards lands on the last one.
		d = DeckListTest.deck("Small", false, 5);
		sc = viewer(d);
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -fast);
		assertTrue(subtitle(sc).endsWith("(5/5)"));
	}

	@Test
	public void scrollOnlyLeavesOneFingerForScrollingAndTwoFingersSwipeEveryWay() {
		Host.launch();
		Deck d = DeckListTest.deck("Big", false, 30);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("scrollonly", true).commit();
		ShowCard sc = viewer(d);
		// With scrollonly, a one-finger upward swipe is refused: it returns false and the card
		// stays front side up.
		assertFalse(sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_UP, -5000));
		assertFalse(page(sc).contains("<code>"));
		Host.twoFingers(sc.myWebView, 200, 200, 0, -500);
		assertTrue(page(sc).contains("<code>"));
		Host.twoFingers(sc.myWebView, 200, 200, 0, 500);
		assertFalse(page(sc).contains("<code>"));
		// A one-finger horizontal swipe still moves, by one card even at -9000.
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -9000);
		assertTrue(subtitle(sc).endsWith("(2/30)"));
		// A two-finger left swipe goes from 2 to 12 of 30, and a right one goes back to 2.
		Host.twoFingers(sc.myWebView, 200, 200, -300, 0);
		assertTrue(subtitle(sc).endsWith("(12/30)"));
		Host.twoFingers(sc.myWebView, 200, 200, 300, 0);
		assertTrue(subtitle(sc).endsWith("(2/30)"));
	}

	@Test
	public void emptyDeckOpensTheEditorInstead() {
		Host.launch();
		Deck d = DeckListTest.deck("Empty", false, 0);
		ActivityController<ShowCard> c = Robolectric.buildActivity(ShowCard.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup();
		// An empty deck makes the viewer start the editor for the same deck and finish itself.
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(EditCard.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(d._id()), next.getStringExtra("deckid"));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void doubleTapInViewerEditsCardAndSwipeLeftInEditorDeletesIt() {
		Host.launch();
		Deck d = DeckListTest.deck("Edit", false, 3);
		ShowCard sc = viewer(d);
		doubleTap(sc.myWebView);
		Intent edit = shadowOf(sc).getNextStartedActivity();
		EditCard ec = Robolectric.buildActivity(EditCard.class, edit).setup().get();
		assertEquals("****Card Edit0\nfront", editText(ec).getText().toString());
		editText(ec).setText("****Card Edit0\nchanged front\n");
		doubleTap(editText(ec));
		// The editor's result code and intent are handed to the viewer by hand, and the viewer
		// then shows the changed front.
		shadowOf(sc).receiveResult(edit, shadowOf(ec).getResultCode(), shadowOf(ec).getResultIntent());
		assertTrue(page(sc).contains("changed front"));

		ec = Robolectric.buildActivity(EditCard.class, edit).setup().get();
		// A left fling in the editor asks to delete the card; OK removes it, finishes the editor
		// and leaves the viewer open on the next card.
		fling(editText(ec), -500, 0);
		assertEquals("Delete Card", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		DeckListTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(FlashCard.findCard("CardEdit0"));
		assertTrue(ec.isFinishing());
		shadowOf(sc).receiveResult(edit, shadowOf(ec).getResultCode(), shadowOf(ec).getResultIntent());
		assertFalse(sc.isFinishing());
		assertTrue(subtitle(sc).startsWith(" Card Edit 1"));

		// Once the deck is locked, a double tap only shows a toast.
		d.setLock(true).update(false);
		sc = viewer(d);
		doubleTap(sc.myWebView);
		assertNull(shadowOf(sc).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("this deck is locked"));
	}

	@Test
	public void newTitleFromTheEditorShowsTheRenamedCardInTheViewer() {
		Host.launch();
		ShowCard sc = viewer(DeckListTest.deck("Plants", false, 3));
		doubleTap(sc.myWebView);
		Intent edit = shadowOf(sc).getNextStartedActivity();
		EditCard ec = Robolectric.buildActivity(EditCard.class, edit).setup().get();
		// Changing the **** line renames the card, and the viewer's heading and subtitle show the
		// new title.
		editText(ec).setText("****Guard Pore\nfront\n");
		doubleTap(editText(ec));
		shadowOf(sc).receiveResult(edit, shadowOf(ec).getResultCode(), shadowOf(ec).getResultIntent());
		assertTrue(page(sc).contains("<h1>Guard  Pore</h1>"));
		assertTrue(subtitle(sc).startsWith(" Guard Pore"));
	}

	@Test
	public void editorMenuClearsShowsFormatHelpAndRenamesEverywhere() {
		Host.launch();
		Deck d = DeckListTest.deck("Geo", false, 0);
		FlashCard paris = DeckListTest.card(d, "****ParisFacts\nfacts\n", "b\n");
		DeckListTest.card(d, "****Links\nSee ParisFacts\n", "back of ParisFacts\n");
		Intent editParis = new Intent().putExtra("deckid", String.valueOf(d._id()))
			.putExtra("cardid", String.valueOf(paris._id()));
		EditCard ec = Robolectric.buildActivity(EditCard.class, editParis).setup().get();

		// Rename updates this editor and every card linking to the old title before any save; the
		// double tap then stores the card as ParisCity.
		shadowOf(ec).clickMenuItem(R.id.action_rename);
		DeckListTest.type("ParisCity");
		assertEquals("****ParisCity\nfacts\n", editText(ec).getText().toString());
		assertEquals("****Links\nSee ParisCity\n", FlashCard.findCard("Links").front());
		doubleTap(editText(ec));
		assertEquals("****ParisCity\nfacts\n", FlashCard.findCard("ParisCity").front());
		ec = Robolectric.buildActivity(EditCard.class, editParis).setup().get();
		shadowOf(ec).clickMenuItem(R.id.action_rename);
		// A $ in the new title must reach the linking card exactly as typed.
		DeckListTest.type("Paris $5");
		assertEquals("****Links\nSee Paris $5\n", FlashCard.findCard("Links").front());

		ec = Robolectric.buildActivity(EditCard.class, new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		editText(ec).setText("some text");
		// The first clear empties the text; clearing an editor that is already empty fills it with
		// text starting with ====.
		shadowOf(ec).clickMenuItem(R.id.action_clear);
		assertEquals("", editText(ec).getText().toString());
		shadowOf(ec).clickMenuItem(R.id.action_clear);
		assertTrue(editText(ec).getText().toString().startsWith("===="));

		shadowOf(ec).clickMenuItem(R.id.action_fmthelp);
		Intent help = shadowOf(ec).getNextStartedActivity();
		assertTrue(page(viewer(help)).contains("<h1>Wiki  Markup</h1>"));
	}

	@Test
	public void insertedImageIsCopiedAndShownInTheCard() throws Exception {
		Host.launch();
		Deck d = DeckListTest.deck("Pictures", false, 0);
		// A 3-byte file in the cache folder is the picked image; only its name and length are
		// checked.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tower.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(new byte[] {1, 2, 3});
		}
		EditCard ec = Robolectric.buildActivity(EditCard.class,
			new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		editText(ec).setText("****Eiffel Tower\n\nin Paris");
		// Offset 17 is just past the first newline, since ****Eiffel Tower is 16 characters, so
		// the tag goes on the empty second line.
		editText(ec).setSelection(17);
		shadowOf(ec).clickMenuItem(R.id.action_image);
		Intent chooser = shadowOf(ec).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(ec).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The tag is not there at once, so the test polls up to 40 rounds of Host.idle(50) until
		// it appears.
		for (int i = 0; i < 40 && !editText(ec).getText().toString().contains("[img"); i++) Host.idle(50);
		assertEquals("****Eiffel Tower\n[img \"img/tower.png\" fit:1]\nin Paris", editText(ec).getText().toString());
		// The picked file is copied by name into the image folder, all 3 bytes, and the viewer
		// then links it as a file URL.
		assertEquals(3, new File(styles.FimgPath, "tower.png").length());
		doubleTap(editText(ec));
		ShowCard sc = viewer(shadowOf(ec).getNextStartedActivity());
		assertTrue(page(sc).contains("<img src=\"" + new File(styles.FimgPath, "tower.png").toURI().toURL()));
	}

	@Test
	public void linksOpenTheNamedDeckThenThisDeckThenAnyDeckElseANewCardOrASearch() {
		Host.launch();
		Deck geo = DeckListTest.deck("Geo", false, 0);
		Deck history = DeckListTest.deck("World History", false, 0);
		// Three link forms: a title in this deck, Deck::Title for a named deck, and a title held
		// only by another deck.
		DeckListTest.card(geo, "****Links\nSee NileRiver, WorldHistory::NileRiver and OnlyElsewhere\n", "\n");
		DeckListTest.card(geo, "****Nile River\ngeography\n", "\n");
		DeckListTest.card(history, "****Nile River\nhistory\n", "\n");
		DeckListTest.card(history, "****Only Elsewhere\n", "\n");
		ShowCard sc = viewer(new Intent().putExtra("deckid", String.valueOf(geo._id())).putExtra("title", "Links"));
		assertTrue(page(sc).contains("javascript:Prilevio.open('Nile River')"));
		assertTrue(page(sc).contains("javascript:Prilevio.open2('World History','Nile River')"));
		PrilevioJavaScriptInterface page = (PrilevioJavaScriptInterface) shadowOf(sc.myWebView).getJavascriptInterface("Prilevio");

		// A title in this deck opens this deck and passes the title in stored form, NileRiver; a
		// title missing here opens the deck that has it.
		page.open("Nile River");
		Intent next = shadowOf(sc).getNextStartedActivity();
		assertEquals(String.valueOf(geo._id()), next.getStringExtra("deckid"));
		assertEquals("NileRiver", next.getStringExtra("title"));
		page.open2("World History", "Nile River");
		assertEquals(String.valueOf(history._id()), shadowOf(sc).getNextStartedActivity().getStringExtra("deckid"));
		page.open("Only Elsewhere");
		assertEquals(String.valueOf(history._id()), shadowOf(sc).getNextStartedActivity().getStringExtra("deckid"));

		// By default an unknown title starts an ACTION_VIEW intent whose data carries the words
		// joined by + in q.
		page.open("Unknown Place");
		next = shadowOf(sc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertTrue(next.getDataString().contains("q=Unknown+Place"));
		// With googleunknowns off, an unknown title opens the editor in this deck instead,
		// preloaded with the title line.
		PreferenceManager.getDefaultSharedPreferences(sc).edit().putBoolean("googleunknowns", false).commit();
		page.open("Unknown Place");
		next = shadowOf(sc).getNextStartedActivity();
		assertEquals(EditCard.class.getName(), next.getComponent().getClassName());
		assertEquals("****Unknown Place", next.getStringExtra("preload"));
		assertEquals(String.valueOf(geo._id()), next.getStringExtra("deckid"));
	}

	@Test
	public void viewerMenuJumpsToACardAndMovesItToAnotherOrANewDeck() {
		Host.launch();
		Deck from = DeckListTest.deck("From", false, 3);
		Deck to = DeckListTest.deck("To", false, 1);
		ShowCard sc = viewer(from);
		shadowOf(sc).clickMenuItem(R.id.action_jump);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner titles = dialog.findViewById(R.id.spinner);
		assertEquals("CardFrom2", titles.getItemAtPosition(2));
		titles.setSelection(2);
		DeckListTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(subtitle(sc).startsWith(" Card From 2"));

		pickDeck(sc, "To");
		assertEquals(2, Deck.findDeck("From").count());
		assertEquals(2, Deck.findDeck("To").count());
		assertEquals(to._id(), FlashCard.findCard("CardFrom2").deckid());

		// The add entry asks for a name, creates that deck and moves the card into it, which
		// leaves To with 1 card.
		pickDeck(sc, DeckDbHelper.AddDeckText);
		DeckListTest.type("Brand New");
		assertEquals(1, Deck.findDeck("Brand New").count());
		assertEquals(1, Deck.findDeck("To").count());
		assertEquals(Deck.findDeck("Brand New")._id(), FlashCard.findCard("CardFrom2").deckid());
	}

	@Test
	public void cancelInTheDeckNameBoxShowsTheDeckListAgain() {
		Host.launch();
		Deck from = DeckListTest.deck("From", false, 1);
		Deck to = DeckListTest.deck("To", false, 0);
		ShowCard sc = viewer(from);
		pickDeck(sc, DeckDbHelper.AddDeckText);
		// Neutral on the name box brings back the Move Card selector, where another deck can still
		// be picked.
		DeckListTest.clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Move Card", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		DeckListTest.pick("To");
		assertEquals(to._id(), FlashCard.findCard("CardFrom0").deckid());
	}

	static void pickDeck(ShowCard sc, String name) {
		shadowOf(sc).clickMenuItem(R.id.action_move);
		DeckListTest.pick(name);
	}

	@Test
	public void shakeShufflesAndRestartsAtTheFirstCardFrontUp() {
		Host.launch();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		ShowCard sc = viewer(DeckListTest.deck("Shake", false, 12));
		// Moving to card 2 and flipping it lets the checks below show that the shake restores card
		// 1 front side up.
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -1);
		sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_UP, -1);
		// Thirty readings with x alternating between 0 and 6 while z stays at 9.8; the assertions
		// below show this counts as a shake.
		for (int i = 0; i < 30; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {i % 2 * 6f, 0, 9.8f}).build());
		Host.idle(10);
		assertTrue(shadowOf(sc.myWebView).getLastLoadData().data.contains("Shuffling Deck!"));
		// While the shuffle message shows, swipes are refused; after Host.idle(3000) they work
		// again.
		assertFalse(sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -1));
		Host.idle(3000);
		assertTrue(subtitle(sc).endsWith("(1/12)"));
		assertFalse(page(sc).contains("<code>"));
		assertTrue(sc.onSwipe(sc.myWebView, 1, OnSwipeTouchListener.SWIPE_LEFT, -1));
	}

	@Test
	public void pinchZoomsViewerAndEditorWithinBoundsAndKeepsTheScale() {
		Host.launch();
		Deck d = DeckListTest.deck("Zoom", false, 2);
		ShowCard sc = viewer(d);
		Host.pinch(sc.myWebView, 200, 400);
		// A spreading pinch stores the scale in webscale, within (1.5, 2].
		float scale = PreferenceManager.getDefaultSharedPreferences(sc).getFloat("webscale", 0);
		assertTrue(scale > 1.5f && scale <= 2f);

		PreferenceManager.getDefaultSharedPreferences(sc).edit().putFloat("webscale", 0.5f).commit();
		EditCard ec = Robolectric.buildActivity(EditCard.class, new Intent().putExtra("deckid", String.valueOf(d._id()))).setup().get();
		Host.pinch(editText(ec), 400, 200);
		// Text size is the scale times 16: from 0.5, an inward pinch stops at 0.3, and back then
		// saves 0.3 to webscale.
		assertEquals(0.3f * 16, editText(ec).getTextSize(), 0.01f);
		ec.onBackPressed();
		assertEquals(0.3f, PreferenceManager.getDefaultSharedPreferences(sc).getFloat("webscale", 0), 0.001f);
	}
}
