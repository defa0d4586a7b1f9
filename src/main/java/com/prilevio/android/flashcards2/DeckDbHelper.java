/*
 * Stores flashcard decks and cards in two SQLite tables and wraps the queries, inserts, updates
 * and deletes the app runs against them. On first creation it seeds four built-in deck rows whose
 * ids the DECK_* constants name, and initDB later adds starter cards and copies stylesheets on a
 * background thread. Writes report back through the static DeckShare listener, which must be an
 * Activity because dialogs and file copies cast it. Deletions run as chains of confirmation
 * dialogs whose listeners read the deck, card and id parked in static Pending fields, so a newer
 * request replaces one still awaiting confirmation. bindView fills deck list rows from a cursor.
 */
package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
We keep 2 database tables:
 - Deck information
 - Cards

 Search decks are created on the fly
 */
public class DeckDbHelper extends SQLiteOpenHelper {
	/*
	Database Fields
	C_FRONT -- Front side text of the card
	C_BACK -- Back side text of the card
	C_ICON -- Icon to show with the deck
	C_COMMENT -- can be the search text for search decks,
				 or text to show with the deck
	C_NAME -- Deck name
	C_COUNT -- How many cards are in the deck (parent deck id for search decks)
	C_HIDE -- Whether this deck is hidden
	 */
	public final static String Left = importer.unescape("\\u2b05",false);
	/**
	 * Glyph strings produced once at class load by importer.unescape; lockIcon, unlockIcon and
	 * DelIcon label the row buttons in bindView, and AddDeck, HelpIcon and AllDecksIcon are stored
	 * as icons of the seeded decks.
	 */
	public final static String Right = importer.unescape("\\u27a1",false);
	public final static String Emoticon = importer.unescape("\\ud83d\\ude00",false);
	public final static String Check = importer.unescape("\\u2714",false);
	public final static String Cancel = importer.unescape("\\u26d4",false);
	public final static String AddIcon = importer.unescape("\\u2795",false);
	public final static String AddDeck = importer.unescape("\\ud83d\\udea7", false);
	public final static String DelIcon = importer.unescape("\\u274c",false);
	public final static String AllDecksIcon = importer.unescape("\\ud83d\\udcc7",false);
	public final static String lockIcon = importer.unescape("\\ud83d\\udd12",false);
	public final static String unlockIcon = importer.unescape("\\ud83d\\udd13",false);
	public final static String HelpIcon = importer.unescape("\\u2753",false);
	public final static String AddDeckText = "---  Add New Deck  ---";
	/**
	 * C_DEATH maps to the refcount column, which manageTrashDecks uses as the age counter of
	 * temporary decks.
	 */
	public static final String C_ID = "_id";
	public static final String C_FRONT = "front";
	public static final String C_BACK = "back";
	public static final String C_TITLE = "title";
	public static final String C_NAME = "name";
	public static final String C_TEMPLATE = "template";
	public static final String C_STYLE = "style";
	public static final String C_ICON = "icon";
	public static final String C_COMMENT = "comment";
	public static final String C_DEATH = "refcount";
	public static final String C_COUNT = "count";
	public static final String C_HIDE = "hidden";
	public static final String C_TAGS = "tags";
	public static final String C_DECK = "deck";
	public static final String C_TYPE = "type";

	/**
	 * Type values combine as bits in the type column: the All deck is stored as TYPE_LOCKED +
	 * TYPE_ALL = 11 and search decks as TYPE_TEMP + TYPE_VIRTUAL = 129, so checks mask with &
	 * rather than compare. TYPE_ALL (3) shares bit 1 with TYPE_VIRTUAL, so the All deck also tests
	 * as virtual.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_VIRTUAL = 1;
	public static final int TYPE_HELP = 2;
	public static final int TYPE_ADD = 4;
	public static final int TYPE_ALL = 3;
	public static final int TYPE_SPECIAL = TYPE_HELP;
	/**
	 * TYPE_LESS evaluates to 16, the bit above TYPE_LOCKED.
	 */
	public static final int TYPE_LESS    = 8<<1;
	public static final int TYPE_LOCKED  = 8;
	/**
	 * Any type value of 128 or more marks a temporary deck; the deck queries split on type < 128
	 * versus type >= 128.
	 */
	public static final int TYPE_TEMP    = 0x80;

	/**
	 * DECK_VISIBLE is a value of the hidden column, while DECK_ADD, DECK_HELP and the DECK_ALL and
	 * DECK_TEMP below are the ids 1 to 4 that the seeded rows receive on a new table, in
	 * createDatabase's insertion order.
	 */
	public static final int DECK_VISIBLE = 0;
	public static final int DECK_HELP = 3;
	public static final int DECK_ADD = 1;

