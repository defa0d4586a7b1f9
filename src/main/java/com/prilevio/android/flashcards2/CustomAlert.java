/*
 * Builds a confirm dialog from the customalert layout. The constructor inflates the view, puts the
 * message text into it and keeps a ready AlertDialog.Builder, and show() displays it. The positive
 * button runs the caller's listener, and the neutral Cancel button has none, so it only closes the
 * dialog.
 */
package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomAlert {
	private AlertDialog.Builder ad;
	
	public CustomAlert(Activity caller,String Title,String DialogText,String OKText,DialogInterface.OnClickListener OKButton ) {
		ad=Create(caller, Title, DialogText,OKText,OKButton);
	}
	
	/**
	 * Builder.show creates a new dialog from the stored builder on each call.
	 */
	public void show() {
		ad.show();		
	}
	
	public AlertDialog.Builder Create(Activity caller,String Title,String DialogText,String OKText,DialogInterface.OnClickListener OKButton ) {
		LayoutInflater inflater = caller.getLayoutInflater();
		View Alert = inflater.inflate(R.layout.customalert,
				(ViewGroup) caller.findViewById(R.id.alert));
		TextView tv = (TextView) Alert.findViewById(R.id.alertText);
		tv.setText(DialogText);
		new ThemeAdjuster(caller,PreferenceManager.getDefaultSharedPreferences(caller));
        return new AlertDialog.Builder(caller)
        .setTitle(Title)
        .setCancelable(true)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(DeckDbHelper.Check+"  "+OKText, OKButton)
        .setNeutralButton(DeckDbHelper.Cancel+"  Cancel", null)
        .setView(Alert);
	}

}
