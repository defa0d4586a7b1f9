/*
 * Edits one deck through a form and saves the form back into it when the user leaves or picks a
 * menu item. onCreate themes the window and takes the deck named by the "deckid" extra when that
 * id is above 1; otherwise it starts a new Deck. loadDisplay copies the deck into the fields and
 * spinners, and updateDeck copies them back and calls update(true). The style and template
 * spinners write into the deck as soon as an item is selected, not through updateDeck. Every exit
 * path sets a result carrying the deck id, and a dataChanged notice from the database helper
 * refills the whole form.
 */
package com.prilevio.android.flashcards2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Activity that handles ADDING/EDITING a deck
 * 
 */
public class EditDeck 
	extends Activity
	implements DeckDbHelper.DeckShare {
	/**
	 * The deck shown in the form. Both loadDisplay and updateDeck read and write it, and the
	 * spinner listeners change it directly.
	 */
	private Deck myDeck;
	DeckDbHelper dbh;
	static SharedPreferences sharedPreferences;
	/**
	 * Stays true unless the intent carries a deck id above 1.
	 */
	boolean newDeck = true;
    private Cursor saveCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ThemeAdjuster ta = new ThemeAdjuster(this, sharedPreferences);
		setContentView(R.layout.activity_edit_deck);
		getWindow().setBackgroundDrawable(ta.transparent());
		findViewById(R.id.editdeckbg).setBackground(ta.bgGradient());

		int decknumber = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String deckID = extras.getString("deckid");
			// A non-numeric id makes Integer.valueOf throw, so creation fails before any view is
			// filled.
			if (deckID != null) decknumber = Integer.valueOf(deckID);
			// Only ids above 1 open an existing deck. For example "7" edits deck 7, while "1", "0"
			// or a missing extra create a new deck.
			if (decknumber > 1) newDeck = false;
		}
		// Passing this activity lets the helper reach the displayError and dataChanged callbacks
		// below.
		dbh = new DeckDbHelper(this, this);
		if (!newDeck) {
			myDeck = Deck.findDeck(decknumber);
		} else {
			myDeck = new Deck();
		}
        // Set up the action bar title, subtitle and theme.
		ActionBar bar = getActionBar();
        if (bar != null) {
			 bar.setDisplayShowTitleEnabled(true);
			 bar.setTitle(getString(R.string.app_name));
			 if (newDeck) bar.setSubtitle("Creating New Deck");
			 else bar.setSubtitle("Edit Deck Information");
			 bar.setBackgroundDrawable(ta.tbGradient());
        }
        loadDisplay();
	}
	
	/**
	 * WRITE THE PANEL DATA UPDATES INTO THE DECK OBJECT
	 */
	public void updateDeck () {
		EditText nameField = (EditText) findViewById(R.id.deckname);
		myDeck.setName(nameField.getText().toString());
		// This only warns; the name with slashes is still stored.
		if (myDeck.name().contains("/")) {
			displayError("WARNING: Slashes in a deck name will prevent proper export!");
		}
		EditText commentField = (EditText) findViewById(R.id.comment);
		myDeck.setComment(commentField.getText().toString());
		EditText iconField = (EditText) findViewById(R.id.icon);
		myDeck.setIcon(iconField.getText().toString());
		CheckBox lockedBox = (CheckBox) findViewById(R.id.locked);
		myDeck.setLock(lockedBox.isChecked());
		CheckBox hiddenBox = (CheckBox) findViewById(R.id.hidden);
		myDeck.setHidden(hiddenBox.isChecked());
		CheckBox virtualBox = (CheckBox) findViewById(R.id.virtual);
		myDeck.setVirtual(virtualBox.isChecked());
		CheckBox temporaryBox = (CheckBox) findViewById(R.id.temporary);
		myDeck.setTemporary(temporaryBox.isChecked());
		CheckBox lessMarkupBox = (CheckBox) findViewById(R.id.lessMarkup);
		myDeck.setLessMarkup(lessMarkupBox.isChecked());
		// Runs once, after every field has been copied into the deck.
		myDeck.update(true);
	}

	
	@Override 
	protected void onSaveInstanceState(Bundle state) {
		// Adds nothing of its own to the saved state.
		super.onSaveInstanceState(state);
	}

	/** capture any UI changes, save the deck, and FINISH
	 * handle Action Bar 'UP' option
	 */
	@Override
	public boolean onNavigateUp() {
		// Up saves even when the name is blank, unlike the back button below.
		updateDeck();
		setResult();
		return super.onNavigateUp();		
	}
	
	/** capture any UI changes, save the deck (if it has a name), and FINISH
	 * handle 'BACK' button
	 */
	@Override
	public void onBackPressed() {
		// Saves only when the name field holds a non-blank name. The result is set either way, so
		// the caller always gets a deck id back.
		if (((EditText) findViewById(R.id.deckname)).getText().toString().trim().length() > 0) {
			updateDeck();
		}
		setResult();
		super.onBackPressed();		
	}
	
	private void setResult () {
		// The extra is a string, matching how onCreate reads "deckid".
		Intent result = new Intent(this, ShowCard.class);
		result.putExtra("deckid", String.valueOf(myDeck._id()));
		setResult(RESULT_OK, result);
		
	}

	/**
	 * TRANSPOSE THE DECK OBJECT INTO THE PANEL DISPLAY
	 */
	public void loadDisplay () {
		EditText nameField = (EditText) findViewById(R.id.deckname);
		nameField.setText(myDeck.name());
		EditText commentField = (EditText) findViewById(R.id.comment);
		commentField.setText(myDeck.comment());
		Spinner lsStyleSpinner = (Spinner) findViewById(R.id.style);
		// Must run before styleList so the spinner gets the current style strings.
		styles.initStrings(sharedPreferences);
		List<String> lsStyles = styles.styleList();
		ArrayAdapter<String> lsStyleAdp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsStyles);
		lsStyleAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lsStyleSpinner.setAdapter(lsStyleAdp);
		// The listener is attached before setSelection below, so the selection made for the stored
		// style also goes through setStyle.
		lsStyleSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				myDeck.setStyle(styles.style(pos));
			}
			
		}	
		);
		lsStyleSpinner.setSelection(lsStyleAdp.getPosition(myDeck.style()));
		
		Spinner lsTempSpinner = (Spinner) findViewById(R.id.template);
		// Lists the template rows by their "title" column, so spinner positions match cursor rows.
		final SimpleCursorAdapter lsTempAdp = new SimpleCursorAdapter(
				this,  
				android.R.layout.simple_list_item_1,  
				dbh.getTemplates(),
				new String[] {"title"},
				new int[] {android.R.id.text1}
		);
		lsTempAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lsTempSpinner.setAdapter(lsTempAdp);
		lsTempSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				Cursor c = lsTempAdp.getCursor();
				// Moves the adapter's shared cursor to the selected row, so the title read is the
				// chosen one.
				c.moveToPosition(pos);
				myDeck.setTemplate(DeckDbHelper.dbString(c, "title"));
			}
			
		}	
		);
		// Finds the stored template by scanning a second cursor and counting rows. If no title
		// matches, no selection is set here.
		if (myDeck.template() != null) {
			Cursor c = dbh.getTemplates();
			int selectPos = 0;
			// The loop starts from the cursor's current row without moveToFirst. An empty cursor
			// reports isAfterLast and skips the loop.
			if (!c.isAfterLast()) do {
				String title = DeckDbHelper.dbString(c, "title");
				if (title != null
						&& title.compareTo(myDeck.template()) == 0) {
					lsTempSpinner.setSelection(selectPos);
					break;
				}
				selectPos++;
				} while (c.moveToNext());
				c.close();
			}
		EditText iconField = (EditText) findViewById(R.id.icon);
		iconField.setText(myDeck.icon());
		CheckBox lockedBox = (CheckBox) findViewById(R.id.locked);
		lockedBox.setChecked(myDeck.isLocked());
		CheckBox hiddenBox = (CheckBox) findViewById(R.id.hidden);
		hiddenBox.setChecked(myDeck.isHidden());
		CheckBox virtualBox = (CheckBox) findViewById(R.id.virtual);
		virtualBox.setChecked(myDeck.isVirtual());
		CheckBox temporaryBox = (CheckBox) findViewById(R.id.temporary);
		temporaryBox.setChecked(myDeck.isTemporary());
		CheckBox lessMarkupBox = (CheckBox) findViewById(R.id.lessMarkup);
		lessMarkupBox.setChecked(myDeck.isLessMarkup());
		TextView numcards = (TextView) findViewById(R.id.count);
		numcards.setText(String.valueOf(myDeck.count()));
	}

	/**
	 * Created while the activity is built, so posted work runs on the UI thread.
	 */
	private Handler messageHandler = new Handler();

	/** display a Toast error
	 * <P> must be THREAD SAFE
	 * 
	 * @param errorText - text to display
	 */
	@Override
	public void displayError(final String errorText) {
		Runnable doDisplayError = new Runnable() {
			 @Override public void run() {
		     Toast.makeText(getApplicationContext(), 
		    		 errorText, Toast.LENGTH_LONG).show();
		    }
		};
		// Posting lets callers on any thread show the toast on the handler's thread.
		messageHandler.post(doDisplayError);
	}

	@Override
	public void dataChanged(DeckDbHelper.dbOperation op) {
		// Reloading copies the deck back over the form, so unsaved edits in the fields are
		// replaced.
		loadDisplay();
		
	}

	/***********************
	 * Menu User Functions *
	 ***********************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_deck, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		boolean result = true;

    	// Saves the form before any menu action, so export and the other screens see the current
    	// values.
    	updateDeck();
		if (id == R.id.action_settings) {
			intent = new Intent(this, SettingsActivity.class);
			// Settings returns true directly. Every other id falls through to super, whose return
			// value is used.
			startActivityForResult(intent, 0, null);
    	} else {
    		if (id == R.id.action_export) {
				new exporter(this, dbh, myDeck);
    		} else if (id == R.id.action_dbops) {
				intent = new Intent(this,DatabaseOps.class);
				startActivityForResult(intent, 0, null);
    		} else if (id == R.id.action_help) {
    			intent = new Intent(this, ShowCard.class);
    			// Help opens the card viewer on the help deck, titled "DeckEditor".
    			intent.putExtra("deckid", String.valueOf(DeckDbHelper.DECK_HELP));
    			intent.putExtra("title", "DeckEditor");
    			startActivity(intent);
    		}
    		result = super.onOptionsItemSelected(item);
    	}
		return result;
	}

}