	/**
	 * DECK_HIDDEN is a hidden-column value; DECK_TEMP is the id of the Templates deck, not a
	 * marker for temporary decks.
	 */
	public static final int DECK_HIDDEN = 1;
	public static final int DECK_ALL = 4;
	public static final int DECK_TEMP = 2;

	/**
	 * Callback the UI implements: dataChanged follows writes with the kind of change, and
	 * displayError shows messages, including notices such as "Deleted ...".
	 */
	interface DeckShare {
		public void dataChanged(dbOperation op);
		public void displayError(String msg);
		}
	private static final String CARD_TABLE = "cardlist";
	private static final String DECK_TABLE = "decklist";
	/**
	 * Static, so the listener from the most recent constructor or resetDeckShare call serves every
	 * helper instance.
	 */
	public static DeckShare mainapp = null;
	public static final int DBVERSION = 1;
	private static final String DBNAME = "flashCards.db";
	/**
	 * Temporary decks whose refcount exceeds this value are purged by manageTrashDecks.
	 */
	public static final int MAX_DEATH = 10;
	/**
	 * Used by bindView when a deck's comment is blank; %d is filled from the count column.
	 */
	private static final String defaultComment = "This deck contains %d cards";

//---------------------------------------------------------------------
	public enum dbOperation {
		/**
		 * Kinds of change passed to DeckShare.dataChanged.
		 */
		NONE,
		ADD,
		UPDATE,
		DEL,
		OTHER,
	}

	/**
	 * Reads an int column from the current row, returning -1 for a cursor with no rows instead of
	 * reading, so callers see -1 as the id or type.
	 */
	public static int dbInt(Cursor c, String ColName) {
		if (c.getCount() == 0)
			return -1;
		return c.getInt(c.getColumnIndex(ColName));
	}

	/**
	 * Returns null for a cursor with no rows.
	 */
	public static String dbString(Cursor c, String ColName) {
		if (c.getCount() == 0)
			return null;
		return c.getString(c.getColumnIndex(ColName));
	}

	/**
	 * Returns -1 for a cursor with no rows.
	 */
	public static long dbID(Cursor c) {
		if (c.getCount() == 0)
			return -1;
		return c.getLong(c.getColumnIndex(C_ID));
	}

//---------------------------------------------------------------------
	public DeckDbHelper(Context context, final DeckShare me) {
		// Opens flashCards.db at version 1, stores the listener statically and registers this
		// helper with Deck through its static setDB.
		super(context, DBNAME, null, DBVERSION);
		mainapp = me;
		Deck.setDB(context, this);
		}

	/**
	 * Replaces the static listener for all helper instances.
	 */
	public void resetDeckShare(DeckShare m) {
		mainapp = m;
		}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database is first created.
		createDatabase(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No schema change is made here; the work is handed to DatabaseOps.doRawRefreshNoUI with
		// the current listener.
		DatabaseOps.doRawRefreshNoUI(mainapp);
	}

//---------------------------------------------------------------------
	public boolean isLocked(Cursor c) {
		// True when the TYPE_LOCKED bit is set in the current row; an empty cursor yields type -1,
		// whose bits are all set, so it reads as locked.
		return (dbInt(c,DeckDbHelper.C_TYPE) & TYPE_LOCKED) == TYPE_LOCKED;
	}

	/**
	 * Checks the row at posn and, when flip is set, writes the opposite lock state back through
	 * Deck.update(true). Positions below 1 skip the read and report locked, so row 0 is never
	 * toggled. The cursor's previous position is restored afterwards so the caller's iteration is
	 * undisturbed.
	 */
	public boolean isLocked(Cursor c, int posn, boolean flip) {
		boolean rt = true;
		if (posn >= 1) {
			int prevpos = c.getPosition();
			c.moveToPosition(posn);
			rt = isLocked(c);
			if (flip)
				new Deck(c).setLock(!rt).update(true);
			c.moveToPosition(prevpos);
			}
		return rt;
		}

