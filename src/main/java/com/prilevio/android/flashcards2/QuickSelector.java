/*
 * Shows a dialog whose spinner lists the given entries and hands the chosen one to the caller's OK
 * listener. Picking the entry equal to DeckDbHelper.AddDeckText opens a name prompt instead, and
 * the typed text becomes the result. On both paths result is set before the caller's listener
 * runs, so that listener can read result(). Cancelling the name prompt shows the deck dialog
 * again, which needs show() to have been called first.
 */
package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class QuickSelector {
	private String result;
	private String[] data;  // entries in the list
	private Spinner spin;
	private Activity caller;
	private CustomTextBox txtbox;
	private DialogInterface.OnClickListener OK;
	private AlertDialog.Builder ad;
	private AlertDialog shown;	// the deck list as shown, so a cancelled name prompt can show it again
	
	/**
	 * The listener fields below are initialised before this body runs, so Create can attach
	 * MyOKButton.
	 */
	public QuickSelector(Activity caller, String Title, String DialogText,
			String[] list, String OKText, DialogInterface.OnClickListener OKButton) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				caller, android.R.layout.simple_spinner_item, list);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.data = list;
		this.caller = caller;
		OK = OKButton;
		ad = Create(caller, Title, DialogText, OKText, spinnerArrayAdapter);
	}
	
	public void show() {
		// Kept so MyCancelText can reopen this dialog.
		shown = ad.show();
	}
	
	// return result of selection
	public String result() {
		return result;
	}
	
	// Alert dialog button handling
	DialogInterface.OnClickListener MyOKButton = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			// The adapter was built from the same array, so this position also indexes data.
			int pos = spin.getSelectedItemPosition();
			// User made a selection
			if (data[pos].compareTo(DeckDbHelper.AddDeckText) == 0) {
				// prompt for deck name
				txtbox = new CustomTextBox(caller, "Deck Name",
						"Enter A Name For This Deck", "OK", MyNewText,
						MyCancelText);
				txtbox.show();
			} else {
				result = data[pos];
				OK.onClick(di, i); // got the selection
			}
		}
	};

	DialogInterface.OnClickListener MyNewText = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			// The typed name goes to the same OK listener as an existing entry, so the caller
			// handles both alike.
			result = txtbox.result();
			OK.onClick(di, i); // got the selection
		}
	};

	DialogInterface.OnClickListener MyCancelText = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int i) {
			/* User cancelled the alert, reprompt */
			shown.show();
		}
	};

	/*
	 * Create an alert box for a selection and return the created object
	 */
	public AlertDialog.Builder Create(Activity myApp, String Title, String DialogText,
			String OKText, ArrayAdapter<String> my_spinnerArrayAdapter) {
		LayoutInflater inflater = myApp.getLayoutInflater();
		
		// If the activity has no selector view, the root is null and the layout is inflated
		// unattached.
		View Alert = inflater.inflate(R.layout.selectdeck, 
				(ViewGroup) myApp.findViewById(R.id.selector));

		// Apply Theme based on Preferences
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(myApp);
		new ThemeAdjuster(myApp, sp);

		TextView tv = (TextView) Alert.findViewById(R.id.prompt);
		tv.setText(DialogText);
		// Stored so MyOKButton can read the selection when OK is pressed.
		spin = (Spinner) Alert.findViewById(R.id.spinner);
		spin.setAdapter(my_spinnerArrayAdapter);

		// The neutral button has no listener, so it only closes the dialog, as does cancelling;
		// neither sets result.
		return new AlertDialog.Builder(myApp)
				.setTitle(Title)
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(DeckDbHelper.Check + "  " + OKText,
						MyOKButton)
				.setNeutralButton(DeckDbHelper.Cancel + "  Cancel", null)
				.setView(Alert);
	}
}
