/*
 * Holds one card's title, front, back, deck number and row id, and loads and saves it through a
 * static database helper that setDB must set before any lookup, update or delete. Each findCard
 * variant returns null when its query has no rows, and otherwise builds the card from the cursor.
 * A card made from a Deck is new; its first update inserts it and takes the returned id. Later
 * updates rewrite the stored row.
 */
package com.prilevio.android.flashcards2;

import android.content.SharedPreferences;
import android.database.Cursor;
import java.util.Arrays;

/**
 * FlashCard object - class to represent a flash card in the database
 *
 */
public class FlashCard {
    static SharedPreferences sharedPreferences;
	private long _id;
    private String title;
	private String front;
	private String back;
	private int deck;
	/**
	 * True only for cards built from a Deck. Cursor-built cards keep the default false.
	 */
	private boolean newCard;
	private static DeckDbHelper dbHelper;

	/** Create a new FlashCard 
 	 * 
	 */
	public FlashCard(Deck parent) {
		newCard = true;
		// The deck id is narrowed from long to int.
		deck = (int) parent._id();
	}
	
	/**
	 * Set the FlashCard Database to use
	 * @param db
	 */
	public static void setDB (DeckDbHelper db) {
		dbHelper = db;
	}
	public static FlashCard findCard(long cardno) {
		FlashCard card = null;
		Cursor cursor = dbHelper.findCard(cardno);
		if (cursor.getCount() > 0) card = new FlashCard(cursor);
		cursor.close();
		return card;
	}
	
	public FlashCard(Cursor cursor) {
		readCardData(cursor);
	}
	
	public static FlashCard findCard(String title) {
		FlashCard card = null;
		Cursor cursor = dbHelper.findCard(title);
		if (cursor.getCount() > 0) card = new FlashCard(cursor);
		cursor.close();
		return card;

	}
	public static FlashCard findCardInDeck(String title, String deckname) {
		FlashCard card = null;
		Cursor cursor = dbHelper.findCardInDeck(title, deckname);
		if (cursor.getCount() > 0) card = new FlashCard(cursor);
		cursor.close();
		return card;
	}
	private void readCardData(Cursor cursor) {
		title = DeckDbHelper.dbString(cursor, "title");
		front = DeckDbHelper.dbString(cursor, "front");
		back = DeckDbHelper.dbString(cursor, "back");
		deck = DeckDbHelper.dbInt(cursor, "deck");
		// A join's cursor names _id twice and getColumnIndex gives the later, the deck's; the
		// card's columns come first, so the card takes the first _id.
		_id = (cursor.getCount() == 0) ? -1
			: cursor.getLong(Arrays.asList(cursor.getColumnNames()).indexOf(DeckDbHelper.C_ID));
	}

	public String title() {
		// A new card returns its raw title, which may be null. A stored card with a blank title
		// shows defaultTitle instead.
		return (newCard || (title != null && title.trim().length() > 0)) ? title : defaultTitle();
	}
	public  String defaultTitle() {
		// Skips leading newlines and stops at the next newline or index 35, whichever is first,
		// then turns runs of non-word characters into single spaces. For example, "\n\nHi, you\nx"
		// gives indexes 2 to 9 and the title "Hi you". A null or empty front, or more than 35
		// leading newlines, throws and falls back to "Card0042" for id 42.
		int start = 0;
		String fmt;
		try {
			while (front.charAt(start) == '\n') start++;
			int end = front.indexOf("\n", start + 1);
			if (end == -1) end = front.length();
			end = Math.min(end, 35);
			fmt = front.substring(start, end).replaceAll("[\\W]+", " ");
		} catch (Exception e)
		{
			fmt = String.format("Card%04d", _id);
		}
		return fmt;
	}

	public FlashCard setTitle(String from) {
		// Any title containing a space, even a leading one, is camel-cased instead of trimmed.
		if (from != null && from.contains(" ")) title = wikiformatter.toCamelCase(from);
		else if (from == null) title = null;
		else title = from.trim();
		return this;
	}
	public String front() { return front; }
	public String back() { return back; }
	public Deck deck() {
		 return Deck.findDeck(deck);
	}
	public FlashCard setDeck(int deckno) { deck = deckno; return this; }
	public int deckid() {return deck; }
	public long _id() { return _id; }
	public FlashCard setFront(String to) { front = to; return this; }
	public FlashCard setBack(String to) { back = to; return this; }
	public boolean isNewCard() {return newCard; }
	
	public void update(boolean announce) {
		  if (newCard) {
		    _id = dbHelper.add(this, announce);
		    newCard = false;
		    // The default title is built after the insert, so its fallback uses the real id. A
		    // second write then stores that title.
		    if (title == null) {
		    	setTitle(defaultTitle());
		    	dbHelper.update(this, announce);
		    }
		  } else {
		    dbHelper.update(this, announce);
		  }
	}

	public void delete() {
		// The owning deck is looked up again from the stored deck number.
		dbHelper.deleteCard(deck(), this);
	}
}