	/**
	 * Creates both tables if absent and seeds four deck rows; on a new table the autoincrement ids
	 * come out 1 Add, 2 Templates, 3 Help, 4 All, matching DECK_ADD, DECK_TEMP, DECK_HELP and
	 * DECK_ALL, so the insert order must not change.
	 */
	public void createDatabase(SQLiteDatabase db) {
		String deckSQL =
			"create table if not exists " + DECK_TABLE +
				" (_id integer primary key autoincrement not null, " +
					DeckDbHelper.C_NAME + " text, "+
					DeckDbHelper.C_ICON + " text, "+
					DeckDbHelper.C_COMMENT + " text, "+
					DeckDbHelper.C_TEMPLATE + " text, "+
					DeckDbHelper.C_STYLE + " text, "+
					DeckDbHelper.C_TAGS + " text, "+
					DeckDbHelper.C_COUNT + " integer, "+
					DeckDbHelper.C_DEATH + " integer, "+
					DeckDbHelper.C_HIDE + " integer, "+
					DeckDbHelper.C_TYPE + " integer ); ";
		// Cards point at their deck only through the integer deck column; no foreign key is
		// declared, so deck deletions remove the cards with their own statement.
		String CardSQL = "create table if not exists " +
			CARD_TABLE + " (_id integer primary key autoincrement not null, " +
				DeckDbHelper.C_TITLE + " text, " +
				DeckDbHelper.C_FRONT + " text, " +
				DeckDbHelper.C_BACK + " text, " +
				DeckDbHelper.C_DECK + " integer ); ";

		db.execSQL(deckSQL);
		db.execSQL(CardSQL);

		// One ContentValues is reused for all four rows, so each column is put again for every row
		// to avoid carrying values over.
		ContentValues deck = new ContentValues();
		deck.put(DeckDbHelper.C_NAME,AddDeckText);
		deck.put(DeckDbHelper.C_ICON, AddDeck);
		deck.put(DeckDbHelper.C_COMMENT, "Click Here To Add A New Deck");
		deck.put(DeckDbHelper.C_TEMPLATE, "");
		deck.put(DeckDbHelper.C_HIDE,DECK_VISIBLE);
		deck.put(DeckDbHelper.C_STYLE, "");
		deck.put(DeckDbHelper.C_TYPE, TYPE_ADD);
		deck.put(DeckDbHelper.C_COUNT, 0);
		deck.put(DeckDbHelper.C_DEATH, 0);
		db.insert(DECK_TABLE, null, deck);

		// Templates is hidden (hidden = 1), keeping it out of getVisibleDecks; getTemplates reads
		// its cards by deck id 2.
		deck.put(DeckDbHelper.C_NAME,"Templates");
		deck.put(DeckDbHelper.C_ICON, AddDeck);
		deck.put(DeckDbHelper.C_COMMENT, "Named Card Templates");
		deck.put(DeckDbHelper.C_TYPE,TYPE_NORMAL);
		deck.put(DeckDbHelper.C_HIDE,DECK_HIDDEN);
		deck.put(DeckDbHelper.C_TEMPLATE, "");
		deck.put(DeckDbHelper.C_COUNT, 0);
		deck.put(DeckDbHelper.C_DEATH, 0);
		deck.put(DeckDbHelper.C_STYLE, "");
		db.insert(DECK_TABLE, null, deck);

		deck.put(DeckDbHelper.C_NAME,"Help & Documentation");
		deck.put(DeckDbHelper.C_ICON,HelpIcon);
		deck.put(DeckDbHelper.C_COMMENT,"Click Here For Instructions");
		deck.put(DeckDbHelper.C_TYPE,TYPE_HELP);
		deck.put(DeckDbHelper.C_HIDE,DECK_VISIBLE);
		deck.put(DeckDbHelper.C_TEMPLATE, "");
		deck.put(DeckDbHelper.C_STYLE, "");
		deck.put(DeckDbHelper.C_COUNT, 0);
		deck.put(DeckDbHelper.C_DEATH, 0);
		db.insert(DECK_TABLE, null, deck);

		// The All deck is stored locked as type 8 + 3 = 11 with an empty comment; bindView
		// replaces that comment with a live card total.
		deck.put(DeckDbHelper.C_NAME,"All FlashCard Decks");
		deck.put(DeckDbHelper.C_ICON,DeckDbHelper.AllDecksIcon);
		deck.put(DeckDbHelper.C_COMMENT,"");
		deck.put(DeckDbHelper.C_TEMPLATE, "");
		deck.put(DeckDbHelper.C_HIDE,DeckDbHelper.DECK_VISIBLE);
		deck.put(DeckDbHelper.C_TYPE,TYPE_LOCKED + TYPE_ALL);
		deck.put(DeckDbHelper.C_STYLE, "");
		deck.put(DeckDbHelper.C_COUNT, 0);
		deck.put(DeckDbHelper.C_DEATH, 0);
		db.insert(DECK_TABLE, null, deck);
		}

	/**
	 * Runs the starter import on a new thread so the caller returns at once: styles are copied
	 * before the basecards resource is imported, then the listener gets ADD and atExit, if given,
	 * starts on yet another thread. dataChanged is therefore invoked off the calling thread.
	 */
	public void initDB(final DeckShare me, final Context c, final Runnable atExit) {
		final Runnable initDB = new Runnable() { //Copy the styles and import the basic cards from a raw resource
			public void run() {
				CopyStylesToSdCard();
				new importer(me).importRawFile(c.getResources().openRawResource(R.raw.basecards));
				me.dataChanged(dbOperation.ADD);
				if (atExit != null)
					new Thread(atExit).start();
				}
			};
		new Thread(initDB).start();
		}

