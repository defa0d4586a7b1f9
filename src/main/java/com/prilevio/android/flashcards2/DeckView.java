/*
 * Shows the deck list in a ListView fed by a DeckDbHelper cursor and turns gestures on its rows
 * into deck actions. OnSwipeTouchListener calls back into onClick, onDoubleTap, onLongPress,
 * onSwipe and onScroll. Each callback first calls getDeckID to record the row's list position in
 * selection. currentDeckID then reads the database id at that position, and the action opens
 * ShowCard, EditCard or EditDeck, or asks dbh to delete or lock a deck. dataChanged rebuilds the
 * cursor and adapter on the shared handler, but only once displayListView has run in onCreate and
 * set initialized.
 */
package com.prilevio.android.flashcards2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class DeckView extends Activity implements OnSwipeTouchListener.OnSwipeTouch, DeckCursorAdapter.DeckUiOptions, DeckDbHelper.DeckShare
{
	/**
	 * Assigned in onCreate; its "showhidden" flag chooses between all decks and visible decks
	 * whenever the cursor is rebuilt.
	 */
	static SharedPreferences sharedPreferences;
	/**
	 * Shared queue for post, dataChanged and displayError, so their runnables run from this
	 * handler rather than inside the caller.
	 */
	private static Handler messageHandler = new Handler();
	public static DeckCursorAdapter.DeckUiOptions uiHelper;
	private OnSwipeTouchListener detector;
	static ThemeAdjuster ta;
	private ListView listView;
	private DeckCursorAdapter listAdapter;
	private Cursor DeckCursor;
	private DeckDbHelper dbh;
	/**
	 * List position taken from the tag of the last touched row, or -1 for none; getDeckID writes
	 * it, unselect clears it, and currentDeckID and dataChanged read it.
	 */
	int selection = -1;
	/**
	 * Stays false until displayListView has created listView and DeckCursor; before that,
	 * dataChanged does nothing.
	 */
	boolean initialized = false;
	private boolean isScrolling;
	/**
	 * Subtitle saved by the first onScroll event of a gesture and restored by unselect.
	 */
	private static String saveSubTitle;

	@Override
	public void onPause()
	{
		// The detector is paused while the activity is hidden and started again in onResume.
		detector.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		detector.start();
		// Re-registers this activity with dbh and refreshes the list, so decks changed in other
		// activities appear on return.
		dbh.resetDeckShare(this);
		dataChanged(DeckDbHelper.dbOperation.OTHER);
	}

	@Override
	public void post(Runnable msg, int msec)
	{
		messageHandler.postDelayed(msg, msec);

	}

	@Override
	public void dataChanged(DeckDbHelper.dbOperation data)
	{
		Runnable doDataChange = new Runnable()
		{
			public void run()
			{
				// The old cursor is closed before it is replaced; the adapter is rebuilt around
				// the new cursor, and the previous selection position is restored.
				DeckCursor.close();
				if (sharedPreferences.getBoolean("showhidden", false))
					DeckCursor = dbh.getAllDecks();
				else
					DeckCursor = dbh.getVisibleDecks();
				listAdapter = new DeckCursorAdapter(dbh, uiHelper, detector, DeckView.this, DeckCursor);
				listView.setAdapter(listAdapter);
				listView.setSelection(selection);
			}
		};
		// The refresh is queued on the handler instead of run inline, so callbacks from dbh don't
		// swap the adapter while they are running.
		if (initialized)
			messageHandler.post(doDataChange);
	}

	public void addDeckCards(int pos)
	{
		int cdid = currentDeckID();
		if (cdid == DeckDbHelper.DECK_HELP || cdid == DeckDbHelper.DECK_TEMP)
		{
			int cpos = DeckCursor.getPosition();
			DeckCursor.moveToPosition(cpos);
		}
		// cdid depends on selection, which getDeckID set just before. Rows above 0 open EditCard
		// for their deck, the all-cards deck only shows an error, and the DECK_ADD deck opens a
		// new deck editor.
		if (pos > 0 && cdid != DeckDbHelper.DECK_ALL)
		{
			Intent intent = new Intent(this, EditCard.class);
			intent.putExtra("deckid", String.valueOf(cdid));
			startActivity(intent);
		}
		else if (cdid == DeckDbHelper.DECK_ALL)
		{
			displayError("Can't add cards here!");
		}
		else if (cdid == DeckDbHelper.DECK_ADD)
		{
			addNewDeck();
		}
	}

	public void addNewDeck()
	{
		Intent intent = new Intent(this, EditDeck.class);
		intent.putExtra("deckid", String.valueOf(DeckDbHelper.DECK_ADD));
		startActivity(intent);
	}

	public void openDeck(int pos)
	{
		// Position 0 is treated as the "add deck" row; other rows open their deck in ShowCard,
		// with the id passed as a String extra.
		if (pos > 0)
		{
			// Use the Intent Class to open a new activity.
			Intent intent = new Intent(this, ShowCard.class);
			intent.putExtra("deckid", String.valueOf(currentDeckID()));
			startActivity(intent);
		}
		else if (pos == 0)
			addNewDeck();
	}

	public void editDeck(int pos)
	{
		if (pos > 0)
		{
			int deckID = currentDeckID();
			Intent intent = new Intent(this, EditDeck.class);
			intent.putExtra("deckid", String.valueOf(deckID));
			// Started for a result so that onActivityResult refreshes the list after editing.
			this.startActivityForResult(intent, 0, null);
		}
	}

	public void toggleDeckLock(int pos)
	{
		// The third argument is true here, whereas onScroll passes false and only uses the
		// returned lock state.
		if (pos > 0)
			dbh.isLocked(DeckCursor, pos, true);
	}

	public ThemeAdjuster theme()
	{
		return ta;
	}

	public void deleteDeck(int pos)
	{
		// Only rows above 0 whose deck id is greater than DECK_ALL can be deleted; selection
		// equals pos here because getDeckID set it.
		if ((pos > 0) && (currentDeckID() > DeckDbHelper.DECK_ALL))
			dbh.delete(DeckCursor, selection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		dataChanged(DeckDbHelper.dbOperation.OTHER);
		Log.d("VIEW", "onActivityResult");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	        Intent intent = getIntent();
	        // Search intents are handled before the rest of setup; handleIntent builds its own
	        // DeckDbHelper because dbh is not yet assigned at this point.
	        handleIntent(intent);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ta = new ThemeAdjuster(this,sharedPreferences);
		getWindow().setBackgroundDrawable(ta.transparent());

		setContentView(R.layout.decklist);
		dbh = new DeckDbHelper(this, this);
		// One-time setup on first run: the database and style strings are initialised, then
		// EditVersion is stored as 1 so later launches skip this block.
		if (sharedPreferences.getInt("EditVersion", 0) < 1)
		{
			dbh.initDB(this, this, null);
			styles.initStrings(sharedPreferences);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putInt("EditVersion", 1);
			edit.apply();			
		}
		// With false as the last argument, default preference values are written only if they have
		// never been set.
		PreferenceManager.setDefaultValues(this, R.xml.exp_prefs, false);
		PreferenceManager.setDefaultValues(this, R.xml.path_prefs, false);
		PreferenceManager.setDefaultValues(this, R.xml.vis_prefs, false);
		// The detector must exist before displayListView, which passes it to the adapter and the
		// list's touch listener.
		detector = new OnSwipeTouchListener(this, this);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.app_name));
			actionBar.setSubtitle("HyperCard DataStore");
	            	actionBar.setBackgroundDrawable(ta.tbGradient());
		}
		displayListView();
	}

	public OnSwipeTouchListener getDetector()
	{
		return detector;
	}
        @Override		
	public void onNewIntent(Intent intent)
	{
		Log.d("TRACE","New Intent!");
		setIntent(intent);
		handleIntent(intent);
	}
         @Override
	public boolean onSearchRequested()
	{
		Log.d("TRACE","ONSEARCHREQUESTED");
		Bundle appData = new Bundle();
		// Searches started here cover all decks through the "deck" value in the app data bundle.
		appData.putLong("deck", DeckDbHelper.DECK_ALL);
		startSearch(null, false, appData, false);
		return true;
	}
	
	private void handleIntent (Intent intent)
	{
		// Intents other than ACTION_SEARCH are ignored. A search builds a deck of matches for the
		// query and opens it in ShowCard.
		if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			Log.d("TRACE","ITS A SEARCH!");
			String query = intent.getStringExtra(SearchManager.QUERY);
			DeckDbHelper dbh = new DeckDbHelper(this, this);
		
			// The app data is read from getIntent(), which onNewIntent updates with setIntent
			// before calling here; without app data the search covers DECK_ALL.
			Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			long deck = DeckDbHelper.DECK_ALL;
			if (appData != null)
				 deck = appData.getLong("deck");
		
			long id = dbh.createSearchDeck(deck, query);
			Intent newintent = new Intent(this, ShowCard.class);
			newintent.putExtra("deckid", String.valueOf(id));
			startActivity(newintent);
		}
	}

	@Override
	public void onDestroy()
	{  
		// Trash decks are handled before the cursor is closed.
		dbh.manageTrashDecks();
		DeckCursor.close();
		super.onDestroy();
	}

	public boolean onSwipe(View v, int fingers, final int direction, float velocity)
	{
		// Left swipe deletes, right swipe toggles the lock, and up or down jumps to the last or
		// first row. The swipe is always reported as handled.
		switch(direction)
		{
			case OnSwipeTouchListener.SWIPE_LEFT:
				deleteDeck(getDeckID(v)); break;
			case OnSwipeTouchListener.SWIPE_RIGHT:
				toggleDeckLock(getDeckID(v)); break;

			case OnSwipeTouchListener.SWIPE_UP:
				listView.smoothScrollToPosition(listView.getCount() - 1);
				break;
			case OnSwipeTouchListener.SWIPE_DOWN:
				listView.smoothScrollToPosition(0);
				break;
		}
		return true;
	}


	public void onDoubleTap(View v, int fingers)
	{
		addDeckCards(getDeckID(v));
	}

	public void onLongPress(View v)
	{
		editDeck(getDeckID(v));
	}

	public void select(View v)
	{
		if (v != null)
		{
			v.setSelected(true);
			if (v.getBackground() != null)
				v.setBackgroundColor(ta.selColor());
		}
	}

	public void unselect(View v)
	{
		// Ends a scroll gesture by restoring the subtitle saved in onScroll, then clears the
		// selection and resets the row's colours.
		if (isScrolling)
		{
			ActionBar bar = getActionBar();
			if (bar != null)
				bar.setSubtitle(saveSubTitle);
			isScrolling = false;
		}
		selection = -1;
		if (v != null && v.getBackground() != null)
		{
			v.setBackgroundColor(ta.bgColor());
			v.setSelected(false);
			v.setBackground(ta.bgGradient());
		}
	}

	public void feedback(View v)
	{
		v.playSoundEffect(SoundEffectConstants.CLICK);
	}

	public boolean onScroll(View v, int thresh, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// This also sets selection to the scrolled row.
		int id = getDeckID(v);
		boolean consumed = false;
		ActionBar bar = getActionBar();
		if (isScrolling == false)
		{
			isScrolling = true;
			if (bar != null)
				saveSubTitle = bar.getSubtitle().toString();
		}
                            
		boolean isLocked = dbh.isLocked(DeckCursor, id, false);
		// x is the start position minus the current one, so a positive value means the finger
		// moved left. With e1.x=300, e2.x=120 and thresh=100, x=180 passes the threshold and the
		// row turns red with a "Delete" hint; with e2.x=420, x=-120 and the row shows the orange
		// lock or unlock hint.
		int x = (int) (e1.getX() - e2.getX());
		int y = (int) (e1.getY() - e2.getY());
		int absx = Math.abs(x);
		int absy = Math.abs(y);
		if (absx > thresh)
		{
			consumed = true;
                                v.setBackground(ta.bgGradient());
			if (x > 0)
			{
				v.setBackgroundColor(Color.rgb(200, 0, 0));
				if (bar != null)
					bar.setSubtitle(dbh.Left + " Delete " + currentDeckName(v));
			}
			else
			{
				v.setBackgroundColor(Color.rgb(200, 100, 0));
				if (bar != null)
				{
					if (isLocked)
						bar.setSubtitle(dbh.Right + " Unlock " + currentDeckName(v));
					else
						bar.setSubtitle(dbh.Right + " Lock " + currentDeckName(v));
				}
			}
		}
		else
		{
			// Below the threshold, the row is only highlighted when the finger is in the middle
			// half of the screen. For a width of 1080 that means x between 270 and 810, and the
			// subtitle then shows both swipe choices.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			if (e2.getX() > width/4 && e2.getX() < 3*width/4)
			{
				v.setBackgroundColor(ta.selColor());
				if (bar != null)
				{
					if (isLocked)
						bar.setSubtitle(dbh.Left + " Delete | Abort | Unlock " + dbh.Right);
					else
						bar.setSubtitle(dbh.Left + " Delete | Abort | Lock   " + dbh.Right);
				}
				consumed = false;
			}
		}
		// Only scrolls past the threshold are consumed.
		return consumed;
	}

	public void onClick(View v, int fingers)
	{
		openDeck(getDeckID(v));
	}

	private void displayListView()
	{
		listView = (ListView) findViewById(R.id.listView);
		if (sharedPreferences.getBoolean("showhidden", false))
			DeckCursor = dbh.getAllDecks();
		else
			DeckCursor = dbh.getVisibleDecks();
		uiHelper = this;
		listAdapter = new DeckCursorAdapter(dbh, uiHelper, detector, this, DeckCursor);
		listView.setAdapter(listAdapter);
		listView.setSmoothScrollbarEnabled(false);
		listView.setBackgroundColor(Color.argb(255, 0, 0, 0));
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch goes to the detector, but false is returned so the ListView still
				// handles its own scrolling.
				detector.onTouchEvent(event);
				return false;
			}
		});
		initialized = true;
	}

	/**
	 * Returns the row's list position from its Integer tag, not a database id, and stores it in
	 * selection; a null view gives -1.
	 */
	public int getDeckID(View v)
	{
		int id = -1;
		if (v == null)
			selection = id;
		else
		{
			selection = (Integer) v.getTag();
			id = selection;
		}
		return (id);
	}

	public String currentDeckName(View v)
	{
		String name;
		if (getDeckID(v) < 0)
			name = " -none- ";
		else
		{
			// getDeckID is called again here, which sets selection a second time.
			DeckCursor.moveToPosition(getDeckID(v));
			name = dbh.getDeckName(DeckCursor);
		}
		return name;
	}

	/**
	 * Moves the cursor to the selected position and reads the database id there; returns 0 when
	 * nothing is selected.
	 */
	public int currentDeckID()
	{
		int id = 0;
		if (selection >= 0)
		{
			DeckCursor.moveToPosition(selection);
			id = dbh.getDeckID(DeckCursor);
		}
		return id;
	}

	@Override
	public void displayError(final String errorText)
	{
		// The toast is queued on messageHandler instead of shown directly in the caller.
		Runnable doDisplayError = new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG);
				toast.show();
			}
		};
		messageHandler.post(doDisplayError);
	}
       	
	private void search_options()
	{
		SearchDialog dialog  = new SearchDialog(this, "Global Search", "Enter the text you wish to find in the box below.  This will only return complete words if you surround the text with spaces." , "Search");
		dialog.show();
	}
	
	private class SearchDialog implements DialogInterface.OnClickListener
	{
        	public CustomTextBox searchBox;
	        public Activity activity;
	        public SearchDialog(Activity act, String title, String text, String button)
	        {
	        	 activity = act;
	        	 searchBox = new CustomTextBox(act,title,text,button, this,null);
	        }
		public void show()
		{
			searchBox.show();
			
		}
	        public void onClick(DialogInterface dialog, int which)
	        {
				// The typed text becomes a search deck over all decks, and the dialog is cancelled
				// before ShowCard opens.
				String result  = searchBox.editbox.getText().toString();
				long id = dbh.createSearchDeck(DeckDbHelper.DECK_ALL, result);
				Intent intent = new Intent(activity, ShowCard.class);
				intent.putExtra("deckid", String.valueOf(id));
				dialog.cancel();
				startActivity(intent);
	        }
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.deck_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Settings and database operations are started for a result so that the list is refreshed
		// when they return.
		if (id == R.id.action_settings)
		{
			Intent intent = new Intent(this, SettingsActivity.class);
			this.startActivityForResult(intent, 0, null);
		}
		else if (id == R.id.action_search)
			search_options();
		else if (id == R.id.action_dbops)
		{
			Intent intent = new Intent(this, DatabaseOps.class);
			this.startActivityForResult(intent, 0, null);
		}
		else if (id == R.id.action_help)
		{
                     // Use the Intent Class to open a new activity.
                     Intent intent = new Intent(this, ShowCard.class);
                     // Help opens the built-in help deck, passing "DeckList" as the title.
                     intent.putExtra("deckid", String.valueOf(DeckDbHelper.DECK_HELP));
                     intent.putExtra("title", "DeckList");
                     startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
