/*
 * Activity screen for backing up, restoring and refreshing the flashcard database, with a text
 * spinner that shows progress. The work runs on background threads or goes through
 * DeckDbHelper.initDB, and it shares state through static fields. current names the DeckShare that
 * gets the messages. pendingImport holds the file to import, or "Exporting" while a job runs, and
 * is set to null when the job ends. The spinner keeps repainting while pendingImport is non-null.
 * Refresh exports the database, recreates it and hands Import to initDB to read the export back.
 */
package com.prilevio.android.flashcards2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DatabaseOps extends Activity implements DeckDbHelper.DeckShare {
    QuickSelector QSbox;
    static TextView spinnerBox;
    private DeckDbHelper.DeckShare me;
	/**
	 * Static so that the static Import and Refresh runnables can report through it. Each entry
	 * method sets it before starting work.
	 */
	static DeckDbHelper.DeckShare current;//cycled to caller...
    static String[] spinnerText={"---"," \\ "," | "," / "};
	public static OnlyCSVClass OnlyCSV=new OnlyCSVClass();
	static DeckDbHelper dbHelper;
	static Cursor saveCursor;
	static String pendingImport, errorText;
	public Handler messageHandler = new Handler();
	int spinnerCount=0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
        styles.initStrings(sharedPreferences);
		ThemeAdjuster ta=new ThemeAdjuster(this,sharedPreferences);
		getWindow().setBackgroundDrawable(ta.transparent());
        setContentView(R.layout.activity_database_ops);
		spinnerBox=(TextView)findViewById(R.id.spinbox);
        findViewById(R.id.dataopsbg).setBackground(ta.bgGradient());
		ActionBar ab = getActionBar();
		if(ab!=null){
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(getString(R.string.app_name));
			ab.setSubtitle("Database Maintenance Operations");
			ab.setBackgroundDrawable(ta.tbGradient());
		}
    	dbHelper = new DeckDbHelper(this,this);
    	me=this;
    }

    /**
     * Posts the toast through messageHandler, so the background runnables can call this from their
     * own threads.
     */
    public void displayError(String errorText){
		Runnable doDisplayError=new Runnable(){
			public void run(){
				Toast t=Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
	        }};
		messageHandler.post(doDisplayError);
	}
	
	public void dataChanged(DeckDbHelper.dbOperation op){
	}
	
	public void doRefresh(View view){
		doRawRefresh(this);
	}
	
	/**
	 * Creates the import folder if it is missing, then lists only .csv and .csv.zip names in
	 * reverse string order, e.g. b.csv comes before a.csv.zip.
	 */
	public static String[] filelisting(){
		new File(styles.FimportPath).mkdirs();
		String [] list=new File(styles.FimportPath).list(OnlyCSV);
		Arrays.sort(list, Collections.reverseOrder());
		return list;
	}
	
	public void doRestore(View view){
        styles.initStrings(PreferenceManager.getDefaultSharedPreferences(this));
    	QSbox=new QuickSelector(this,"Select Backup File",
    	"Selecting a backup file below will completely overwrite any existing data with the backup!",
    	 filelisting(),"Select",GetFileName);
        QSbox.show();		
	}
	
    /**
     * Passes the name picked in the QuickSelector to doRawRestore, which prefixes it with the
     * import folder path.
     */
    DialogInterface.OnClickListener GetFileName = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface di, int i) {
    		String result=QSbox.result();
    		doRawRestore(me,dbHelper,result);
    		di.cancel();
		}};
	
	public void doRawRestore(DeckDbHelper.DeckShare share,DeckDbHelper db,String restoreFile) {
		try {
			current=share;
			styles.initStrings(PreferenceManager.getDefaultSharedPreferences((Context)share));
			pendingImport=styles.FimportPath+"/"+restoreFile;
			// The spinner is scheduled before the database is dropped, so it is already polling
			// pendingImport while the import runs.
			messageHandler.postDelayed(spinner, 200);
			SQLiteDatabase sql=db.getWritableDatabase();
			db.destroyDatabase(sql);
			db.createDatabase(sql);
			db.initDB(share,(Context)share,Import);
		} catch (Exception err) {
			share.displayError("Sorry: "+err.getLocalizedMessage());
		}
		
	}

	public void doRawRefresh(DeckDbHelper.DeckShare share) {
		current=share;
		pendingImport="Exporting";
		share.displayError("Saving to Refresh file!");
		new Thread(Refresh).start();
		messageHandler.postDelayed(spinner, 200);
	}

	/**
	 * Same as doRawRefresh, but it shows no toast and starts no spinner.
	 */
	public static void doRawRefreshNoUI(DeckDbHelper.DeckShare share) {
		current=share;
		pendingImport="Exporting";
		new Thread(Refresh).start();
	}
	
	public void doBackup(View view){
		Runnable doExport=new Runnable(){
			public void run(){
	    		new exporter(DatabaseOps.this,dbHelper,"backup");
		    	pendingImport=null;
		    }};
		// Set before the thread starts, so the first spinner tick 200 ms later already sees a job
		// in progress. The thread clears it when the export returns.
		pendingImport="Exporting";
		new Thread(doExport).start();
		messageHandler.postDelayed(spinner, 200);			
	}
    
    private static Runnable Import= new Runnable () {
		public void run() {
			try {
				// packagemanager unpacks a .zip into CSV files, and each one is imported and then
				// deleted. Any other name is read as one CSV file. pendingImport is cleared on
				// both success and error, so the spinner can stop.
				if(pendingImport.endsWith(".zip")) {
					ArrayList<String> csvfiles=packagemanager.importer(pendingImport);
					current.displayError("Importing "+csvfiles.size()+" CSV file(s)");
					for(String file:csvfiles){new importer(current).read(new FileInputStream(new File(file)));
					new File(file).delete();
					}
				}else {
					current.displayError("Importing "+pendingImport);
					new importer(current).read(new FileInputStream(new File(pendingImport)));
				}
				pendingImport=null;
			} catch (Exception err) {
				current.displayError(err.getLocalizedMessage());				
				pendingImport=null;
			}
		}
	};

    
	private static Runnable Refresh=new Runnable(){
		public void run(){
			try{
				DeckDbHelper db = new DeckDbHelper((Context) current,current);
				SQLiteDatabase sql=db.getWritableDatabase();
		    	new exporter((Context)current,db,"refresh");
				db.destroyDatabase(sql);
				db.createDatabase(sql);
				// The refresh export is read back: Import takes its path from pendingImport.
				pendingImport=exporter.lastBackup;
				db.initDB(current,(Context)current,Import);
	    	} catch (Exception err) {
	    		current.displayError(err.getLocalizedMessage());
	    		pendingImport=null;
	    	}
	    }};
	
	static class OnlyCSVClass implements FilenameFilter{
		public boolean accept(File dir, String filename) {
			// e.g. deck.csv and deck.csv.zip pass, but deck.zip does not.
			return filename.endsWith(".csv")||filename.endsWith(".csv.zip");
		}
	}

    public Runnable spinner=new Runnable() {
		public void run() {
			if(pendingImport!=null){
				// spinnerCount%4 cycles the four frames, e.g. count 5 shows index 1. The spinner
				// repaints every 500 ms until pendingImport is null, then shows "Done!".
				spinnerBox.setText(spinnerText[spinnerCount%spinnerText.length]);
				spinnerCount++;
				messageHandler.postDelayed(spinner, 500);
			} else {
				spinnerBox.setText("Done!");
				spinnerCount=0;
			}
		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_database_ops, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Opens settings with request code 0, and the item is still passed on to the superclass.
        if (id == R.id.action_settings) {
    		Intent intent = new Intent(DatabaseOps.this,SettingsActivity.class);
    		startActivityForResult(intent,0,null);
        }
        return super.onOptionsItemSelected(item);
    }
}