	/**
	 * Drops cards then decks; nothing here recreates them, so createDatabase must run afterwards
	 * to get the seeded rows back.
	 */
	public void destroyDatabase(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + CARD_TABLE +";");
		db.execSQL("drop table if exists " + DECK_TABLE + ";");
		}

	/**
	 * Requires the listener to be an Activity. styles.initStrings is called with the default
	 * shared preferences before FStylePath is read to build the four target paths.
	 */
	private void CopyStylesToSdCard() {
		Activity main = (Activity) mainapp;
		styles.initStrings(PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext()));
		CopyStream(mainapp, main.getResources().openRawResource(R.raw.formal),
			styles.FStylePath + "/Formal.css");
		CopyStream(mainapp, main.getResources().openRawResource(R.raw.modern),
			styles.FStylePath + "/Modern.css");
		CopyStream(mainapp,main.getResources().openRawResource(R.raw.terminal),
			styles.FStylePath   + "/Terminal.css");
		CopyStream(mainapp,main.getResources().openRawResource(R.raw.darkmodern),
			styles.FStylePath + "/DarkModern.css");
		}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, overwriting dst; any exception, such
	 * as a missing target directory, is reported through the given listener rather than thrown.
	 */
	public static void CopyStream(DeckShare mainapp, InputStream in, String dst) {
		try {
			OutputStream out = new FileOutputStream(new File(dst));
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				}
			in.close();
			out.close();
			}
		catch (Exception err) {
			mainapp.displayError("Can't copy file: " + err.getLocalizedMessage());
			}
		}

