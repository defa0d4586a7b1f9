/*
 * Reads import data from the intent's URI (a content URI, an http or https address, or a plain
 * path) on a background thread. A text spinner on the UI thread shows progress while importPending
 * is true. A zip is unpacked by packagemanager.importer into CSV files, which are imported one
 * after another and deleted; other streams go to one ImportRunnables thread. The import threads
 * and the spinner share importPending and retry: reposting stops once importPending is false, and
 * doFinish returns a "needsReload" result. When the user picks a deck in the QuickSelector,
 * GetDeckName restarts the import with that deck name.
 */
package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** This is an activity invoked by an Intent carrying a data URI.
 *  <p>
 *  Prepare an importer to process the data from the intent
 *  (content URI, web address or local file; zip archives are unpacked first).
 * 
 */
public class ImportActivity 
	extends Activity 
	implements DeckDbHelper.DeckShare {
	InputStream is;
	ImportActivity myActivity;
	DeckDbHelper dbh;
	public Handler messageHandler = new Handler();
	String filePath = "import.csv";
	boolean importPending = false;
	/**
	 * Set by code outside this class. While true, import completion doesn't call doFinish, so the
	 * activity stays open.
	 */
	public boolean retry = false;	// true = waiting for user input
	TextView spinnerBox;
	/**
	 * One frame every 500 ms, chosen by count modulo 4. For example, count 5 shows " \ ".
	 */
	static String[] spinnerText = {"---"," \\ "," | "," / "};
	int spinnerCount = 0;
	public Runnable spinner = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while pending. After that it shows blank if a retry is waiting,
			// or "Done!" otherwise.
			if (importPending) {
				spinnerBox.setText(spinnerText[spinnerCount % spinnerText.length]);
				spinnerCount++;
				messageHandler.postDelayed(spinner,500);
			} else if (retry) {
				spinnerBox.setText("   ");
				spinnerCount = 0;
			} else {
				spinnerBox.setText("Done!");
				spinnerCount = 0;
			}
		}
	};
	
	public Runnable getDeckFromUser = new Runnable () {
		public void run () {
			Cursor c = dbh.getAllDecks();
			// The array is sized from the row count and filled from the cursor's current row
			// onward.
			String[] decklist = new String[c.getCount()];
			int i = 0;
			if (!c.isAfterLast()) do {
				decklist[i++] = DeckDbHelper.dbString(c, "name");
			} while (c.moveToNext());
			c.close();
			QSbox = new QuickSelector(myActivity, "Select Deck", "The CSV file you are importing does not contain an initial DECK card to determine where to put these cards.  Please select a deck to import into and I'll try this again.\n\nIf you want to create a new deck for this import, use the --Add New Deck-- option\n", decklist, "Select", GetDeckName);  
			QSbox.show();
		}
	};

	static QuickSelector QSbox;
	String result;

	DialogInterface.OnClickListener GetDeckName = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int which) {
			result = QSbox.result();
			// Marks the import pending again before restarting it, so the spinner reposted below
			// keeps running.
			importPending = true;
			 // Reruns the import on this activity's stream field, with the chosen deck name.
			 new Thread(new ImportRunnables(is,result)).start();
			messageHandler.postDelayed(spinner,500);
		}
	};

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		ThemeAdjuster ta = new ThemeAdjuster(this, sharedPreferences);
		styles.initStrings(sharedPreferences);
		setContentView(R.layout.activity_import);
		spinnerBox = (TextView) findViewById(R.id.spinbox);
		dbh = new DeckDbHelper(this,this);
		myActivity = this;
		getWindow().setBackgroundDrawable(ta.transparent());
		if (getActionBar() != null) getActionBar().setBackgroundDrawable(ta.tbGradient());
		findViewById(R.id.importbg).setBackground(ta.bgGradient());
		if (!importPending) {
			importPending = true;
			messageHandler.postDelayed(spinner, 200);
			// The import runs on its own thread because file and network reads block.
			new Thread(runImport).start();
		}
	}

	@Override
	public void dataChanged(DeckDbHelper.dbOperation op) {
		Log.d("TRACE", "dataChanged");
	}

	@Override
	public void displayError(final String errorText) {
		Runnable doDisplayError = new Runnable() {
			 @Override public void run() {
		     Toast.makeText(getApplicationContext(), 
		    		 errorText, Toast.LENGTH_LONG).show();
		    }
		};
		Log.d("ERR", errorText);
		messageHandler.post(doDisplayError);
	}


	/** Shows where the data comes from. The import thread calls this, so it posts to the UI thread. */
	private void showSource(final String source) {
		messageHandler.post(new Runnable() {
			@Override public void run() {
				((TextView) findViewById(R.id.datasource)).setText(source);
			}
		});
	}

	/** Imports the CSVs unpacked from a zip one after another, then finishes unless a deck must be picked. */
	private void importCsvs(ArrayList<String> csvfiles) {
		for (String file : csvfiles) {
			// Calls run directly, so each CSV is imported and deleted on this thread before the
			// next one starts.
			new ImportRunnables(file).run();
		}
		displayError("Importing " + csvfiles.size() + " CSV file(s)");
		importPending = false;
		if (!retry) messageHandler.post(doFinish);
	}

	private Runnable doFinish = new Runnable() {
		@Override
		public void run() {
			Intent result = new Intent(myActivity, DeckView.class);
			// The flag is the string "true", not a boolean.
			result.putExtra("needsReload", "true");
			setResult(RESULT_OK, result);
			finish();
		}
	};
	private Runnable runImport = new Runnable () {
		@Override public void run() {
			// Runs on the thread started in onCreate, not on the UI thread.
			ImportIntent();
		}
	};
    private void ImportIntent() {
    	Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
            	String scheme = uri.getScheme();
            	if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            		try {
            			ContentResolver cr = getContentResolver();
            			is = cr.openInputStream(uri);
            			if (is != null) {
            				// A zip is detected only by the path suffix. The CSVs it unpacks are
            				// imported one after another on this thread.
            				if (uri.getEncodedPath().endsWith(".zip")) {
                    			importCsvs(packagemanager.importer(is));
                    	} else {
           					new Thread(new ImportRunnables(is)).start();
        				}
            			}
            		} catch (IOException err) {
            			displayError("Couldn't read data from app\n" + err.getLocalizedMessage());
            			importPending = false;
            	}
            } else if (scheme.contains("http")) {
            		showSource(uri.toString());
            		try {
            			URL website = new URL(uri.toString());
            			is = website.openStream();
            			if (is != null) {
            				if (uri.getEncodedPath().endsWith(".zip")) {
                    			importCsvs(packagemanager.importer(is));
            				} else {
           					new Thread(new ImportRunnables(is)).start();
            				}  
            				Thread.sleep(2000);
            			}
            	} catch (Exception err) {
            			displayError("Couldn't open " + filePath + "\n" + err.getLocalizedMessage());
            			importPending = false;
            	}
        	} else {
        		try {
        			// Any other scheme is read as a local file path.
        			filePath = uri.getPath();
        			if (filePath != null) {
        				showSource(filePath);
        				if (filePath.endsWith(".zip")) {
        					displayError("Unzipping " + filePath);

                			importCsvs(packagemanager.importer(filePath));
        				} else {
        					is = new FileInputStream(new File(filePath));
                			showSource(filePath);
                			displayError("Importing " + filePath);
                			new Thread(new ImportRunnables(is)).start();
        				}
        			}
        		} catch (IOException err) {
        			displayError("Couldn't read " + filePath + "\n" + err.getLocalizedMessage());
        			importPending = false;
        		}
        	}

        }
    }

	}
    public class ImportRunnables implements Runnable {
    	/**
    	 * The unpacked CSV's path. When it is set, importIt skips finishing, and run deletes this
    	 * file afterwards.
    	 */
    	private String delete = null;
    	public Runnable importItWithData = new Runnable() {
    		@Override
    		public void run() {
    			(new importer(myActivity, result)).read(is);
    			importPending = false;
    			retry = false;
    			messageHandler.post(doFinish);
    		}
    	};
    	public Runnable importIt = new Runnable() {
    		@Override
    		public void run() {
    			(new importer(myActivity)).read(is);
    			if (delete != null) return;	// a CSV from a zip: the loop that runs them finishes
    			importPending = false;
    			if (!retry) messageHandler.post(doFinish);
    		}
    	};
    	
    	private Runnable myRunnable;
    	private InputStream is;
    	private String result;
    	
    	public ImportRunnables(InputStream stream) {
			myRunnable = importIt;
			is = stream;
			
    	}
    	
    	public ImportRunnables(InputStream stream, String data) {
    		myRunnable = importItWithData;
    		is = stream;
    		result = data;
    	}
    	
    	public ImportRunnables(String filename) {
    		myRunnable = importIt;
			try {
				is = new FileInputStream(new File(filename));
			} catch (Exception err) {
				displayError("Can't open " + filename + " : " + err.getLocalizedMessage());
			}
			// This is set even when opening failed, so run still deletes the file.
			delete = filename;
    	}

		@Override
		public void run() {
			myRunnable.run();
			// Deletes the unpacked CSV after the import returns, whatever its outcome.
			if (delete != null) new File(delete).delete();
		}
    }

	

}
