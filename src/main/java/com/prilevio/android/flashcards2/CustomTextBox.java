/*
 * Shows a one-line text prompt in a dialog built from the customtextbox layout and returns the
 * typed text through result(). The constructor stores the caller's OK listener and builds the
 * dialog. The positive button runs ReadValue, which copies the edit field into result before it
 * calls that listener, so the listener can already read result().
 */
package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class CustomTextBox {
	private AlertDialog.Builder ad;
	public EditText editbox;
	private String result,defaultText="";
	private Activity caller;
	private DialogInterface.OnClickListener 
	OK,
	ReadValue=new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface di,int i) {
			result=editbox.getText().toString();
			OK.onClick(di,i);
		}};
	
	public CustomTextBox(Activity caller,String Title,String DialogText,String OKText,
			DialogInterface.OnClickListener OKButton, DialogInterface.OnClickListener Cancel) {
		this.caller=caller;
		OK=OKButton;
		ad=Create(caller, Title, DialogText,OKText,Cancel);
	}
	
	public void show() {
		ad.show();		
	}
	
	/**
	 * Null until the positive button has been pressed, and each later press overwrites it.
	 */
	public String result() {
		return result;		
	}
	
	/**
	 * Create sets editbox during construction, so this works right after the constructor. It
	 * returns this for chaining, e.g. new CustomTextBox(...).setText("x").show().
	 */
	public CustomTextBox setText(String text){
		editbox.setText(text);
		return this;
	}
	
	public AlertDialog.Builder Create(Activity caller,String Title,String DialogText,
			                          String OKText,DialogInterface.OnClickListener Cancel ) {
		LayoutInflater inflater = caller.getLayoutInflater();
		View Alert = inflater.inflate(R.layout.customtextbox,
				(ViewGroup) caller.findViewById(R.id.customedit));
		TextView tv = (TextView) Alert.findViewById(R.id.customprompt);
		new ThemeAdjuster(caller,PreferenceManager.getDefaultSharedPreferences(caller));
		tv.setText(DialogText);
		editbox=(EditText)Alert.findViewById(R.id.editfield);
        return new AlertDialog.Builder(caller)
        .setTitle(Title)
        .setCancelable(true)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(DeckDbHelper.Check+"  "+OKText, ReadValue)
        .setNeutralButton(DeckDbHelper.Cancel+"  Cancel", Cancel)
        .setView(Alert);
	}

}