//---------------------------------------------------------------------
   public Cursor getAllDataDecks() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Every deck except ids 1 (Add) and 4 (All) with type below 128: Templates, Help and user
		// decks, but no temporary search decks.
		Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where _id != 4 and _id != 1 and type < " + TYPE_TEMP, null );
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

	public Cursor getDataDecks() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only decks created after the four seeded rows (_id > 4) that are not temporary.
		Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where type < " + TYPE_TEMP + " and _id > 4", null);
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

	public Cursor getAllTempDecks() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Temporary decks, recognised by a type value of 128 or more.
		Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where type >= " + TYPE_TEMP, null);
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

	public Cursor getAllDecks() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor rt = db.rawQuery("select * from " + DECK_TABLE, null);
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

	/**
	 * Ages temporary decks: each call deletes a deck whose refcount is above 10, together with its
	 * cards, or raises its refcount by one. A deck created at 0 is removed on the 12th call, when
	 * it reads 11, unless an update through map resets it to 0 first. Ids are gathered first so
	 * the cursor is closed before any write, and no change is announced.
	 */
	public void manageTrashDecks() {
		Cursor rt = getAllTempDecks();
		ArrayList<Integer> toDelete = new ArrayList<Integer>();
		ArrayList<Integer> toRefresh = new ArrayList<Integer>();
		// toRefresh and deathCounts are parallel lists. Both are popped from the end together, so
		// each id stays paired with its own counter.
		ArrayList<Integer> deathCounts = new ArrayList<Integer>();
		SQLiteDatabase db = this.getWritableDatabase();
		// getAllTempDecks already moved to the first row; isAfterLast keeps the do-while from
		// reading an empty result.
		if (! rt.isAfterLast())
			do {
				long id = dbID(rt);
				//Rules:
				// Temporary Decks with a death count above MAX_DEATH get removed,
				// all other Temporary Decks get their death count raised by one
				if (dbInt(rt,C_DEATH) > MAX_DEATH) {
					toDelete.add((int)id);
					}
				else {
					toRefresh.add((int)id);
					deathCounts.add(dbInt(rt,C_DEATH));
					}
				} while (rt.moveToNext());
		rt.close();
		while (! toDelete.isEmpty()) {
			int num = toDelete.remove(toDelete.size() - 1);
			String[] dArgs = {String.valueOf(num)};
			db.delete(DECK_TABLE, "_id=?", dArgs);
			db.delete(CARD_TABLE,"deck=?",dArgs);
			}
		while (! toRefresh.isEmpty()) {
			int num = toRefresh.remove(toRefresh.size() - 1);
			int deathCount = deathCounts.remove(deathCounts.size() - 1);
			ContentValues vals = new ContentValues();
			String[] dArgs = {String.valueOf(num)};
			vals.put(DeckDbHelper.C_DEATH,deathCount + 1);
			db.update(DECK_TABLE, vals, "_id=?", dArgs);
			}
		}

	public Cursor getVisibleDecks() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows with hidden = 0: the Add, Help and All rows, visible user decks and temporary
		// decks; Templates is excluded.
		Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where " + C_HIDE + " = " + DECK_VISIBLE, null);
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

 public Cursor getAllCards() {
  SQLiteDatabase db = this.getReadableDatabase();
  Cursor rt = db.rawQuery("select * from " + CARD_TABLE, null );
  if (rt != null ) {
   rt.moveToFirst();
   }
  return rt;
  }

	public Cursor getTemplates() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only title and _id of cards in deck 2, the seeded Templates deck.
		Cursor rt = db.rawQuery("select " + C_TITLE + ", " + C_ID + " from " + CARD_TABLE + " where " + C_DECK + " = " + DECK_TEMP, null );
		if (rt != null ) {
			rt.moveToFirst();
			}
		return rt;
		}

 public Cursor findDeck(long decknumber) {
	 // The id is narrowed to int and written into the SQL text, unlike the name lookups, which
	 // bind parameters.
	 int hack = (int) decknumber;
	 SQLiteDatabase db = this.getReadableDatabase();
	 Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where "  + C_ID + " = " + hack, null );
	 if (rt != null ) {
		 rt.moveToFirst();
		 }
	 return rt;
	 }

 public Cursor findDeck(String deckname) {
  SQLiteDatabase db = this.getReadableDatabase();
  // Exact, parameter-bound name match; several decks can share a name, so the cursor may hold more
  // than one row, with the first current.
  Cursor rt = db.rawQuery("select * from " + DECK_TABLE + " where "  + C_NAME + " = ?",
		  new String[] {String.valueOf(deckname)} );
  if (rt != null ) {
   rt.moveToFirst();
   }
  return rt;
  }

 public Cursor findCard(long ID) {
	 int hack = (int) ID;
	 SQLiteDatabase db = this.getReadableDatabase();
	 Cursor rt = db.rawQuery("select * from " + CARD_TABLE + " where "  + C_ID + " = " + hack, null );
	 if (rt != null ) {
		 rt.moveToFirst();
		 }
	 return rt;
	 }

 public Cursor findCard(String cardname) {
  SQLiteDatabase db = this.getReadableDatabase();
  Cursor rt = db.rawQuery("select * from " + CARD_TABLE + " where "  + C_TITLE + " = ?",
		  new String[] {String.valueOf(cardname)} );
  if (rt != null ) {
   rt.moveToFirst();
   }
  return rt;
  }

 public Cursor findInCard(String text) {
  SQLiteDatabase db = this.getReadableDatabase();
  // Substring match on the front text only; the search text is wrapped in % and bound as a
  // parameter.
  Cursor rt = db.rawQuery("select * from " + CARD_TABLE + " where "  + C_FRONT + " LIKE ?",
		  new String[] {"%" + text + "%"} );
  if (rt != null ) {
   rt.moveToFirst();
   }
  return rt;
  }

 public Cursor findCardInDeck(String cardname, String deckname) {
  SQLiteDatabase db = this.getReadableDatabase();
  // Joins each card to its deck so the card title and deck name must both match exactly.
  String Query =  "select * from " + CARD_TABLE + " as card join " + DECK_TABLE + " as deck " +
		  "on (card." + C_DECK + " = deck." + C_ID + ") " +
		  "where card." + C_TITLE + " = ? " +
		  "and deck." + C_NAME + " = ?";
  Cursor rt = db.rawQuery(Query, new String[] {String.valueOf(cardname), String.valueOf(deckname)} );
  Log.d("Q",Query);
  if (rt != null )
   rt.moveToFirst();
  return rt;
  }

 /**
  * Chooses the card query from the deck kind. Decks with the virtual bit clear list their own
  * cards; the All deck (id 4) joins every visible deck except Templates and Help. Search decks
  * keep their parent id in count and the search text in comment: a parent other than 4 searches
  * that deck's front and back, parent 4 searches all visible decks the same way. Example: count 7
  * and comment "cat" returns cards of deck 7 whose front or back contains "cat".
  */
 public Cursor findAllCardsForDeck(Deck deck) {
  Cursor rt = null;
  String pattern = "%" + deck.comment() + "%";
  // The All deck's type 11 has the virtual bit set, so it is picked out by id before the virtual
  // test.
  if ((deck._id() == DeckDbHelper.DECK_ALL) || ((deck.type() & DeckDbHelper.TYPE_VIRTUAL) == 0)) {
   if (deck._id() != DeckDbHelper.DECK_ALL)
    rt = getReadableDatabase().rawQuery("select * from " + CARD_TABLE +
		    " where " + DeckDbHelper.C_DECK + " = " + deck._id(), null);
   else {
    rt = getReadableDatabase().rawQuery("select * from " + CARD_TABLE + " join " + DECK_TABLE + " as deck " +
		    "on (" + CARD_TABLE + "." + DeckDbHelper.C_DECK + " = deck." + DeckDbHelper.C_ID + ") " +
		    "where deck." + DeckDbHelper.C_HIDE + " = " + DeckDbHelper.DECK_VISIBLE + " " + " and deck." +
		    DeckDbHelper.C_ID + " != " + DeckDbHelper.DECK_TEMP + " and deck." +
		    DeckDbHelper.C_ID + " != " + DeckDbHelper.DECK_HELP, null);
	   }
   }
  else if (deck.count() != DECK_ALL) {	// Search within a single deck
   rt = getReadableDatabase().rawQuery("select * from " + CARD_TABLE + " where " + DeckDbHelper.C_DECK + " = " +
		   deck.count() + " and ( " + C_FRONT + " LIKE ?" +
		   " or " + C_BACK + " LIKE ? )", new String[] {pattern, pattern});
   }
  else {
   rt = getReadableDatabase().rawQuery("select * from " + CARD_TABLE + " join " + DECK_TABLE + " as deck " +
		   "on (" + CARD_TABLE + "." + C_DECK + " = deck." + C_ID + ") " +
		   "where deck." + C_HIDE + " = " + DECK_VISIBLE + " and deck." +
		   DeckDbHelper.C_ID + " != " + DeckDbHelper.DECK_TEMP + " and deck." +
		   DeckDbHelper.C_ID + " != " + DeckDbHelper.DECK_HELP + " and ( " +
		   CARD_TABLE + "." + C_FRONT + " LIKE ?" +
		   " or " + CARD_TABLE + "." + C_BACK + " LIKE ? )", new String[] {pattern, pattern});
	}
  if (rt != null ) {
   rt.moveToFirst();
   // Only non-virtual decks get their stored count corrected to the row total, written without
   // announcing; the All deck and search decks keep count unchanged, since for search decks it
   // holds the parent id.
   if (((deck.type() & DeckDbHelper.TYPE_VIRTUAL) == 0) && (deck.count() != rt.getCount())) {
    deck.setCount(rt.getCount());
    deck.update(false);
	}
   }
  return rt;
  }

 /**
  * Inserts through map, which resets refcount to 0; returns the new row id, or -1 if insert fails.
  */
 public long add(Deck deck, boolean announce) {
  SQLiteDatabase db = this.getWritableDatabase();
  ContentValues deckMap = map(deck);
  long rt = db.insert(DECK_TABLE, null, deckMap);
  if (announce) mainapp.dataChanged(dbOperation.ADD);
  return rt;
  }

 /**
  * Builds a temporary virtual deck (type 129) copying the parent's icon, template and style, with
  * the search text in comment and the parent id in count, the layout findAllCardsForDeck reads
  * back. ADD is always announced.
  */
 public long createSearchDeck(long decknumber, String text) {
		Deck dad = Deck.findDeck(decknumber);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues deckMap = new ContentValues();
		deckMap.put(C_NAME,"Search " + dad.name());
		deckMap.put(C_ICON,dad.icon());
		deckMap.put(C_COMMENT,text);
		deckMap.put(C_TEMPLATE,dad.template());
		deckMap.put(C_HIDE, DECK_VISIBLE);
		deckMap.put(C_TYPE,DeckDbHelper.TYPE_TEMP + DeckDbHelper.TYPE_VIRTUAL);
		deckMap.put(C_STYLE,dad.style());
		deckMap.put(C_COUNT,dad._id());
		deckMap.put(DeckDbHelper.C_DEATH,0);
		long rt = db.insert(DECK_TABLE, null, deckMap);
		mainapp.dataChanged(dbOperation.ADD);
		return rt;
		}

 /**
  * Card rows carry only title, front, back and deck id; the deck's count column is not changed
  * here and is corrected later by findAllCardsForDeck.
  */
 public long add(FlashCard card, boolean announce) {
  SQLiteDatabase db = this.getWritableDatabase();
  ContentValues cardMap = map(card);
  long rt = db.insert(CARD_TABLE, "", cardMap);
  if (announce) mainapp.dataChanged(dbOperation.ADD);
  return rt;
 }

 /**
  * Starts deck deletion from a list row: the row is parked in PendingDeck, then a locked deck gets
  * a dialog whose button continues to checkCardCount, and an unlocked one goes to checkCardCount
  * at once.
  */
 public void delete(Cursor c, int position) {
	 int oldPos = c.getPosition();
	 c.moveToPosition(position);
	 int deckType = dbInt(c, C_TYPE);
	 PendingPos = position;
	 PendingDeck = new Deck(c);
	 if ((deckType & TYPE_LOCKED) != 0) {
		 new CustomAlert((Activity)mainapp,"Delete Locked Deck",
			 "Deck: " + PendingDeck.name()+ "\nThis deck is currently locked from " +
				 "any changes.  Please confirm that you wish to unlock the deck before deleting it.",
			 "Unlock", CheckCardCount).show();
		 }
	 else
		 checkCardCount();
	 }

	/**
	 * Same flow for a Deck object; PendingPos receives the deck id here rather than a list
	 * position.
	 */
	public void delete(Deck deck) {
		int deckType = deck.type();
		PendingPos = deck._id();
		PendingDeck = deck;
		if ((deckType & TYPE_LOCKED) != 0) {
			new CustomAlert((Activity)mainapp,"Delete Locked Deck",
				"Deck: " + PendingDeck.name()+ "\nThis deck is currently locked from " +
					"any changes.  Please confirm that you wish to unlock the deck before deleting it.",
				"Unlock", CheckCardCount).show();
			}
		else
			checkCardCount();
		}


	/**
	 * Card deletion chain: a locked deck first asks to unlock (UnlockToDelete clears the lock and
	 * saves the deck), then asktoDelete confirms and DeleteCard runs doDeleteCard. PendingPos
	 * holds the card id that doDeleteCard removes.
	 */
	public void deleteCard(Deck d, FlashCard card) {
		PendingPos = card._id();
		PendingCard = card;
		PendingDeck = d;
		if (d.isLocked())
			new CustomAlert((Activity)mainapp,"Delete Card",
				"Sorry.  This deck is currently locked from changes.  " +
					"Would you like to unlock it now?",
				"Unlock", UnlockToDelete).show();
		else
			asktoDelete();
	}

	/**
	 * The unlock is saved and announced before the delete confirmation appears, so cancelling that
	 * confirmation leaves the deck unlocked.
	 */
	public DialogInterface.OnClickListener UnlockToDelete
		= new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			PendingDeck.setLock(false);
			PendingDeck.update(true);
			asktoDelete();
		}
	};

	public DialogInterface.OnClickListener DeleteCard = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			doDeleteCard();
		}
	};

	private void asktoDelete() {
		new CustomAlert((Activity)mainapp,"Delete Card",
			"You are about to delete this card.  It can not be undone.",
			"Delete", DeleteCard).show();

	}


	/**
	 * Deletes the deck and its cards with no dialogs.
	 */
	public void instantDelete(Deck deck) {
			PendingDeck = deck;
			doDelete();
		}

	/**
	 * Removes every card of the deck but keeps the deck row; count stays as stored until
	 * findAllCardsForDeck recounts.
	 */
	public void clearAllCardsIn(Deck deck) {
		PendingDeck = deck;
		doClear();
		}

	/**
	 * Static, so one pending operation exists across all helpers; a new delete request replaces it
	 * even while an earlier dialog is still open.
	 */
	private static long PendingPos;
	private static FlashCard PendingCard;
	private static Deck PendingDeck;
	public DialogInterface.OnClickListener CheckCardCount = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			checkCardCount();
		}
	};
	public DialogInterface.OnClickListener DoDelete = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			doDelete();
		}
	};

	/**
	 * Announces DEL before showing the "Deleted" message with the card title.
	 */
	private void doDeleteCard() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] dArgs = {Long.toString(PendingPos)};
		db.delete(CARD_TABLE, "_id=?", dArgs);
		mainapp.dataChanged(dbOperation.DEL);
		mainapp.displayError("Deleted " + PendingCard.title());
	}

	/**
	 * Removes the deck row and then every card whose deck column equals that id, sharing one
	 * argument array. Temporary decks get only the DEL notice, with no message.
	 */
	private void doDelete() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] dArgs = {String.valueOf(PendingDeck._id())};
		db.delete(DECK_TABLE, "_id=?", dArgs);
		db.delete(CARD_TABLE,"deck=?",dArgs);
		mainapp.dataChanged(dbOperation.DEL);
		if (! PendingDeck.isTemporary())
			mainapp.displayError("Deleted " + PendingDeck.name());
		}
	private void doClear() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] dArgs = {String.valueOf(PendingDeck._id())};
		db.delete(CARD_TABLE,"deck=?",dArgs);
		mainapp.dataChanged(dbOperation.DEL);
		}

	/**
	 * Decides whether a deck deletion needs confirmation. Decks with the 128 bit go straight to
	 * doDelete. Otherwise confirmation is asked when count is above 0 and the deck is non-virtual,
	 * or virtual but not temporary by Deck.isTemporary. Example: type 0 with count 5 shows the
	 * "Deck Not Empty" dialog; type 8 with count 0 deletes at once.
	 */
	private void checkCardCount() {
		int deckType = PendingDeck.type();
		int cardcount = PendingDeck.count();
		if ((deckType & TYPE_TEMP) != 0)
			doDelete();
		else if ((((deckType & TYPE_VIRTUAL) > 0) && (!PendingDeck.isTemporary()) && cardcount > 0)
			|| ((!((deckType & TYPE_VIRTUAL) > 0)) && cardcount > 0) )
			new CustomAlert((Activity)mainapp,"Deck Not Empty",
				"Deck: " + PendingDeck.name()+ "\nThis deck is has " + cardcount + " flashcards in it.  "+
					"All of these cards will be deleted if you continue.","Delete",DoDelete).show();
		else
			doDelete();
		}

	/**
	 * Writes every mapped column, so refcount returns to 0 on each update, and always announces
	 * UPDATE.
	 */
	public void update(Deck deck) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues deckMap = map(deck);
		String[] dArgs = {Long.toString(deck._id())};
		db.update(DECK_TABLE, deckMap, "_id=?", dArgs);
		mainapp.dataChanged(dbOperation.UPDATE);
		}

	public void update(Deck deck, boolean announce) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues deckMap = map(deck);
		String[] dArgs = {Long.toString(deck._id())};
		db.update(DECK_TABLE, deckMap, "_id=?", dArgs);
		if (announce)	mainapp.dataChanged(dbOperation.UPDATE);
		}

	public void update(FlashCard card, boolean announce) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cardMap = map(card);
		String[] dArgs = {Long.toString(card._id())};
		db.update(CARD_TABLE, cardMap, "_id=?", dArgs);
		if (announce) mainapp.dataChanged(dbOperation.UPDATE);
		}

	public void update(FlashCard card) {
		update(card,true);
		}

	/**
	 * Full row image of a deck; refcount is always 0 here, so add and update both restart the
	 * temporary-deck age.
	 */
	public ContentValues map(Deck deck) {
  ContentValues rt = new ContentValues();
  rt.put(DeckDbHelper.C_NAME,deck.name());
  rt.put(DeckDbHelper.C_COMMENT,deck.comment());
  rt.put(DeckDbHelper.C_COUNT, deck.count());
  rt.put(DeckDbHelper.C_HIDE, deck.isHidden());
  rt.put(DeckDbHelper.C_ICON, deck.icon());
  rt.put(DeckDbHelper.C_STYLE, deck.style());
  rt.put(DeckDbHelper.C_DEATH,0);
  rt.put(DeckDbHelper.C_TEMPLATE, deck.template());
  rt.put(DeckDbHelper.C_TYPE,deck.type());
  return rt;
  }

  public ContentValues map(FlashCard card) {
   ContentValues rt = new ContentValues();
   rt.put(DeckDbHelper.C_TITLE,card.title());
   rt.put(DeckDbHelper.C_FRONT, card.front());
   rt.put(DeckDbHelper.C_BACK, card.back());
   rt.put(DeckDbHelper.C_DECK, card.deckid());
   return rt;
   }

	/**
	 * Returns the text "(null)" for a missing cursor and null for an empty one.
	 */
	public String getDeckName(Cursor c) {
		return c == null?"(null)": dbString(c, C_NAME);
		}

	public int getDeckID(Cursor c) {
		return dbInt(c, C_ID);
		}

	/**
	 * Fills one deck list row from the cursor's current row and stores the cursor position as the
	 * view's tag. Temporary decks show the name at half opacity, and hidden decks show the info
	 * line at half opacity.
	 */
	public void bindView(View view, Cursor cursor) {
		int deckType = dbInt(cursor, C_TYPE);
		int hidden = dbInt(cursor,DeckDbHelper.C_HIDE);
		view.setTag(cursor.getPosition());
		TextView label = (TextView) view.findViewById(R.id.deckname);
		if ((deckType & DeckDbHelper.TYPE_TEMP) > 0)
			label.setAlpha(.5f);
		else
			label.setAlpha(1f);
		TextView deckicon = (TextView) view.findViewById(R.id.deckicon);
		TextView deckinfo = (TextView) view.findViewById(R.id.deckinfo);
		if (hidden > 0)
			deckinfo.setAlpha(.5f);
		else
			deckinfo.setAlpha(1f);
		TextView lockButton = (TextView) view.findViewById(R.id.decklockbutton);
		TextView deleteButton = (TextView) view.findViewById(R.id.deckdelete);
		label.setText(dbString(cursor, C_NAME));
		deckicon.setText(dbString(cursor, DeckDbHelper.C_ICON));
		String comment = dbString(cursor, DeckDbHelper.C_COMMENT);
		// Masking out the lock bit picks the All deck (11 & ~8 = 3) whatever its lock state; its
		// comment becomes a total counted by running findAllCardsForDeck and closing the cursor.
		if ((deckType & ~TYPE_LOCKED) == TYPE_ALL) {
			Cursor cards = findAllCardsForDeck(new Deck(cursor));
			int count = cards.getCount();
			cards.close();
			comment = "You have stored " + count + " cards in total";
			}
		// Blank comments fall back to "This deck contains N cards" with N from the count column;
		// search decks hold their search text in comment, so they reach this only when that text
		// is blank.
		if ((comment == null) || (comment.trim().length() == 0))
			comment = String.format(defaultComment,
				dbInt(cursor, DeckDbHelper.C_COUNT));
		deckinfo.setText(comment);
		// The Add row (type exactly 4) gets blank buttons; every other row shows its lock state
		// and the delete glyph.
		if (deckType == TYPE_ADD) {
			lockButton.setText("  ");
			deleteButton.setText("  ");
			}
		else {
			if (isLocked(cursor))
				lockButton.setText(lockIcon);
			else
				lockButton.setText(unlockIcon);
			deleteButton.setText(DelIcon);
			}
	}
}
