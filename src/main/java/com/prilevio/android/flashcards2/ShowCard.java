/*
 * Shows one flashcard of a deck at a time in a WebView and moves through the deck by gestures.
 * onCreate reads the deck and starting card from the intent, loadDeck fills flashcardlist (title
 * to card) and the ordered titles list, and loadDisplay renders the card at CardPos, front or back
 * by isFlipped. Swipes change CardPos through swipeDistance, a double tap opens the editor, a
 * pinch rescales the page, and a shake shuffles titles through runnables posted to messageHandler.
 * Results from editor and settings activities come back through onActivityResult, which reloads
 * the deck and finds the card again by title.
 */
package com.prilevio.android.flashcards2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ShowCard extends Activity implements OnSwipeTouchListener.OnSwipeTouch, DeckDbHelper.DeckShare
{
	/**
	 * Replaced in onCreate by the WebView's own scale. Initial scale is a percentage, 100 *
	 * webZoomBase * mScaleFactor, so a base of 3.0 and a factor of 1.0 give 300.
	 */
	public static float webZoomBase = 3.0f;

	WebView myWebView;
	/**
	 * Created with the activity on its main thread, so toasts, zoom commits and shake steps posted
	 * here all run on that thread.
	 */
	private Handler messageHandler = new Handler();

	FlashCard myCard;
	String deckID;
	String cardID;
	Deck myDeck;
	DeckDbHelper dbh;
	boolean isFlipped = false;
	boolean isLoaded = false;
	/**
	 * Keyed by card title. titles holds the same titles in display order, and CardPos indexes that
	 * order.
	 */
	HashMap<String, FlashCard> flashcardlist = new HashMap<String, FlashCard>();
	HashMap<String, Boolean> rotated = new HashMap<String, Boolean>();
	ArrayList<String> titles;
	int CardPos;
	int totalCards;
	boolean okToFlip = false;
	int spinnerCount = 0;

	DisplayMetrics dm;

	private ThemeAdjuster ta;
	ActionBar bar;

	private OnSwipeTouchListener detector;
	private ScaleGestureDetector mScaleDetector;

	private float mScaleFactor = 1.f;
	private float lastScale = 1.f;
	private boolean twoFingerSwipe = false;

	/**
	 * Runs 750 ms after the last pinch step that changed the zoom. If a two-finger swipe came in
	 * the meantime, the pinch is undone back to lastScale. Otherwise the new zoom is saved and the
	 * page is redrawn.
	 */
	private Runnable updateScale = new Runnable () {
		public void run() {
			if (twoFingerSwipe) {
				twoFingerSwipe = false;
				mScaleFactor = lastScale;
				myWebView.setInitialScale((int)(100*webZoomBase*mScaleFactor));
			} else {
				lastScale = mScaleFactor;
				saveScale();
				loadDisplay();
			}
		}
	};

	/**
	 * Passed to ShakeDetector as its final step, so the real card is drawn again once shaking
	 * stops.
	 */
	private Runnable loadDisplayRunnable = new Runnable () {
		public void run() {
			loadDisplay();
		}
	};

	/**
	 * Runs once when a shake starts. It swaps the card for a placeholder page whose 'spinner' span
	 * randomizeDeck rewrites.
	 */
	private Runnable avertDisplay = new Runnable () {
		public void run() {
			myWebView.loadData("<html><head></head><body bgcolor=#000><div " +
				 "style=\"height:100%; font-size:26; color:#6AF; display:flex; " +
				 "align-items:center; justify-content: center;\">" +
				 "<p>Shuffling Deck! &nbsp; " +
				 "<span id='spinner' style='font-size:42; text-align:center; width:60sp;'> * </span>" +
				 "</p></div></body></html>", "text/html", "utf-8");
		}
	};

	/**
	 * Posted on every qualifying sensor event while shaking. Each run shows the next spinner
	 * frame, spinnerCount modulo 4, so a count of 5 shows the second frame. It then reshuffles and
	 * goes back to the front of the first card.
	 */
	private Runnable randomizeDeck = new Runnable () {
		public void run() {
			Log.d("TRACE", "Randomizing List");
			myWebView.loadUrl("javascript:(function() { var span = document.getElementById('spinner');\n" +
				"text = document.createTextNode('" +
				spinnerText[spinnerCount++ % spinnerText.length] + "');\n" +
				"span.innerHTML='';\n" +
				"span.appendChild(text);\n" +
				"})()");
			// Only the order changes. flashcardlist is keyed by title, so lookups stay valid.
			Collections.shuffle(titles);
			CardPos = 0;
			myCard = flashcardlist.get(titles.get(0));
			cardID = myCard.title();
			isFlipped = false;
			okToFlip = true;
		}
	};

	ShakeDetector shaker;
	/**
	 * Assigned in onCreate. saveScale, onResume, loadDisplay and the swipe handlers all read it
	 * afterwards.
	 */
	static SharedPreferences sharedPreferences;

	static String[] spinnerText = new String[] { " \u2014 ", " \\ ", " | ", " / " };

	@Override
	public void onPause() {
		shaker.pause();
		detector.pause();
		super.onPause();
	}

	/**
	 * Stores the zoom under "webscale", which onCreate and onResume read back. apply writes
	 * asynchronously.
	 */
	private void saveScale() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putFloat("webscale", mScaleFactor);
		ed.apply();
	}

	/**
	 * Reapplies the saved zoom and starts the accelerometer and swipe detector that onPause
	 * stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		shaker.start();
		detector.start();
		mScaleFactor = sharedPreferences.getFloat("webscale", 1.f);
		myWebView.setInitialScale((int)(100*webZoomBase*mScaleFactor));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		detector = new OnSwipeTouchListener(this, this);
		myWebView = new newWebView(this);

		// JavaScript is needed for the "Prilevio" bridge and for the spinner script that
		// randomizeDeck injects. File access lets card pages load local resources under
		// styles.BasePath, while file URLs stay blocked from reaching other origins.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		myWebView.getSettings().setAllowFileAccess(true);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		myWebView.getSettings().setAppCacheEnabled(true);
		myWebView.setNetworkAvailable(true);
		myWebView.getSettings().setBlockNetworkImage(false);
		myWebView.getSettings().setBlockNetworkLoads(false);

		// With overview mode and wide viewport off, the zoom comes only from setInitialScale.
		myWebView.getSettings().setLoadWithOverviewMode(false);
		myWebView.getSettings().setUseWideViewPort(false);

		// Page scripts can reach this object as "Prilevio".
		myWebView.addJavascriptInterface(new PrilevioJavaScriptInterface(this), "Prilevio");

		// Must come before ThemeAdjuster, styles.initStrings and loadDeck, which all read
		// preferences.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ta = new ThemeAdjuster(this, sharedPreferences);
		getWindow().setBackgroundDrawable(ta.transparent());

		styles.initStrings(sharedPreferences);

		setContentView(myWebView);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The extras must include a numeric "deckid". "cardid", when present, is an internal
		// numeric id; otherwise "title" names the card.
		Bundle extras = getIntent().getExtras();
		deckID = extras.getString("deckid");
		cardID = extras.getString("cardid");

		// The id becomes a title because loadDeck looks the card up in flashcardlist by title.
		if (cardID != null) {						// internal card id
			myCard = FlashCard.findCard(Long.valueOf(cardID));
			cardID = myCard.title();
		} else {
			cardID = extras.getString("title");
		}

		detector = new OnSwipeTouchListener(this, this);

		dbh = new DeckDbHelper(this, this);
		int decknumber = Integer.valueOf(deckID);
		// On failure loadDeck has already called finish(). isLoaded stays false, so dataChanged
		// will not redraw.
		if (loadDeck(decknumber)) {
			loadDisplay();
			isLoaded = true;
		}

		// Built even when loading failed, because onResume and onPause call it unconditionally.
		shaker = new ShakeDetector(avertDisplay, randomizeDeck, loadDisplayRunnable);

		// Example: a WebView scale of 2.0 and a saved factor of 1.5 give an initial scale of 300
		// percent.
		webZoomBase = myWebView.getScale();
		mScaleFactor = sharedPreferences.getFloat("webscale", 1.f);
		myWebView.setInitialScale((int)(100*webZoomBase*mScaleFactor));

		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
	}

	/**
	 * Returns null when the clipboard is empty, else the first item as text. The result prefills
	 * the search box.
	 */
	private String readClipBoard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (!clipboard.hasPrimaryClip()) return null;

		ClipData c = clipboard.getPrimaryClip();
		ClipData.Item item = c.getItemAt(0);
		return item.coerceToText(this).toString();
	}

	@SuppressWarnings("deprecation")
	private void clearClipBoard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the clip with an empty one so the same text is not offered to the next search.
		clipboard.setPrimaryClip(ClipData.newHtmlText("", "", ""));
 	}

	/**
	 * Looks the camel-cased title up in the named deck, then in the current deck, then in any
	 * deck. The deck name "Goo Gle" skips the lookup and forces a web search. A card that is not
	 * found becomes a web search when "googleunknowns" is on (default true); otherwise it opens
	 * the editor preloaded with the title. A found card opens in a new viewer on its own deck.
	 */
	public void open_card(String deckname, String title) {
		FlashCard newCard = null;
		String camelTitle = wikiformatter.toCamelCase(title);
		boolean GOOGLE = sharedPreferences.getBoolean("googleunknowns", true);

		if (deckname != null && deckname.compareTo("Goo Gle") == 0) {
			GOOGLE = true;
		} else {
			if (deckname != null) newCard = FlashCard.findCardInDeck(camelTitle, deckname);
			if (newCard == null) newCard = FlashCard.findCardInDeck(camelTitle, myDeck.name());
			if (newCard == null) newCard = FlashCard.findCard(camelTitle);
		}

		Intent intent;

		if (newCard == null) {
			if (GOOGLE) {
				String url = "http://www.google.com/search?hl=en&q=" + URLEncoder.encode(title) +
						"&btnI=I%27m+Feeling+Lucky&aq=f&oq=";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return;
			} else {
				intent = new Intent(this, EditCard.class);
				// Same "****" prefix that loadDeck uses when a requested card is missing.
				intent.putExtra("preload", "****" + title);
			}
		} else {
			intent = new Intent(this, ShowCard.class);
		}

		// A new card goes into the current deck; a found card opens in the deck it lives in.
		if (newCard == null)
			intent.putExtra("deckid", String.valueOf(myDeck._id()) );
		else
			intent.putExtra("deckid", String.valueOf(newCard.deck()._id()) );

		intent.putExtra("title", camelTitle);
		// Request code 0 makes onActivityResult reload the current deck but skip the editor-result
		// handling.
		startActivityForResult(intent, 0);
	}

	/**
	 * Returns false and finishes the activity in three cases: the deck is missing, it has no
	 * cards, or the requested title is not in it. An empty deck that is not virtual first opens
	 * the editor to add a card.
	 */
	private boolean loadDeck(int decknumber) {
		boolean loaded = true;
		myDeck = Deck.findDeck(decknumber);

		if (myDeck == null) {
			displayError("Sorry, that deck is missing!");
			finish();
			loaded = false;
		} else {
			flashcardlist.clear();
			titles = myDeck.loadAllCards(flashcardlist, rotated);
			totalCards = titles.size();
			Log.d("DECK", "Deck Size is " + titles.size() );
			if (titles.size() < 1) {
				if (!myDeck.isVirtual()) {
					Intent intent = new Intent(this, EditCard.class);
					intent.putExtra("deckid", String.valueOf(myDeck._id()));
					startActivityForResult(intent, 1);
				}
				displayError("No Cards Found!");
				finish();
				loaded = false;
			} else {
				// cardID holds a title here, because onCreate converted any numeric id.
				if (cardID != null) {
					myCard = flashcardlist.get(cardID);
					if (myCard == null) {
						displayError("Can't find card " + cardID);
						Intent intent = new Intent(this, EditCard.class);
						intent.putExtra("deckid", String.valueOf(myDeck._id()));
						intent.putExtra("preload", "****" + cardID);
						startActivityForResult(intent, 1);
						finish();
						return false;
					}
					CardPos = titles.indexOf(myCard.title());
				} else {
					CardPos = 0;
					myCard = flashcardlist.get(titles.get(CardPos));
				}

				// getActionBar may return null; loadDisplay checks bar before using it.
				bar = getActionBar();
				if (bar != null) {
					bar.setDisplayShowTitleEnabled(true);
				}
			}
		}
		return loaded;
	}

	/**
	 * Clamps CardPos, reloads style strings so changed settings apply, and updates the action bar.
	 * It then renders the front or back HTML with a file base URL, so relative links resolve under
	 * styles.BasePath. myCard must be non-null.
	 */
	public void loadDisplay() {
		if (CardPos < 0 || CardPos >= titles.size()) CardPos = 0;

		styles.initStrings(sharedPreferences);

		if (bar != null) {
			// The card's own deck comes first, since in a virtual deck it can differ from myDeck.
			if (myCard.deck().icon() != null)
				bar.setTitle(myCard.deck().icon() + " " + myCard.deck().name());
			else if (myDeck.icon() != null)
				bar.setTitle(myDeck.icon() + " " + myCard.deck().name());
			else
				bar.setTitle(myCard.deck().name());

			// With CardPos 4 and 20 cards, the subtitle ends "(5/20)".
			bar.setSubtitle(" " + wikiformatter.fromCamelCase(myCard.title()) +
					"   (" + (CardPos + 1) + "/" + totalCards + ")");
			bar.setBackgroundDrawable(ta.tbGradient());
		}

		if (isFlipped) {
			myWebView.loadDataWithBaseURL("file://" + styles.BasePath,
					wikiformatter.back(myCard), "text/html", "utf8", null);
		} else {
			myWebView.loadDataWithBaseURL("file://" + styles.BasePath,
					wikiformatter.front(myCard), "text/html", "utf8", null);
		}

		myWebView.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_view_card, menu);
		return true;
	}

	private void jumpToCard() {
		new JumpDialog(this).show();
	}

	private void moveAction() {
		new MoveDialog(this).show();
	}

	/**
	 * text may be null when the clipboard was empty. show() does not block, so the clipboard is
	 * cleared while the dialog is still open.
	 */
	private void search_options(String text) {
		new SearchDialog(this, "Deck Search",
				"Enter the text you wish to find in the box below.  This will only return complete words if you surround the text with spaces.",
				"Search").setText(text).show();
		clearClipBoard();
	}

	/**
	 * Only Settings returns true directly; the other items run their action and then return the
	 * superclass result. Settings uses request code 0, so returning from it reloads the deck and
	 * redraws with the new preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;

		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 0, null);
			consumed = true;
		} else {
			if (id == R.id.action_help) {
				// Opens the "CardViewer" card of the help deck in a new viewer.
				Intent intent = new Intent(this, ShowCard.class);
				intent.putExtra("deckid", String.valueOf(DeckDbHelper.DECK_HELP) );
				intent.putExtra("title", "CardViewer");
				startActivity(intent);
			} else if (id == R.id.action_jump) {
				jumpToCard();
			} else if (id == R.id.action_search) {
				search_options(readClipBoard());
			} else if (id == R.id.action_move) {
				moveAction();
			} else if (id == R.id.action_deck) {
				Intent intent = new Intent(this, EditDeck.class);
				intent.putExtra("deckid", String.valueOf(myCard.deckid()));
				startActivityForResult(intent, 0, null);
			}
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Negative velocity moves back, positive moves forward. A swipe counts as fast above 80% of
	 * maxVelocity. With "jumpswipe" on, a fast swipe goes to the first or last card; otherwise it
	 * moves by a tenth of the deck's stored count, at least 10. For example, 250 cards step by 25,
	 * and 40 cards step by 10. Reaching an end plays a sound, and a toast appears when more than
	 * one card was skipped.
	 */
	private void swipeDistance (float velocity) {

		int prevpos = CardPos;

		int SwipeFast = OnSwipeTouchListener.maxVelocity * 8 / 10;
		int fastSwipeBy = myDeck.count() / 10;

		if (sharedPreferences.getBoolean("jumpswipe", false)) {
			if (Math.abs(velocity) > SwipeFast) {
				if (velocity < 0) {
					CardPos = 0;
					myWebView.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
					if (Math.abs(CardPos - prevpos) > 1)
						displayError("Jumped to First card");
				} else {
					CardPos = titles.size()-1;
					myWebView.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
					if (Math.abs(CardPos - prevpos) > 1)
						displayError("Jumped to Last card");
				}
			} else if (velocity < 0) {
				--CardPos;
			} else {
				++CardPos;
			}
		} else {
			if (Math.abs(velocity) > SwipeFast) {
				if (fastSwipeBy < 10) fastSwipeBy = 10;

				if (velocity < 0) {
					CardPos -= fastSwipeBy;
					if (CardPos <= 0) {
						CardPos = 0;
						myWebView.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
						if (Math.abs(CardPos - prevpos) > 1)
							displayError("Jumped to First card");
					}
				} else {
					CardPos += fastSwipeBy;
					if (CardPos >= titles.size()-1) {
						CardPos = titles.size()-1;
						myWebView.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP);
						if (Math.abs(CardPos - prevpos) > 1)
							displayError("Jumped to Last card");
					}
				}
			} else if (velocity < 0) {
				--CardPos;
			} else {
				++CardPos;
			}
		}

		// Slow moves are clamped here, so going back from card 0 stays at 0.
		if (CardPos < 0) CardPos=0;
		else if (CardPos >= titles.size()) CardPos = titles.size()-1;
	}

	/**
	 * Saves the title, not the position, because the position depends on the current order.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("deckno", deckID);
		outState.putString("title", myCard.title());
		outState.putBoolean("flip", isFlipped);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		// Missing keys fall back to the help deck and "Documentation", the same deck that
		// action_help opens.
		deckID = String.valueOf(savedState.getString("deckno", String.valueOf(DeckDbHelper.DECK_HELP)));
		cardID = savedState.getString("title", "Documentation");

		// The shuffle order is not saved, so the restored list comes back in the deck's load order
		// and CardPos is found again by title.
		myDeck = Deck.findDeck(Integer.valueOf(deckID));
		flashcardlist.clear();
		titles = myDeck.loadAllCards(flashcardlist, rotated);
		totalCards = titles.size();
		CardPos = titles.indexOf(cardID);
		myCard = flashcardlist.get(cardID);

		isFlipped = savedState.getBoolean("flip", false);
		loadDisplay();
	}

	/**
	 * Ignored while the device is shaking.
	 */
	public boolean onSwipe(View v, int fingers, int direction, float velocity)
	{
		boolean handled = false;

		if (shaker == null || shaker.isShaking()) return handled;

		Log.d("TE", "OnSwipe for ShowCard");

		boolean twofingerscroll = sharedPreferences.getBoolean("scrollonly", false);

		// Up and down flip the card; left moves forward and right moves back. In "scrollonly"
		// mode, one finger moves a single card, and two fingers pass maxVelocity so the move
		// counts as fast.
		switch (direction) {
			case OnSwipeTouchListener.SWIPE_UP:
			case OnSwipeTouchListener.SWIPE_DOWN:
				// Equivalent to one finger in normal mode, or two or more in "scrollonly" mode.
				if ((twofingerscroll && fingers > 1) || !twofingerscroll) {
					// A two-finger flip marks the gesture as a swipe, so a pending pinch commit
					// undoes the zoom instead of saving it.
					if (fingers == 2) twoFingerSwipe = true;
					flipcard();
					handled = true;
				}
				return handled;
			case OnSwipeTouchListener.SWIPE_LEFT:
				if (twofingerscroll) {
					twoFingerSwipe = true;
					if (fingers > 1)
						swipeDistance(OnSwipeTouchListener.maxVelocity);
					else
						swipeDistance(1);
				} else {
					swipeDistance(-velocity);
				}
				// A card reached by moving always opens on its front.
				isFlipped = false;
				break;
			case OnSwipeTouchListener.SWIPE_RIGHT:
				if (twofingerscroll) {
					twoFingerSwipe = true;
					if (fingers > 1)
						swipeDistance(-OnSwipeTouchListener.maxVelocity);
					else
						swipeDistance(-1);
				} else {
					swipeDistance(-velocity);
				}
				isFlipped = false;
				break;
		}

		// Any other direction also ends here and redraws the current card.
		myCard = flashcardlist.get(titles.get(CardPos));
		loadDisplay();
		handled = true;

		return handled;
	}

	private void flipcard() {
		Log.d("TE", "FLIPPED!");
		isFlipped = !isFlipped;
		loadDisplay();
	}

	/**
	 * Saves the zoom, then opens the editor for the current card unless its deck is locked or
	 * virtual. Request code 1 lets onActivityResult follow the edited, renamed or deleted card.
	 * The "flipped" extra marks that the back was showing.
	 */
	public void onDoubleTap(View e, int fingers) {

		if (shaker == null || shaker.isShaking()) return;

		saveScale();
		if (myCard.deck().isLocked()) {
			displayError("  Sorry, this deck is locked!\nUse Menu->Deck Editor to Unlock.");
		} else if (myCard.deck().isVirtual()) {
			displayError("Sorry, editing virtual deck cards is not yet supported\n");
		} else {
			Intent intent = new Intent(this, EditCard.class);
			intent.putExtra("deckid", String.valueOf(myCard.deck()._id()));
			intent.putExtra("cardid", String.valueOf(myCard._id()));
			if (isFlipped) intent.putExtra("flipped", "true");
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * These gesture callbacks take no action. onScroll returns false, so it does not consume the
	 * scroll.
	 */
	public void select(View e) {}
	public void unselect(View e) {}
	public void onLongPress(View e) {}
	public void feedback(View e) {}

	public boolean onScroll(View e, int direction, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * Saves the zoom before finishing.
	 */
	public void onBackPressed() {
		saveScale();
		finish();
	}

	/**
	 * Posting through messageHandler lets callers on other threads show a toast on the main
	 * thread.
	 */
	public void displayError(String errorText) {
		Runnable doDisplayError = new Runnable() {
			public void run() {
			Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
			}
		};

		messageHandler.post(doDisplayError);
	}
	/**
	 * Runs task on messageHandler's thread after delayMs milliseconds.
	 */
	public void post(Runnable task, int delayMs) {
		messageHandler.postDelayed(task, delayMs);
	}

	/**
	 * A tap with three or more fingers clears the WebView cache, including disk files, then
	 * reloads the card.
	 */
	public void onClick(View e, int fingers) {
		if (fingers > 2) {
			saveScale();
			displayError("Cache Cleared");
			myWebView.clearCache(true);
			loadDisplay();
		}
	}

	/**
	 * The operation type is ignored; any change redraws, but only after a successful first load.
	 */
	public void dataChanged(DeckDbHelper.dbOperation op) {
		if (isLoaded) loadDisplay();
		return;
	}

	/**
	 * Every returned activity reloads the current card's deck and finds the card again by title,
	 * since it may have been edited or moved. Request code 1 with RESULT_OK is the editor
	 * reporting a card id, a new title, or neither when the card was deleted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isLoaded = false;
		// The title is taken before the reload, because myCard is replaced by the freshly loaded
		// object.
		cardID = myCard.title();
		myDeck = Deck.findDeck(myCard.deckid());
		flashcardlist.clear();
		titles = myDeck.loadAllCards(flashcardlist, rotated);
		totalCards = titles.size();
		myCard = flashcardlist.get(cardID);
		okToFlip = false;

		if (requestCode == 1 && resultCode == RESULT_OK) {
			String cardid = data.getStringExtra("cardid");
			String title = data.getStringExtra("title");

			if (cardid != null) {
				FlashCard fc = FlashCard.findCard(Long.valueOf(cardid));
				if (fc != null) {
					// The deck is reloaded only when the card moved decks or could no longer be
					// found by its old title.
					if (myCard == null || myCard.deckid() != fc.deckid()) {
						myDeck = Deck.findDeck(fc.deckid());
						flashcardlist.clear();
						titles = myDeck.loadAllCards(flashcardlist, rotated);
						totalCards = titles.size();
						CardPos = titles.indexOf(fc.title());
					}
					cardID = fc.title();
					myCard = fc;
				}
			} else if (title == null) {
				// no card returned: the card was deleted, so show the one that took its place, or
				// the one before it, or leave if none is left
				if (CardPos < titles.size()) {
					// For example, deleting card 2 of [1,2,3] shows 3. Deleting 3 shows 2.
					cardID = titles.get(CardPos);
				} else {
					if (CardPos - 1 < 0) {
						finish();
						return;
					}
					cardID = titles.get(--CardPos);
				}
				myCard = flashcardlist.get(titles.get(CardPos));
			} else {
				// fc may be null here; the fallback below then shows the first card.
				FlashCard fc = FlashCard.findCard(title);
				if (fc != null && (myCard == null || myCard.deckid() != fc.deckid())) {
					myDeck = Deck.findDeck(fc.deckid());
					flashcardlist.clear();
					titles = myDeck.loadAllCards(flashcardlist, rotated);
					totalCards = titles.size();
					CardPos = titles.indexOf(fc.title());
				}
				cardID = title;
				myCard = fc;
			}
		}

		// The last fallback is the first card, which requires the reloaded deck to be non-empty.
		if (myCard == null) {
			CardPos = 0;
			myCard = flashcardlist.get(titles.get(0));
			cardID = myCard.title();
		}
		loadDisplay();
	}

	/**
	 * Shows the titles sorted alphabetically, while CardPos is taken from the unsorted, possibly
	 * shuffled list by indexOf. The flip state is kept, so the chosen card opens on the same side.
	 */
	private class JumpDialog implements DialogInterface.OnClickListener {
		public Activity activity;
		private QuickSelector QSbox;

		public JumpDialog(Activity act) {
			String[] atitles = titles.toArray(new String[titles.size()]);
			Arrays.sort(atitles);

			activity = act;
			QSbox = new QuickSelector(
					activity, "Jump To Card", "Select a card:", atitles, "Go", this);
		}

		public void show() {
			QSbox.show();
		}

		public void onClick(DialogInterface dialog, int which) {
			cardID = QSbox.result();
			CardPos = titles.indexOf(cardID);

			myCard = flashcardlist.get(cardID);
			dialog.cancel();
			loadDisplay();
		}
	}

	/**
	 * Offers every deck name from the database and moves the current card to the chosen deck, or
	 * to a new deck with that name.
	 */
	private class MoveDialog implements DialogInterface.OnClickListener {

		public Activity activity;
		private QuickSelector QSbox;
		private String[] decklist;
		String result;

		public MoveDialog(Activity act) {
			activity = act;
			initdecklist();
			QSbox = new QuickSelector(activity, "Move Card", "Move this to which deck:",
					decklist, "Move", this);
		}

		/**
		 * Reading starts at the cursor's current row, so getAllDecks must return it on the first
		 * row. An empty cursor reports isAfterLast and yields an empty array.
		 */
		private void initdecklist() {
			Cursor cursor = dbh.getAllDecks();
			int numdecks = cursor.getCount();

			decklist = new String[numdecks];
			int index=0;

			if ( !cursor.isAfterLast() ) {
				do {
					decklist[index++] = DeckDbHelper.dbString(cursor, "name");
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		public void show() {
			QSbox.show();
		}

		public void onClick(DialogInterface dialog, int which) {
			result = QSbox.result();

			Deck targetDeck = Deck.findDeck(result);
			if (targetDeck == null) {
				targetDeck = new Deck();
				targetDeck.setName(result);
			}

			// The target deck is created when no deck has that name. The card moves first, so that
			// both decks' counts, which update recounts, follow the move.
			targetDeck.setCount(targetDeck.count()+1);
			// The target deck is saved before its _id is read for the card.
			targetDeck.update(false);

			myCard.setDeck((int)targetDeck._id());
			myCard.update(false);
			targetDeck.update(false);

			// The source deck loses the card it gave up.
			myDeck.setCount(myDeck.count()-1);
			myDeck.update(false);

			myDeck = targetDeck;

			dataChanged(DeckDbHelper.dbOperation.DEL);
			dialog.cancel();
		}
	}

	/**
	 * Builds a search deck from the entered text, scoped to the current deck, and opens it in a
	 * new viewer on top of this one.
	 */
	private class SearchDialog implements DialogInterface.OnClickListener {
		public Activity activity;
		public CustomTextBox searchBox;

		public SearchDialog(Activity act, String title, String text, String button) {
			activity = act;
			searchBox = new CustomTextBox(act, title, text, button, this, null);
		}

		public SearchDialog setText(String text) {
			searchBox.setText(text);
			return this;
		}

		public void show() {
			searchBox.show();
		}

		public void onClick(DialogInterface dialog, int which) {
			String result = searchBox.editbox.getText().toString();
			long id = dbh.createSearchDeck(myDeck._id(), result);
			Intent intent = new Intent(activity, ShowCard.class);
			intent.putExtra("deckid", String.valueOf(id));
			dialog.cancel();
			ShowCard.this.startActivity(intent);
		}
	}

	/**
	 * Passes each touch to the pinch detector only while two pointers are down, then to the swipe
	 * detector with this view as target. Finally it hands the touch to the WebView's own handling,
	 * so links and scrolling still work.
	 */
	private class newWebView extends WebView {
		public newWebView(Context context)	{
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.d("ME", "===NEW EVENT=== mode: " + detector.getMode());
			Log.d("ME", event.toString());

			if (detector.buttonCount == 2 && mScaleDetector != null) {
				mScaleDetector.onTouchEvent(event);
			}

			detector.setTarget(this);
			detector.onTouchEvent(event);

			Log.d("ME", event.toString());
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Multiplies the zoom by each step and clamps it to 0.3–10. For example, 1.0 × 1.2 gives 1.2,
	 * which is 360% with a base of 3.0.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector scaleDetector) {
			boolean handled = false;

			if (detector.buttonCount == 2) {
				float oldScale = mScaleFactor;

				mScaleFactor *= scaleDetector.getScaleFactor();
				mScaleFactor = Math.max(0.3f, Math.min(mScaleFactor, 10.0f));
				myWebView.setInitialScale((int)(100*webZoomBase*mScaleFactor));

				// Each scale step that changes the zoom cancels and reschedules the commit, so only
				// the final zoom is committed. A step that clamping leaves unchanged keeps the
				// pending commit.
				if (oldScale != mScaleFactor) {
					messageHandler.removeCallbacks(updateScale);
					messageHandler.postDelayed(updateScale, 750);
					// Only a swipe after this step will undo the zoom.
					twoFingerSwipe = false;
				}
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Compares each accelerometer reading with the previous one and takes the largest change on
	 * any axis. Changes above 1.75 add to shakeCount, which a repeating timer resets every 500 ms.
	 * When the sum passes 100, for example six changes of 20 inside one window, the screen
	 * orientation is locked, preExec runs once, and action runs on every later qualifying event.
	 * After a 500 ms window with no shaking, postUpdate runs 750 ms later, and the orientation
	 * lock and shaking flag are cleared.
	 */
	private class ShakeDetector {
		private final Runnable action;
		private final Runnable preExec;
		private final Runnable postUpdate;

		private final float shakeThresh = 1.75f;
		private float shakeCount = 0;
		private boolean isShaking = false;

		private boolean WaitForComplete = false;
		private boolean clearPending = false;

		private SensorManager sm;
		private final SensorEventListener sel;

		private boolean firstUpdate = true;
		private float xPrevAcc, yPrevAcc, zPrevAcc;
		private float xAcc, yAcc, zAcc;

		public boolean isShaking() { return isShaking; }

		/**
		 * ShowCard passes avertDisplay, randomizeDeck and loadDisplayRunnable, in the order
		 * preExec, action, postUpdate.
		 */
		public ShakeDetector(Runnable pre, Runnable doIt, Runnable andThen) {
			sel = new SensorEventListener() {

				private Runnable clearShakeCount = new Runnable() {
					public void run() {
						Log.d("SHAKE", "Timed Reset");
						clearPending = false;
						// A quiet window after a shake schedules the end of shaking. A busy window
						// clears the sum and checks again in 500 ms. A quiet window with no shake
						// stops the timer.
						if (shakeCount == 0 && WaitForComplete) {
							WaitForComplete = false;
							messageHandler.postDelayed(restoreGestures, 750);
						} else if (shakeCount != 0) {
							clearPending = true;
							shakeCount = 0;
							messageHandler.postDelayed(clearShakeCount, 500);
						}
					}
				};

				private Runnable restoreGestures = new Runnable() {
					public void run() {
						Log.d("SHAKEN", "OK, We're Done");
						messageHandler.post(postUpdate);
						// Releases the NOSENSOR lock taken when shaking began, which kept the
						// device's motion from rotating the screen.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						isShaking = false;
						WaitForComplete = false;
					}
				};

				public void onSensorChanged (SensorEvent se) {
					updateAccelParameters(se.values[0], se.values[1], se.values[2]);
					float shakeAmount = isAccelerationChanged();
					if (shakeAmount > shakeThresh) updateCount(shakeAmount);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) { return; }

				private void updateCount(float Amount) {
					Log.d("SHAKE", "Current: " + shakeCount + " By " + Amount);

					if (clearPending)
						Log.d("SHAKE", "ClearPending");
					else
						Log.d("SHAKE", "No ClearPending");

					shakeCount += Amount;

					if (!clearPending) {
						clearPending = true;
						messageHandler.postDelayed(clearShakeCount, 500);
					}

					// isShaking stays true until restoreGestures runs, so smaller movements keep
					// shuffling once a shake has started.
					if (shakeCount > 100) isShaking = true;
					if (isShaking) {
						Log.d("SHAKE", "We're SHAKING!");
						if (!WaitForComplete) {
							WaitForComplete = true;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							messageHandler.post(preExec);
						}
						messageHandler.post(action);
					}
				}

				private void updateAccelParameters(float xNewA, float yNewA, float zNewA) {
					// The first reading becomes its own previous reading, so its change is zero.
					if (firstUpdate) {
						xPrevAcc = xNewA;
						yPrevAcc = yNewA;
						zPrevAcc = zNewA;
						firstUpdate = false;
					} else {
						xPrevAcc = xAcc;
						yPrevAcc = yAcc;
						zPrevAcc = zAcc;
					}
					xAcc = xNewA;
					yAcc = yNewA;
					zAcc = zNewA;
				}

				private float isAccelerationChanged() {
					float deltaX = Math.abs(xPrevAcc - xAcc);
					float deltaY = Math.abs(yPrevAcc - yAcc);
					float deltaZ = Math.abs(zPrevAcc - zAcc);
					return Math.max(deltaX,  Math.max(deltaY, deltaZ));
				}
			};

			action = doIt;
			postUpdate = andThen;
			preExec = pre;
		}

		/**
		 * Must run before pause, which unregisters the same listener through sm; onResume calls it
		 * before any onPause.
		 */
		public void start() {
			sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sm.registerListener(sel, s, SensorManager.SENSOR_DELAY_NORMAL);
		}

		public void pause() {
			sm.unregisterListener(sel);
		}
	}
}
