/*
 * Holds one deck row's fields in memory and moves them to and from the database through a static
 * DeckDbHelper, which setDB must install first. findDeck and the Cursor constructor read rows in.
 * The setters trim text and toggle bits in typeMask. update either inserts a new deck, or recounts
 * its cards and writes it back. loadAllCards builds FlashCard objects from the deck's cards into
 * the caller's maps.
 */
package com.prilevio.android.flashcards2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Deck {
	/**
	 * True until the deck is inserted; update() uses it to choose add over update.
	 */
	private boolean newDeck;
	private String 
		name,
		style,
		tags,
		icon,
		comment,
		template;
	private int 
		typeMask,
		cardCount,
		hidden,
		death;
	private long 
		_id;
	private static DeckDbHelper dbHelper;
private static Random rnd = new Random();
	
	public static void setDB(Context c, DeckDbHelper db){
		dbHelper=db;
		// The same helper is handed to FlashCard, so both classes use one database helper.
		FlashCard.setDB(dbHelper);
	}
    
    public static Deck findDeck(long decknumber){
    	Deck newDeck=null;
    	Cursor cursor=dbHelper.findDeck(decknumber);
    	// Returns null when no row matches, and the cursor is closed in both cases.
    	if(cursor.getCount()>0) newDeck=new Deck(cursor);
    	cursor.close();
    	return newDeck;
    }
    
    public static Deck findDeck(String name){
    	Deck newDeck=null;		    
    	Cursor cursor=dbHelper.findDeck(name);
    	if(cursor.getCount()>0) newDeck=new Deck(cursor);
    	cursor.close();
    	return newDeck;
    }
    
    public Deck(Cursor cursor){
    	readDeckData(cursor);
    }
    
    private void readDeckData(Cursor cursor){
    	name=DeckDbHelper.dbString(cursor,"name");
    	style=DeckDbHelper.dbString(cursor,"style");
    	comment=DeckDbHelper.dbString(cursor,"comment");
    	tags=DeckDbHelper.dbString(cursor,"tags");
    	template=DeckDbHelper.dbString(cursor,"template");
    	icon=DeckDbHelper.dbString(cursor,"icon");
    	hidden=DeckDbHelper.dbInt(cursor,"hidden");
    	typeMask=DeckDbHelper.dbInt(cursor,"type");
    	cardCount=DeckDbHelper.dbInt(cursor,"count");
    	// The type column fills typeMask, count fills cardCount and refcount fills death.
    	death=DeckDbHelper.dbInt(cursor,"refcount");
    	_id=DeckDbHelper.dbID(cursor);
    	newDeck=false;
    }
    
    public Deck(){
    	newDeck=true;
    }

	public String name() {
		return name;
	}

    /**
     * Trims surrounding blanks, e.g. "  French " becomes "French", and null stays null. The other
     * text setters work the same way.
     */
    public Deck setName(String to) {
    	if(to!=null)
    	name=to.trim();
    	else name=null;
		return this;
	}

	public String style() {
		return style;
	}

    public Deck setStyle(String to) {
    	if(to!=null)
    	style=to.trim();
    	else style=null;
		return this;
	}

	public String comment() {
		return comment;
	}

    public Deck setComment(String to) {
    	if(to!=null)
    	comment=to.trim();
    	else comment=null;
		return this;
	}
    
	public String template() {
		return template;
	}

    public Deck setTemplate(String to) {
    	if(to!=null)
    	template=to.trim();
    	else template=null;
		return this;
	}

	public String icon() {
		return icon;
	}

    public Deck setIcon(String to) {
    	if(to!=null)
    	icon=to.trim();
    	else icon=null;
		return this;
	}
	
	public boolean isHidden() {
		// Only the exact value DECK_HIDDEN counts as hidden.
		return hidden==DeckDbHelper.DECK_HIDDEN;
	}
	
	public boolean isLocked() {
		// A flag counts as set only when its whole bit pattern is present in typeMask. The other
		// is* checks below follow the same rule.
		return (typeMask&DeckDbHelper.TYPE_LOCKED)==DeckDbHelper.TYPE_LOCKED;
	}
	
	public boolean isVirtual(){
		return (typeMask&DeckDbHelper.TYPE_VIRTUAL)==DeckDbHelper.TYPE_VIRTUAL;
	}
	
	public boolean isSpecial(){
		return (typeMask&DeckDbHelper.TYPE_SPECIAL)==DeckDbHelper.TYPE_SPECIAL;
	}
	
	public boolean isAddDeck(){
		return (typeMask&DeckDbHelper.TYPE_ADD)==DeckDbHelper.TYPE_ADD;
	}

	public boolean isHelpDeck(){
		return (typeMask&DeckDbHelper.TYPE_HELP)==DeckDbHelper.TYPE_HELP;
	}
	
	public boolean isLessMarkup(){
		return (typeMask&DeckDbHelper.TYPE_LESS)==DeckDbHelper.TYPE_LESS;
	}
	
	public boolean isTemporary(){
		return (typeMask&DeckDbHelper.TYPE_TEMP)==DeckDbHelper.TYPE_TEMP;
	}
	
	/**
	 * The setters return this so calls can be chained, e.g. setLock(true).setHidden(false).
	 */
	public Deck setLock(boolean to){
		if(to){
			typeMask=typeMask|DeckDbHelper.TYPE_LOCKED;
		} else {
			// Only the lock bit is cleared, and all other flags are kept.
			typeMask=typeMask&(~DeckDbHelper.TYPE_LOCKED);
		}	
		return this;
	}
	
	public Deck setLessMarkup(boolean to){
		if(to){
			typeMask=typeMask|DeckDbHelper.TYPE_LESS;
		} else {
			typeMask=typeMask&~DeckDbHelper.TYPE_LESS;
		}	
		return this;
	}
	
	public Deck setVirtual(boolean to){
		if(to){
			typeMask=typeMask|DeckDbHelper.TYPE_VIRTUAL;
		} else {
			typeMask=typeMask&~DeckDbHelper.TYPE_VIRTUAL;
		}	
		return this;	
	}

	public Deck setTemporary(boolean to){
		if(to){
			typeMask=typeMask|DeckDbHelper.TYPE_TEMP;
		} else {
			typeMask=typeMask&~DeckDbHelper.TYPE_TEMP;
		}	
		return this;	
	}

	public int type(){
		return typeMask;
	}
	
	public long _id(){
		return _id;
	}
	
	public Deck setHidden(boolean to) {
		if(to) hidden=DeckDbHelper.DECK_HIDDEN;
			else hidden=DeckDbHelper.DECK_VISIBLE;
		return this;
	}

	public int count() {
		return cardCount;
	}
	
	public void setCount(int count) {
		cardCount=count;
	}
	
	public HashMap<String,FlashCard> Read(){
		HashMap<String,FlashCard> CardStore=new HashMap<String,FlashCard>();
		
		return CardStore;
	}
	
	/**
	 * A new deck is inserted and keeps the returned _id. newDeck is then cleared, so a second call
	 * updates instead of inserting again. An existing deck first recounts its cards, so the stored
	 * count matches its rows.
	 */
	public void update(boolean update){
		if(newDeck) {
			_id= dbHelper.add(this,update);
			newDeck=false;
		} else {
			Cursor c=dbHelper.findAllCardsForDeck(this);
			setCount(c.getCount());
			c.close();
			dbHelper.update(this,update);
		}
	}
	
	/**
	 * Cards are keyed by title: a repeated title replaces the earlier card in list but is added to
	 * titles again. The do-while reads the current row before moving on, so the cursor must
	 * already be on its first row.
	 */
	public ArrayList<String> loadAllCards(HashMap<String,FlashCard> list){
		Cursor c=dbHelper.findAllCardsForDeck(this);
		String name;
		FlashCard card;
		ArrayList<String> titles = new ArrayList<String>(c.getCount());
		if(!c.isAfterLast()){
			do{
				card=new FlashCard(c);
				name=card.title();
				list.put(name, card);
				titles.add(name);
			}while(c.moveToNext());
		}
		c.close();
		return titles;
	}
	
	/**
	 * Same as the other loadAllCards, but it also draws a rotated flag for each title. A repeated
	 * title draws its flag again.
	 */
	public ArrayList<String> loadAllCards(HashMap<String,FlashCard> list, HashMap<String,Boolean> rotated){
		Cursor c=dbHelper.findAllCardsForDeck(this);
		String name;
		FlashCard card;
		ArrayList<String> titles = new ArrayList<String>(c.getCount());
		if(!c.isAfterLast()){
			do{
				card=new FlashCard(c);
				name=card.title();
				list.put(name, card);
				rotated.put(name, rnd.nextBoolean()&rnd.nextBoolean());// true one time in four - fewer rotates.
				titles.add(name);
			}while(c.moveToNext());
		}
		c.close();
		return titles;
	}

	public void delete(){
		dbHelper.instantDelete(this);
	}

	/**
	 * Removes the cards, then writes the deck back with a count of 0 so the stored count matches.
	 */
	public void clear(){
		dbHelper.clearAllCardsIn(this);
		setCount(0);
		dbHelper.update(this,false);
	}
}
